/*
 * Parses an encoding byte followed by two terminated strings, description then text.
 */
package callenia.music.id3;

import java.io.IOException;

/**
 * Frame holding a pair of strings
 */
public class TextPairFrame extends TextFrame {
	
	public String description;
	
	public TextPairFrame(String name, byte[] data) throws IOException {
		// The superclass constructor already set text to the first string; this second parse
		// overwrites it.
		super(name, data);
		parseFrame();
	}
	
	private void parseFrame() throws IOException {

		if (data.length < 1)
			return;

		Reader r = new Reader();
		int textEncoding = (r.readByte() & 0xff);
		description = r.readEncodedString(textEncoding);
		text = r.readEncodedString(textEncoding);
	}
}
