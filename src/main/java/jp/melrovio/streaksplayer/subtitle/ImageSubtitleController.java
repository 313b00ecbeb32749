/*
 * Loads WebVTT files for image subtitles and hands their cues to an ImageSubtitle placed in the
 * video view. makeImageSubtitle releases any previous subtitle, builds a new ImageSubtitle,
 * reapplies the stored aspect ratio and auto-fit flag, and then starts an STRSubtitleLoader. When
 * parsing finishes, CueConverter rewrites each cue against the stored base URL before the cues are
 * set on the ImageSubtitle. The parse listener hears of success only after the ImageSubtitle
 * reports that its setup is finished.
 */
package jp.melrovio.streaksplayer.subtitle;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.melrovio.streaksplayer.model.STRWebvttCue;
import jp.melrovio.streaksplayer.subtitle.inner.CueConverter;
import jp.melrovio.streaksplayer.subtitle.inner.ImageSubtitle;

/**
 * 画像字幕のコントローラ
 */
public class ImageSubtitleController extends StreaksSubtitleController {
    private static final String TAG = "ImageSubtitleController";

    /**
     * Last ratio passed to setVideoAspectRatio, kept so it can be applied to a subtitle created
     * later; 0 means it has not been set.
     */
    private int mVideoWidthRatio;
    private int mVideoHeightRatio;

    private String mBaseURL;
    private final int mMode;

    public ImageSubtitleController(ViewGroup videoView, OnSubtitleParseListener listener) {
        this(videoView, 0, listener);
    }

    /**
     * @param videoView VideoView
     * @param mode      mode
     * @param listener  listener
     */
    public ImageSubtitleController(ViewGroup videoView, int mode, OnSubtitleParseListener listener) {
        super(videoView, mode, listener);
        mMode = mode;
    }

    /**
     * 変換
     * @param subtitle subtitle
     * @return subtitle
     */
    private STRWebvttSubtitle convertCues(STRWebvttSubtitle subtitle) {
        // Builds a new subtitle instead of changing the loader's result, passing every cue through
        // CueConverter with mBaseURL from the latest makeImageSubtitle call.
        List<STRWebvttCue> convertedCues = new ArrayList<>();
        for (STRWebvttCue cue : subtitle.getAllCues()) {
            convertedCues.add(CueConverter.convert(cue, mBaseURL));
        }
        return new STRWebvttSubtitle(convertedCues);
    }

    /**
     * VTTファイルのパース
     * @param vttfiles vttfiles
     */
    private void parseVTTFiles(String[] vttfiles) {
        String message = "[CAPTION] vttfiles:" + Arrays.toString(vttfiles);
        // Each call gets a fresh loader; failures are forwarded to mListener per URL, while
        // finished results go to the ImageSubtitle held in mSubtitle.
        mSubtitleLoader = new STRSubtitleLoader();
        mSubtitleLoader.addListener(new STRSubtitleLoader.STRSubtitleListener() {
            @Override
            public void onParseFailed(Exception exception, String url) {
                if (mListener != null) {
                    mListener.onParseFailed(exception, url);
                }
            }

            @Override
            public void onParseFinished(STRWebvttSubtitle subtitle) {
                // release済みのsubtitleには何もしない
                if (mSubtitle == null) {
                    return;
                }

                if (subtitle == null) {
                    return;
                }
                ((ImageSubtitle) mSubtitle).setSubtitle(convertCues(subtitle), new ImageSubtitle.SetupListener() {
                    @Override
                    public void setupFinish() {
                        if (mListener != null) {
                            mListener.onParseFinished();
                        }
                    }
                });
            }
        });
        mSubtitleLoader.execute(vttfiles);
    }

    /**
     * 画像字幕の作成
     * @param vttFiles vtt Files
     * @param baseURL base URL
     * @param listener listener
     */
    public void makeImageSubtitle(String[] vttFiles, String baseURL, ImageSubtitleListener listener) {
        // Stored first so that convertCues, which runs later when the loader finishes, uses this
        // URL.
        mBaseURL = baseURL;

        if (mSubtitle != null) {
            release();
        }
        // ImageSubtitleインスタンスの作成
        mSubtitle = new ImageSubtitle(mVideoView, mMode, listener);

        // Applies a ratio recorded before this subtitle existed; it is applied only when both
        // parts are non-zero.
        if (mVideoWidthRatio != 0 && mVideoHeightRatio != 0) {
            setVideoAspectRatio(mVideoWidthRatio, mVideoHeightRatio);
        }
        mSubtitle.setAutoFit(mUseAutoFit);

        parseVTTFiles(vttFiles);
    }

    /**
     * ビデオの比率の設定
     * @param width video width
     * @param height video height
     */
    public void setVideoAspectRatio(int width, int height) {
        mVideoWidthRatio = width;
        mVideoHeightRatio = height;

        // Without a subtitle, the ratio is only stored and is applied later by makeImageSubtitle.
        if (mSubtitle == null) {
            return;
        }
        ((ImageSubtitle) mSubtitle).setSourceSize(mVideoWidthRatio, mVideoHeightRatio);
    }
}
