/*
 * Shows a track selection dialog for a media URI and reports the chosen download tracks as
 * STRStreamKey lists. toggleDownload releases any earlier dialog helper and builds a
 * StartDownloadDialogHelper around an STRDownloadHelper picked by content type. That helper
 * prepares the STRDownloadHelper and, once prepared, shows a TrackSelectionDialog for the first
 * period's tracks. Confirming the dialog rebuilds the helper's selections from it and passes the
 * resulting keys to the callback, or calls allSelectionCleared when no keys remain. When there are
 * no periods or no supported tracks, or prepare fails, the helper is released and the callback
 * gets an empty list.
 */
package jp.melrovio.streaksplayer.download;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.trackselection.c;
import com.google.android.exoplayer2.trackselection.e;
import com.google.android.exoplayer2.upstream.f;
import com.google.android.exoplayer2.util.c0;
import com.google.android.exoplayer2.y;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import jp.melrovio.streaksplayer.R;
import jp.melrovio.streaksplayer.trackselection.TrackSelectionDialog;
import jp.melrovio.streaksplayer.util.STRUtil;

/** Helper class for selecting tracks for download. */
public class STRDownloadTrackSelector {

  /** Callback invoked when download track selection is complete. */
  public interface TrackSelectorCallback {
    /**
     * Called when download track selection is complete.
     *
     * @param trackKeys The selected {@link STRStreamKey}s, or an empty list if there are no
     *     tracks to select.
     */
    public void onTrackSelected(List<STRStreamKey> trackKeys);

    /**
     * Called when the dialog is confirmed but no track keys are selected.
     */
    public void allSelectionCleared();

  }

  public static final String TAG = STRDownloadTrackSelector.class.getSimpleName();

  private final Context context;
  private final f.a dataSourceFactory;

  /**
   * Default parameters from STRDownloadHelper, used both as the dialog's starting state and for
   * each selection added on click.
   */
  private final c.d trackSelectorParameters;

  /**
   * May be null; every report checks it, so results are dropped after removeCallback.
   */
  private TrackSelectorCallback callback;
  private StartDownloadDialogHelper startDownloadDialogHelper;

  public STRDownloadTrackSelector(
      Context context, f.a dataSourceFactory) {
    this.context = context;
    this.dataSourceFactory = dataSourceFactory;
    trackSelectorParameters = STRDownloadHelper.getDefaultTrackSelectorParameters(context);
  }


  public void removeCallback(){
    callback = null;
  }


  /**
   * コールバックを設定する
   * @param callback
   */
  public void setCallback(TrackSelectorCallback callback) {
    this.callback = callback;
  }


  /**
   * ダウンロードの切り替え実行
   * @param fragmentManager
   * @param title
   * @param uri
   */
  public void toggleDownload(FragmentManager fragmentManager, String title , Uri uri, y renderersFactory) {
    String message = "toggleDownload uri:" + uri ;

    // Only one helper lives at a time: the previous one is released and its dialog dismissed
    // before a new one starts.
    if(startDownloadDialogHelper != null){
      startDownloadDialogHelper.release();
    }

    // No extension is passed to getDownloadHelper.
    startDownloadDialogHelper = new StartDownloadDialogHelper(
            fragmentManager,
              getDownloadHelper(uri, null, renderersFactory),
            title);
  }

  private STRDownloadHelper getDownloadHelper(Uri uri, String extension, y renderersFactory) {
    int type = c0.a(uri, extension);
    // Type codes 0 to 3 select the DASH, SmoothStreaming, HLS and progressive helpers; any other
    // code throws. The progressive helper gets neither the data source factory nor the renderers
    // factory.
    switch (type) {
      case 0:
        return STRDownloadHelper.forDash(context, uri, dataSourceFactory,  renderersFactory);
      case 1:
        return STRDownloadHelper.forSmoothStreaming(
                context, uri, dataSourceFactory, renderersFactory);
      case 2:
        return STRDownloadHelper.forHls(
                context, uri, dataSourceFactory, renderersFactory);
      case 3:

        return STRDownloadHelper.forProgressive(context, uri);
      default:
        throw new IllegalStateException("Unsupported type: " + type);
    }
  }

  /**
   * Serves as the prepare callback and as the dialog's click and dismiss listener, from prepare
   * until the dialog goes away or release is called.
   */
  private final class StartDownloadDialogHelper
          implements STRDownloadHelper.Callback, DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

      private final FragmentManager fragmentManager;
    private final STRDownloadHelper downloadHelper;
    private final String name;


    private TrackSelectionDialog trackSelectionDialog;
    /**
     * Track info of period 0; set in onPrepared and read in onClick.
     */
    private e.a mappedTrackInfo;

    public StartDownloadDialogHelper(
        FragmentManager fragmentManager, STRDownloadHelper downloadHelper, String name) {
      this.fragmentManager = fragmentManager;
      this.downloadHelper = downloadHelper;
      this.name = name;

      // クライアントからのパラメータ分析するためのセットアップ
      downloadHelper.prepare(this);
    }

    /**
     * download helper にトラック選択処理を渡した場合の
     * ダウンロードトラック選択後に実行されるコールバック
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {

        // For each period, earlier selections are cleared and each renderer the dialog leaves
        // enabled gets the dialog's overrides. Renderer indexes come from period 0's
        // mappedTrackInfo, and the same overrides apply to every period.
        for (int i = 0; i < downloadHelper.getPeriodCount(); i++) {
              downloadHelper.clearTrackSelections(i);
              for (int j = 0; j < mappedTrackInfo.a(); j++) {
                  if (!trackSelectionDialog.isDisabled(j)) {
                      downloadHelper.addTrackSelectionForSingleRenderer(i,
                              j,
                              trackSelectorParameters,
                              trackSelectionDialog.getOverrides(j));
                  }
              }
        }
        List<com.google.android.exoplayer2.offline.f> keys = downloadHelper.getSelectedTrackKeys();


        // An empty key list goes to allSelectionCleared instead of onTrackSelected, so the caller
        // can tell a cleared selection from the empty list sent when prepare finds nothing or
        // fails.
        if (keys.isEmpty()) {
            if(callback != null) {
                callback.allSelectionCleared();
            }
            return;
        }
        if(callback != null) {
            callback.onTrackSelected(STRUtil.convertStreamKeys(keys));
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
      // Dropping the reference keeps a later release from dismissing the dialog again.
      trackSelectionDialog = null;
      downloadHelper.release();
    }

    @Override
    public void onPrepared(STRDownloadHelper helper) {
      // With no periods there is nothing to choose, so the caller gets an empty list.
      if (helper.getPeriodCount() == 0) {
        downloadHelper.release();
        if(callback != null) {
          callback.onTrackSelected(Collections.emptyList());
        }
        return;
      }

      mappedTrackInfo = downloadHelper.getMappedTrackInfo(/* periodIndex= */ 0);
      if (!TrackSelectionDialog.hasSupportedTracks(mappedTrackInfo)) {
        if(callback != null) {
          callback.onTrackSelected(Collections.emptyList());
        }
        downloadHelper.release();
        return;
      }

        // The dialog starts from trackSelectorParameters and reports back through this object's
        // onClick and onDismiss.
        trackSelectionDialog =
              TrackSelectionDialog.newInstance(
                      /* title= */ R.string.str_track_selection_title,
                      mappedTrackInfo,
                      /* initialParameters= */ trackSelectorParameters,
                      /* allowAdaptiveSelections= */ false,
                      /* allowMultipleOverrides= */ true,
                      /* onClickListener= */ this,
                      /* onDismissListener= */ this);
        trackSelectionDialog.show(fragmentManager, /* tag= */ null);

    }

    @Override
    public void onPrepareError(STRDownloadHelper helper, IOException e) {
      // Like a manifest without tracks: the helper is released and the callback gets an empty list.
      downloadHelper.release();
      if(callback != null) {
        callback.onTrackSelected(Collections.emptyList());
      }
    }

    /**
     * Called from toggleDownload when a new URI replaces this helper.
     */
    public void release() {
      downloadHelper.release();
      if (trackSelectionDialog != null) {
        trackSelectionDialog.dismiss();
      }
    }
  }
}
