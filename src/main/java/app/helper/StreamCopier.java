/*
 * Copies a stream and reports the running byte count after each write.
 */
package app.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CountingOutputStream;

public class StreamCopier {
    public interface ProgressListener {
        void onProgress(long total);
    }

    /**
     * A null listener throws IllegalArgumentException. The count passed to onProgress is the total
     * so far, not the size of one chunk, and the copy uses a 64 KiB buffer; neither stream is
     * closed here.
     */
    public static void copy(InputStream in, OutputStream out, final ProgressListener listener) throws IOException {
        if (listener == null) {
            throw new IllegalArgumentException("listener should not be null, if you don't want listener, use @copy(in,out) one");
        } else {
            CountingOutputStream cos = new CountingOutputStream(out) {
                @Override
                protected void afterWrite(int n) throws IOException {
                    super.afterWrite(n);
                    listener.onProgress(this.getByteCount());
                }
            };
            IOUtils.copy(in, cos, 65536);
        }
    }

}
