package link.moqs.producer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class TombstoneSummary {
  public static String read(InputStream stream) throws IOException {
    // Bound the buffered tombstone input to 256 KiB.
    int maximum = 256 * 1024;
    ByteArrayOutputStream retained = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    while (retained.size() < maximum) {
      // A read never goes past the cap, so at most 256 KiB is kept and the rest of the stream
      // stays unread.
      int requested = Math.min(buffer.length, maximum - retained.size());
      int read = stream.read(buffer, 0, requested);
      if (read <= 0) break;
      retained.write(buffer, 0, read);
    }
    return fields(retained.toByteArray(), false);
  }

  private static long varint(ByteArrayInputStream stream) throws IOException {
    long result = 0;
    // A varint may take at most ten bytes (shifts 0 to 63); a longer one is rejected. One cut off by
    // the end of the data gives -1, which fields() takes as an unsupported wire type or a negative
    // length, so parsing stops and keeps what it has collected.
    for (int shift = 0; shift < 64; shift += 7) {
      int value = stream.read();
      if (value < 0) return -1;
      result |= (long) (value & 0x7f) << shift;
      if ((value & 0x80) == 0) return result;
    }
    throw new IOException("Invalid trace varint");
  }

  // Collects text fields from protobuf-encoded tombstone data; stops at truncated or unsupported data.
  private static String fields(byte[] input, boolean nested) throws IOException {
    ByteArrayInputStream stream = new ByteArrayInputStream(input);
    StringBuilder result = new StringBuilder();
    while (stream.available() > 0) {
      long key = varint(stream);
      // The key is field << 3 | wire type; for example, key 0x72 (114) gives field 14 with wire
      // type 2.
      int field = (int) (key >>> 3);
      int wire = (int) (key & 7);
      if (field == 0) throw new IOException("Invalid trace field");
      if (wire == 0) {
        varint(stream);
      } else if (wire == 1 || wire == 5) {
        long size = wire == 1 ? 8 : 4;
        if (stream.skip(size) != size) break;
      } else if (wire == 2) {
        long size = varint(stream);
        // The length is checked against the remaining bytes before allocating, so a corrupt length
        // ends parsing instead of allocating a large array.
        if (size < 0 || size > stream.available()) break;
        byte[] value = new byte[(int) size];
        if (stream.read(value) != value.length) break;
        // Top-level field 14 is kept as a line, and field 15 is parsed as a nested message whose
        // field 1 values are kept.
        if ((!nested && field == 14) || (nested && field == 1)) {
          result.append(new String(value, StandardCharsets.UTF_8)).append('\n');
        } else if (!nested && field == 15) {
          result.append(fields(value, true));
        }
      } else {
        break;
      }
    }
    return result.toString();
  }
}
