package tv.caldalin.smlexoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.a_2;
import androidx.media3.exoplayer.n1_2;

import g1.g_2;
import g1.i_2;
import g1.j_2;

import java.util.ArrayList;

import u7.TeletextSubtitleDecoder;

final class TeletextRenderersFactory extends l0.e_2 {
    private final boolean detectAudioCapabilities;
    // Register the teletext subtitle MIME type
    static {
        // Runs once per class load, before any decoder factory checks the teletext MIME type.
        androidx.media3.common.a0_2.u("application/teletextsubs", "dvb_teletext", 3);
    }
    public TeletextRenderersFactory(Context context, boolean detectAudioCapabilities) {
        super(context);
        this.detectAudioCapabilities = detectAudioCapabilities;
    }
    @Override
    protected void b(Context context, int extensionRendererMode, androidx.media3.exoplayer.mediacodec.l_2 mediaCodecSelector, boolean enableDecoderFallback, AudioSink audioSink, Handler eventHandler, androidx.media3.exoplayer.audio.e_2 eventListener, ArrayList<n1_2> out) {
        // The platform audio renderer is added first, so it ranks ahead of the FFmpeg renderers.
        out.add(new androidx.media3.exoplayer.audio.m_2(context, j(), mediaCodecSelector, enableDecoderFallback, eventHandler, eventListener, audioSink));
        if (extensionRendererMode == 0) {
            return;
        }
        // In mode 2 the limited FFmpeg renderer is inserted just before the last entry, the
        // platform renderer added above.
        int extensionRendererIndex = out.size();

        if (extensionRendererMode == 2) {
            extensionRendererIndex--;
            out.add(extensionRendererIndex, new androidx.media3.decoder.ffmpeg.c_2(eventHandler, eventListener, true, audioSink));
            f0.o_2.f("ExtRenderersFactory", "Loaded FfmpegAudioRenderer (limited).");
        }

        // This FFmpeg renderer gets its own new audio sink, not the shared one passed in.
        out.add(out.size(), new androidx.media3.decoder.ffmpeg.c_2(eventHandler, eventListener, false, new DefaultAudioSink.f_2().i()));
        f0.o_2.f("ExtRenderersFactory", "Loaded FfmpegAudioRenderer.");
    }

    @Override
    protected AudioSink c(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {

        // Without capability detection the fixed default capabilities a_2.c are used instead of
        // querying the device.
        return new DefaultAudioSink.f_2()
                .j(detectAudioCapabilities ? a_2.e(context) : a_2.c)
                .l(enableFloatOutput)
                .k(enableAudioTrackPlaybackParams)
                .i();

    }

    @Override
    protected void h(Context context, i_2 output, Looper outputLooper, int extensionRendererMode, ArrayList<n1_2> out) {
        g_2 decoderFactory = new g_2() {
            @Override
            public boolean b(Format format) {
                // Teletext is accepted in addition to every format the default factory supports.
                return g_2.a.b(format) || "application/teletextsubs".equals(format.sampleMimeType);
            }

            @Override
            public h2.l_2 a(Format format) {
                switch (format.sampleMimeType) {
                    case "application/teletextsubs":
                        // The track language is passed to the teletext decoder.
                        return new TeletextSubtitleDecoder(format.language);
                    default:
                        return g_2.a.a(format);
                }
            }
        };
        out.add(new j_2(
                output,
                outputLooper,
                decoderFactory));
    }

}
