/*
 * Keeps up to three encryption groups in slots addressed by a control value from 1 to 3. Each
 * group holds keys, IVs and offsets for its access units in parallel arrays. Callers read a group
 * with getEntry, or use getOrCreateEntry, which puts in a fresh group when the slot is empty or
 * its access-unit count differs from the requested size.
 */
package media.ts;

import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import java.util.Arrays;

class EncryptionStore {
  private final EncryptionGroup[] entries;
  public int selectedControl;

  public EncryptionStore() {
    selectedControl = 0;
    entries = new EncryptionGroup[3];
  }

  /**
   * Entry must be 1 to 3 because it maps to slot entry - 1, so 0 or 4 throws an index exception.
   */
  public EncryptionGroup getEntry(int entry) {
    return entries[entry - 1];
  }

  public EncryptionGroup getOrCreateEntry(int entry, int size) {
    if (getEntry(entry) == null || getEntry(entry).keys.length != size) {
      setEntry(entry, new EncryptionGroup(size));
    }
    return getEntry(entry);
  }

  public void setEntry(int entry, EncryptionGroup encg) {
    entries[entry - 1] = encg;
  }

  public static final class EncryptionGroup {
    public final byte[][] keys;
    public final ParsableByteArray[] ivs;
    public final int[] offsets;

    /**
     * The three arrays share the accessUnits length, with one slot per access unit.
     */
    public EncryptionGroup(int accessUnits) {
      this.keys = new byte[accessUnits][];
      this.ivs = new ParsableByteArray[accessUnits];
      this.offsets = new int[accessUnits];
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder
          .append("{ accessUnits: ")
          .append(offsets.length)
          .append(", offsets: ")
          .append(Arrays.toString(offsets))
          .append(", keys: [");
      for (int i = 0; i < keys.length; i++) {
        if (i != 0) {
          builder.append(' ');
        }
        builder.append(Util.toHexString(keys[i]));
      }
      builder.append("]");
      builder.append(", ivs: [");
      for (int i = 0; i < ivs.length; i++) {
        if (i != 0) {
          builder.append(", ");
        }
        builder.append(Util.toHexString(ivs[i].getData()));
      }
      builder.append("] }");
      return builder.toString();
    }
  }
}
