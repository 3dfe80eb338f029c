/*
 * Paces reads from an upstream data source so that the bytes delivered since open never run ahead
 * of a fixed rate. Each read is capped at a tenth of a second's worth of bytes. After the read,
 * the call sleeps until the time elapsed since open catches up with the byte count. The Factory
 * wraps each newly created upstream and fixes its limit at that moment. Every other call passes
 * straight to the upstream.
 */
package r7;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * A data source that reads from its upstream no faster than a fixed number of bytes per second
 * (-1 or 0 = no limit).
 */
public final class ThrottledDataSource implements DataSource {

    /** Creates throttled sources; the limit is asked from the supplier for each new source. */
    public static final class Factory implements DataSource.Factory {

        private final DataSource.Factory upstreamFactory;
        private TransferListener transferListener;
        /**
         * The default means no limit. The supplier is asked once per createDataSource, so a
         * changed limit applies only to sources created afterwards.
         */
        private LongSupplier bytesPerSecond = () -> -1L;

        public Factory(DataSource.Factory upstreamFactory) {
            this.upstreamFactory = upstreamFactory;
        }

        public Factory setTransferListener(TransferListener transferListener) {
            this.transferListener = transferListener;
            return this;
        }

        public Factory setBytesPerSecond(LongSupplier bytesPerSecond) {
            this.bytesPerSecond = bytesPerSecond;
            return this;
        }

        @Override
        public DataSource createDataSource() {
            DataSource upstream = upstreamFactory.createDataSource();
            // The listener goes on the upstream, so transfers are reported at the upstream's pace,
            // one throttled chunk at a time.
            if (transferListener != null) {
                upstream.addTransferListener(transferListener);
            }
            return new ThrottledDataSource(upstream, bytesPerSecond.getAsLong());
        }
    }

    private final DataSource upstream;
    private final long bytesPerSecond;
    private long startTimeNs;
    private long bytesRead;

    ThrottledDataSource(DataSource upstream, long bytesPerSecond) {
        this.upstream = upstream;
        this.bytesPerSecond = bytesPerSecond;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        upstream.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Both values are reset on every open, so the pace is measured from the start of the
        // current open and not across reopenings.
        startTimeNs = System.nanoTime();
        bytesRead = 0;
        return upstream.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // A zero or negative limit skips both the cap and the sleep. Math.max keeps the cap at one
        // byte or more, so a rate of 5 still reads one byte at a time.
        if (bytesPerSecond > 0) {
            // Small reads keep the rate even: at most a tenth of a second's worth at a time.
            length = (int) Math.min(length, Math.max(1, bytesPerSecond / 10));
        }
        int read = upstream.read(buffer, offset, length);
        if (read > 0 && bytesPerSecond > 0) {
            bytesRead += read;
            // This is the time the bytes so far should have taken, minus the time actually
            // elapsed. At 100000 bytes per second each read is capped at 10000 bytes. If the first
            // such read returns after 20 ms, waitMs is 10000 * 1000 / 100000 - 20 = 80, so the
            // call sleeps 80 ms.
            long waitMs = bytesRead * 1000 / bytesPerSecond - (System.nanoTime() - startTimeNs) / 1_000_000;
            if (waitMs > 0) {
                try {
                    Thread.sleep(waitMs);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before the interruption is reported as an
                    // IOException, the only checked exception read may throw.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                }
            }
        }
        return read;
    }

    @Override
    public Uri getUri() {
        return upstream.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return upstream.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        upstream.close();
    }
}
