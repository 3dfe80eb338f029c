// Stand-in for media3's FFmpeg extension (media3-decoder-ffmpeg, served nowhere): the native library is never available.
package androidx.media3.decoder.ffmpeg;

public final class FfmpegLibrary {

    private FfmpegLibrary() {}

    /**
     * Names are ignored; media3 loads these native libraries.
     */
    public static void setLibraries(String... libraries) {}

    public static boolean isAvailable() {
        return false;
    }
}
