/*
 * Validates a byte header against an id, a version and an optional date window. A failed check
 * throws IllegalArgumentException with a message rebuilt from packed longs. verifyHeader checks in
 * order: the checksum nibbles at both ends, the pairing of b[1] with b[length-2], the choice of
 * eight key bytes, then id, version and date read from key nibbles. packString and unpackString
 * convert between strings and longs through a byte order array.
 */
package rtmp;

import java.util.Calendar;
import java.util.Locale;

public final class ProtocolGuard {
  
  public static void verifyHeader(final byte[] b, final int id, final int version, final int[] contents) throws IllegalArgumentException {
    // The sum covers every byte except the first and last, cut to 8 bits. Its low nibble must
    // equal b[0] and its high nibble the last byte. For example, a sum of 0x1A3 becomes 0xA3, so
    // b[0] must be 3 and the last byte 0xA.
    int sum = 0;
    
    for (int i = 1; i < b.length - 1; i++) {
      sum += b[i] & 0xff;
    }
    
    sum &= 0xff;
    
    final int x  = (byte) ((sum >> 0) & 0x0f);
    final int y  = (byte) ((sum >> 4) & 0x0f);
    final int z1 = (byte) (b[1] & 0x0f);
    
    // b[1] and b[length-2] are added as signed bytes and must total 15, for example 6 and 9.
    if (
      ((b[0] & 0xff) != x) || 
      ((b[b.length - 1] & 0xff) != y) || 
      ((b[1] + b[b.length - 2]) != 15)
    ) {
      fail(contents, 0x10);
    }
    
    final byte[] key = new byte[8];
    // With 21 slots the index wraps modulo 21, so key bytes come only from b[2]..b[22]. b
    // therefore needs at least 23 bytes.
    final boolean[] used = new boolean[21];
    
    // picks eight distinct bytes of the header body, stepping by growing odd offsets
    for (int i = 0, idx = z1, step = 1; i < key.length; i++) {
      // Trace with b[1] low nibble 3: slots 3, 6, 11 and 18 are taken. 27 wraps to 6, which is
      // used, so the loop moves to 7.
      while (used[idx % used.length]) {
        ++idx;
      }
      
      used[idx % used.length] = true;
      key[i] = b[2 + (idx % used.length)];
      step += 2;
      idx += step;
    }
    
    // The low nibble of the second key byte must match the low nibble of id.
    if ((key[1] & 0x0f) != (id & 0x0f)) {
      fail(contents, 0x20);
    }
    
    // key[3]'s low nibble carries two things. Values 8 to 15 mean a date is present and the
    // version is the nibble minus 8, so 0xB gives a date and version 3. Values below 8 mean no
    // date, and the version is the nibble itself. The version must be at least version & 7.
    boolean hasDate = ((key[3] & 0x0f) >= 0x08);
    int value = (hasDate ? (key[3] - 0x08) : key[3]) & 0x0f;
    
    if (value < (version & 0x07)) {
      fail(contents, 0x01);
    }
    
    checkDate(contents, hasDate, key);
  }
  
  /**
   * The year offset is key[4]'s nibble, with 0 to 3 raised by 16, giving offsets 4 to 19 added to
   * 2000. The month is key[5]'s nibble minus one, since Calendar months start at 0. The day is
   * (key[6] nibble << 4) + key[7] nibble, so nibbles 1 and 5 give 21. The check passes only when
   * now is not after that date, at the current time of day, and not more than 59 days before it.
   */
  public static void checkDate(final int[] contents, final boolean hasDate, final byte[] key) {
    if (!hasDate) {
      return;
    }
    
    final Calendar cal = Calendar.getInstance(
      Locale.ENGLISH
    );
    
    int year = key[4] & 0x0f;
    
    if (year < 0x04) {
      year += 0x10;
    }
    
    cal.set(Calendar.YEAR, 2000 + year);
    cal.set(Calendar.MONTH, (key[5] & 0x0f) - 1);
    cal.set(Calendar.DAY_OF_MONTH, ((key[6] & 0x0f) << 4) + (key[7] & 0x0f));
    
    final long now = System.currentTimeMillis();
    
    if ((now - cal.getTimeInMillis()) > 0L) {
      fail(contents, 0x12);
    }
    
    cal.add(Calendar.DATE, -59);
    
    if ((now - cal.getTimeInMillis()) < 0L) {
      fail(contents, 0x12);
    }
  }
  
  public static void fail(final int[] contents, final int codeId) {
    // Only the low nibble of codeId counts. 0x10 and 0x20 select case 0, 0x12 selects case 2, and
    // nibbles above 2 return without throwing.
    final int code = codeId & 0x0f;
    
    switch (code) {
      case 0x00:
        throw new IllegalArgumentException(unpackString(contents, new long[] { 
          8460391658548064800L, 
          8315163859177334048L, 
          8319872964449869929L, 
          7205878151055483136L
        }));
      case 0x01:
        throw new IllegalArgumentException(unpackString(contents, new long[] { 
          8460391658548064800L,
          8315163859177334048L,
          8319309735340351598L,
          7811060823377406308L,
          7162256601089340786L,
          8532478991051810162L,
          120946281218048L
        }));
      case 0x02:
        throw new IllegalArgumentException(unpackString(contents, new long[] { 
          8462924959242482208L, 
          2314957309810076517L, 
          2335505025909089656L, 
          2378011653932580864L
        }));
      default:
        return;
    }
  }
  
  /**
   * Each 8-byte chunk of the default-charset bytes becomes one long, with byte j shifted to byte
   * position order[j]. There is always one more long than full chunks, so 16 bytes give 3 longs,
   * the last of them zero.
   */
  public static long[] packString(final int[] order, final String value) {
    final byte[] bytes = value.getBytes();
    final long[] packed = new long[1 + (bytes.length / 8)];
    
    for (int i = 0; i < packed.length; i++) {
      long v = 0L;
      
      for (int j = 0, m = Math.min((i + 1) * 8, bytes.length) - (i * 8); j < m; j++) {
        v |= (long) (bytes[i * 8 + j] & 0xffL) << (order[j] * 8);
      }
      
      packed[i] = v;
    }
    
    return packed;
  }
  
  /**
   * Takes byte order[j] of each long. A zero byte ends that long, and the result is the first k
   * bytes in the default charset, where k counts all nonzero bytes taken.
   */
  public static String unpackString(final int[] order, final long[] bytes) {
    final byte[] data = new byte[8 * bytes.length];
    int i, j, k = 0;
    
    for (i = 0; i < bytes.length; i++) {
      for (j = 0; j < 8; j++) {
        final byte c = (byte) ((bytes[i] >> (order[j] * 8)) & 0xffL);
        if (c == 0) break;
        data[i * 8 + j] = c;
        k++;
      }
    }
    
    return new String(data, 0, k);
  }
  
  private ProtocolGuard() {
  }
}
