/*
 * Builds the factories that fetch media: an HTTP data-source factory set from the adapter's
 * PlaybackParams and the user agent, a wrapper around it with an optional cache key, and an ad
 * media-source factory. The ad factory chooses a per-type source builder from each URL's content
 * type. The params are read from the adapter each time a factory is built, so timeout and redirect
 * changes take effect on the next build.
 */
package jp.melrovio.streaksplayer.player;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.exoplayer2.drm.d;
import com.google.android.exoplayer2.source.dash.c;
import com.google.android.exoplayer2.source.hls.j;
import com.google.android.exoplayer2.source.m;
import com.google.android.exoplayer2.source.o;
import com.google.android.exoplayer2.source.q;
import com.google.android.exoplayer2.upstream.StreaksHttpDataSource;
import com.google.android.exoplayer2.upstream.l;
import com.google.android.exoplayer2.upstream.n;
import com.google.android.exoplayer2.util.c0;

/**
 * Data source factory for ExoPlayer.
 */
public class PlayerDataSourceProvider {

	/** ユーザーエージェント. */
	private final String userAgent;

	/** コンテキスト. */
	private final Context context;

	/** PlaybackParamAdapter. */
	private final PlaybackParamAdapter playbackParamAdapter;


	/**
	 * コンストラクタ.
	 *
	 * @param userAgent ユーザーエージェント.
	 * @param context コンテキスト.
	 * @param playbackParamAdapter PlaybackParamAdapter.
	 */
	public PlayerDataSourceProvider(String userAgent, Context context, PlaybackParamAdapter playbackParamAdapter) {
		this.userAgent = userAgent;
		this.context = context;
		this.playbackParamAdapter = playbackParamAdapter;
	}

	/**
	 * Build default data source factory.
	 *
	 * @return l
	 */
	public l buildDefaultDataSourceFactory(boolean useCache, String cacheKey) {
		// A fresh HTTP factory is built on every call and wrapped together with the context.
		l dataSourceFactory = new l(context, buildHttpDataSourceFactory());

		// TextUtils.isEmpty is true for null or "", so a cache key is set only when caching is
		// requested and the key has text.
		if (useCache && ! TextUtils.isEmpty(cacheKey)) {
			dataSourceFactory.a(cacheKey);
		}

		return dataSourceFactory;
	}

	/**
	 * Build http data source factory.
	 *
	 * @return the data source . factory
	 */
	public n buildDefaultHttpDataSourceFactory() {
		PlaybackParams playbackParams = playbackParamAdapter.getPlaybackParams();
		// Unless the params were changed, both timeouts are 8000 ms and cross-protocol redirects
		// are off.
		return new n(userAgent, playbackParams.connectTimeoutMillis, playbackParams.readTimeoutMillis, playbackParams.allowCrossProtocolRedirects);
	}

	/**
	 * HTTP data source factory.
	 */
	public StreaksHttpDataSource.b buildHttpDataSourceFactory() {
		return buildDefaultHttpDataSourceFactory();
	}

	/**
	 * Creates the Media source factory.
	 *
	 * @return the MediaSource factory
	 */
	public o createAdMediaSourceFactory() {
		return new o() {
			private d<?> drmSessionManager = d.a();

			@Override
			public int[] getSupportedTypes() {
				return new int[] { 0, 2, 3 };
			}

			@Override
			public o setDrmSessionManager(d<?> drmSessionManager) {
				// A null argument falls back to the same d.a() value used as the initial one, so
				// the field never holds null.
				this.drmSessionManager = (drmSessionManager != null ? drmSessionManager : d.a());
				return this;
			}

			@Override
			public m createMediaSource(Uri url) {
				// The type number from c0.a drives the switch below, and every branch gets a new
				// HTTP factory plus the shared session manager.
				int contentType = c0.a(url, null);

				switch (contentType) {
					case 0:
						return new c.d(buildHttpDataSourceFactory())
							.setDrmSessionManager(drmSessionManager)
							.createMediaSource(url);
					case 1:
						return new com.google.android.exoplayer2.source.smoothstreaming.d.b(buildHttpDataSourceFactory())
							.setDrmSessionManager(drmSessionManager)
							.createMediaSource(url);
					case 2:
						return new j.b(buildHttpDataSourceFactory())
							.setDrmSessionManager(drmSessionManager)
							.createMediaSource(url);
					case 3:
						return new q.a(buildHttpDataSourceFactory())
							.setDrmSessionManager(drmSessionManager)
							.createMediaSource(url);
					default:
						// Any unmatched value fails at once; for example, 7 gives a message ending
						// in "type: 7".
						throw new IllegalStateException("サポート対象外 type: " + contentType);
				}
			}
		};
	}

	/**
	 * PlaybackParamAdapterクラス.
	 */
	public interface PlaybackParamAdapter {
		/**
		 * Its fields are read directly on every build, so returning null would throw a
		 * NullPointerException there.
		 */
		PlaybackParams getPlaybackParams();
	}
}
