package media.ts;

import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.common.DrmInitData;
import androidx.media3.common.Format;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.TrackOutput;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A {@link TrackOutput} that attaches encryption data to samples before passing them to a
 * wrapped output. The encryption info of each sample is queued until its metadata is written.
 */
final class EncryptedTrackOutput implements TrackOutput {

  private final EncryptionStore encryptionStore;
  private final EncryptionInfoQueue sampleInfoQueue;
  private final TrackOutput output;
  /** Bytes of the samples whose metadata has not come yet. */
  private final ParsableByteArray pendingData = new ParsableByteArray();

  private Format format;
  private DrmInitData drmInitData;
  private SampleTransformer transformer;
  private int[] clearSizes, encryptedSizes;
  private boolean sampleEncrypted;

  public EncryptedTrackOutput(
      TrackOutput output,
      EncryptionStore encryptionStore,
      DrmSessionManager drmSessionManager) {
    this.output = output;
    this.encryptionStore = encryptionStore;
    drmSessionManager.addDrmInitDataListener(this::onDrmInitData);
    sampleInfoQueue = new EncryptionInfoQueue();
    clearSizes = new int[32];
    encryptedSizes = new int[32];
  }

  /**
   * Reuses the existing array when the lengths match. Null or empty input is returned as is, so
   * clear samples store null.
   */
  private static byte[] copyKeyBytes(byte[] existingBytes, byte[] keyBytes) {
    if (keyBytes == null || keyBytes.length == 0) {
      return keyBytes;
    }

    if (existingBytes == null || existingBytes.length != keyBytes.length) {
      existingBytes = new byte[keyBytes.length];
    }
    System.arraycopy(keyBytes, 0, existingBytes, 0, keyBytes.length);
    return existingBytes;
  }

  /**
   * Returns the last access unit whose start offset is at or below offset, assuming offsets
   * ascend. For example, offsets [0, 400, 900] and offset 500 give 1. Returns -1 for a missing
   * group or an offset before the first unit.
   */
  private static int findAccessUnitIndex(EncryptionStore.EncryptionGroup encg, int offset) {
    if (encg == null) {
      return -1;
    }

    int index;
    for (index = encg.offsets.length - 1; index >= 0; index--) {
      if (offset >= encg.offsets[index]) {
        break;
      }
    }
    return index;
  }

  /**
   * A repeat of the current init data, or null twice, is ignored, so the format is not
   * re-announced.
   */
  private void onDrmInitData(DrmInitData drmInitData) {
    if ((drmInitData != null && drmInitData.equals(this.drmInitData))
        || (drmInitData == null && this.drmInitData == null)) {
      return;
    }
    this.drmInitData = drmInitData;
    if (format != null) {
      // Re-announce the format with the new DRM init data.
      this.format = format.buildUpon().setDrmInitData(drmInitData).build();
      format(format);
    }
  }

  private void storeSample(ParsableByteArray buffer, int sampleSize, int offset, int packetHeader) {
    // The TS packet header comes from the transformer. It is 0 when no transformer
    // is set, which makes the sample clear.
    int scramblingControl = TsPayloadUtil.getScramblingControl(packetHeader);
    // Bit 1 of the header empties the queue while the format or DRM init data is still unknown.
    if ((format == null || drmInitData == null) && (packetHeader & 1) != 0) {
      // While the format or the DRM init data is missing, flagged samples reset the queued info.
      sampleInfoQueue.clear();
    }

    if (scramblingControl != 0) {
      EncryptionStore.EncryptionGroup encg = encryptionStore.getEntry(scramblingControl);
      int index = findAccessUnitIndex(encg, offset);
      // An unresolved unit is still queued as clear, so queued sizes stay aligned with the data
      // passed on.
      if (index != -1) {
        sampleInfoQueue.add(sampleSize, encg.keys[index], encg.ivs[index].getData());
        sampleEncrypted = true;
      } else {
        Log.w(
            "EncryptedTrackOutput",
            "Error storing sample: Access unit index not found for scramblingControl "
                + scramblingControl
                + " and pes offset "
                + offset);
        sampleInfoQueue.add(sampleSize, null, null);
      }
    } else {
      sampleInfoQueue.add(sampleSize, null, null);
    }

    // The data is held until its sample's metadata, so that the encryption data can go first.
    pendingData.ensureCapacity(pendingData.limit() + sampleSize);
    buffer.readBytes(pendingData.getData(), pendingData.limit(), sampleSize);
    pendingData.setLimit(pendingData.limit() + sampleSize);
  }

  @Override
  public void sampleMetadata(
      long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
    EncryptionInfoQueue.SampleEncryptionInfo sampleEncryptionInfo =
        sampleInfoQueue.buildSampleEncryptionInfo(size, offset, clearSizes, encryptedSizes);

    CryptoData newCryptoData = null;
    ByteBuffer encryptionData = ByteBuffer.allocate(0);
    // Crypto data is attached when there are several subsamples or the first one has encrypted
    // bytes. A single all-clear subsample goes out without it.
    if ((sampleEncryptionInfo.subsampleCount > 1
        || (sampleEncryptionInfo.subsampleCount != 0
            && sampleEncryptionInfo.encryptedSizes[0] > 0))) {
      newCryptoData =
          new CryptoData(
              C.CRYPTO_MODE_AES_CTR,
              sampleEncryptionInfo.key,
              /* encryptedBlocks= */ 0,
              /* clearBlocks= */ 0);
      // The IV and the subsample map go ahead of the sample bytes: a signal byte (subsample flag
      // and IV size), the IV, the subsample count, then each subsample's clear and encrypted sizes.
      int subsampleCount = sampleEncryptionInfo.subsampleCount;
      encryptionData = ByteBuffer.allocate(19 + 6 * subsampleCount);
      encryptionData.put((byte) (0x80 | 16)).put(sampleEncryptionInfo.iv);
      encryptionData.putShort((short) subsampleCount);
      for (int i = 0; i < subsampleCount; i++) {
        encryptionData.putShort((short) sampleEncryptionInfo.clearSizes[i]);
        encryptionData.putInt(sampleEncryptionInfo.encryptedSizes[i]);
      }
      // Mark the sample as encrypted.
      flags |= C.BUFFER_FLAG_ENCRYPTED;
    }
    // Drops queue entries already consumed by this sample. groupOffset trims the partly consumed
    // entry at groupIndex.
    if (sampleEncryptionInfo.groupIndex != -1) {
      sampleInfoQueue.discardSamples(
          sampleEncryptionInfo.groupIndex, sampleEncryptionInfo.groupOffset);
    }
    // Once an encrypted sample has been seen, metadata is withheld until format and DRM init data
    // are known. sampleEncrypted is never reset.
    if (!sampleEncrypted || (format != null && drmInitData != null)) {
      int encryptionDataSize = encryptionData.capacity();
      output.sampleData(
          new ParsableByteArray(encryptionData.array()),
          encryptionDataSize,
          SAMPLE_DATA_PART_ENCRYPTION);
      pendingData.setPosition(pendingData.limit() - offset - size);
      output.sampleData(pendingData, size, SAMPLE_DATA_PART_MAIN);
      output.sampleMetadata(timeUs, flags, encryptionDataSize + size, 0, newCryptoData);
    }
    // Only the bytes of later samples stay pending.
    byte[] data = pendingData.getData();
    System.arraycopy(data, pendingData.limit() - offset, data, 0, offset);
    pendingData.reset(data, offset);
  }

  @Override
  public int sampleData(
      DataReader input,
      int size,
      boolean allowEndOfInput,
      int sampleDataPart)
      throws IOException {
    throw new IOException("Reading data with DataReader is not supported");
  }

  @Override
  public void sampleData(ParsableByteArray buffer, int sampleSize, int sampleDataPart) {
    int offset = 0;
    int packetHeader = 0;
    // Without a transformer, offset and packet header stay 0 and the buffer is stored unchanged.
    if (transformer != null) {
      offset = transformer.getOffset(buffer);
      packetHeader = transformer.getPacketHeader(buffer);
      buffer = transformer.decrypt(buffer, sampleSize);
    }
    storeSample(buffer, sampleSize, offset, packetHeader);
  }

  @Override
  public void format(Format format) {
    // Without DRM init data, once an encrypted sample has been seen, the format is kept but not
    // forwarded.
    if (drmInitData != null) {
      this.format = format.buildUpon().setDrmInitData(drmInitData).build();
    } else {
      this.format = format;
      if (sampleEncrypted) {
        // Start dropping samples until DRM is configured.
        Log.i("EncryptedTrackOutput", "DRM is not configured yet");
        return;
      }
    }
    output.format(this.format);
  }

  public void setTransformer(SampleTransformer transformer) {
    this.transformer = transformer;
  }

  public interface SampleTransformer {
    int getPacketHeader(ParsableByteArray buffer);

    int getOffset(ParsableByteArray buffer);

    ParsableByteArray decrypt(ParsableByteArray data, int sampleSize);
  }

  /** Ring buffer holding the size, key and IV of each queued sample. */
  private static final class EncryptionInfoQueue {

    private final SampleEncryptionInfo reusableInfo = new SampleEncryptionInfo();
    /**
     * Ring buffer. startIndex is the slot of the oldest entry, and count is the number of entries.
     * readIndex is the absolute index of the oldest entry, which is the total discarded since the
     * last clear().
     */
    private int capacity = 1000, startIndex, readIndex, count;
    private int[] offsets = new int[capacity];
    private byte[][] keys = new byte[capacity][];
    private byte[][] ivs = new byte[capacity][];

    /**
     * Maps a physical slot to an absolute index. For example, capacity 1000, startIndex 998 and
     * slot 1 give readIndex + 3.
     */
    private int absoluteIndex(int relativeIndex) {
      relativeIndex -= startIndex;
      if (relativeIndex < 0) {
        relativeIndex += capacity;
      }
      return readIndex + relativeIndex;
    }

    /**
     * Maps an index relative to the oldest entry to a slot. For example, capacity 1000, startIndex
     * 998 and relative 3 give slot 1.
     */
    private int wrapIndex(int relativeIndex) {
      relativeIndex += startIndex;
      if (relativeIndex >= capacity) {
        relativeIndex -= capacity;
      }
      return relativeIndex;
    }

    /**
     * Sizes are gathered newest first. This returns them in stream order, in a new array of
     * exactly size elements.
     */
    private int[] reverse(int[] array, int size) {
      int[] result = new int[size];
      for (int i = 0; i < size; i++) {
        result[i] = array[size - 1 - i];
      }
      return result;
    }

    /**
     * Entries before the given absolute index are dropped. The next one is then shortened by
     * adjustLeadingSampleSize and dropped too if nothing is left. The recursive call passes 0, so
     * it trims only once.
     */
    public void discardSamples(int discardUntilAbsoluteIndex, int adjustLeadingSampleSize) {
      int discardCount = discardUntilAbsoluteIndex - readIndex;
      count -= discardCount;
      readIndex += discardCount;
      startIndex += discardCount;
      if (startIndex >= capacity) {
        startIndex -= capacity;
      }
      if (adjustLeadingSampleSize > 0 && count > 0) {
        offsets[startIndex] -= adjustLeadingSampleSize;
        if (offsets[startIndex] <= 0) {
          discardSamples(readIndex + 1, 0);
        }
      }
    }

    public SampleEncryptionInfo buildSampleEncryptionInfo(
        int dataSize, int dataOffset, int[] clearSizes, int[] encryptedSizes) {
      clearSizes[0] = 0;
      encryptedSizes[0] = 0;

      reusableInfo.groupIndex = -1;
      reusableInfo.groupOffset = 0;

      byte[] key = null;
      byte[] iv = null;

      int keySize, subsampleCount = 0;

      // Entries are walked newest first. The dataOffset bytes at the newest end belong to later
      // data and are skipped before dataSize bytes are assigned to this sample.
      int dataOffsetRemaining = dataOffset;
      for (int index = count - 1; index >= 0 && dataSize > 0; index--) {
        int relativeIndex = index;
        // index is switched to a slot here and must be set back to the relative value before every
        // continue or loop step.
        index = wrapIndex(relativeIndex);
        keySize = this.offsets[index];
        if (dataOffsetRemaining > 0) {
          if (dataOffsetRemaining > keySize) {
            // The starting offset falls beyond this access unit, subtract the AU size.
            dataOffsetRemaining -= keySize;
            index = relativeIndex;
            continue;
          } else {
            keySize -= dataOffsetRemaining;
            reusableInfo.groupIndex = absoluteIndex(index);
            reusableInfo.groupOffset = keySize;
            dataOffsetRemaining = 0;
          }
        } else if (this.reusableInfo.groupIndex == -1) {
          // Zero offset means every queued entry belongs to this sample or earlier, so discarding
          // runs past the newest entry.
          reusableInfo.groupIndex = absoluteIndex(index + 1);
          this.reusableInfo.groupOffset = 0;
        }

        if (keySize == 0) {
          // This access unit is empty, go to the next one.
          index = relativeIndex;
          continue;
        }

        int remaining = 0;
        if (dataSize > keySize) {
          remaining = dataSize - keySize;
          dataSize = keySize;
        }

        if (this.keys[index] != null) {
          key = this.keys[index];
          iv = this.ivs[index];
          // Walking backward, encrypted bytes after clear bytes start a new subsample, since each
          // subsample is clear bytes followed by encrypted bytes in stream order.
          if (clearSizes[subsampleCount] > 0) {
            clearSizes[++subsampleCount] = 0;
            encryptedSizes[subsampleCount] = 0;
          }
          encryptedSizes[subsampleCount] += dataSize;
        } else {
          clearSizes[subsampleCount] += dataSize;
        }

        dataSize = remaining;
        index = relativeIndex;
      }

      if (clearSizes[0] > 0 || encryptedSizes[0] > 0) {
        subsampleCount++;
      }

      this.reusableInfo.subsampleCount = subsampleCount;
      this.reusableInfo.clearSizes = reverse(clearSizes, subsampleCount);
      this.reusableInfo.encryptedSizes = reverse(encryptedSizes, subsampleCount);
      // key and iv are those of the oldest encrypted entry in this sample.
      if (key != null) {
        this.reusableInfo.key = new byte[key.length];
        System.arraycopy(key, 0, this.reusableInfo.key, 0, this.reusableInfo.key.length);
      }
      if (iv != null) {
        // The IV is always 16 bytes. A shorter IV is zero-padded at the end, and a longer one is
        // cut.
        this.reusableInfo.iv = new byte[16];
        System.arraycopy(
            iv, 0, this.reusableInfo.iv, 0, Math.min(this.reusableInfo.iv.length, iv.length));
      }
      return this.reusableInfo;
    }

    /** Appends the size, key and IV of a sample, growing the buffer when it is full. */
    public void add(int size, byte[] key, byte[] iv) {

      int index = wrapIndex(count);
      this.offsets[index] = size;

      this.keys[index] = copyKeyBytes(this.keys[index], key);
      this.ivs[index] = copyKeyBytes(this.ivs[index], iv);
      // When full, capacity grows by 1000 and the ring is unrolled so the oldest entry sits at
      // slot 0. For example, with startIndex 600, slots 600..999 are copied first, then 0..599.
      if (++count == capacity) {
        int newCapacity = capacity + 1000;
        int[] newOffsets = new int[newCapacity];
        byte[][] newKeys = new byte[newCapacity][];
        byte[][] newIvs = new byte[newCapacity][];
        int outSize = capacity - startIndex;
        System.arraycopy(this.offsets, startIndex, newOffsets, 0, outSize);
        System.arraycopy(this.keys, startIndex, newKeys, 0, outSize);
        System.arraycopy(this.ivs, startIndex, newIvs, 0, outSize);
        System.arraycopy(this.offsets, 0, newOffsets, outSize, startIndex);
        System.arraycopy(this.keys, 0, newKeys, outSize, startIndex);
        System.arraycopy(this.ivs, 0, newIvs, outSize, startIndex);
        this.offsets = newOffsets;
        this.keys = newKeys;
        this.ivs = newIvs;
        startIndex = 0;
        count = capacity;
        capacity = this.offsets.length;
      }
    }

    /**
     * readIndex is reset as well, so absolute indices restart at 0.
     */
    public void clear() {
      count = 0;
      readIndex = 0;
      startIndex = 0;
    }

    public final class SampleEncryptionInfo {
      public byte[] key;
      public byte[] iv;
      public int subsampleCount;
      public int[] clearSizes;
      public int[] encryptedSizes;
      public int groupIndex;
      public int groupOffset;
    }
  }
}
