/*
 * Maps an ID3v2 text encoding code to a constant by its ordinal and finds where strings in that
 * encoding end. forCode depends on the order of the constants. findTerminator uses
 * terminatorLength to scan for either one zero byte or two.
 */
package callenia.music.tag;

import java.io.IOException;

/**
 * The four ID3v2 text encodings, in the order of their codes 0 to 3.
 */
public enum TextEncoding {

	ISO_8859_1(1),
	UTF_16(2),
	UTF_16BE(2),
	UTF_8(1);

	private final int terminatorLength;

	TextEncoding(int terminatorLength) {
		this.terminatorLength = terminatorLength;
	}

	public static TextEncoding forCode(int code) throws IOException {
		// Example: code 4 throws an IOException instead of indexing past the values array.
		if (code < 0 || code >= values().length)
			throw new IOException("Unknown text encoding: "+code);
		return values()[code];
	}

	/**
	 * Index of the string terminator at or after from, or data.length when there is none. The
	 * two-byte UTF-16 terminator only counts at an even distance from from, so the zero high byte
	 * of a character followed by the terminator is not taken for it.
	 */
	public int findTerminator(byte[] data, int from) {
		if (terminatorLength == 1) {
			for (int i = from; i < data.length; i++) {
				if (data[i] == 0)
					return i;
			}
		} else {
			// The loop stops when fewer than two bytes remain, so an odd trailing byte never forms
			// a terminator.
			for (int i = from; i+1 < data.length; i += 2) {
				if (data[i] == 0 && data[i+1] == 0)
					return i;
			}
		}
		return data.length;
	}

	public int terminatorLength() {
		return terminatorLength;
	}
}
