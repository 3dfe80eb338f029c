package u7;

import android.util.Pair;

import e0.a_2;

import f0.w_2;

import h2.j_2;
import h2.k_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes teletext subtitle data.
 */
public class TeletextSubtitleDecoder extends j_2 {

  private static final TeletextSubtitle emptySubtitle = new TeletextSubtitle();

  private final PacketAddress packetAddress;
  private final PageHeader pageHeader;
  private final PageDecoder pageDecoder;

  public TeletextSubtitleDecoder(String mimeType) {
    super("TeletextSubtitleDecoder");

    packetAddress = new PacketAddress();
    pageHeader = new PageHeader();

    Pair<Integer, Integer> charsetAndLang = parseLanguage(mimeType);
    pageDecoder = new PageDecoder(charsetAndLang.first, charsetAndLang.second);
  }

  /**
   * Returns the character set and the language option for a language code.
   */
  private Pair<Integer, Integer> parseLanguage(String mimeType) {
    int charset = 0;
    int langCode = 0;

    if (mimeType != null) {
      switch (mimeType) {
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

  private List<a_2> buildCues() {
    List<a_2> cues = new ArrayList<>();
    for (int rowIndex = 0; rowIndex < 25; rowIndex++) {
      boolean empty = true;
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
        cues.add(new a_2.b_2()
            .o(cueString.toString().trim())
            .h(rowIndex * 0.04f, 0)
            .i(0)
            .l(1)
            .q(0.04f, 1)
            .a());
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
    pageDecoder.reset();
    w_2 pesBuffer = new w_2(data, limit);
    while (pesBuffer.a() >= 46) {
      // Skip the data unit prefix.
      pesBuffer.V(4);
      if (!PacketAddress.parse(pesBuffer.D(), packetAddress)) {
        return false;
      }
      if (packetAddress.row == 0) {
        if (!PageHeader.parse(packetAddress.magazine, pesBuffer, pageHeader)) {
          return false;
        }
        pageDecoder.setPageHeader(pageHeader);
        readRow(pesBuffer, packetAddress.row, 8);
      } else if (packetAddress.row < 25) {
        readRow(pesBuffer, packetAddress.row, 0);
      } else if (packetAddress.row == 26) {
        readDataPacket(pesBuffer);
      } else {
        // We don't support any of the other packets.
        pesBuffer.V(40);
      }
    }
    return true;
  }

  private void readRow(w_2 pesBuffer, int row, int startIndex) {
    for (int columnIndex = startIndex; columnIndex < 40; columnIndex++) {
      int c = TeletextCodes.decodeOddParity(pesBuffer.H());
      if (c < 0) {
        pageDecoder.clearRow(row);
        return;
      }
      pageDecoder.setChar(row, columnIndex, (char) c);
    }
  }

  private void readDataPacket(w_2 pesBuffer) {
    byte[] packetBuffer = pageDecoder.nextPacket();
    pesBuffer.l(packetBuffer, 0, packetBuffer.length);
  }

  @Override
  protected k_2 E(byte[] data, int size, boolean reset) {
    boolean decoded = decodePackets(data, size);
    if (decoded) {
      pageDecoder.decode();
      return new TeletextSubtitle(buildCues());
    } else {
      return emptySubtitle;
    }
  }

  private static final class TeletextSubtitle implements k_2 {

    private final List<a_2> cues;

    public TeletextSubtitle() {
      this(new ArrayList<>());
    }

    public TeletextSubtitle(List<a_2> cues) {
      this.cues = cues;
    }

    @Override
    public int a(long timeUs) {
      return -1;
    }

    @Override
    public int d() {
      return 1;
    }

    @Override
    public long b(int index) {
      return 0;
    }

    @Override
    public List<a_2> c(long timeUs) {
      return cues;
    }
  }
}
