package com.norroren.plugins.jetnative;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides utility methods for working with byte arrays and I/O streams.
 */
public final class ByteStreams {
 
  public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
  public static void checkArgument(boolean expression) 
  {
      if (!expression) {
          throw new IllegalArgumentException();
      }
}

  /**
   * Index equal to size is valid, meaning one past the end. Only negative or larger values throw.
   */
  public static int checkPositionIndex(int index, int size) {
    if (index < 0 || index > size) {
      throw new IndexOutOfBoundsException("invalid index");
    }
    return index;
  }

  static byte[] createBuffer() {
    // 8192-byte scratch buffer, new for every copy call, so concurrent copies never share one.
    return new byte[8192];
  }

  private ByteStreams() {
  }

  /**
   * Copies all bytes from the input stream to the output stream. Does not close
   * or flush either stream.
   *
   * @param from the input stream to read from
   * @param to the output stream to write to
   * @return the number of bytes copied
   * @throws IOException if an I/O error occurs
   */
  public static long copy(InputStream from, OutputStream to)
      throws IOException {
    checkNotNull(from);
    checkNotNull(to);
    byte[] buf = createBuffer();
    long total = 0;
    while (true) {
      // read returns -1 only at end of stream. Otherwise only the r bytes it filled are written
      // and counted.
      int r = from.read(buf);
      if (r == -1) {
        break;
      }
      to.write(buf, 0, r);
      total += r;
    }
    return total;
  }

  /**
   * Reads all bytes from an input stream into a byte array. Does not close the
   * stream.
   *
   * @param in the input stream to read from
   * @return a byte array containing all the bytes from the stream
   * @throws IOException if an I/O error occurs
   */
  public static byte[] toByteArray(InputStream in) throws IOException {
    // Presize the ByteArrayOutputStream since we know how large it will need
    // to be, unless that value is less than the default ByteArrayOutputStream
    // size (32).
    ByteArrayOutputStream out = new ByteArrayOutputStream(
        Math.max(32, in.available()));
    // Neither stream is closed here; the caller owns in.
    copy(in, out);
    return out.toByteArray();
  }
	
}
