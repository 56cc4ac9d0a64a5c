/*
 * Reads exactly the requested number of bytes from a stream into a new array, looping because a
 * single read may return fewer.
 */
package callenia.music.io;

import java.io.IOException;
import java.io.InputStream;

public abstract class Streams {
	public static final byte[] readFully(InputStream input, int length) throws IOException {
		byte[] buf = new byte[length];
		for (int offset = 0; offset < length;) {
			int read = input.read(buf, offset, length - offset);
			// A negative count means the stream ended before all the bytes arrived, so this fails
			// instead of returning a partly filled array.
			if (read < 0) {
				throw new IOException("bad read");
			}
			offset += read;
		}
		return buf;
	}
}
