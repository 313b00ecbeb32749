/*
 * Decides, for a DASH chunk-load error, whether to end the stream instead of failing it. Factory
 * builds a new instance on each createDashChunkSource call, giving it a fresh
 * dataSourceFactory.a() result and the one shared skipOption. onChunkLoadError then reads only
 * that option and the error.
 */
package jp.melrovio.streaksplayer.dash;

import com.google.android.exoplayer2.source.dash.DashChunkSource;
import com.google.android.exoplayer2.upstream.StreaksHttpDataSource;
import com.google.android.exoplayer2.upstream.f;

import jp.melrovio.streaksplayer.model.DashSkipOption;

/**
 * DASH のチャンクソースです。<br>
 * 表現（Representation）の最後のセグメントの読み込みが {@link DashSkipOption} に指定された HTTP コードで
 * 失敗した場合、エラーにせずストリームを終了させます。
 */
public class STRDefaultDashChunkSource implements DashChunkSource {

    /**
     * STRDefaultDashChunkSource のファクトリです。
     */
    public static final class Factory implements DashChunkSource.Factory {
        private final f.a dataSourceFactory;
        private final DashSkipOption skipOption;

        /**
         * @param dataSourceFactory セグメントを読み込むデータソースのファクトリ
         * @param skipOption 最後のセグメントの読み込み失敗をスキップする設定（null の場合はスキップしない）
         */
        public Factory(f.a dataSourceFactory, DashSkipOption skipOption) {
            this.dataSourceFactory = dataSourceFactory;
            this.skipOption = skipOption;
        }

        @Override
        public DashChunkSource createDashChunkSource(com.google.android.exoplayer2.source.dash.manifest.b manifest,
                                                     int periodIndex, int adaptationSetIndex) {
            return new STRDefaultDashChunkSource(dataSourceFactory.a(), skipOption);
        }
    }

    private final f dataSource;
    private final DashSkipOption skipOption;

    STRDefaultDashChunkSource(f dataSource, DashSkipOption skipOption) {
        this.dataSource = dataSource;
        this.skipOption = skipOption;
    }

    /**
     * 最後のセグメントが、スキップ対象の HTTP コードで失敗した場合に true を返します。
     */
    @Override
    public boolean onChunkLoadError(boolean isLastSegment, Exception error) {
        // Any one of these ends the check with false: a segment that is not the last, no option,
        // skipping switched off, or no code list.
        if (!isLastSegment || skipOption == null || !skipOption.isSkipWhenLastFail || skipOption.skipErrorCode == null) {
            return false;
        }
        if (!(error instanceof StreaksHttpDataSource.InvalidResponseCodeException)) {
            return false;
        }
        int responseCode = ((StreaksHttpDataSource.InvalidResponseCodeException) error).c;
        // Worked case: with skipErrorCode {404, 410}, a last segment failing with an
        // InvalidResponseCodeException whose c is 404 gives true. A c of 500, another exception
        // type or an empty list gives false.
        for (int code : skipOption.skipErrorCode) {
            if (code == responseCode) {
                return true;
            }
        }
        return false;
    }
}
