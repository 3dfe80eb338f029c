// Stand-in for media3's FFmpeg audio renderer (media3-decoder-ffmpeg, served nowhere): supports no format, so MediaCodec renderers play.
package androidx.media3.decoder.ffmpeg;

import android.os.Handler;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;

public final class FfmpegAudioRenderer extends BaseRenderer {

    public FfmpegAudioRenderer(Handler eventHandler, AudioRendererEventListener eventListener, boolean limited, AudioSink audioSink) {
        // All constructor arguments are ignored here, whereas media3's renderer sends decoded
        // audio to the given sink.
        super(C.TRACK_TYPE_AUDIO);
    }

    @Override
    public String getName() {
        return "FfmpegAudioRenderer";
    }

    @Override
    public int supportsFormat(Format format) {
        return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {}

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isEnded() {
        return true;
    }
}
