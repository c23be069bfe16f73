/*
 * Converts a string to one byte per hex digit, after removing dashes.
 */
package rtmp;

public final class HexParser {
  
  public static byte[] parseHex(final String s) {
    final String x = s.replaceAll("-", "");
    final byte[] b = new byte[x.length()];
    
    for (int i = 0; i < b.length; i++) {
      try {
        // Each digit fills its own byte, so "a-1" gives 10 and 1. A non-hex character leaves 0.
        b[i] = (byte) (Integer.parseInt(x.substring(i, i + 1), 0x10) & 0x0f);
      }
      catch (Exception e) {
      }
    }
    
    return b;
  }
  
  private HexParser() {
  }
}
