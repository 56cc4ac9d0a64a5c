/*
 * Base for parsed frames: keeps the frame name and raw bytes, and gives subclasses a Reader that
 * walks those bytes with its own cursor. Each Reader starts at offset zero, so subclasses create
 * one per parse and read fields in the order they appear in the frame.
 */
package callenia.music.id3;

import java.io.IOException;

import callenia.music.tag.TextEncoding;

public class TagData {

	public TagData(String name, byte[] data) {
		this.name = name;
		this.data = data;
	}
	
	public final String name;
	public final byte[] data;
	
	protected class Reader {
	
		private int position = 0;
		
		private String encodingName(int charEncodingCode) throws IOException {
			switch (charEncodingCode) {
				case 0: return "ISO-8859-1";
				case 1: return "UTF-16";
				case 2: return "UTF-16BE";
				case 3: return "UTF-8";
				default: throw new IOException("Unknown charEncodingCode: "+charEncodingCode);
			}
		}
		
		public boolean hasMore() {
			return hasRemaining(1);
		}
		
		public boolean hasRemaining(int requestedBytesCount) {
			return position+requestedBytesCount <= data.length;
		}
		
		public byte readByte() {
			return data[position++];
		}
		
		public String readString(int length) {
			// Decodes with the platform default charset; a length reaching past the end throws
			// IndexOutOfBoundsException.
			String result = new String(data, position, length);
			position += length;
			return result;
		}
		
		// Big-endian 32-bit integer
		public int readInt() {
			return (data[position++] & 0xff) << 24 | (data[position++] & 0xff) << 16 | (data[position++] & 0xff) << 8
					| (data[position++] & 0xff);
		}

		public String readEncodedString(int charEncodingCode) throws IOException {
			if (position > data.length)
				throw new IOException("Read past end of frame data: "+position);
			TextEncoding encoding = TextEncoding.forCode(charEncodingCode);
			int terminator = encoding.findTerminator(data, position);
			// The string ends at the terminator, which must lie between the cursor and the end of
			// data.
			if (terminator < position || terminator > data.length)
				throw new IOException("Invalid string end position: "+terminator);
			int bytesRemaining = terminator-position;
			String encodingName = encodingName(charEncodingCode);
			String result = new String(data, position, bytesRemaining, encodingName);
			// Skips the terminator but clamps at the array end, using long arithmetic, so a string
			// running to the end leaves the cursor at data.length. Example: cursor 4, terminator
			// at 9, terminator length 1 gives five bytes and cursor 10.
			position = (int) Math.min(data.length, (long) position+bytesRemaining+encoding.terminatorLength());
			return result;
		}
	}
}
