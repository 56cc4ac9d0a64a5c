/*
 * Locates an ID3 tag in a file and parses it. readFile first looks for a footer near the file's
 * end and falls back to a header at its start; either way the bytes passed on cover the whole tag,
 * header included, and go to TagParser. A null result means no file, no tag, a size that does not
 * fit the file, or a parse that failed or was invalid; I/O errors propagate unchecked.
 */
package callenia.music.id3;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import callenia.music.tag.Id3;
import callenia.music.io.Streams;

public class TagFileReader {

	public Id3.V2Tag readFile(File sourceFile, boolean readToEnd, boolean includeImage, FrameId[] includedIds) {
		if (sourceFile == null || !sourceFile.exists())
			return null;
	
		// The footer is tried first; readToEnd tells it whether 128 extra bytes follow the tag at
		// the end of the file.
		byte[] tagBytes = readFooterBytes(sourceFile, readToEnd);
		if (tagBytes == null)
			tagBytes = readHeaderBytes(sourceFile);
		if (tagBytes == null)
			return null;
		return parseTag(tagBytes, includeImage, includedIds);
	}

	public Id3.V2Tag parseTag(byte[] tagBytes, boolean includeImage, FrameId[] includedIds) {
		TagParser parser = new TagParser(
				new ByteArrayInputStream(tagBytes), false, includedIds);
	
		// TagParser is driven one step at a time until it reports finished; failure and validity
		// are checked only afterwards.
		while (!parser.isFinished())
			parser.parseNext();
	
		if (parser.hasFailed())
			return null;
	
		if (!parser.isValid())
			return null;
			
		List<TagData> rawData = parser.getFrames();
		byte majorVersion = parser.getMajorVersion();
		byte minorVersion = parser.getMinorVersion();
		
		return new Id3.V2Tag(majorVersion, minorVersion, tagBytes, rawData);
	}

	public byte[] readHeaderBytes(File sourceFile) {
	
		if (sourceFile == null || !sourceFile.exists())
			return null;
	
		long fileSize = sourceFile.length();
		if (fileSize < 10L)
			return null;
	
		InputStream in = null;
		
		try {
			in = new FileInputStream(sourceFile);
			in = new BufferedInputStream(in);
			byte[] tagHeader = Streams.readFully(in, 10);
			if (tagHeader[0] != 'I' ||
				tagHeader[1] != 'D' ||
				tagHeader[2] != '3')
				return null;
			
			// Bit 4 of the flags byte marks a trailing footer, which adds ten bytes beyond the
			// stated size. Example: size 1000 with the bit set reads 1010 body bytes for a
			// 1020-byte result.
			boolean hasFooter = (tagHeader[5] & (1 << 4)) > 0;
			
			Number tagSize = TagParser.readSize(tagHeader, 6);
			if (tagSize == null)
				return null;
			
			int actualSize = tagSize.intValue();
			if (hasFooter)
				actualSize += 10;
	
			// A size too large for the file yields null instead of a short read.
			if (10+actualSize > fileSize)
				return null;
			
			byte[] tagBody = Streams.readFully(in, actualSize);
			byte[] result = new byte[tagHeader.length+tagBody.length];
			System.arraycopy(tagHeader, 0, result, 0, tagHeader.length);
			System.arraycopy(tagBody, 0, result, tagHeader.length, tagBody.length);
			return result;
	
		} catch (Throwable t) {
			// sneakyThrow never returns; writing throw here only lets the compiler see the block
			// end, while the original exception, checked or not, reaches the caller.
			throw sneakyThrow(t);
		} finally {
			if (in != null)
				try { in.close(); } catch (IOException ignore) {}
		}
	}

	public byte[] readFooterBytes(File sourceFile, boolean hasTrailingTag) {
	
		if (sourceFile == null || !sourceFile.exists())
			return null;
	
		long fileSize = sourceFile.length();
		long headersSize = 10L + (hasTrailingTag ? 128 : 0);
		if (headersSize > fileSize)
			return null;
	
		InputStream in = null;
		int actualSize;
		try {
			in = new FileInputStream(sourceFile);
			in = new BufferedInputStream(in);
			// The ten footer bytes sit just before the optional 128 trailing bytes.
			in.skip(fileSize-headersSize);
			byte[] tagFooter = Streams.readFully(in, 10);
			// The footer holds the header's identifier reversed: "3DI".
			if (tagFooter[0] != '3' ||
				tagFooter[1] != 'D' ||
				tagFooter[2] != 'I')
				return null;
			
			Number tagSize = TagParser.readSize(tagFooter, 6);
			if (tagSize == null)
				return null;
			actualSize = tagSize.intValue();
			
			if (headersSize+actualSize > fileSize)
				return null;
			
			in.close();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		} finally {
			if (in != null)
				try { in.close(); } catch (IOException ignore) {}
		}
	
		try {
			in = new FileInputStream(sourceFile);
			in = new BufferedInputStream(in);
			// The second pass reads header, body and footer together. Example: a 5000-byte file,
			// no trailing bytes and size 1000 give a skip of 3980 and a 1020-byte read ending at
			// the file's end.
			long skipDistance = fileSize-10-actualSize-10;
			if (hasTrailingTag)
				skipDistance -= 128;
			in.skip(skipDistance);
			return Streams.readFully(in, actualSize+10+10);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		} finally {
			if (in != null)
				try { in.close(); } catch (IOException ignore) {}
	
		}
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
