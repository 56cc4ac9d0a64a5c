/*
 * Parses a comment-style frame: an encoding byte, a three-byte language code, then the description
 * and the text in that encoding. Frames under five bytes leave all three fields null.
 */
package callenia.music.id3;

import java.io.IOException;

public class CommentFrame extends TagData {

	public String language;
	String description;
	public String text;

	public CommentFrame(String name, byte[] data) throws IOException {
		super(name, data);
		parseFrame();
	}
	
	private void parseFrame() throws IOException {

		if (data.length < 5)
			return;

		Reader r = new Reader();
		int textEncoding = (r.readByte() & 0xff);
		language = r.readString(3);
		description = r.readEncodedString(textEncoding);
		text = r.readEncodedString(textEncoding);
	}
}
