/*
 * Builds MPEG transport streams byte by byte and runs TsExtractor over them into a recorder,
 * checking the samples, seek map and encryption data it emits. stream() writes a PAT, a PMT naming
 * one MPEG audio PID, two PCR packets and one PES packet split across 188-byte TS packets, with an
 * optional scrambling control and an optional duplicated packet. extract() feeds the array through
 * read() until end of input, reopening the input wherever the extractor asks to seek. The DRM
 * session manager is static, so tests that set one rely on the reset after each test.
 */
package media.ts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.common.DrmInitData;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.ByteArrayDataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TsExtractorTest {

  /**
   * These must match the PAT and PMT bodies in stream(), where they appear as 0xE100 and 0xE101
   * with three reserved bits set.
   */
  private static final int PMT_PID = 0x100;
  private static final int AUDIO_PID = 0x101;
  /** MPEG-1 layer III, 128 kbit/s, 44.1 kHz: 417-byte frames of 26122 us. */
  private static final int FRAME_SIZE = 417;

  @After
  public void clearDrmSessionManager() {
    // Resetting to a listener that does nothing keeps one test's DRM init data out of the next.
    TsExtractor.setDrmSessionManager(listener -> {});
  }

  @Test
  public void clearStreamGivesItsSamples() throws Exception {
    Recorder recorder = extract((TsExtractor) TsExtractorFactory.FACTORY.createExtractors()[0],
        stream(0, -1));

    assertEquals(MimeTypes.AUDIO_MPEG, recorder.format.sampleMimeType);
    assertEquals(2, recorder.samples.size());
    // Each sample entry is {timeUs, flags, size}: the first at 0 us, a key frame of exactly one
    // frame.
    assertArrayEquals(new long[] {0, C.BUFFER_FLAG_KEY_FRAME, FRAME_SIZE}, recorder.samples.get(0));
    // The second frame follows one frame duration after the PTS of 0.
    assertEquals(26122, recorder.samples.get(1)[0]);
    assertNull(recorder.cryptoData);
    // The clear stream passes both frames through unchanged, headers included.
    assertArrayEquals(frames(), recorder.data.toByteArray());
  }

  @Test
  public void repeatedPacketIsReadOnce() throws Exception {
    // Audio packet 2 is sent twice with the same continuity counter, which marks the copy as a
    // duplicate; the byte check shows its 184 bytes are read once.
    Recorder recorder = extract((TsExtractor) TsExtractorFactory.FACTORY.createExtractors()[0],
        stream(0, 2));

    assertEquals(2, recorder.samples.size());
    assertArrayEquals(frames(), recorder.data.toByteArray());
  }

  @Test
  public void pcrsTenSecondsApartGiveTenSecondDuration() throws Exception {
    // The PCRs of 0 and 900_000 in 90 kHz ticks are 10 s apart.
    Recorder recorder = extract((TsExtractor) TsExtractor.create()[0], stream(0, -1));

    assertTrue(recorder.seekMap.isSeekable());
    assertEquals(10_000_000, recorder.seekMap.getDurationUs());
  }

  @Test
  public void scrambledPacketsGiveEncryptedSamplesOnceDrmInitDataHasArrived() throws Exception {
    byte[] key = new byte[16];
    byte[] iv = new byte[16];
    Arrays.fill(key, (byte) 0x11);
    Arrays.fill(iv, (byte) 0x22);
    DrmInitData drmInitData =
        new DrmInitData(new DrmInitData.SchemeData(C.WIDEVINE_UUID, MimeTypes.VIDEO_MP2T, key));

    // Without DRM init data the scrambled samples are withheld.
    assertTrue(extract(keyed(key, iv), stream(2, -1)).samples.isEmpty());

    // The listener gets the init data at once, as though it had just arrived.
    TsExtractor.setDrmSessionManager(listener -> listener.onDrmInitData(drmInitData));
    Recorder recorder = extract(keyed(key, iv), stream(2, -1));

    assertSame(drmInitData, recorder.format.drmInitData);
    assertEquals(2, recorder.samples.size());
    // One signal byte, a 16-byte IV, a 2-byte subsample count and one 6-byte subsample entry: 25
    // bytes.
    int encryptionDataSize = 1 + 16 + 2 + 6;
    assertEquals(
        C.BUFFER_FLAG_KEY_FRAME | C.BUFFER_FLAG_ENCRYPTED, recorder.samples.get(0)[1]);
    // The sample size counts the 25 bytes of encryption data ahead of the 417 frame bytes.
    assertEquals(encryptionDataSize + FRAME_SIZE, recorder.samples.get(0)[2]);
    assertEquals(C.CRYPTO_MODE_AES_CTR, recorder.cryptoData.cryptoMode);
    assertArrayEquals(key, recorder.cryptoData.encryptionKey);
    // Signal byte (subsamples, 16-byte IV), IV, one subsample: no clear and 417 encrypted bytes.
    ByteBuffer expected = ByteBuffer.allocate(encryptionDataSize + FRAME_SIZE);
    expected.put((byte) 0x90).put(iv).putShort((short) 1).putShort((short) 0).putInt(FRAME_SIZE);
    expected.put(frames(), 0, FRAME_SIZE);
    // Only the first sample is compared; the second sample's bytes follow it in the same buffer.
    assertArrayEquals(
        expected.array(),
        Arrays.copyOf(recorder.data.toByteArray(), encryptionDataSize + FRAME_SIZE));
  }

  private static TsExtractor keyed(byte[] key, byte[] iv) {
    TsExtractor extractor = (TsExtractor) TsExtractor.create()[0];
    // The first argument equals the scrambling control 2 that the scrambled stream writes; slot 0
    // of the group receives the key and IV.
    EncryptionStore.EncryptionGroup group = extractor.encryptionStore.getOrCreateEntry(2, 1);
    group.keys[0] = key;
    group.ivs[0] = new ParsableByteArray(iv);
    return extractor;
  }

  /**
   * The extractor asks for a seek by filling seekPosition, and a new input opened at that offset
   * replaces the old one.
   */
  private static Recorder extract(TsExtractor extractor, byte[] ts) throws Exception {
    Recorder recorder = new Recorder();
    extractor.init(recorder);
    PositionHolder seekPosition = new PositionHolder();
    DefaultExtractorInput input = input(ts, 0);
    int result;
    while ((result = extractor.read(input, seekPosition)) != Extractor.RESULT_END_OF_INPUT) {
      if (result == Extractor.RESULT_SEEK) {
        input = input(ts, seekPosition.position);
      }
    }
    return recorder;
  }

  private static DefaultExtractorInput input(byte[] ts, long position) throws Exception {
    ByteArrayDataSource source = new ByteArrayDataSource(ts);
    source.open(new DataSpec.Builder().setUri(Uri.EMPTY).setPosition(position).build());
    // Passing the position and the full length lets the extractor know where this input sits
    // within the whole stream.
    return new DefaultExtractorInput(source, position, ts.length);
  }

  /**
   * PAT, PMT, a PCR at 0 s, one PES packet of two audio frames, and a PCR at 10 s. The audio packet
   * of index {@code repeated} (none when negative) is sent twice.
   */
  private static byte[] stream(int scramblingControl, int repeated) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The counters are static, so every stream starts them from zero.
    Arrays.fill(continuityCounters, 0);
    // PAT: transport stream 1, version 0 and current, one program 1 whose PMT is on PID 0x100.
    packet(out, 0, 0x40, -1, section(0x00, 0x00, 0x01, 0xC1, 0, 0, 0x00, 0x01, 0xE1, 0x00));
    // PMT: program 1 with its PCR on 0x101, no program descriptors, and one stream of type 0x03,
    // MPEG-1 audio, on PID 0x101.
    packet(out, PMT_PID, 0x40, -1, section(
        0x02, 0x00, 0x01, 0xC1, 0, 0, 0xE1, 0x01, 0xF0, 0x00, 0x03, 0xE1, 0x01, 0xF0, 0x00));
    // An adaptation-only packet carrying the PCR at 0, ahead of any audio.
    packet(out, AUDIO_PID, 0, 0, new byte[0]);
    // PES header: audio stream 0xC0, unbounded length, PTS 0.
    byte[] pes = Util.getBytesFromHexString("000001C000008080052100010001");
    // 14 header bytes and two 417-byte frames make 848 payload bytes: four full 184-byte packets
    // and a last one of 112.
    byte[] payload = Arrays.copyOf(pes, pes.length + 2 * FRAME_SIZE);
    System.arraycopy(frames(), 0, payload, pes.length, 2 * FRAME_SIZE);
    for (int offset = 0; offset < payload.length; offset += 184) {
      byte[] chunk = Arrays.copyOfRange(payload, offset, Math.min(payload.length, offset + 184));
      // Only the packet that opens the PES carries the start flag.
      packet(out, AUDIO_PID, offset == 0 ? 0x40 | scramblingControl : scramblingControl, -1, chunk);
      if (offset / 184 == repeated) {
        // Stepping the counter back gives the copy the counter of the packet just written.
        continuityCounters[AUDIO_PID]--;
        packet(out, AUDIO_PID, scramblingControl, -1, chunk);
      }
    }
    // The second PCR, 10 s after the first; it has no payload, so it takes no counter.
    packet(out, AUDIO_PID, 0, 900_000, new byte[0]);
    return out.toByteArray();
  }

  private static byte[] frames() {
    byte[] frames = new byte[2 * FRAME_SIZE];
    for (int i = 0; i < frames.length; i++) {
      // Each frame opens with a fixed four-byte MPEG audio header and the rest is the index's low
      // byte, so a lost, doubled or moved byte shows in the comparisons.
      frames[i] = (byte) (i % FRAME_SIZE < 4 ? new int[] {0xFF, 0xFB, 0x90, 0x44}[i % FRAME_SIZE] : i);
    }
    return frames;
  }

  /** A PSI section after a zero pointer field, with its length and CRC filled in. */
  private static byte[] section(int tableId, int... body) {
    // Zero pointer field, 3-byte section header, body and 4-byte CRC.
    byte[] section = new byte[1 + 3 + body.length + 4];
    section[1] = (byte) tableId;
    // 0xB0 sets the syntax indicator and reserved bits with the length's top four bits zero, so
    // the body must stay at 251 bytes or fewer.
    section[2] = (byte) 0xB0;
    section[3] = (byte) (body.length + 4);
    for (int i = 0; i < body.length; i++) {
      section[4 + i] = (byte) body[i];
    }
    // MPEG-2 CRC-32 from the table id through the body, starting from all ones; section.length - 4
    // is the exclusive end.
    int crc = Util.crc32(section, 1, section.length - 4, 0xFFFFFFFF);
    ByteBuffer.wrap(section).putInt(section.length - 4, crc);
    return section;
  }

  /** The next continuity counter per PID, counted over packets with payload. */
  private static final int[] continuityCounters = new int[0x2000];

  /**
   * One TS packet. {@code startAndScrambling} holds 0x40 for payload_unit_start_indicator and the
   * scrambling control. An adaptation field carries the PCR (when not negative) and stuffing.
   */
  private static void packet(
      ByteArrayOutputStream out, int pid, int startAndScrambling, long pcr, byte[] payload) {
    ByteBuffer packet = ByteBuffer.allocate(188);
    // A 184-byte payload gives -1 and no adaptation field, a 112-byte one gives 71 and an empty
    // one 183.
    int adaptationFieldLength = 183 - payload.length;
    // 0x47 sync byte, the start flag moved to bit 22, the 13-bit PID, scrambling control in bits
    // 6-7, the adaptation and payload flags, then the 4-bit counter, which advances only when
    // there is payload.
    packet.putInt(0x47000000 | (startAndScrambling & 0x40) << 16 | pid << 8
        | (startAndScrambling & 3) << 6 | (adaptationFieldLength >= 0 ? 0x20 : 0)
        | (payload.length > 0 ? 0x10 | continuityCounters[pid]++ & 0xF : 0));
    if (adaptationFieldLength >= 0) {
      packet.put((byte) adaptationFieldLength);
      // A zero-length field, for a 183-byte payload, has no flags byte.
      if (adaptationFieldLength > 0) {
        packet.put((byte) (pcr >= 0 ? 0x10 : 0));
      }
      if (pcr >= 0) {
        // The 33-bit PCR base is split into its top 32 bits and its low bit at bit 7 of the next
        // byte, followed by six reserved one bits and a zero extension.
        packet.putInt((int) (pcr >> 1)).put((byte) ((pcr & 1) << 7 | 0x7E)).put((byte) 0);
      }
      // Stuffing fills the field up to where the payload must start so the packet totals 188
      // bytes.
      while (packet.position() < 188 - payload.length) {
        packet.put((byte) 0xFF);
      }
    }
    packet.put(payload);
    out.write(packet.array(), 0, 188);
  }

  /** Records the one track's format, sample bytes and sample metadata. */
  private static final class Recorder implements ExtractorOutput, TrackOutput {

    /**
     * Bytes of all samples, concatenated in arrival order.
     */
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    /**
     * One {timeUs, flags, size} entry per sample.
     */
    private final List<long[]> samples = new ArrayList<>();
    private Format format;
    private SeekMap seekMap;
    /**
     * Crypto data of the latest sample only.
     */
    private CryptoData cryptoData;

    @Override
    public TrackOutput track(int id, int type) {
      // Every track id maps to this one recorder, so the streams are expected to hold a single
      // track.
      return this;
    }

    @Override
    public void endTracks() {}

    @Override
    public void seekMap(SeekMap seekMap) {
      this.seekMap = seekMap;
    }

    @Override
    public void format(Format format) {
      this.format = format;
    }

    @Override
    public int sampleData(DataReader input, int length, boolean allowEndOfInput, int part) {
      // A call to this overload fails the test; the extractor is expected to pass sample data in
      // parsable buffers.
      throw new UnsupportedOperationException();
    }

    @Override
    public void sampleData(ParsableByteArray buffer, int length, int part) {
      // Copies from the buffer's read position and then advances it, consuming what it is given as
      // a track output must.
      data.write(buffer.getData(), buffer.getPosition(), length);
      buffer.skipBytes(length);
    }

    @Override
    public void sampleMetadata(
        long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
      samples.add(new long[] {timeUs, flags, size});
      this.cryptoData = cryptoData;
    }
  }
}
