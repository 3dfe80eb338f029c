package u7;

import java.text.Normalizer;

/**
 * Teletext codes and character sets (ETSI EN 300 706). The bytes are taken as they stand in the
 * PES data units (ETSI EN 300 472), that is bit-reversed: each one is reversed before decoding.
 */
/* package */ final class TeletextCodes {

  /** Positions of the national option characters in the G0 set. */
  private static final String NATIONAL_POSITIONS = "#$@[\\]^_`{|}~";

  /** The G0 national option subsets, in the numbering of the decoder's language codes. */
  private static final String[] NATIONAL_SUBSETS = {
    "\u00a3$@\u2190\u00bd\u2192\u2191#\u2015\u00bc\u2016\u00be\u00f7", // English
    "\u00e9\u00ef\u00e0\u00eb\u00ea\u00f9\u00ee#\u00e8\u00e2\u00f4\u00fb\u00e7", // French
    "#\u00a4\u00c9\u00c4\u00d6\u00c5\u00dc_\u00e9\u00e4\u00f6\u00e5\u00fc", // Swedish, Finnish, Hungarian
    "#\u016f\u010d\u0165\u017e\u00fd\u00ed\u0159\u00e9\u00e1\u011b\u00fa\u0161", // Czech, Slovak
    "#$\u00a7\u00c4\u00d6\u00dc^_\u00b0\u00e4\u00f6\u00fc\u00df", // German
    "\u00e7$\u00a1\u00e1\u00e9\u00ed\u00f3\u00fa\u00bf\u00fc\u00f1\u00e8\u00e0", // Spanish, Portuguese
    "\u00a3$\u00e9\u00b0\u00e7\u2192\u2191#\u00f9\u00e0\u00f2\u00e8\u00ec", // Italian
    "#\u00a4\u0162\u00c2\u015e\u0102\u00ce\u0131\u0163\u00e2\u015f\u0103\u00ee", // Rumanian
    "#$\u0160\u0117\u0119\u017d\u010d\u016b\u0161\u0105\u0173\u017e\u012f", // Lettish, Lithuanian
    "#\u0144\u0105\u01b5\u015a\u0141\u0107\u00f3\u0119\u017c\u015b\u0142\u017a", // Polish
    "#\u00cb\u010c\u0106\u017d\u0110\u0160\u00eb\u010d\u0107\u017e\u0111\u0161", // Serbian, Croatian, Slovenian
    "#\u00f5\u0160\u00c4\u00d6\u017d\u00dc\u00d5\u0161\u00e4\u00f6\u017e\u00fc", // Estonian
    "\u20ba\u011f\u0130\u015e\u00d6\u00c7\u00dc\u011e\u0131\u015f\u00f6\u00e7\u00fc", // Turkish
  };

  /** The Cyrillic G0 set (Russian option), from 0x40 to 0x7E. */
  private static final String CYRILLIC =
      "\u042e\u0410\u0411\u0426\u0414\u0415\u0424\u0413\u0425\u0418\u0419\u041a\u041b\u041c"
          + "\u041d\u041e\u041f\u042f\u0420\u0421\u0422\u0423\u0416\u0412\u042c\u042b\u0417\u0428"
          + "\u042d\u0429\u0427\u042a\u044e\u0430\u0431\u0446\u0434\u0435\u0444\u0433\u0445\u0438"
          + "\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u044f\u0440\u0441\u0442\u0443\u0436\u0432"
          + "\u044c\u044b\u0437\u0448\u044d\u0449\u0447";

  /** The Latin G2 supplementary set, from 0x20 to 0x7F. */
  private static final String G2 =
      " \u00a1\u00a2\u00a3$\u00a5#\u00a7\u00a4\u2018\u201c\u00ab\u2190\u2191\u2192\u2193"
          + "\u00b0\u00b1\u00b2\u00b3\u00d7\u00b5\u00b6\u00b7\u00f7\u2019\u201d\u00bb\u00bc\u00bd"
          + "\u00be\u00bf \u0060\u00b4\u02c6\u02dc\u00af\u02d8\u02d9\u00a8.\u02da\u00b8_\u02dd"
          + "\u02db\u02c7\u2015\u00b9\u00ae\u00a9\u2122\u266a\u20a0\u2030\u03b1   \u215b\u215c"
          + "\u215d\u215e\u2126\u00c6\u0110\u00aa\u0126 \u0132\u013f\u0141\u00d8\u0152\u00ba\u00de"
          + "\u0166\u014a\u0149\u0138\u00e6\u0111\u00f0\u0127\u0131\u0133\u0140\u0142\u00f8\u0153"
          + "\u00df\u00fe\u0167\u014b\u25a0";

  /** The combining marks of the diacritical modes 0x11 to 0x1F. */
  private static final String DIACRITICS =
      "\u0300\u0301\u0302\u0303\u0304\u0306\u0307\u0308\u0323\u030a\u0327\u0332\u030b\u0328"
          + "\u030c";

  /**
   * The 16 valid Hamming 8/4 codewords, indexed by their 4 data bits, in bit order after reversal.
   */
  private static final int[] HAMMING_84 = new int[16];

  static {
    // Parity bits sit at bits 0, 2, 4 and 6, data bits at 1, 3, 5 and 7. For example, d = 0 gives
    // p1 = p2 = p3 = 1, that is code 0x15.
    for (int d = 0; d < 16; d++) {
      int d1 = d & 1;
      int d2 = d >> 1 & 1;
      int d3 = d >> 2 & 1;
      int d4 = d >> 3 & 1;
      int p1 = 1 ^ d1 ^ d3 ^ d4;
      int p2 = 1 ^ d1 ^ d2 ^ d4;
      int p3 = 1 ^ d1 ^ d2 ^ d3;
      int code = p1 | d1 << 1 | p2 << 2 | d2 << 3 | p3 << 4 | d3 << 5 | d4 << 7;
      // Bit 6 is set where needed so that every codeword has an odd number of ones.
      HAMMING_84[d] = Integer.bitCount(code) % 2 == 0 ? code | 0x40 : code;
    }
  }

  private TeletextCodes() {}

  /**
   * Integer.reverse moves the low byte, mirrored, into the top 8 bits, and the shift brings it
   * back down. For example, 0x01 becomes 0x80.
   */
  private static int reverse(int b) {
    return Integer.reverse(b & 0xFF) >>> 24;
  }

  /** Returns the four data bits of a Hamming 8/4 byte, or -1 where it can't be corrected. */
  public static int decodeHamming84(int b) {
    int code = reverse(b);
    for (int d = 0; d < 16; d++) {
      // A distance of at most one accepts a codeword with one flipped bit. Two flipped bits match
      // no codeword, so the loop ends and -1 is returned.
      if (Integer.bitCount(code ^ HAMMING_84[d]) <= 1) {
        return d;
      }
    }
    return -1;
  }

  /** Returns the 7-bit character of an odd parity byte, or -1 on a parity error. */
  public static int decodeOddParity(int b) {
    int code = reverse(b);
    // Bit 7 is the parity bit and is stripped. Valid bytes have an odd count of ones.
    return Integer.bitCount(code) % 2 == 1 ? code & 0x7F : -1;
  }

  /** Returns the 18 data bits of a Hamming 24/18 triplet, or -1 where it can't be corrected. */
  public static int decodeHamming2418(int b1, int b2, int b3) {
    // b1 fills bits 0 to 7, so the bit of position p (1 to 24) is bit p - 1.
    int word = reverse(b1) | reverse(b2) << 8 | reverse(b3) << 16;
    int syndrome = 0;
    // Check k covers every position below 24 with bit k set. A check that comes out even adds bit
    // k to the syndrome, so the syndrome names the position of a single flipped bit.
    for (int k = 0; k < 5; k++) {
      int parity = 0;
      for (int position = 1; position < 24; position++) {
        if ((position & 1 << k) != 0) {
          parity ^= word >> (position - 1) & 1;
        }
      }
      if (parity == 0) {
        syndrome |= 1 << k;
      }
    }
    // Position 24 is counted only here, in the parity over the whole word.
    boolean overallOdd = Integer.bitCount(word) % 2 == 1;
    if (syndrome != 0) {
      // A nonzero syndrome with odd overall parity is taken as two errors. A syndrome above 23
      // names no position. Both give -1.
      if (overallOdd || syndrome > 23) {
        return -1;
      }
      word ^= 1 << (syndrome - 1);
    }
    int data = 0;
    int bit = 0;
    // Positions 3 to 23, leaving out the powers of two (4, 8, 16): 21 - 3 = 18 data bits, the
    // lowest from position 3.
    for (int position = 3; position < 24; position++) {
      if (Integer.bitCount(position) != 1) {
        data |= (word >> (position - 1) & 1) << bit++;
      }
    }
    return data;
  }

  /**
   * Returns the character that an X/26 triplet places, or 0 where its mode places none.
   *
   * @param code The 7-bit data of the triplet.
   * @param mode The 5-bit mode of the triplet.
   * @param charSet The default character set, 1 for Cyrillic.
   */
  public static char decodeTripletChar(char code, int mode, int charSet) {
    // Codes below 0x20 place no character.
    if (code < 0x20) {
      return 0;
    }
    if (mode == 0x0F) {
      return G2.charAt(code - 0x20);
    }
    // Both modes use G0 with national subset 0. Only mode 0x10 turns 0x2A into '@'.
    if (mode == 0x09 || mode == 0x10) {
      return code == 0x2A && mode == 0x10 ? '@' : (char) mapCharacter(code, charSet, 0);
    }
    // DIACRITICS holds 15 marks, one for each mode from 0x11 to 0x1F.
    if (mode > 0x10 && mode <= 0x1F) {
      char base = (char) mapCharacter(code, charSet, 0);
      // NFC joins the base and the mark into one char where a precomposed form exists; for
      // example, 'e' with U+0301 becomes 'é'. Otherwise the base is returned without the mark.
      String composed = Normalizer.normalize(
          "" + base + DIACRITICS.charAt(mode - 0x11), Normalizer.Form.NFC);
      return composed.length() == 1 ? composed.charAt(0) : base;
    }
    return 0;
  }

  /**
   * Maps a G0 character to the character set: 1 for Cyrillic, else Latin with the national
   * option subset of the language code.
   */
  public static int mapCharacter(char c, int charSet, int langCode) {
    // 0x7F is the same block in every set, Cyrillic included.
    if (c == 0x7F) {
      return '\u25a0';
    }
    if (charSet == 1) {
      if (c >= 0x40 && c <= 0x7E) {
        return CYRILLIC.charAt(c - 0x40);
      }
      // Outside 0x40 to 0x7E only '&' differs from ASCII in this set.
      return c == '&' ? '\u044b' : c;
    }
    int position = NATIONAL_POSITIONS.indexOf(c);
    // A character outside the national positions, or a language code with no subset, stays as in
    // ASCII.
    if (position < 0 || langCode < 0 || langCode >= NATIONAL_SUBSETS.length) {
      return c;
    }
    return NATIONAL_SUBSETS[langCode].charAt(position);
  }
}
