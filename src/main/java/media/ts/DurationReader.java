package media.ts;

import androidx.media3.common.C;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.ts.TsUtil;
import java.io.IOException;

/** Calculates the duration of TS streams. */
final class DurationReader {
  private final TimestampAdjuster timestampAdjuster;
  private final int bufferSize;
  private final ParsableByteArray buffer;

  private boolean isDurationRead;
  private boolean foundFirstPcrValue;
  private boolean foundLastPcrValue;
  private long firstPcrValue;
  private long lastPcrValue;
  private long durationUs;

  DurationReader(int bufferSize) {
    this.bufferSize = bufferSize;
    timestampAdjuster = new TimestampAdjuster(/* firstSampleTimestampUs= */ 0);
    // This value is the unset marker. Every "not found" and "unknown duration" check compares
    // against it, so all three fields must start with it.
    firstPcrValue = C.TIME_UNSET;
    lastPcrValue = C.TIME_UNSET;
    durationUs = C.TIME_UNSET;
    buffer = new ParsableByteArray();
  }

  /**
   * Returns the duration read from the stream.
   *
   * <p>Returns the unset time value if the duration hasn't been read yet, or if the duration
   * could not be read.
   */
  public long getDurationUs() {
    return durationUs;
  }

  /** Returns the {@link TimestampAdjuster} for timestamps in the stream. */
  public TimestampAdjuster getTimestampAdjuster() {
    return timestampAdjuster;
  }

  /** Returns whether the duration has completed being read. */
  public boolean isFinished() {
    return isDurationRead;
  }

  /**
   * Reads the duration from the input.
   *
   * @param input The {@link ExtractorInput} from which data should be read.
   * @param seekPosition The position to seek to if more data needs to be read.
   * @return 0 to continue reading, or 1 if a seek to {@code seekPosition} is required.
   */
  public int read(ExtractorInput input, PositionHolder seekPosition, int pcrPid)
      throws IOException {
    // If there is no primary PID then duration is unknown.
    if (pcrPid <= 0) {
      return finished(input);
    }
    // The tail of the stream is searched before the head. If the tail has no PCR, the head is
    // never read.
    if (!foundLastPcrValue) {
      return readLastPcrValue(input, seekPosition, pcrPid);
    }
    // If no PCR was found, duration is unknown.
    if (lastPcrValue == C.TIME_UNSET) {
      return finished(input);
    }
    if (!foundFirstPcrValue) {
      return readFirstPcrValue(input, seekPosition, pcrPid);
    }
    // If no PCR was found in the first portion of the stream, duration is unknown.
    if (firstPcrValue == C.TIME_UNSET) {
      return finished(input);
    }

    // The first PCR goes through the adjuster before the last one, so the last is adjusted after
    // the first.
    long minPcrPositionUs = timestampAdjuster.adjustTsTimestamp(firstPcrValue);
    long maxPcrPositionUs =
        timestampAdjuster.adjustTsTimestampGreaterThanPreviousTimestamp(lastPcrValue);
    durationUs = maxPcrPositionUs - minPcrPositionUs;

    return finished(input);
  }

  /**
   * This always returns 0 so the caller keeps reading. It drops the buffered data and rewinds any
   * peeking done here.
   */
  private int finished(ExtractorInput input) {
    buffer.reset(Util.EMPTY_BYTE_ARRAY);
    isDurationRead = true;
    input.resetPeekPosition();
    return 0;
  }

  private int readFirstPcrValue(
      ExtractorInput input, PositionHolder seekPosition, int pcrPid) throws IOException {
    // Only the first min(bufferSize, length) bytes are searched. A PCR later in the stream is not
    // found.
    int bytesToSearch = (int) Math.min(bufferSize, input.getLength());
    long searchStartPosition = 0;
    // Returns 1 to request a seek to the start. The caller is expected to call read() again once
    // positioned there.
    if (input.getPosition() != searchStartPosition) {
      seekPosition.position = searchStartPosition;
      return 1;
    }

    buffer.reset(bytesToSearch);
    input.resetPeekPosition();
    input.readFully(buffer.getData(), 0, bytesToSearch);
    firstPcrValue = findFirstPcrValue(buffer, pcrPid);
    foundFirstPcrValue = true;
    return 0;
  }

  private long findFirstPcrValue(ParsableByteArray buffer, int pcrPid) {
    int startOfData = buffer.getPosition();
    int endOfData = buffer.limit();
    for (int position = startOfData; position < endOfData; position++) {
      // Unlike the tail scan, this only checks the sync byte before trying to read a PCR.
      if (buffer.getData()[position] == TsExtractor.TS_SYNC_BYTE) {
        long pcrValue = TsUtil.readPcrFromPacket(buffer, position, pcrPid);
        if (pcrValue != C.TIME_UNSET) {
          return pcrValue;
        }
      }
    }
    return C.TIME_UNSET;
  }

  private int readLastPcrValue(
      ExtractorInput input, PositionHolder seekPosition, int pcrPid) throws IOException {
    long inputLength = input.getLength();
    int bytesToSearch = (int) Math.min(bufferSize, inputLength);
    // The search window ends at end of input. For example, length 1,000,000 and bufferSize 112,800
    // give a start of 887,200.
    long searchStartPosition = inputLength - bytesToSearch;
    if (input.getPosition() != searchStartPosition) {
      seekPosition.position = searchStartPosition;
      return 1;
    }

    buffer.reset(bytesToSearch);
    input.resetPeekPosition();
    input.readFully(buffer.getData(), 0, bytesToSearch);
    lastPcrValue = findLastPcrValue(buffer, pcrPid);
    foundLastPcrValue = true;
    return 0;
  }

  private long findLastPcrValue(ParsableByteArray buffer, int pcrPid) {
    int startOfData = buffer.getPosition();
    int endOfData = buffer.limit();
    // Starts one full 188-byte packet before the end and walks backward, so the first PCR found is
    // the last one in the window.
    for (int position = endOfData - TsExtractor.TS_PACKET_SIZE; position >= startOfData; position--) {
      if (TsUtil.isStartOfTsPacket(buffer.getData(), startOfData, endOfData, position)) {
        long pcrValue = TsUtil.readPcrFromPacket(buffer, position, pcrPid);
        if (pcrValue != C.TIME_UNSET) {
          return pcrValue;
        }
      }
    }
    return C.TIME_UNSET;
  }
}
