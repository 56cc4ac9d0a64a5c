/*
 * Builds the bytes of an ID3v2.3 tag in memory and writes them to a file for the tests to read.
 * The frame helpers each return one complete frame. A caller passes those frames as the extra
 * frames to write, which always puts title, artist and album first. The tag header's size is
 * worked out only after the whole body is assembled, so it always matches the bytes that follow
 * it.
 */
package callenia.music;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes small audio files that start with an ID3v2.3 tag, for the tests.
 */
public class Songs {

    /**
     * An ID3v2.3 frame: id, 32-bit size, two flag bytes, body.
     */
    public static byte[] frame(String id, byte[] body) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(id.getBytes(), 0, 4);
        // The frame size is four plain big-endian bytes, not sync-safe, and it excludes the
        // 10-byte frame header. For example, a 200-byte body gives 00 00 00 c8.
        out.write(new byte[] {(byte) (body.length >> 24), (byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length}, 0, 4);
        // Both flag bytes are zero, so no frame is compressed, encrypted or grouped.
        out.write(new byte[2], 0, 2);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    /**
     * A Latin-1 text frame.
     */
    public static byte[] text(String id, String value) {
        // The leading zero byte selects Latin-1 as the text encoding. The trailing zero ends the
        // string.
        return frame(id, ("\0" + value + "\0").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    /**
     * Plain lyrics (USLT), Latin-1, in English.
     */
    public static byte[] lyrics(String text) {
        // The body is encoding 0, then the language "eng", then an empty descriptor closed by a
        // zero, then the lyrics with no terminator.
        return frame("USLT", ("\0eng\0" + text).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    /**
     * Synced lyrics (SYLT): one line a second, from 0 ms.
     */
    public static byte[] syncedLyrics(String... lines) {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The header is encoding 0, language "eng", timestamp format 2 (absolute milliseconds),
        // content type 1 (lyrics), then an empty descriptor closed by a zero.
        body.write(new byte[] {0, 'e', 'n', 'g', 2, 1, 0}, 0, 7);
        for (int i = 0; i < lines.length; i++) {
            final byte[] line = (lines[i] + "\0").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
            body.write(line, 0, line.length);
            // Line i is stamped at i × 1000 ms. The third line, for example, gets 2000, written as
            // 00 00 07 d0.
            final int time = i * 1000;
            body.write(new byte[] {(byte) (time >> 24), (byte) (time >> 16), (byte) (time >> 8), (byte) time}, 0, 4);
        }
        return frame("SYLT", body.toByteArray());
    }

    /**
     * Writes the tag and then size bytes of silence; 16 bytes count as a millisecond.
     */
    public static File write(File file, String title, String artist, String album, int size, byte[]... extraFrames)
            throws IOException {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] frame : new byte[][] {text("TIT2", title), text("TPE1", artist), text("TALB", album)}) {
            body.write(frame);
        }
        for (byte[] frame : extraFrames) {
            body.write(frame);
        }
        // The tag size counts the frames but not the 10-byte header.
        final int n = body.size();
        // The file must have a parent path. getParentFile gives null for a bare name, and this
        // call would then throw.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The header is version 3.0 with no flags. The size is sync-safe, seven bits per byte,
            // so n = 200 is written 00 00 01 48.
            out.write(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)});
            body.writeTo(out);
            out.write(new byte[size]);
        }
        return file;
    }
}
