package u7;

/**
 * Represents the address of a teletext packet.
 */
public final class PacketAddress {

  public int magazine;
  public int row;

  /**
   * Parses the packet address from its two Hamming 8/4 coded bytes.
   *
   * @param packetAddress The two address bytes, the first one in the high byte.
   * @param address The instance of {@link PacketAddress} that will be populated based on the input
   *     bytes.
   * @return {@code true} if the parsing was successful. {@code false} otherwise.
   */
  public static boolean parse(int packetAddress, PacketAddress address) {
    // Each decoded byte yields four bits, or a negative value when it cannot be corrected.
    int address1 = TeletextCodes.decodeHamming84(packetAddress >> 8 & 0xff);
    int address2 = TeletextCodes.decodeHamming84(packetAddress & 0xff);

    if (address1 >= 0 && address2 >= 0) {
      // The low three bits are the magazine, the rest the row.
      int m2p2p4p8 = address2 << 4 | address1;
      // For example, address1 0xB and address2 0x2 give 0x2B, which is magazine 3 and row 5.
      address.set(m2p2p4p8 & 0x7, m2p2p4p8 >> 3);
      return true;
    }

    // On failure the address keeps its previous values.
    return false;
  }

  private void set(int magazine, int row) {
    this.magazine = magazine;
    this.row = row;
  }
}
