/*
 * Groups ID3 tag types. V2Tag keeps the version bytes, the raw tag bytes and the kept frames of
 * one parsed ID3v2 tag in final fields, without copying the array or list it is given.
 */
package callenia.music.tag;

import java.util.List;

import callenia.music.id3.TagData;

public class Id3 {

	/**
	 * A parsed ID3v2 tag: version bytes, the raw tag bytes and the frames that were kept.
	 */
	public static class V2Tag {

		public final byte majorVersion;
		public final byte minorVersion;
		public final byte[] bytes;
		public final List<TagData> frames;

		public V2Tag(byte majorVersion, byte minorVersion, byte[] bytes, List<TagData> frames) {
			this.majorVersion = majorVersion;
			this.minorVersion = minorVersion;
			this.bytes = bytes;
			this.frames = frames;
		}
	}
}
