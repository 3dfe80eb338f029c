package media.ts;

import android.util.SparseArray;
import android.util.SparseIntArray;
import androidx.media3.common.C;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.extractor.ConstantBitrateSeekMap;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ForwardingExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.extractor.ts.PesReader;
import androidx.media3.extractor.ts.SectionPayloadReader;
import androidx.media3.extractor.ts.SectionReader;
import androidx.media3.extractor.ts.TsPayloadReader;
import androidx.media3.extractor.ts.TsPayloadReader.EsInfo;
import androidx.media3.extractor.ts.TsPayloadReader.TrackIdGenerator;
import androidx.media3.extractor.ts.TsUtil;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

/**
 * Extracts the first program of an MPEG-TS stream. It follows the PAT and the PMT to the
 * elementary streams and hands their payloads to media3's TS payload readers. Each track output is
 * wrapped in an {@link EncryptedTrackOutput}, which marks the data of scrambled packets as
 * encrypted.
 */
public final class TsExtractor implements Extractor {

  static final int TS_PACKET_SIZE = 188;
  static final int TS_SYNC_BYTE = 0x47;
  private static final int TS_PAT_PID = 0;
  private static final int MAX_PID_PLUS_ONE = 0x2000;
  private static final int BUFFER_SIZE = TS_PACKET_SIZE * 50;
  /** Bytes searched for a PCR at each end of the stream. */
  private static final int DURATION_SEARCH_BYTES = TS_PACKET_SIZE * 600;

  /**
   * Volatile so a manager set on one thread reaches create() on another; the default ignores
   * listeners.
   */
  private static volatile DrmSessionManager drmSessionManager = listener -> {};

  /** Sets the manager that hands DRM init data to the extractors created from then on. */
  public static void setDrmSessionManager(DrmSessionManager manager) {
    drmSessionManager = manager;
  }

  /** Returns a new extractor, as {@link TsExtractorFactory#createExtractors()} hands it out. */
  public static Extractor[] create() {
    // Each extractor keeps the manager current at this call; a later one reaches only extractors
    // created after it.
    return new Extractor[] {new TsExtractor(drmSessionManager)};
  }

  /** The key data of scrambled access units, and the scrambling control of the current packet. */
  final EncryptionStore encryptionStore = new EncryptionStore();

  private final DrmSessionManager drmManager;
  private final ParsableByteArray tsPacketBuffer = new ParsableByteArray(new byte[BUFFER_SIZE], 0);
  private final SparseArray<TsPayloadReader> tsPayloadReaders = new SparseArray<>();
  private final SparseArray<PesPosition> pesPositions = new SparseArray<>();
  /** The continuity counter of the last packet with payload, per PID. */
  private final SparseIntArray continuityCounters = new SparseIntArray();
  private final TsPayloadReader.Factory payloadReaderFactory = new DefaultTsPayloadReaderFactory();
  private final TimestampAdjuster timestampAdjuster = new TimestampAdjuster(0);
  private final DurationReader durationReader = new DurationReader(DURATION_SEARCH_BYTES);
  private ExtractorOutput encryptedOutputs;

  private ExtractorOutput output;
  private PesPosition trackPosition;
  private int tsPacketHeader;
  private int pcrPid;
  private boolean tracksEnded;
  private boolean hasOutputSeekMap;
  private boolean pendingSeekToStart;

  private TsExtractor(DrmSessionManager drmManager) {
    this.drmManager = drmManager;
  }

  @Override
  public boolean sniff(ExtractorInput input) throws IOException {
    byte[] data = tsPacketBuffer.getData();
    // Five packets are 940 bytes, within the 9400-byte buffer; the loop reads at most index 187 +
    // 4 * 188 = 939.
    input.peekFully(data, 0, TS_PACKET_SIZE * 5);
    // Five sync bytes one packet apart, from any start within the first packet.
    for (int start = 0; start < TS_PACKET_SIZE; start++) {
      int packets = 0;
      while (packets < 5 && data[start + packets * TS_PACKET_SIZE] == TS_SYNC_BYTE) {
        packets++;
      }
      if (packets == 5) {
        input.skipFully(start);
        return true;
      }
    }
    return false;
  }

  @Override
  public void init(ExtractorOutput output) {
    this.output = output;
    encryptedOutputs = new EncryptedOutputs(output);
    addReader(TS_PAT_PID, new SectionReader(new PatReader()));
  }

  @Override
  public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
    long inputLength = input.getLength();
    if (tracksEnded) {
      if (inputLength != C.LENGTH_UNSET && !durationReader.isFinished()) {
        // The duration reader moves through the input; reading starts over once it is done.
        pendingSeekToStart = true;
        return durationReader.read(input, seekPosition, pcrPid);
      }
      if (!hasOutputSeekMap) {
        hasOutputSeekMap = true;
        output.seekMap(createSeekMap(inputLength, durationReader.getDurationUs()));
      }
      if (pendingSeekToStart) {
        pendingSeekToStart = false;
        seek(0, 0);
        if (input.getPosition() != 0) {
          seekPosition.position = 0;
          return RESULT_SEEK;
        }
      }
    }
    if (!fillBufferWithAtLeastOnePacket(input)) {
      // PES packets of unknown length end with the input.
      for (int i = 0; i < tsPayloadReaders.size(); i++) {
        TsPayloadReader reader = tsPayloadReaders.valueAt(i);
        if (reader instanceof PesReader
            && ((PesReader) reader).canConsumeSynthesizedEmptyPusi(false)) {
          // An empty payload flagged as a unit start makes such a reader emit the PES packet it
          // still holds.
          reader.consume(new ParsableByteArray(), TsPayloadReader.FLAG_PAYLOAD_UNIT_START_INDICATOR);
        }
      }
      return RESULT_END_OF_INPUT;
    }
    int limit = tsPacketBuffer.limit();
    // Bytes before the sync byte are dropped; a packet not yet complete is topped up on the next
    // call.
    int syncBytePosition =
        TsUtil.findSyncBytePosition(tsPacketBuffer.getData(), tsPacketBuffer.getPosition(), limit);
    tsPacketBuffer.setPosition(syncBytePosition);
    int endOfPacket = syncBytePosition + TS_PACKET_SIZE;
    if (endOfPacket > limit) {
      return RESULT_CONTINUE;
    }

    tsPacketHeader = tsPacketBuffer.readInt();
    // Header bytes 47 41 00 1A give PID 0x100 (256), unit start set, payload only and continuity
    // counter 10.
    int pid = (tsPacketHeader & 0x1FFF00) >> 8;
    TsPayloadReader payloadReader = tsPayloadReaders.get(pid);
    // Packets with a transport error, without payload or of an unread PID are skipped.
    if ((tsPacketHeader & 0x800000) != 0 || (tsPacketHeader & 0x10) == 0 || payloadReader == null) {
      tsPacketBuffer.setPosition(endOfPacket);
      return RESULT_CONTINUE;
    }
    // A packet that repeats the last continuity counter of its PID is a duplicate: it is dropped.
    int continuityCounter = tsPacketHeader & 0xF;
    if (continuityCounters.get(pid, -1) == continuityCounter) {
      tsPacketBuffer.setPosition(endOfPacket);
      return RESULT_CONTINUE;
    }
    // Only packets with payload get here, where the counter advances; the first packet of a PID is
    // always kept, as the default is -1.
    continuityCounters.put(pid, continuityCounter);
    // Set before consume so the track outputs written during it see this packet's control.
    encryptionStore.selectedControl = TsPayloadUtil.getScramblingControl(tsPacketHeader);
    int flags = 0;
    if ((tsPacketHeader & 0x400000) != 0) {
      flags |= TsPayloadReader.FLAG_PAYLOAD_UNIT_START_INDICATOR;
      PesPosition position = pesPositions.get(pid);
      if (position != null) {
        position.pesOffset = 0;
      }
    }
    if ((tsPacketHeader & 0x20) != 0) {
      // adaptation_field_length, then the flags, of which 0x40 is random_access_indicator.
      int adaptationFieldLength = tsPacketBuffer.readUnsignedByte();
      if (adaptationFieldLength > 0 && (tsPacketBuffer.peekUnsignedByte() & 0x40) != 0) {
        flags |= TsPayloadReader.FLAG_RANDOM_ACCESS_INDICATOR;
      }
      tsPacketBuffer.skipBytes(adaptationFieldLength);
    }
    // The reader sees only this packet; the old limit is restored for the packets still buffered.
    tsPacketBuffer.setLimit(endOfPacket);
    payloadReader.consume(tsPacketBuffer, flags);
    tsPacketBuffer.setLimit(limit);
    tsPacketBuffer.setPosition(endOfPacket);
    return RESULT_CONTINUE;
  }

  @Override
  public void seek(long position, long timeUs) {
    // Cleared counters keep the first packet after a seek from being dropped as a duplicate.
    tsPacketBuffer.reset(/* limit= */ 0);
    continuityCounters.clear();
    for (int i = 0; i < tsPayloadReaders.size(); i++) {
      tsPayloadReaders.valueAt(i).seek();
    }
  }

  @Override
  public void release() {}

  private boolean fillBufferWithAtLeastOnePacket(ExtractorInput input) throws IOException {
    byte[] data = tsPacketBuffer.getData();
    // Moves the unread bytes to the front when less than a packet of room is left, e.g. at
    // position 9300 only 100 bytes.
    if (BUFFER_SIZE - tsPacketBuffer.getPosition() < TS_PACKET_SIZE) {
      int bytesLeft = tsPacketBuffer.bytesLeft();
      System.arraycopy(data, tsPacketBuffer.getPosition(), data, 0, bytesLeft);
      tsPacketBuffer.reset(data, bytesLeft);
    }
    while (tsPacketBuffer.bytesLeft() < TS_PACKET_SIZE) {
      int limit = tsPacketBuffer.limit();
      int read = input.read(data, limit, BUFFER_SIZE - limit);
      if (read == C.RESULT_END_OF_INPUT) {
        return false;
      }
      tsPacketBuffer.setLimit(limit + read);
    }
    return true;
  }

  private SeekMap createSeekMap(long inputLength, long durationUs) {
    if (durationUs <= 0) {
      return new SeekMap.Unseekable(C.TIME_UNSET);
    }
    // Seeks go to the packet that the mean bitrate puts at the time.
    int bitrate = (int) (inputLength * C.BITS_PER_BYTE * C.MICROS_PER_SECOND / durationUs);
    // Example: 10,000,000 bytes over 10 s give 8,000,000 bit/s. Seek positions are multiples of
    // 188 bytes, and the reported duration is the measured one, not one derived from the bitrate.
    return new ConstantBitrateSeekMap(inputLength, 0, bitrate, TS_PACKET_SIZE) {
      @Override
      public long getDurationUs() {
        return durationUs;
      }
    };
  }

  private void addReader(int pid, TsPayloadReader reader) {
    // The first track of a PID gets the PID as id and later ones add 0x2000 (8192), so ids never
    // collide across PIDs.
    reader.init(timestampAdjuster, encryptedOutputs, new TrackIdGenerator(pid, MAX_PID_PLUS_ONE));
    tsPayloadReaders.put(pid, reader);
  }

  /** Reads the descriptors of an elementary stream that tell its language or its codec. */
  private static EsInfo readEsInfo(ParsableByteArray data, int streamType, int esInfoEnd) {
    int esInfoStart = data.getPosition();
    String language = null;
    while (data.getPosition() < esInfoEnd) {
      int tag = data.readUnsignedByte();
      // A descriptor is a tag, a length and that many bytes; jumping to descriptorEnd skips
      // unknown descriptors and unread bytes.
      int descriptorEnd = data.readUnsignedByte() + data.getPosition();
      if (tag == 0x0A) { // ISO_639_language_descriptor
        // Only the first three-letter code is kept.
        language = data.readString(3).trim();
      } else if (tag == 0x6A) { // AC-3_descriptor
        // These descriptors override the PMT's stream type, so the factory picks an AC-3 or E-AC-3
        // reader.
        streamType = 0x81;
      } else if (tag == 0x7A) { // enhanced_AC-3_descriptor
        streamType = 0x87;
      }
      data.setPosition(descriptorEnd);
    }
    return new EsInfo(
        streamType,
        language,
        EsInfo.AUDIO_TYPE_UNDEFINED,
        Collections.emptyList(),
        Arrays.copyOfRange(data.getData(), esInfoStart, esInfoEnd));
  }

  /** Reads the PAT and starts reading the PMT of the first program. */
  private final class PatReader implements SectionPayloadReader {

    @Override
    public void init(
        TimestampAdjuster timestampAdjuster, ExtractorOutput output, TrackIdGenerator idGenerator) {}

    @Override
    public void consume(ParsableByteArray sectionData) {
      // table_id 0 is program_association_section. Section length, transport_stream_id, version
      // and section numbers follow.
      if (sectionData.readUnsignedByte() != 0x00) {
        return;
      }
      sectionData.skipBytes(7);
      // Each entry is a 2-byte program number and 2 bytes whose low 13 bits are the PMT's PID.
      while (sectionData.bytesLeft() >= 4) {
        int programNumber = sectionData.readUnsignedShort();
        int pid = sectionData.readUnsignedShort() & 0x1FFF;
        // Program number 0 points at the network information, not at a program.
        if (programNumber != 0) {
          // Only the first program is read; removing the PAT reader makes later PATs ignored.
          tsPayloadReaders.remove(TS_PAT_PID);
          addReader(pid, new SectionReader(new PmtReader(pid)));
          return;
        }
      }
    }
  }

  /** Reads the PMT, creates a payload reader for each elementary stream and ends the tracks. */
  private final class PmtReader implements SectionPayloadReader {

    private final int pid;

    PmtReader(int pid) {
      this.pid = pid;
    }

    @Override
    public void init(
        TimestampAdjuster timestampAdjuster, ExtractorOutput output, TrackIdGenerator idGenerator) {}

    @Override
    public void consume(ParsableByteArray sectionData) {
      // table_id 2 is TS_program_map_section. Section length, program_number, version and section
      // numbers follow, then PCR_PID and program_info_length.
      if (sectionData.readUnsignedByte() != 0x02) {
        return;
      }
      sectionData.skipBytes(7);
      // Kept for the duration reader, which looks for PCRs on this PID.
      pcrPid = sectionData.readUnsignedShort() & 0x1FFF;
      sectionData.skipBytes(sectionData.readUnsignedShort() & 0xFFF);
      while (sectionData.bytesLeft() >= 5) {
        int streamType = sectionData.readUnsignedByte();
        int elementaryPid = sectionData.readUnsignedShort() & 0x1FFF;
        int esInfoEnd = (sectionData.readUnsignedShort() & 0xFFF) + sectionData.getPosition();
        EsInfo esInfo = readEsInfo(sectionData, streamType, esInfoEnd);
        TsPayloadReader reader = payloadReaderFactory.createPayloadReader(esInfo.streamType, esInfo);
        // The first reader for a PID wins; stream types the factory has no reader for are skipped.
        if (reader != null && tsPayloadReaders.get(elementaryPid) == null) {
          // Set before addReader: the reader's init creates its tracks through
          // EncryptedOutputs.track, which takes trackPosition as it stands.
          trackPosition = new PesPosition();
          pesPositions.put(elementaryPid, trackPosition);
          addReader(elementaryPid, reader);
        }
      }
      // The PMT is read once; its reader is removed and the tracks end for good.
      tsPayloadReaders.remove(pid);
      output.endTracks();
      tracksEnded = true;
    }
  }

  /** Hands out the tracks of the output, each wrapped in an {@link EncryptedTrackOutput}. */
  private final class EncryptedOutputs extends ForwardingExtractorOutput {

    EncryptedOutputs(ExtractorOutput output) {
      super(output);
    }

    @Override
    public TrackOutput track(int id, int type) {
      EncryptedTrackOutput track =
          new EncryptedTrackOutput(super.track(id, type), encryptionStore, drmManager);
      track.setTransformer(trackPosition);
      return track;
    }
  }

  /**
   * Tells an {@link EncryptedTrackOutput} the header of the packet that carries its data, and where
   * the data stands in the payload of its PES packet, where the offsets of the key data count from.
   */
  private final class PesPosition implements EncryptedTrackOutput.SampleTransformer {

    private int pesOffset;

    @Override
    public int getPacketHeader(ParsableByteArray buffer) {
      // The header of the packet now being consumed, as tracks are written from inside consume.
      return tsPacketHeader;
    }

    @Override
    public int getOffset(ParsableByteArray buffer) {
      return pesOffset;
    }

    @Override
    public ParsableByteArray decrypt(ParsableByteArray data, int sampleSize) {
      // The bytes stay scrambled: the decoder's DRM session decrypts them.
      pesOffset += sampleSize;
      return data;
    }
  }
}
