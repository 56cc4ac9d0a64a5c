/*
 * Parses a text frame: one encoding byte, then one terminated string in that encoding into text;
 * empty data leaves text null.
 */
package callenia.music.id3;

import java.io.IOException;

public class TextFrame extends TagData {

	public String text;
	
	public TextFrame(String name, byte[] data) throws IOException {
		super(name, data);
		parseFrame();
	}
	
	private void parseFrame() throws IOException {
		if (data.length < 1)
			return;

		Reader r = new Reader();
		int textEncoding = (r.readByte() & 0xff);
		text = r.readEncodedString(textEncoding);
	}
}
