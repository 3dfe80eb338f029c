// Stand-in for media3's RTSP module (media3-exoplayer-rtsp, served nowhere): an RTSP source fails to prepare.
package androidx.media3.exoplayer.rtsp;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.IOException;

public final class RtspMediaSource extends BaseMediaSource {

    public static final class Factory implements MediaSource.Factory {

        /**
         * This setter and setTimeoutMs ignore their argument here, whereas media3's factory
         * applies both to the sources it creates.
         */
        public Factory setForceUseRtpTcp(boolean forceUseRtpTcp) {
            return this;
        }

        public Factory setTimeoutMs(long timeoutMs) {
            return this;
        }

        @Override
        public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
            return this;
        }

        @Override
        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
            return this;
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[] {C.CONTENT_TYPE_RTSP};
        }

        @Override
        public RtspMediaSource createMediaSource(MediaItem mediaItem) {
            return new RtspMediaSource(mediaItem);
        }
    }

    private final MediaItem mediaItem;

    private RtspMediaSource(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    @Override
    protected void prepareSourceInternal(TransferListener mediaTransferListener) {}

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        throw new IOException("RTSP is not available in this build");
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        // Creating a period always fails here, whereas media3 returns an RTSP media period that
        // opens the connection.
        throw new UnsupportedOperationException("RTSP is not available in this build");
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {}

    @Override
    protected void releaseSourceInternal() {}
}
