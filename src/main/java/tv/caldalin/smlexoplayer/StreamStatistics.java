package tv.caldalin.smlexoplayer;

/**
 * Figures of the current stream, filled by {@link Player#getStreamStatistics()} and read by the
 * native side. Bitrates are in bits per second, the frame rate in frames per 1000 seconds and the
 * buffer duration in seconds.
 */
public final class StreamStatistics {
    public int sourceType;
    public int videoBitrate;
    public int playingBitrate;
    public int audioBitrate;
    public int downloadingBitrate;
    public int inputBitrate;
    /**
     * E.g. 25 frames per second is stored as 25000.
     */
    public int videoStreamFrameRate;
    public int videoWidth;
    public int videoHeight;
    public int videoPicturesDisplayedCount;
    public int videoPicturesDroppedCount;
    public int sourceVideoContinuityCounterCount;
    public int sourceAudioContinuityCounterCount;
    public int sourceOverrunCount;
    public int[] availableBitrates;
    /**
     * Unlike the other fields a double, so fractions of a second are kept.
     */
    public double bufferDuration;
}
