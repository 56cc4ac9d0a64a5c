/*
 * Holds an attached picture whose image bytes, MIME type, description and picture type arrive
 * already separated as constructor arguments rather than parsed here from data.
 */
package callenia.music.id3;

/**
 * Attached picture
 */
public class PictureFrame extends FramedTag {

	public final byte[] imageData;
	public final String mimeType;
	public final String description;
	public final int pictureType;

	public PictureFrame(String name, byte[] data, TagFlags flags, byte[] imageData, String mime, String description, int pictureType) {
		super(name, data, flags);
		this.imageData = imageData;
		this.mimeType = mime;
		this.description = description;
		this.pictureType = pictureType;
	}
}
