/*
 * Turns one buffer of teletext data units into subtitle cues for a single page. decode hands the
 * bytes to decodePackets, which resets the PageDecoder and copies row characters, the page header
 * and row 26 packets into it. PageDecoder.decode then lays out styled cells, and buildCues reads
 * them back as one cue per non-blank row. The PacketAddress, PageHeader and PageDecoder instances
 * are shared by all calls, so each decode overwrites the previous page.
 */
package u7;

import android.util.Pair;

import androidx.media3.common.C;
import androidx.media3.common.text.Cue;

import androidx.media3.common.util.ParsableByteArray;

import androidx.media3.extractor.text.SimpleSubtitleDecoder;
import androidx.media3.extractor.text.Subtitle;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes teletext subtitle data.
 */
public class TeletextSubtitleDecoder extends SimpleSubtitleDecoder {

  private static final TeletextSubtitle emptySubtitle = new TeletextSubtitle();

  private final PacketAddress packetAddress;
  /**
   * This one instance is passed to the page decoder by setPageHeader and refilled by every later
   * header, so the decoder sees the most recently parsed header.
   */
  private final PageHeader pageHeader;
  private final PageDecoder pageDecoder;

  public TeletextSubtitleDecoder(String language) {
    super("TeletextSubtitleDecoder");

    packetAddress = new PacketAddress();
    pageHeader = new PageHeader();

    // The language fixes the page decoder's default character set and national option for this
    // decoder's lifetime.
    Pair<Integer, Integer> charsetAndLang = parseLanguage(language);
    pageDecoder = new PageDecoder(charsetAndLang.first, charsetAndLang.second);
  }

  /**
   * Returns the character set and the language option for a language code.
   */
  private Pair<Integer, Integer> parseLanguage(String language) {
    // Both stay 0 for a null or unlisted language; only Russian changes the character set, to 1,
    // leaving the option at 0.
    int charset = 0;
    int langCode = 0;

    if (language != null) {
      switch (language) {
        case "ces":
        case "cze":
        case "cs":
        case "slk":
        case "slo":
        case "sk": {
          langCode = 3;
          break;
        }

        case "de":
        case "deu":
        case "ger": {
          langCode = 4;
          break;
        }

        case "es":
        case "spa":
        case "por":
        case "pt": {
          langCode = 5;
          break;
        }

        case "et":
        case "est": {
          langCode = 11;
          break;
        }

        case "fi":
        case "fin":
        case "hu":
        case "hun":
        case "nb":
        case "nn":
        case "no":
        case "nor":
        case "sv":
        case "swe": {
          langCode = 2;
          break;
        }

        case "fr":
        case "fre":
        case "fra": {
          langCode = 1;
          break;
        }

        case "srp":
        case "sr":
        case "slv":
        case "sl":
        case "hrv":
        case "hr": {
          langCode = 10;
          break;
        }

        case "ita":
        case "it": {
          langCode = 6;
          break;
        }

        case "lav":
        case "lit":
        case "lt":
        case "lv": {
          langCode = 8;
          break;
        }

        case "pol":
        case "pl": {
          langCode = 9;
          break;
        }

        case "ron":
        case "rum":
        case "ro": {
          langCode = 7;
          break;
        }

        case "ru":
        case "rus": {
          charset = 1;
          break;
        }

        case "tr":
        case "trk":
        case "tur": {
          langCode = 12;
          break;
        }
      }
    }

    return new Pair<>(charset, langCode);
  }

  private List<Cue> buildCues() {
    List<Cue> cues = new ArrayList<>();
    // Rows 0 to 24 map to line fractions in steps of 0.04, so row 20 sits at 0.8 and the 25 rows
    // span the full height.
    for (int rowIndex = 0; rowIndex < 25; rowIndex++) {
      boolean empty = true;
      // The scan stops at the first non-space character; a row of only spaces yields no cue.
      for (int columnIndex = 0; columnIndex < 40 && empty; columnIndex++) {
        Cell cell = pageDecoder.getCell(rowIndex, columnIndex);
        if (cell.character != ' ') {
          empty = false;
        }
      }
      if (!empty) {
        StringBuilder cueString = new StringBuilder();
        for (int columnIndex = 0; columnIndex < 40; columnIndex++) {
          Cell cell = pageDecoder.getCell(rowIndex, columnIndex);
          cueString.append(cell.character);
        }
        // The row's 40 characters are trimmed, and the text size equals one row's height.
        cues.add(new Cue.Builder()
            .setText(cueString.toString().trim())
            .setLine(rowIndex * 0.04f, Cue.LINE_TYPE_FRACTION)
            .setLineAnchor(Cue.ANCHOR_TYPE_START)
            .setPositionAnchor(Cue.ANCHOR_TYPE_MIDDLE)
            .setTextSize(0.04f, Cue.TEXT_SIZE_TYPE_FRACTIONAL_IGNORE_PADDING)
            .build());
      }
    }
    return cues;
  }

  /**
   * Resets the page decoder and accumulates it with data from the packets.
   *
   * @return Whether all packet addresses and page headers could be parsed.
   */
  private boolean decodePackets(byte[] data, int limit) {
    // Resetting also drops the previous page header, so a buffer without a row 0 packet makes
    // PageDecoder.decode return early and no cues are built.
    pageDecoder.reset();
    ParsableByteArray pesBuffer = new ParsableByteArray(data, limit);
    // Each data unit read here takes 46 bytes: the two-byte prefix, two skipped bytes, the
    // two-byte address and 40 bytes of row data; a shorter tail is ignored.
    while (pesBuffer.bytesLeft() >= 46) {
      // Skip the data unit prefix; stuffing data units carry no row.
      int dataUnitId = pesBuffer.readUnsignedByte();
      int dataUnitLength = pesBuffer.readUnsignedByte();
      if (dataUnitId == 0xFF) {
        pesBuffer.skipBytes(dataUnitLength);
        continue;
      }
      pesBuffer.skipBytes(2);
      if (!PacketAddress.parse(pesBuffer.readUnsignedShort(), packetAddress)) {
        return false;
      }
      if (packetAddress.row == 0) {
        if (!PageHeader.parse(packetAddress.magazine, pesBuffer, pageHeader)) {
          return false;
        }
        pageDecoder.setPageHeader(pageHeader);
        // The header takes the first 8 bytes of row 0, so its text starts at column 8.
        readRow(pesBuffer, packetAddress.row, 8);
      } else if (packetAddress.row < 25) {
        readRow(pesBuffer, packetAddress.row, 0);
      } else if (packetAddress.row == 26) {
        // Row 26 packets are stored raw and decoded later by the page decoder's triplet parser.
        readDataPacket(pesBuffer);
      } else {
        // We don't support any of the other packets.
        pesBuffer.skipBytes(40);
      }
    }
    return true;
  }

  private void readRow(ParsableByteArray pesBuffer, int row, int startIndex) {
    for (int columnIndex = startIndex; columnIndex < 40; columnIndex++) {
      int c = TeletextCodes.decodeOddParity(pesBuffer.readUnsignedByte());
      if (c < 0) {
        // One parity failure discards the whole row, including characters already stored.
        pageDecoder.clearRow(row);
        // The failing byte was already read, so this skips the rest of the 40: a failure at column
        // 10 skips 29 bytes, keeping the buffer aligned on the next data unit.
        pesBuffer.skipBytes(39 - columnIndex);
        return;
      }
      pageDecoder.setChar(row, columnIndex, (char) c);
    }
  }

  private void readDataPacket(ParsableByteArray pesBuffer) {
    byte[] packetBuffer = pageDecoder.nextPacket();
    pesBuffer.readBytes(packetBuffer, 0, packetBuffer.length);
  }

  @Override
  protected Subtitle decode(byte[] data, int size, boolean reset) {
    boolean decoded = decodePackets(data, size);
    if (decoded) {
      pageDecoder.decode();
      return new TeletextSubtitle(buildCues());
    } else {
      // A parse failure anywhere in the buffer yields this shared subtitle with no cues.
      return emptySubtitle;
    }
  }

  private static final class TeletextSubtitle implements Subtitle {

    private final List<Cue> cues;

    public TeletextSubtitle() {
      this(new ArrayList<>());
    }

    public TeletextSubtitle(List<Cue> cues) {
      this.cues = cues;
    }

    /**
     * The subtitle has a single event at time 0, and getCues returns the same list whatever the
     * time.
     */
    @Override
    public int getNextEventTimeIndex(long timeUs) {
      return C.INDEX_UNSET;
    }

    @Override
    public int getEventTimeCount() {
      return 1;
    }

    @Override
    public long getEventTime(int index) {
      return 0;
    }

    @Override
    public List<Cue> getCues(long timeUs) {
      return cues;
    }
  }
}
