package jp.melrovio.streaksplayer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * 画像をダウンロードするためのクラス
 */
public class DownloadImageTask {

	public static final String TAG = "DownloadImageTask";

	private final ExecutorService executor;
	private final Handler handler;

	/**
	 * <pre>
	 * コンストラクタ
	 * </pre>
	 * 
	 * @param executor
	 *            スレッドプールを作成するためのインターフェース
	 */
	public DownloadImageTask(ExecutorService executor) {
		this.executor = executor;
		// Must be constructed on a thread that has a Looper; both callbacks are later posted to
		// that thread, not to the executor thread.
		handler = new Handler(Looper.myLooper());
	}

	/**
	 * <pre>
	 * 画像ダウンロードの実行
	 * </pre>
	 * 
	 * @param url
	 *            画像の URL
	 * @param callback
	 *            コールバック
	 */
	public void execute(String url, Callback callback) {

		// The download runs on the executor thread. With a null callback the result or error is
		// dropped.
		executor.execute(() -> {

			try {
				Bitmap bitmap = new ImageDownloader(url).call();
				if (callback != null) {
					// BitmapFactory returns null for undecodable data, so onComplete may receive
					// null.
					handler.post(() -> callback.onComplete(bitmap));
				}

			} catch (Exception e) {
				if (callback != null) {
					handler.post(() -> callback.onError(e));
				}
			}
		});
	}

	/**
	 * <pre>
	 * 画像ダウンロードの実行
	 * </pre>
	 * 
	 * @param url
	 *            画像の URL
	 * @return 画像の {@link Bitmap}
	 */
	public Future<Bitmap> submit(String url) {

		// Nothing is posted to the handler here; the caller reads the result from the Future.
		// cancel(true) reaches the interrupt checks in call().
		return executor.submit(new ImageDownloader(url));
	}

	/**
	 * <pre>
	 * 画像ダウンロードのコールバックメソッド格納用のインターフェース
	 * </pre>
	 */
	public interface Callback {

		/**
		 * <pre>
		 * 画像ダウンロードの成功時に実行されるメソッド
		 * </pre>
		 * 
		 * @param bitmap
		 *            画像の {@link Bitmap}
		 */
		void onComplete(Bitmap bitmap);

		/**
		 * <pre>
		 * 画像ダウンロードの失敗時に実行されるメソッド
		 * </pre>
		 * 
		 * @param e
		 *            キャッチした例外
		 */
		void onError(Exception e);
	}

	/**
	 * <pre>
	 * 画像ダウンロード用のクラス
	 * </pre>
	 */
	public static class ImageDownloader implements Callable<Bitmap> {

		private String url;

		/**
		 * <pre>
		 * コンストラクタ
		 * </pre>
		 * 
		 * @param url
		 *            画像の URL
		 */
		public ImageDownloader(String url) {
			this.url = url;
		}

		@Override
		public Bitmap call() throws IOException, InterruptedException {

			Bitmap result;

			try (InputStream input = new URL(url).openStream()) {

				// Thread.interrupted() clears the flag, so a cancel raised while opening becomes
				// one InterruptedException.
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}

				result = BitmapFactory.decodeStream(input);

			} catch (Exception e) {
				e.printStackTrace();
				// The try body throws only IOException or unchecked exceptions, so rethrowing e
				// fits the throws clause.
				throw e;
			}

			if (Thread.interrupted()) {
				throw new InterruptedException();
			}

			return result;
		}
	}
}
