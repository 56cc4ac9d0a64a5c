/*
 * Parses an ID3v2 tag step by step: the caller calls parseNext until isFinished, then reads
 * isValid, hasFailed, the version bytes and the collected frames. The first step checks the
 * 10-byte header and sets remaining to the tag size. Each later step reads one frame header and
 * body and subtracts what it consumed from remaining. Frames are filtered by includedIds and
 * turned into text, comment, lyrics or user-text objects by createFrame. Other frames are read and
 * dropped, so the stream stays aligned.
 */
package callenia.music.id3;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import callenia.music.io.Streams;

/**
 * Reads an ID3v2 tag (versions 2.2, 2.3 and 2.4) from a stream, one frame per parseNext() call.
 */
public class TagParser {

	private final InputStream in;
	private final FrameId[] includedIds;
	private final List<TagData> frames = new ArrayList<TagData>();

	private boolean headerRead = false;
	private boolean finished = false;
	private boolean failed = false;
	private boolean valid = false;
	private byte majorVersion;
	private byte minorVersion;
	// Tag bytes left after the header
	private int remaining;

	/**
	 * A null includedIds keeps all frames. includeImage is not used: no caller passes true, so
	 * APIC picture frames are never parsed and are skipped like any other frame.
	 */
	public TagParser(InputStream in, boolean includeImage, FrameId[] includedIds) {
		this.in = in;
		this.includedIds = includedIds;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean hasFailed() {
		return failed;
	}

	public boolean isValid() {
		return valid;
	}

	public List<TagData> getFrames() {
		return frames;
	}

	public byte getMajorVersion() {
		return majorVersion;
	}

	public byte getMinorVersion() {
		return minorVersion;
	}

	/**
	 * The first call reads the tag header, every later call one frame. Read errors and broken
	 * frames set hasFailed() and finish the parse.
	 */
	public void parseNext() {
		try {
			if (!headerRead)
				readHeader();
			else
				readFrame();
		} catch (IOException e) {
			failed = true;
			finished = true;
		}
	}

	private void readHeader() throws IOException {
		headerRead = true;
		// Bytes 0 to 2 hold the "ID3" mark, 3 and 4 the version, 5 the flags and 6 to 9 the
		// sync-safe tag size.
		byte[] header = Streams.readFully(in, 10);
		majorVersion = header[3];
		minorVersion = header[4];
		Number size = readSize(header, 6);
		// A missing mark, a size byte with its top bit set, or a major version outside 2 to 4 ends
		// the parse without throwing. In that case isValid and hasFailed both stay false.
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || size == null
				|| majorVersion < 2 || majorVersion > 4) {
			finished = true;
			return;
		}
		valid = true;
		remaining = size.intValue();

		// Flag 0x40 marks an extended header in 2.3 and 2.4 (in 2.2 it means compression). Its
		// 2.3 size counts the bytes after the size field, its sync-safe 2.4 size the whole header.
		if (majorVersion > 2 && (header[5] & 0x40) != 0) {
			byte[] sizeBytes = Streams.readFully(in, 4);
			Number extendedSize = majorVersion == 3 ? readInt(sizeBytes, 0, 4) : readSize(sizeBytes, 0);
			if (extendedSize == null)
				throw new IOException("Bad extended header size");
			int skip = majorVersion == 3 ? extendedSize.intValue() : extendedSize.intValue()-4;
			// Example for 2.4: a sync-safe size of 10 gives skip 6, and the 4 size bytes plus the
			// 6 skipped bytes take 10 from remaining.
			if (skip < 0 || 4+skip > remaining)
				throw new IOException("Bad extended header size");
			Streams.readFully(in, skip);
			remaining -= 4+skip;
		}
		if (remaining == 0)
			finished = true;
	}

	private void readFrame() throws IOException {
		// 2.2: 3-character id and 3-byte size. 2.3 and 2.4: 4-character id, 4-byte size and two
		// flag bytes; the 2.4 size is sync-safe.
		int idLength = majorVersion == 2 ? 3 : 4;
		int headerLength = majorVersion == 2 ? 6 : 10;
		// Fewer bytes than a frame header are treated as the end of the tag, not as an error.
		if (remaining < headerLength) {
			finished = true;
			return;
		}
		byte[] header = Streams.readFully(in, headerLength);
		remaining -= headerLength;

		// A zero byte where an id starts is padding, which runs to the end of the tag.
		if (header[0] == 0) {
			finished = true;
			return;
		}

		String id = new String(header, 0, idLength, "ISO-8859-1");
		// 2.2 reads the 3 bytes after the id as a plain big-endian number, and 2.3 reads the 4
		// bytes after it the same way. A 2.3 size with its top bit set comes out negative and is
		// rejected below.
		Number size = majorVersion == 4 ? readSize(header, 4) : readInt(header, idLength, idLength);
		if (size == null || size.intValue() < 0 || size.intValue() > remaining)
			throw new IOException("Bad size for frame "+id);

		// The body is always read, even for a frame that is dropped, so the next call starts at
		// the next frame header.
		byte[] data = Streams.readFully(in, size.intValue());
		remaining -= data.length;

		if (isIncluded(id)) {
			TagData frame = createFrame(id, data);
			if (frame != null)
				frames.add(frame);
		}
		if (remaining == 0)
			finished = true;
	}

	private boolean isIncluded(String id) {
		if (includedIds == null)
			return true;
		for (FrameId frameId : includedIds) {
			if (frameId.matches(id))
				return true;
		}
		return false;
	}

	// Frames other than text, comment and lyrics frames give null and are skipped.
	private TagData createFrame(String id, byte[] data) throws IOException {
		if (FrameId.USER_TEXT.matches(id))
			return new TextPairFrame(id, data);
		if (FrameId.COMMENT.matches(id) || FrameId.LYRICS.matches(id))
			return new CommentFrame(id, data);
		if (FrameId.SYNCED_LYRICS.matches(id))
			return new SyncedLyricsFrame(id, data);
		// Any other id starting with T, such as TIT2 or TT2, is treated as a text frame in every
		// version.
		if (id.charAt(0) == 'T')
			return new TextFrame(id, data);
		return null;
	}

	// Big-endian number from length bytes. Example: 00 01 02 gives 258.
	private static int readInt(byte[] b, int offset, int length) {
		int result = 0;
		for (int i = offset; i < offset+length; i++)
			result = result << 8 | (b[i] & 0xff);
		return result;
	}

	/**
	 * Sync-safe 28-bit size: 7 bits from each of 4 bytes, or null when a byte has its top bit set.
	 * Example: 00 00 01 7f gives 255.
	 */
	public static Number readSize(byte[] b, int offset) {
		int result = 0;
		for (int i = offset; i < offset+4; i++) {
			if ((b[i] & 0x80) != 0)
				return null;
			result = result << 7 | b[i];
		}
		return result;
	}
}
