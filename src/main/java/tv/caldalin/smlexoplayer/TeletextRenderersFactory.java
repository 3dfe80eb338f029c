/*
 * Extends DefaultRenderersFactory with three changes: FFmpeg audio renderers added around the
 * MediaCodec audio renderer, an audio sink whose capabilities are either queried from the device
 * or left at the defaults, and a text renderer whose decoder factory also handles a custom
 * teletext MIME type. The static block registers that MIME type as a text track type when the
 * class loads, so tracks carrying it are routed to the text renderer built here. Renderers are
 * appended to the shared out list, so their position in it follows the order of the add calls.
 */
package tv.caldalin.smlexoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Log;
import androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.text.SubtitleDecoderFactory;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.text.TextRenderer;
import androidx.media3.extractor.text.SubtitleDecoder;

import java.util.ArrayList;

import u7.TeletextSubtitleDecoder;

final class TeletextRenderersFactory extends DefaultRenderersFactory {
    /**
     * Read only in buildAudioSink.
     */
    private final boolean detectAudioCapabilities;
    // Register the teletext subtitle MIME type
    static {
        // Codec strings starting with "dvb_teletext" are mapped to "application/teletextsubs" and
        // classed as text tracks.
        MimeTypes.registerCustomMimeType("application/teletextsubs", "dvb_teletext", C.TRACK_TYPE_TEXT);
    }
    public TeletextRenderersFactory(Context context, boolean detectAudioCapabilities) {
        super(context);
        this.detectAudioCapabilities = detectAudioCapabilities;
    }
    @Override
    protected void buildAudioRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, AudioSink audioSink, Handler eventHandler, AudioRendererEventListener eventListener, ArrayList<Renderer> out) {
        // The MediaCodec renderer is added in every mode and uses the sink passed in.
        out.add(new MediaCodecAudioRenderer(context, getCodecAdapterFactory(), mediaCodecSelector, enableDecoderFallback, eventHandler, eventListener, audioSink));
        if (extensionRendererMode == EXTENSION_RENDERER_MODE_OFF) {
            // With extensions off, only the MediaCodec renderer is added.
            return;
        }
        // out may already hold renderers of other types, so the index is taken from its current
        // size.
        int extensionRendererIndex = out.size();

        if (extensionRendererMode == EXTENSION_RENDERER_MODE_PREFER) {
            // Decrementing points at the MediaCodec renderer just added; inserting there puts the
            // limited FFmpeg renderer directly ahead of it, e.g. [v, mc] becomes [v, ffmpeg, mc].
            extensionRendererIndex--;
            out.add(extensionRendererIndex, new FfmpegAudioRenderer(eventHandler, eventListener, true, audioSink));
            Log.i("ExtRenderersFactory", "Loaded FfmpegAudioRenderer (limited).");
        }

        // In both ON and PREFER modes a second FFmpeg renderer goes last, with its own new
        // DefaultAudioSink rather than the one built by buildAudioSink, so it does not get the
        // capability setting.
        out.add(out.size(), new FfmpegAudioRenderer(eventHandler, eventListener, false, new DefaultAudioSink.Builder().build()));
        Log.i("ExtRenderersFactory", "Loaded FfmpegAudioRenderer.");
    }

    /**
     * The sink built here is the audioSink that buildAudioRenderers receives and shares between
     * the MediaCodec renderer and the limited FFmpeg renderer.
     */
    @Override
    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {

        // Without capability detection DEFAULT_AUDIO_CAPABILITIES are used instead of
        // querying the device.
        return new DefaultAudioSink.Builder()
                .setAudioCapabilities(detectAudioCapabilities ? AudioCapabilities.getCapabilities(context) : AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
                .setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                .build();

    }

    @Override
    protected void buildTextRenderers(Context context, TextOutput output, Looper outputLooper, int extensionRendererMode, ArrayList<Renderer> out) {
        // Delegates to SubtitleDecoderFactory.DEFAULT for every format except the teletext MIME
        // type.
        SubtitleDecoderFactory decoderFactory = new SubtitleDecoderFactory() {
            @Override
            public boolean supportsFormat(Format format) {
                // Support is an OR, so teletext is accepted even though the default factory does
                // not know it.
                return SubtitleDecoderFactory.DEFAULT.supportsFormat(format) || "application/teletextsubs".equals(format.sampleMimeType);
            }

            @Override
            public SubtitleDecoder createDecoder(Format format) {
                switch (format.sampleMimeType) {
                    case "application/teletextsubs":
                        // The decoder receives the track's language from the format.
                        return new TeletextSubtitleDecoder(format.language);
                    default:
                        return SubtitleDecoderFactory.DEFAULT.createDecoder(format);
                }
            }
        };
        TextRenderer textRenderer = new TextRenderer(
                output,
                outputLooper,
                decoderFactory);
        // Teletext and side-loaded subtitles reach the renderer undecoded.
        textRenderer.experimentalSetLegacyDecodingEnabled(true);
        // extensionRendererMode is not consulted, so this single text renderer is added in every
        // mode.
        out.add(textRenderer);
    }

}
