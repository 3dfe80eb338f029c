/*
 * Builds Teletext PES data byte by byte and checks the cues TeletextSubtitleDecoder makes from it.
 * The helpers send every byte bit-reversed, Hamming-code the address and header bytes through
 * HAMMING_84, and give text bytes odd parity. Each test writes a page header on row 0 and then
 * text rows, decodes at time 0, and checks each cue's text and its line, which is the row times
 * 0.04.
 */
package u7;

import static org.junit.Assert.assertEquals;

import androidx.media3.common.text.Cue;
import java.io.ByteArrayOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TeletextSubtitleDecoderTest {

  private static final int[] HAMMING_84 = {0x15, 0x02, 0x49, 0x5E, 0x64, 0x73, 0x38, 0x2F,
      0xD0, 0xC7, 0x8C, 0x9B, 0xA1, 0xB6, 0xFD, 0xEA};

  private static int reversed(int b) {
    // Integer.reverse moves bit 0 to bit 31, and the shift brings that top byte down, so
    // reversed(0x01) is 0x80.
    return Integer.reverse(b) >>> 24;
  }

  private static int hamming(int nibble) {
    return reversed(HAMMING_84[nibble]);
  }

  private static int parity(int c) {
    // Bit 7 is set when the bit count is even, so the byte always has odd parity; a space (0x20)
    // has one set bit, stays 0x20 and goes out as 0x04.
    return reversed(Integer.bitCount(c) % 2 == 0 ? c | 0x80 : c);
  }

  /** A data unit of a packet: id, length, line, framing code, address and 40 bytes. */
  private static void unit(ByteArrayOutputStream out, int id, int row, int[] data) {
    out.write(id);
    // 0x2C is 44: the line byte, the framing code, two address bytes and 40 data bytes.
    out.write(0x2C);
    out.write(0xC0);
    out.write(reversed(0xE4));
    // The first nibble is magazine 1 with the row's low bit in bit 3, and the second is row >> 1,
    // so row 21 gives nibbles 9 and 10.
    out.write(hamming(1 | (row & 1) << 3));
    out.write(hamming(row >> 1));
    for (int b : data) {
      out.write(b);
    }
  }

  private static int[] header() {
    int[] data = new int[40];
    int[] nibbles = {0, 0, 0, 0, 0, 0x8, 0, 0}; // page 100, subtitle flag (C6)
    for (int i = 0; i < 40; i++) {
      data[i] = i < 8 ? hamming(nibbles[i]) : parity(' ');
    }
    return data;
  }

  /** A row with boxed text. */
  private static int[] row(String text) {
    // 0x0B starts a box and 0x0A ends it, and text past 36 characters is cut.
    String row = "\013\013" + text + "\n\n";
    int[] data = new int[40];
    for (int i = 0; i < 40; i++) {
      data[i] = parity(i < row.length() ? row.charAt(i) : ' ');
    }
    return data;
  }

  private static List<Cue> decode(ByteArrayOutputStream pes) throws Exception {
    byte[] data = pes.toByteArray();
    return new TeletextSubtitleDecoder("en").decode(data, data.length, true).getCues(0);
  }

  @Test
  public void subtitlePageDecodesToCuesAndSkipsStuffing() throws Exception {
    ByteArrayOutputStream pes = new ByteArrayOutputStream();
    unit(pes, 0x03, 0, header());
    unit(pes, 0x03, 20, row("Hello [\\]"));
    // Id 0xFF marks stuffing, so row 21 must give no cue.
    unit(pes, 0xFF, 21, row("Stuffing"));
    unit(pes, 0x03, 22, row("World"));

    List<Cue> cues = decode(pes);

    assertEquals(2, cues.size());
    assertEquals("Hello \u2190\u00bd\u2192", cues.get(0).text.toString());
    assertEquals(20 * 0.04f, cues.get(0).line, 1e-6);
    assertEquals("World", cues.get(1).text.toString());
    assertEquals(22 * 0.04f, cues.get(1).line, 1e-6);
  }

  @Test
  public void parityErrorClearsOnlyItsRow() throws Exception {
    ByteArrayOutputStream pes = new ByteArrayOutputStream();
    unit(pes, 0x03, 0, header());
    int[] broken = row("Broken");
    // Index 4 is the 'o'; because the byte is sent reversed, its bit 0 is the parity bit.
    broken[4] ^= 0x01;
    unit(pes, 0x03, 20, broken);
    unit(pes, 0x03, 22, row("World"));

    List<Cue> cues = decode(pes);

    assertEquals(1, cues.size());
    assertEquals("World", cues.get(0).text.toString());
    assertEquals(22 * 0.04f, cues.get(0).line, 1e-6);
  }

  @Test
  public void boxWithoutEndDoesNotCarryToNextRow() throws Exception {
    ByteArrayOutputStream pes = new ByteArrayOutputStream();
    unit(pes, 0x03, 0, header());
    int[] open = row("Hello");
    // The end-box codes were at indices 7 and 8 (2 + 5), so the box stays open.
    open[7] = open[8] = parity(' ');
    unit(pes, 0x03, 20, open);
    int[] unboxed = row("World");
    // Without its start-box codes, World is unboxed, and the box left open on row 20 must not
    // reach it.
    unboxed[0] = unboxed[1] = parity(' ');
    unit(pes, 0x03, 22, unboxed);

    List<Cue> cues = decode(pes);

    assertEquals(1, cues.size());
    assertEquals("Hello", cues.get(0).text.toString());
  }
}
