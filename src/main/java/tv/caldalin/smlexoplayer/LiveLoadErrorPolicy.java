package tv.caldalin.smlexoplayer;

import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.upstream.b_2;

import java.net.HttpURLConnection;

class LiveLoadErrorPolicy extends androidx.media3.exoplayer.upstream.a_2 {
    private boolean liveStream = false;
    private boolean responseCodeFailed = false;

    LiveLoadErrorPolicy() {
        this(-1);
    }

    LiveLoadErrorPolicy(int minimumLoadableRetryCount) {
        super(minimumLoadableRetryCount);
    }

    /**
     * For live streams the retry count is effectively unbounded; the delay from b decides when
     * loading stops.
     */
    @Override
    public int c(int loadTaskId) {
        return liveStream ? Integer.MAX_VALUE - 1 : super.c(loadTaskId);
    }

    @Override
    public long b(b_2.c_2 loadErrorInfo) {
        if (liveStream) {
            // Once the regular retry count is exhausted, a missing segment stops retrying
            if (loadErrorInfo.d >= super.c(loadErrorInfo.b.a)) {
                if (loadErrorInfo.c instanceof HttpDataSource.InvalidResponseCodeException) {
                    int rCode = ((HttpDataSource.InvalidResponseCodeException) loadErrorInfo.c).i;
                    if (rCode == HttpURLConnection.HTTP_NOT_FOUND ||
                            rCode == HttpURLConnection.HTTP_GONE) {
                        responseCodeFailed = true;
                        // Returning the unset-time constant ends retries and marks a later error
                        // as fatal through isFatalResponseError.
                        return -9223372036854775807L;
                    }
                }
            }
            // Backoff grows one second per error and is capped at five: errors 1, 3 and 8 give 0,
            // 2000 and 5000 ms.
            return Math.min((loadErrorInfo.d - 1) * 1000, 5000);
        } else {
            return super.b(loadErrorInfo);
        }
    }

    public boolean isFatalResponseError(Throwable exception) {
        return responseCodeFailed && exception instanceof HttpDataSource.InvalidResponseCodeException;
    }

    /**
     * Switching mode also clears a fatal flag left by the previous stream.
     */
    public void setLiveStream(boolean liveStream) {
        this.liveStream = liveStream;
        responseCodeFailed = false;
    }
}
