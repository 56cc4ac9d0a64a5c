package callenia.music.id3;

/**
 * Base class for frame-based tags
 */
public class FramedTag extends TagData {

	public FramedTag(String name, byte[] data, TagFlags flags) {
		super(name, data);
		this.flags = flags;
	}

	/**
	 * Stores the flags object as given; it is not copied.
	 */
	public final TagFlags flags;
}
