package media.ts;

/** Reads fields of MPEG-TS packet headers. */
final class TsPayloadUtil {

  private TsPayloadUtil() {}

  /**
   * Returns the transport_scrambling_control (0 to 3) of a TS packet, given its 4-byte header as a
   * big-endian int. 0 means the payload is not scrambled.
   */
  public static int getScramblingControl(int tsPacketHeader) {
    // Bits 7 and 6 of the last header byte: 0x90 gives 2.
    return (tsPacketHeader & 0xC0) >> 6;
  }
}
