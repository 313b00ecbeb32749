// Stand-in for the ExoPlayer 2.11.5 fork's FileDataSource (`upstream.StreaksFileDataSource`):
// reads a local file (the URI's path) from the spec's position; every I/O failure, a missing file
// included, is wrapped in FileDataSourceException with the original exception as cause.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Opening, reading and closing report no transfer events in this stub, unlike ExoPlayer's
 * FileDataSource, which notifies its transfer listeners at each of these steps.
 */
public class StreaksFileDataSource implements f {

    /** Stands for FileDataSource.FileDataSourceException. */
    public static class FileDataSourceException extends IOException {
        public FileDataSourceException(IOException cause) {
            super(cause);
        }
    }

    @Nullable
    private RandomAccessFile file;
    @Nullable
    private Uri uri;
    private long bytesRemaining;

    public StreaksFileDataSource() {
    }

    @Override
    public long open(h dataSpec) throws IOException {
        try {
            uri = dataSpec.a_4;
            file = new RandomAccessFile(dataSpec.a_4.getPath(), "r");
            file.seek(dataSpec.position);
            bytesRemaining = dataSpec.length == -1 ? file.length() - dataSpec.position : dataSpec.length;
            if (bytesRemaining < 0) {
                throw new EOFException();
            }
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) {
            return 0;
        }
        if (bytesRemaining == 0 || file == null) {
            return -1;
        }
        int n;
        try {
            n = file.read(buffer, offset, (int) Math.min(bytesRemaining, readLength));
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
        if (n > 0) {
            bytesRemaining -= n;
        }
        return n;
    }

    @Nullable
    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        uri = null;
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        } finally {
            file = null;
        }
    }
}
