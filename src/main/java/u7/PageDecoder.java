package u7;

import java.util.Arrays;

/**
 * Builds and holds the contents of a page.
 */
/* package */ final class PageDecoder {

  /**
   * Only this many row 26 packets are kept per page, and nextPacket() enforces the limit.
   */
  private static final int MAX_PACKET_COUNT = 16;

  private final char[] chars;
  private final Cell[] cells;

  private final int defaultCharset;
  private final int languageCode;

  private final Cell current;

  // Parse state.
  private boolean graphicsMode;
  private boolean holdGraphics;
  private char heldGraphicChar;
  private boolean contiguous;
  private boolean concealed;
  private int currentColor;
  private boolean boxing;
  private int background;
  private int charSet;

  private PageHeader pageHeader;

  private final byte[][] packets;
  private int bufferCount;

  public PageDecoder(int charset, int langCode) {
    // 25 rows of 40 columns.
    chars = new char[40 * 25];
    cells = new Cell[chars.length];
    for (int i = 0; i < cells.length; i++) {
      cells[i] = new Cell();
    }
    packets = new byte[MAX_PACKET_COUNT][];
    defaultCharset = charset;
    languageCode = langCode;
    current = new Cell();
  }

  /**
   * Parses and decodes the packets in the buffer.
   */
  private void parsePackets() {
    // Parse packets and populate cells with characters.
    for (int p = 0; p < bufferCount; p++) {
      parsePacket(packets[p]);
    }
  }

  /**
   * Parses a single packet and populates cells with characters.
   *
   * @param packet The contents of the packet.
   */
  private void parsePacket(byte[] packet) {
    // 0xFF means no row address triplet has been seen yet, so column triplets before one are
    // ignored.
    int row = 0xFF;
    // Thirteen triplets of three bytes follow the first byte, with i running 1, 4, and so on up to
    // 37.
    for (int i = 1; i < 40; i += 3) {
      int bits = TeletextCodes.decodeHamming2418(packet[i], packet[i + 1], packet[i + 2]);
      if (bits < 0) {
        continue;
      }
      // Addresses 40 to 63 select rows 0 to 23; lower values select a column in the last selected
      // row.
      int colIndex = bits & 0x3F;
      int control = (bits >> 6) & 0x1F;
      int code = (bits >> 11) & 0x7F;

      if (colIndex >= 40) {
        // A row address triplet.
        if (control == 4) {
          row = colIndex - 40;
        }
      } else if (row != 0xFF) {
        char hammingDecodedCode = TeletextCodes.decodeTripletChar(
            (char) code, control, defaultCharset);
        // A zero result writes nothing, so the stored character stays.
        if (hammingDecodedCode != 0) {
          setChar(row, colIndex, hammingDecodedCode);
        }
      }
    }
  }

  /**
   * The index is not checked, so a column of 40 or more lands in the next row.
   */
  public void setChar(int rowIndex, int columnIndex, char c) {
    chars[rowIndex * 40 + columnIndex] = c;
  }

  /**
   * Executes a control action.
   *
   * @param c A control character (C0).
   * @param boxed Whether only boxed content is displayed on the page.
   * @return 1 if the control makes the row double height, so that it also covers the next row. 0
   *     otherwise.
   */
  private int handleControl(char c, boolean boxed, Cell out) {
    // While concealed, most attribute changes are ignored; colour controls clear concealment.
    if (c < 0x08) {
      // Alphanumeric color.
      boolean result = !boxed || boxing;
      graphicsMode = false;
      heldGraphicChar = ' ';
      concealed = false;
      currentColor = c;
      if (result) {
        current.color = currentColor;
      }
      return 0;
    }

    if (c == 0x0A) {
      // End box.
      if (!concealed) {
        boxing = false;
        current.boxed = false;
      }
    } else if (c == 0x0B) {
      // Start box, which takes effect on the second one.
      setBlankCurrent(out);
      if (!concealed) {
        // The first start box only arms boxing, and the second marks the following cells boxed
        // with the current colours.
        if (!boxing) {
          boxing = true;
        } else {
          current.boxed = true;
          current.color = currentColor;
          current.backgroundColor = background;
        }
      }
      return 0;
    } else if (c == 0x0C) {
      // Normal size.
      if (!concealed) {
        current.size = 0;
      }
    } else if (c == 0x0D) {
      // Double height.
      setBlankCurrent(out);
      if (!concealed) {
        current.size = 2;
      }
      return 1;
    } else if (c == 0x0E) {
      // Double width.
      setBlankCurrent(out);
      if (!concealed) {
        current.size = 1;
      }
      return 0;
    } else if (c == 0x0F) {
      // Double size.
      setBlankCurrent(out);
      if (!concealed) {
        current.size = 3;
      }
      return 1;
    } else if (c >= 0x10 && c < 0x18) {
      // Graphics color.
      if (!boxed || boxing) {
        concealed = false;
        currentColor = c - 0x10;
        // The spacing cell shows the held mosaic only when already in graphics mode with hold on.
        setCell(graphicsMode && holdGraphics ? heldGraphicChar : ' ', current.size, out);
        graphicsMode = true;
        current.color = currentColor;
        return 0;
      }
    } else if (c == 0x18) {
      concealed = true;
    } else if (c == 0x19) {
      setBlankCurrent(out);
      if (!concealed) {
        contiguous = true;
      }
      return 0;
    } else if (c == 0x1A) {
      setBlankCurrent(out);
      if (!concealed) {
        contiguous = false;
      }
      return 0;
    } else if (c == 0x1B) {
      // ESC switches between the primary and secondary character sets.
      if (charSet == 0) {
        charSet = 1;
      } else if (charSet == 1) {
        charSet = 0;
      }
      return 0;
    } else if (c == 0x1C) {
      // Black background.
      if (!concealed) {
        background = 0;
        if (!boxed || boxing) {
          current.backgroundColor = background;
        }
      }
    } else if (c == 0x1D) {
      // New background.
      if (!concealed) {
        background = currentColor;
        if (!boxed || boxing) {
          current.backgroundColor = background;
        }
      }
    } else if (c == 0x1E) {
      // Hold graphics.
      boolean result = !concealed && (!boxed || boxing);
      // Hold turns on at this cell, so the held mosaic shows here without checking holdGraphics.
      char gchar = result && graphicsMode ? heldGraphicChar : ' ';
      if (result) {
        holdGraphics = true;
      }
      setCell(gchar, current.size, out);
      return 0;
    } else if (c == 0x1F) {
      // Release graphics.
      boolean result = !concealed && (!boxed || boxing);
      char gchar = result && graphicsMode && holdGraphics ? heldGraphicChar : ' ';
      if (result) {
        holdGraphics = false;
      }
      setCell(gchar, current.size, out);
      return 0;
    }

    // Controls that return nothing above, including boxed-only colour changes outside a box, leave
    // a blank cell.
    setBlankCurrent(out);
    return 0;
  }

  /**
   * Emit a drawable char.
   *
   * @param c The char to emit. Does not need to be normalized, but must not be a control.
   */
  private void emitChar(char c, int size, Cell out) {
    if (graphicsMode) {
      // Only 0x21 to 0x3F and 0x60 to 0x7F become mosaics. Other codes in graphics mode are stored
      // without mapCharacter.
      if ((c > 0x20) && (c <= 0x3F) || (c >= 0x60) && (c <= 0x7F)) {
        // Map to the mosaic glyph and remember it as the held graphic char.
        char row0 = contiguous ? '\uE680' : '\uE6A0';
        // For example, 0x21 gives U+E681 when contiguous and U+E6A1 when separated.
        c = (char) (row0 + (c - 0x20));
        heldGraphicChar = c;
      }
    } else {
      // Normalize and optionally remap the char.
      c = (char) TeletextCodes.mapCharacter(c, charSet, languageCode);
    }
    setCell(c, size, out);
  }

  private void emitCurrentChar(char c, Cell out) {
    emitChar(c, current.size, out);
  }

  /**
   * Sets the contents of an output cell.
   */
  private void setCell(char c, int size, Cell out) {
    out.character = c;
    out.size = size;
    out.backgroundColor = current.backgroundColor;
    out.color = current.color;
    out.boxed = current.boxed;
  }

  /**
   * Resets the parser state.
   */
  private void resetParser() {
    // This runs at the start of every row, so no attribute carries over from the previous row.
    graphicsMode = false;
    holdGraphics = false;
    heldGraphicChar = ' ';
    contiguous = true;
    concealed = false;
    boxing = false;
    current.reset();

    currentColor = 7;
    background = 0;
    charSet = defaultCharset;
  }

  /**
   * Parses a single row.
   *
   * @return The index of the last row covered by this row.
   */
  private int decodeRow(int rowIndex, boolean boxedOnly) {
    int columnIndex = rowIndex * 40;
    int rowEnd = columnIndex + 40;
    int lastColumnIndex = rowEnd - 1;

    boolean rowSkipNext = false;
    int rowControls = 0;

    resetParser();

    while (columnIndex < rowEnd) {
      char c = chars[columnIndex];
      Cell cell = cells[columnIndex];
      // This uses the size before this cell's control is handled, so a size change affects the
      // following cells.
      boolean doubleWidth = (current.size == 1) || (current.size == 3);
      if (doubleWidth && rowSkipNext) {
        // The cell is covered by the preceding double width char.
        rowSkipNext = false;
      } else if (doubleWidth && columnIndex == lastColumnIndex) {
        // A double width char cannot start in the last column of a row.
        setBlank(0, cell);
        rowSkipNext = true;
      } else {
        if (doubleWidth) {
          rowSkipNext = true;
        }
        if (c < 0x20) {
          if ((handleControl(c, boxedOnly, cell) & 1) != 0) {
            rowControls = 1;
          }
        } else if (boxedOnly && !current.boxed || concealed) {
          setBlankCurrent(cell);
        } else {
          emitCurrentChar(c, cell);
        }
      }
      columnIndex++;
    }

    // A double height row also covers the next row.
    return rowControls != 0 ? ++rowIndex : rowIndex;
  }

  private void setBlankCurrent(Cell out) {
    setBlank(current.size, out);
  }

  private void setBlank(int newSize, Cell out) {
    setCell(' ', newSize, out);
  }

  // Public APIs.

  /**
   * Resets the page decoder, in order to start accumulating packets for a new page.
   */
  public void reset() {
    // Without a header, decode() does nothing until setPageHeader() is called again.
    pageHeader = null;
    bufferCount = 0;
    Arrays.fill(chars, ' ');
    for (Cell cell : cells) {
      cell.reset();
    }
  }

  /**
   * Clears a row in {@link #cells}.
   *
   * @param row The row to clear.
   */
  public void clearRow(int row) {
    int fromIndex = row * 40;
    int limitIndex = fromIndex + 40;
    Arrays.fill(chars, fromIndex, limitIndex, ' ');
    for (int i = fromIndex; i < limitIndex; i++) {
      cells[i].reset();
    }
  }

  /**
   * Returns a new or cached space in which to store the next packet.
   *
   * @return A packet space.
   */
  public byte[] nextPacket() {
    // Once all spaces are in use, the first one is reused.
    int index = bufferCount == MAX_PACKET_COUNT ? 0 : bufferCount++;
    if (packets[index] == null) {
      // Arrays are allocated once and reused after reset(); the caller overwrites all 40 bytes.
      packets[index] = new byte[40];
    }
    return packets[index];
  }

  /**
   * Returns the current contents of the cell at the given row and column.
   *
   * @param row Cell row.
   * @param column Cell column.
   * @return The contents of the cell.
   */
  public Cell getCell(int row, int column) {
    return cells[row * 40 + column];
  }

  /**
   * Decodes the accumulated packet buffer and populates the cell array.
   */
  public void decode() {
    if (pageHeader == null) {
      // Don't have the page header.
      return;
    }
    parsePackets();
    // Subtitle and news flash pages only show boxed content.
    boolean boxedOnly = pageHeader.subtitleFlag || pageHeader.newsFlash;
    // With the header suppressed, row 0 chars are still stored, but its cells stay as reset.
    int row = pageHeader.suppressHeader ? 1 : 0;
    while (row < 25) {
      row = decodeRow(row, boxedOnly) + 1;
    }
  }

  /**
   * Sets the header for the page to subsequently be decoded.
   */
  public void setPageHeader(PageHeader pageHeader) {
    this.pageHeader = pageHeader;
  }
}
