/*
 * Assembles ID3v2 tags byte by byte for versions 2.2, 2.3 and 2.4 and feeds them to TagFileReader.
 * The tests check frame sizes per version, the four text encodings, rejection of frames that
 * overrun the tag, padding, filtering to the requested frames and finding a tag by its footer at
 * the end of a file. frame builds one frame, tag wraps frames in a header, and bytes concatenates
 * mixed parts into a frame body.
 */
package callenia.music.id3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.junit.Test;

import callenia.music.tag.Id3;

public class TagParserTest {

	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	// Frame with the header of the given major version; size is written as given.
	private static byte[] frame(int major, String id, int size, byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(id.getBytes(LATIN1), 0, id.length());
		// Version 2.2 has three-character ids and a 3-byte size. Version 2.3 has a plain 4-byte
		// size. Version 2.4 has a sync-safe size, seven bits per byte.
		if (major == 2) {
			out.write(size >> 16); out.write(size >> 8); out.write(size);
		} else if (major == 3) {
			out.write(size >> 24); out.write(size >> 16); out.write(size >> 8); out.write(size);
		} else {
			out.write(size >> 21 & 0x7f); out.write(size >> 14 & 0x7f); out.write(size >> 7 & 0x7f); out.write(size & 0x7f);
		}
		// Only 2.3 and 2.4 frames carry two flag bytes.
		if (major > 2) {
			out.write(0); out.write(0);
		}
		out.write(data, 0, data.length);
		return out.toByteArray();
	}

	private static byte[] frame(int major, String id, byte[] data) {
		return frame(major, id, data.length, data);
	}

	private static byte[] tag(int major, byte[]... frames) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] f : frames)
			body.write(f, 0, f.length);
		int size = body.size();
		// In every version the tag header's size is sync-safe and excludes the 10-byte header. The
		// flags are zero.
		byte[] header = {'I', 'D', '3', (byte) major, 0, 0,
				(byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header, 0, header.length);
		out.write(body.toByteArray(), 0, size);
		return out.toByteArray();
	}

	private static byte[] bytes(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object p : parts) {
			// An Integer becomes one byte through byteValue, so 0xff is written as the byte ff.
			byte[] b = p instanceof String ? ((String) p).getBytes(LATIN1) : p instanceof byte[] ? (byte[]) p : new byte[] {((Integer) p).byteValue()};
			out.write(b, 0, b.length);
		}
		return out.toByteArray();
	}

	private static Id3.V2Tag parse(byte[] tag, FrameId... ids) {
		// With no ids, null is passed. The lyrics test shows that passing ids keeps only the
		// frames asked for.
		return new TagFileReader().parseTag(tag, false, ids.length == 0 ? null : ids);
	}

	@Test
	public void frameSizesFollowTheVersion() {
		// 200 bytes: plain size 00 00 00 c8, sync-safe 00 00 01 48.
		String title = new String(new char[199]).replace('\0', 'x');
		// The encoding byte plus 199 characters make the 200 bytes named above.
		byte[] data = bytes(0, title);
		for (int major = 2; major <= 4; major++) {
			// Reading 00 00 01 48 as a plain size would give 328. Reading c8 as sync-safe would
			// meet a set top bit. So both frames parse only if each version's size rule is used,
			// and the 2.2 ids TT2 and TAL must map to the same FrameId as TIT2 and TALB.
			Id3.V2Tag tag = parse(tag(major, frame(major, major == 2 ? "TT2" : "TIT2", data), frame(major, major == 2 ? "TAL" : "TALB", bytes(0, "A"))));
			assertEquals(major, tag.majorVersion);
			assertEquals(title, FrameId.TITLE.find(tag.frames).text);
			assertEquals("A", FrameId.ALBUM.find(tag.frames).text);
		}
	}

	@Test
	public void fourTextEncodings() throws Exception {
		// TXXX in UTF-16 with BOM: "a" is 61 00, so 00 00 first appears at an odd offset inside
		// the data; the real terminator follows at an even distance from the string start.
		byte[] userText = bytes(1, 0xff, 0xfe, "a", 0, 0, 0, 0xff, 0xfe, "b", 0);
		// The encoding bytes are 0 for Latin-1, 1 for UTF-16 with a BOM, 2 for UTF-16BE and 3 for
		// UTF-8.
		Id3.V2Tag tag = parse(tag(3,
				frame(3, "TXXX", userText),
				frame(3, "TIT2", bytes(0, "caf\u00e9")),
				frame(3, "TALB", bytes(2, "\u00e9t\u00e9".getBytes("UTF-16BE"))),
				frame(3, "TPE1", bytes(3, "\u00fcber".getBytes("UTF-8"), 0))));
		// Frames keep their order in the tag, so the TXXX frame is first.
		TextPairFrame pair = (TextPairFrame) tag.frames.get(0);
		assertEquals("a", pair.description);
		assertEquals("b", pair.text);
		assertEquals("caf\u00e9", FrameId.TITLE.find(tag.frames).text);
		assertEquals("\u00e9t\u00e9", FrameId.ALBUM.find(tag.frames).text);
		assertEquals("\u00fcber", FrameId.ARTIST.find(tag.frames).text);
	}

	@Test
	public void frameRunningPastTheTagFails() {
		// The frame claims 50 bytes, but the tag holds only 2 after its header, so the whole parse
		// gives null instead of a partial tag.
		assertNull(parse(tag(4, frame(4, "TIT2", 50, bytes(0, "x")))));
	}

	@Test
	public void readSizeRejectsTopBit() {
		// Sync-safe: 1 << 7 | 0x7f = 255.
		assertEquals(255, TagParser.readSize(new byte[] {0, 0, 1, 0x7f}, 0).intValue());
		// A byte with its top bit set is not valid in a sync-safe size, so readSize gives null.
		assertNull(TagParser.readSize(new byte[] {0, 0, (byte) 0x80, 0}, 0));
	}

	@Test
	public void paddingEndsTheFrames() {
		// A zero byte where a frame id would start counts as padding. Reading stops there, so the
		// TALB after it is never read.
		Id3.V2Tag tag = parse(tag(3, frame(3, "TIT2", bytes(0, "T")), new byte[] {0}, frame(3, "TALB", bytes(0, "A"))));
		assertEquals(1, tag.frames.size());
		assertEquals("T", FrameId.TITLE.find(tag.frames).text);
	}

	@Test
	public void lyricsFramesAsThePlayerAsksForThem() {
		// The timestamp format is 2 (milliseconds) and the content type is 1. The stamps 03 e8 and
		// 07 d0 are 1000 and 2000.
		byte[] synced = bytes(0, "eng", 2, 1, 0,
				"Hi", 0, 0, 0, 0x03, 0xe8,
				"Yo", 0, 0, 0, 0x07, 0xd0);
		byte[] plain = bytes(3, "eng", "d", 0, "La la");
		Id3.V2Tag tag = parse(tag(4, frame(4, "TIT2", bytes(0, "T")), frame(4, "SYLT", synced), frame(4, "USLT", plain)),
				FrameId.LYRICS, FrameId.SYNCED_LYRICS);
		// Only the two requested frames are kept, and TIT2 is dropped.
		assertEquals(2, tag.frames.size());
		SyncedLyricsFrame lyrics = FrameId.SYNCED_LYRICS.find(tag.frames);
		assertEquals("Yo", lyrics.entries.get(1).text);
		assertEquals(1000, lyrics.entries.get(0).timestamp);
		assertEquals(2000, lyrics.entries.get(1).timestamp);
		CommentFrame lyric = FrameId.LYRICS.find(tag.frames);
		assertEquals("eng", lyric.language);
		assertEquals("La la", lyric.text);
	}

	@Test
	public void tagAtTheFileEndIsFoundByItsFooter() throws Exception {
		// A 2.4 tag after the audio, with the footer flag; the footer repeats the header as "3DI".
		byte[] tag = tag(4, frame(4, "USLT", bytes(3, "eng", 0, "La la")));
		// This is the header's flags byte. In 2.4, 0x10 means a footer follows the frames.
		tag[5] = 0x10;
		File file = File.createTempFile("end", ".mp3");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[100]);
			out.write(tag);
			// The footer is "3DI" followed by the header's version, flags and size bytes, copied
			// from the header's offsets 3 to 9.
			out.write(bytes("3DI", Arrays.copyOfRange(tag, 3, 10)));
		}
		// The file starts with 100 zero bytes rather than a tag, so the reader has to find the tag
		// through its footer at the end.
		Id3.V2Tag read = new TagFileReader().readFile(file, false, false, new FrameId[] {FrameId.LYRICS});
		assertEquals("La la", FrameId.LYRICS.find(read.frames).text);
	}
}
