package u7;

import androidx.media3.common.util.ParsableByteArray;

/**
 * Represents a page header.
 */
public final class PageHeader {

  public int magazine;
  public int pageNumber;
  public int subCode;
  public boolean eraseFlag;
  public boolean newsFlash;
  public boolean subtitleFlag;
  public boolean suppressHeader;
  public boolean inhibitDisplay;
  public boolean serial;
  public int charsetOption;

  /**
   * Parses the page header from a teletext buffer.
   *
   * @param magazine The magazine number.
   * @param buffer The buffer positioned at the start of the header line.
   * @param pageHeader The instance of {@link PageHeader} that will be populated based on the input
   *     buffer.
   * @return {@code true} if the parsing was successful. {@code false} otherwise.
   */
  public static boolean parse(int magazine, ParsableByteArray buffer, PageHeader pageHeader) {
    // Each read advances the buffer, so a failed parse leaves it partly consumed.
    int p8p4p2p1 = TeletextCodes.decodeHamming84(buffer.readUnsignedByte());
    int p80p40p20p10 = TeletextCodes.decodeHamming84(buffer.readUnsignedByte());
    if (p8p4p2p1 < 0 || p80p40p20p10 < 0) {
      return false;
    }

    // p: page number
    int p = p80p40p20p10 << 4 | p8p4p2p1;

    // Sub-code and control bits.
    int s1 = TeletextCodes.decodeHamming84(buffer.readUnsignedByte());
    int s2c4 = TeletextCodes.decodeHamming84(buffer.readUnsignedByte());
    int s3 = TeletextCodes.decodeHamming84(buffer.readUnsignedByte());
    int s4c5c6 = TeletextCodes.decodeHamming84(buffer.readUnsignedByte());
    int c7c8c9c10 = TeletextCodes.decodeHamming84(buffer.readUnsignedByte());
    int c11c12c13c14 = TeletextCodes.decodeHamming84(buffer.readUnsignedByte());
    if (s1 < 0 || s2c4 < 0 || s3 < 0 || s4c5c6 < 0 || c7c8c9c10 < 0
        || c11c12c13c14 < 0) {
      return false;
    }
    // Each control bit sits at its C number: C4 at bit 4, C5 and C6 at 5 to 6, C7 to C10 at 7 to
    // 10, C11 to C14 at 11 to 14.
    int control = c7c8c9c10 << 7 | (((s2c4 & 8) != 0 ? 16 : 0) | (s4c5c6 & 0xc) << 3)
        | c11c12c13c14 << 11;
    // Bits 7 and 14 up stay zero. For example, s1 0x5, s2c4 0x3, s3 0x1 and s4c5c6 0x2 give
    // 0x2135.
    int s = s1 | ((s2c4 & 7) << 4 | (s3 << 8 | (s4c5c6 & 3) << 12));
    boolean eraseFlag = (control >> 4 & 1) != 0;
    boolean newsFlash = (control >> 5 & 1) != 0;
    boolean subtitleFlag = (control >> 6 & 1) != 0;
    boolean suppressHeader = (control >> 7 & 1) != 0;
    boolean inhibitDisplay = (control >> 10 & 1) != 0;
    boolean serial = (control >> 11 & 1) != 0;
    // This gives a value from 0 to 7, taken from bits C12 to C14.
    int charsetOption = control >> 12 & 7;

    // The page header is written only on success, so a rejected header leaves the previous values.
    pageHeader.set(magazine, p, s, eraseFlag, newsFlash, subtitleFlag,
        suppressHeader, inhibitDisplay, serial, charsetOption);
    return true;
  }


  private void set(int magazine, int pageNumber, int subCode, boolean eraseFlag, boolean newsFlash,
      boolean subtitleFlag, boolean suppressHeader, boolean inhibitDisplay, boolean serial,
      int charsetOption) {
    this.magazine = magazine;
    this.pageNumber = pageNumber;
    this.subCode = subCode;
    this.eraseFlag = eraseFlag;
    this.newsFlash = newsFlash;
    this.subtitleFlag = subtitleFlag;
    this.suppressHeader = suppressHeader;
    this.inhibitDisplay = inhibitDisplay;
    this.serial = serial;
    this.charsetOption = charsetOption;
  }
}
