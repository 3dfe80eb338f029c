/*
 * Extends the default load-error policy with a live mode that setLiveStream switches on. In live
 * mode retries are effectively unlimited with a delay that grows by one second per error up to
 * five seconds. Once the default retry count for the data type is reached, a 404 or 410 response
 * ends retrying and sets a flag, which isFatalResponseError reports for response-code errors.
 * Switching the mode clears that flag.
 */
package tv.caldalin.smlexoplayer;

import androidx.media3.common.C;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.net.HttpURLConnection;

class LiveLoadErrorPolicy extends DefaultLoadErrorHandlingPolicy {
    private boolean liveStream = false;
    private boolean responseCodeFailed = false;

    LiveLoadErrorPolicy() {
        // -1 leaves the superclass to choose its default retry count per data type.
        this(-1);
    }

    LiveLoadErrorPolicy(int minimumLoadableRetryCount) {
        super(minimumLoadableRetryCount);
    }

    /**
     * For live streams the retry count is effectively unbounded; the delay from getRetryDelayMsFor decides when
     * loading stops.
     */
    @Override
    public int getMinimumLoadableRetryCount(int loadTaskId) {
        // In live mode the retry count is raised to Integer.MAX_VALUE - 1.
        return liveStream ? Integer.MAX_VALUE - 1 : super.getMinimumLoadableRetryCount(loadTaskId);
    }

    @Override
    public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
        if (liveStream) {
            // Once the regular retry count is exhausted, a missing segment stops retrying
            if (loadErrorInfo.errorCount >= super.getMinimumLoadableRetryCount(loadErrorInfo.mediaLoadData.dataType)) {
                if (loadErrorInfo.exception instanceof HttpDataSource.InvalidResponseCodeException) {
                    int rCode = ((HttpDataSource.InvalidResponseCodeException) loadErrorInfo.exception).responseCode;
                    if (rCode == HttpURLConnection.HTTP_NOT_FOUND ||
                            rCode == HttpURLConnection.HTTP_GONE) {
                        responseCodeFailed = true;
                        // C.TIME_UNSET makes the loader stop retrying, so the error is reported
                        // instead.
                        return C.TIME_UNSET;
                    }
                }
            }
            // Delay traced: errorCount 1 gives 0 ms, 2 gives 1000 ms, 4 gives 3000 ms, and 6 or
            // more stay at 5000 ms.
            return Math.min((loadErrorInfo.errorCount - 1) * 1000, 5000);
        } else {
            return super.getRetryDelayMsFor(loadErrorInfo);
        }
    }

    public boolean isFatalResponseError(Throwable exception) {
        // True only after a 404 or 410 has ended live retries; the flag stays set until the live
        // mode changes.
        return responseCodeFailed && exception instanceof HttpDataSource.InvalidResponseCodeException;
    }

    public void setLiveStream(boolean liveStream) {
        // The flag resets only on an actual mode change; repeating the same value keeps it.
        if (this.liveStream != liveStream) {
            responseCodeFailed = false;
        }
        this.liveStream = liveStream;
    }
}
