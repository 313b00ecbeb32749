/*
 * Builds a caption view over the video view and fills it with cues parsed asynchronously from
 * WebVTT files. makeTextSubtitle must run first, because each style setter only forwards to the
 * current mSubtitle and silently drops its value while none exists. When parsing succeeds, the
 * parsed subtitle goes into the view and the listener gets onParseFinished. When it fails, the
 * error and URL go to the listener and the view is left without cues.
 */
package jp.melrovio.streaksplayer.subtitle;

import android.view.ViewGroup;

import java.util.Arrays;

import jp.melrovio.streaksplayer.subtitle.inner.STRCaptionView;

public class TextSubtitleController
    extends StreaksSubtitleController
{

    public static final String TAG = "TextSubtitleController";

    public TextSubtitleController(ViewGroup viewGroup,
                                  OnSubtitleParseListener listener) {
        super(viewGroup, listener);
    }

    /**
     * テキスト字幕を生成
     * @param vttFiles vtt字幕ファイルのパスリスト
     */
    public void makeTextSubtitle(String[] vttFiles) {
        // Textsubがすでに存在した場合リリース
        if (mSubtitle != null) {
            // Any earlier subtitle goes through release() before the new STRCaptionView is
            // assigned, so each call starts from a fresh view.
            release();
        }
        mSubtitle = new STRCaptionView(mVideoView);
        mSubtitle.setUseAutoFit(mUseAutoFit);
        // Parsing starts only after mSubtitle is assigned, because the parse callback drops its
        // result when mSubtitle is null.
        parseVTTFiles(vttFiles);
    }

    /**
     * 埋め込みフォントサイズの使用をオン、またはオフにします。
     */
    public void setApplyEmbeddedFontSizes(final boolean applyEmbeddedFontSizes){
        // Like every setter below, this one keeps no copy of the value, so a call made before
        // makeTextSubtitle has no effect on the view it later creates.
        if(mSubtitle != null){
            mSubtitle.setApplyEmbeddedFontSizes(applyEmbeddedFontSizes);
        }
    }

    /**
     * 埋め込みスタイルの使用をオン、またはオフにします。
     */
    public void setApplyEmbeddedStyles(final boolean applyEmbeddedStyles){
        if(mSubtitle != null){
            mSubtitle.setApplyEmbeddedStyles(applyEmbeddedStyles);
        }
    }

    /**
     * 指定した比率を、字幕のテキストに表示される下部の余白に設定します。
     */
    public void setBottomPaddingFraction(final float bottomPaddingFraction){
        if(mSubtitle != null){
            mSubtitle.setBottomPaddingFraction(bottomPaddingFraction);
        }
    }

    /**
     * 字幕のフォントサイズを、指定した単位の固定のサイズに設定します。
     **/
    public void setFixedTextSize(final int unit, final float size){
        if(mSubtitle != null){
            mSubtitle.setFixedTextSize(unit, size);
        }
    }

    /**
     * 字幕のフォントサイズを比率で設定します。
     */
    public void setFractionalTextSize(final float sizeFraction){
        if(mSubtitle != null){
            mSubtitle.setFractionalTextSize(sizeFraction);
        }
    }

    /**
     * 字幕のフォントサイズを比率で設定します。
     */
    public void setFractionalTextSize(final float sizeFraction, final boolean ignorePadding){
        if(mSubtitle != null){
            mSubtitle.setFractionalTextSize(sizeFraction, ignorePadding);
        }
    }

    /**
     * 指定したスタイルを使用して字幕のテキストを表示する方法を設定します。
     */
    public void setStyle(final STRCaptionStyleCompat style){
        if(mSubtitle != null){
            mSubtitle.setStyle(style);
        }
    }
    /**
     * デフォルトのスタイルから、キャプティングを表示するユーザー オプションを使用するように CaptionView を更新します。
     */
    public void setUserDefaultStyle(){
        if(mSubtitle != null){
            mSubtitle.setUserDefaultStyle();
        }
    }
    /**
     * ユーザーが選択した字幕の設定に従って CaptionView の文字サイズを更新します。
     */
    public void setUserDefaultTextSize(){
        if(mSubtitle != null){
            mSubtitle.setUserDefaultTextSize();
        }
    }

    /** 内部処理位置から参照 **/
    private void parseVTTFiles(String[] vttFiles) {
        String message = "[CAPTION] vttfiles:" + Arrays.toString(vttFiles);
        // A new loader is made on every call, and its listener is attached before execute so no
        // callback is missed.
        mSubtitleLoader = new STRSubtitleLoader();
        mSubtitleLoader.addListener(new STRSubtitleLoader.STRSubtitleListener() {
            @Override
            public void onParseFinished(STRWebvttSubtitle subtitle) {
                // If the subtitle was released before parsing ended, the result is dropped and no
                // finish notification is sent.
                if(mSubtitle == null){
                    return;
                }
                // A null result still reports onParseFinished without setting cues. The cast
                // relies on mSubtitle being the STRCaptionView assigned in makeTextSubtitle.
                if(subtitle != null)
                    ((STRCaptionView) mSubtitle).setSubtitle(subtitle);
                if( mListener != null){
                    mListener.onParseFinished();
                }
            }

            @Override
            public void onParseFailed(Exception e, String url) {
                // Failures only reach the listener; mSubtitle stays in place.
                if( mListener != null){
                    mListener.onParseFailed(e, url);
                }

            }
        });
        // All file paths go to one loader run.
        mSubtitleLoader.execute(vttFiles);
    }
}
