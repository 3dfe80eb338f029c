/*
 * Gives native code access to the device's music-stream volume and mute state, and to video
 * decoder limits for a MIME type. Volume calls go straight to AudioManager, with version checks
 * for calls added in later API levels. getAudioVolumeDbForIndex converts a volume index to
 * decibels: on API 28 and later it asks the platform, and otherwise it uses a piecewise-linear
 * curve over a 0–100 percentage. getCodecCapabilities scans media3's decoder list and packs one
 * decoder's video limits into a CodecCapabilities object.
 */
package tv.caldalin.framework;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.util.Log;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import dev.cobalt.util.UsedByNative;

class CobaltStb {
    @SuppressWarnings({"unused", "RedundantSuppression"})
    @UsedByNative
    private static class CodecCapabilities {
        public final int maxWidth;
        public final int maxHeight;
        public final float maxFrameRate;
        public final float frameRateForMaxSize;

        public CodecCapabilities(final int maxWidth, final int maxHeight, final float maxFrameRate, final float frameRateForMaxSize) {
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.maxFrameRate = maxFrameRate;
            this.frameRateForMaxSize = frameRateForMaxSize;
        }
    }

    private final Context context;

    public CobaltStb(final Context context) {
        this.context = context;
    }

    /**
     * Linear interpolation through the points (dbIndex1, db1) and (dbIndex2, db2), evaluated at
     * dbIndex. The arguments are not clamped, so values outside the range extrapolate.
     */
    private float interpolate(final float dbIndex, final float dbIndex1, final float dbIndex2, final float db1, final float db2) {
        return db1 + (dbIndex - dbIndex1) * (db2 - db1) / (dbIndex2 - dbIndex1);
    }

    @UsedByNative
    private void adjustAudioVolume(final int val, final boolean showUi) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, val, showUi ? AudioManager.FLAG_SHOW_UI : 0);
    }

    @UsedByNative
    private int getAudioVolume() {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @UsedByNative
    private float getAudioVolumeDbForIndex(int val) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Device choice: a Bluetooth A2DP output wins at once. Otherwise the last HDMI output seen
        // is used, and failing that, the built-in speaker type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

            if (devices != null && devices.length > 0) {
                int device = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;

                for (AudioDeviceInfo deviceInfo : devices) {
                    if (deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                        device = deviceInfo.getType();
                        break;
                    }

                    if (deviceInfo.getType() == AudioDeviceInfo.TYPE_HDMI) {
                        device = deviceInfo.getType();
                    }
                }

                return audioManager.getStreamVolumeDb(AudioManager.STREAM_MUSIC, val, device);
            }
        }

        // Approximate dB (Android API < 28 or no output devices reported)
        val = ((val - getAudioVolumeMin()) * 100) / (getAudioVolumeMax() - getAudioVolumeMin());

        // val now holds a 0–100 percentage computed with integer division. With min 0, max 15 and
        // index 6 it is 600 / 15 = 40. That falls in the middle band and gives -40 + (40 - 20) *
        // 23 / 40 = -28.5 dB.
        if (val <= 0) {
            return Float.NEGATIVE_INFINITY;
        }

        if (val >= 100) {
            return 0;
        }

        // The lowest band starts its line at 1, so percentages 1 through 19 rise from -58 dB
        // toward -40 dB. A value of 0 or below has already returned negative infinity for silence.
        if (val < 20) {
            return interpolate(val, 1, 20, -58, -40);
        }

        if (val < 60) {
            return interpolate(val, 20, 60, -40, -17);
        }

        return interpolate(val, 60, 100, -17, 0);
    }

    @UsedByNative
    private int getAudioVolumeMax() {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @UsedByNative
    private int getAudioVolumeMin() {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int minVolume = 0;

        // Below API 28 the minimum is taken as 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            minVolume = audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC);
        }

        return minVolume;
    }

    @SuppressWarnings("unused")
    @UsedByNative
    private CodecCapabilities getCodecCapabilities(final String mimeType) {
        CodecCapabilities mediaCapabilities = null;

        try {
            boolean preferSoftwareCodec = false;

            // Asks for decoders without requiring a secure or tunneling decoder.
            for (final androidx.media3.exoplayer.mediacodec.MediaCodecInfo decoderInfo : MediaCodecUtil.getDecoderInfos(mimeType, false, false)) {
                final MediaCodecInfo.CodecCapabilities codecCapabilities = decoderInfo.capabilities;
                if (codecCapabilities == null) {
                    continue;
                }

                // Stops at the next decoder once a result exists and the decoder just seen had a
                // name outside the OMX.google. and OMX.ffmpeg. prefixes, so that decoder's limits
                // are kept. If every name has those prefixes, the last decoder with video
                // capabilities wins.
                if (mediaCapabilities != null && preferSoftwareCodec) {
                    // when software exists and hardware candidate was detected - prefer it
                    break;
                }

                final MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
                if (videoCapabilities != null) {
                    final int maxWidth = videoCapabilities.getSupportedWidths().getUpper();
                    // Height is the maximum supported at the maximum width. frameRateForMaxSize is
                    // the top frame rate at that width and height, which can be lower than the
                    // overall maxFrameRate.
                    final int maxHeight = videoCapabilities.getSupportedHeightsFor(maxWidth).getUpper();
                    final float maxFrameRate = videoCapabilities.getSupportedFrameRates().getUpper().floatValue();
                    final float frameRateForMaxSize = videoCapabilities.getSupportedFrameRatesFor(maxWidth, maxHeight).getUpper().floatValue();
                    // Each decoder with video capabilities replaces the previous result, so the
                    // kept limits belong to the last such decoder the loop reached.
                    mediaCapabilities = new CodecCapabilities(maxWidth, maxHeight, maxFrameRate, frameRateForMaxSize);
                }

                // continue if software codec detected and try to find hardware codec
                preferSoftwareCodec = !(decoderInfo.name.startsWith("OMX.google.") || decoderInfo.name.startsWith("OMX.ffmpeg."));
            }

            return mediaCapabilities;
        } catch (final MediaCodecUtil.DecoderQueryException ex) {
            Log.d(TAG, "Failed to query codec info", ex);
        }

        return mediaCapabilities;
    }

    @UsedByNative
    private boolean isAudioMuted() {
        boolean muted = false;

        // isStreamMute exists from API 23, so older devices always report unmuted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            muted = audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
        }

        return muted;
    }

    @UsedByNative
    private void setAudioVolume(final int val, final boolean showUi) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Unlike adjustAudioVolume, val here is an absolute index, expected between
        // getAudioVolumeMin() and getAudioVolumeMax().
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, val, showUi ? AudioManager.FLAG_SHOW_UI : 0);
    }

    private static final String TAG = "CobaltStb";
}
