/*
 * Parses a synchronised lyrics frame: encoding byte, three-byte language, timestamp-format and
 * content-type bytes, a description, then repeated text-and-timestamp pairs collected in order
 * into entries. Frames under seven bytes leave entries empty.
 */
package callenia.music.id3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Synced lyrics
 */
public class SyncedLyricsFrame extends TagData {

	public class SyncPoint {
		public final String text;
		public final long timestamp;
		
		public SyncPoint(String text, long timestamp) {
			this.text = text;
			this.timestamp = timestamp;
		}
	}

	public String language;
	byte timestampFormat;
	byte contentType;
	String description;
	
	public final List<SyncPoint> entries = new ArrayList<SyncPoint>();
	
	public SyncedLyricsFrame(String name, byte[] data) throws IOException {
		super(name, data);
		parseFrame();
	}

	private void parseFrame() throws IOException {
		
		if (data.length < 7)
			return;
		
		Reader r = new Reader();
		int textEncoding = (r.readByte() & 0xff);
		language = r.readString(3);
		timestampFormat = r.readByte();
		contentType = r.readByte();
		description = r.readEncodedString(textEncoding);
		
		while (r.hasMore()) {
			String text = r.readEncodedString(textEncoding);
			// Each entry needs its text plus four timestamp bytes; a partial trailing entry is
			// dropped and parsing stops.
			if (text == null || !r.hasRemaining(4))
				break;
			int timestamp = r.readInt();
			entries.add(new SyncPoint(text, timestamp));
		}
	}
}
