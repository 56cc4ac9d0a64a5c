/*
 * Names each known frame by its three-character id, its four-character id, or both, and decides
 * whether a frame name read from a tag is that frame. Constants are built through two constructors
 * and two factory helpers, which differ in which id slots they fill and in the headerSize they
 * record. Constants declared as TypedFrameId also carry the class their matching frame is expected
 * to have, so find can scan a parsed frame list and return the first hit already typed. Matching
 * ignores case and accepts either id.
 */
package callenia.music.id3;

import java.util.List;
import java.util.Map;

/**
 * 
 * Individual frame ID
 * 
 * ID can be short or long, depending on the tag version.
 */
public class FrameId {

	/**
	 * Adds a result type to a FrameId; the type argument is only a compile-time label, and nothing
	 * here checks that matching frames really are TFrame.
	 */
	public static class TypedFrameId<TFrame> extends FrameId {

		public TypedFrameId(String shortId, String longId) {
			super(shortId, longId);
		}

		/**
		 * Scans in list order and returns the first frame whose name matches either id, or null
		 * when none does or the list is empty. Under erasure the cast checks nothing, so a frame
		 * of another class passes through and fails with ClassCastException only where the caller
		 * uses it as TFrame.
		 */
		@SuppressWarnings("unchecked")
		public TFrame find(List<TagData> dataList) {
			for (TagData tagData : dataList) {
				if (matches(tagData.name))
					return (TFrame)tagData;
			}
			return null;
		}
	}
	
	/**
	 * Text-frame constants are typed as TextFrame, so find hands back the match as a TextFrame
	 * with no cast at the call site.
	 */
	public static final TypedFrameId<TextFrame> CONTENT_GROUP = new TypedFrameId<TextFrame>("TT1", "TIT1");
	public static final TypedFrameId<TextFrame> TITLE = new TypedFrameId<TextFrame>("TT2", "TIT2");
	public static final TypedFrameId<TextFrame> SUBTITLE = new TypedFrameId<TextFrame>("TT3", "TIT3");
	public static final TypedFrameId<TextFrame> ARTIST = new TypedFrameId<TextFrame>("TP1", "TPE1");
	public static final TypedFrameId<TextFrame> ALBUM_ARTIST = new TypedFrameId<TextFrame>("TP2", "TPE2");
	public static final TypedFrameId<TextFrame> CONDUCTOR = new TypedFrameId<TextFrame>("TP3", "TPE3");
	public static final TypedFrameId<TextFrame> REMIXER = new TypedFrameId<TextFrame>("TP4", "TPE4");
	public static final TypedFrameId<TextFrame> COMPOSER = new TypedFrameId<TextFrame>("TCM", "TCOM");
	public static final TypedFrameId<TextFrame> LYRICIST = new TypedFrameId<TextFrame>("TXT", "TEXT");
	public static final TypedFrameId<TextFrame> LANGUAGE = new TypedFrameId<TextFrame>("TLA", "TLAN");
	public static final TypedFrameId<TextFrame> GENRE = new TypedFrameId<TextFrame>("TCO", "TCON");
	public static final TypedFrameId<TextFrame> ALBUM = new TypedFrameId<TextFrame>("TAL", "TALB");
	/**
	 * Typed as Object, so find returns whatever TagData subclass matched and the caller must
	 * decide its class.
	 */
	public static final TypedFrameId<Object> TRACK = new TypedFrameId<Object>("TRK", "TRCK");
	public static final TypedFrameId<Object> DISC = new TypedFrameId<Object>("TPA", "TPOS");
	/**
	 * Plain FrameId constants have no find; locating them in a frame list means calling matches on
	 * each name.
	 */
	public static final FrameId ISRC = new FrameId("TRC", "TSRC");
	public static final FrameId DATE = new FrameId("TDA", "TDAT");
	public static final TypedFrameId<Object> YEAR = new TypedFrameId<Object>("TYE", "TYER");
	public static final FrameId TIME = new FrameId("TIM", "TIME");
	public static final FrameId RECORDING_DATES = new FrameId("TRD", "TRDA");
	public static final FrameId ORIGINAL_YEAR = new FrameId("TOR", "TORY");
	public static final FrameId BPM = new FrameId("TBP", "TBPM");
	public static final TypedFrameId<TextFrame> MEDIA_TYPE = new TypedFrameId<TextFrame>("TMT", "TMED");
	public static final TypedFrameId<TextFrame> FILE_TYPE = new TypedFrameId<TextFrame>("TFT", "TFLT");
	public static final TypedFrameId<TextFrame> COPYRIGHT = new TypedFrameId<TextFrame>("TCR", "TCOP");
	public static final TypedFrameId<TextFrame> PUBLISHER = new TypedFrameId<TextFrame>("TPB", "TPUB");
	public static final TypedFrameId<TextFrame> ENCODED_BY = new TypedFrameId<TextFrame>("TEN", "TENC");
	public static final TypedFrameId<TextFrame> ENCODER_SETTINGS = new TypedFrameId<TextFrame>("TSS", "TSSE");
	public static final TypedFrameId<Object> LENGTH = new TypedFrameId<Object>("TLE", "TLEN");
	public static final TypedFrameId<Object> SIZE = new TypedFrameId<Object>("TSI", "TSIZ");
	public static final FrameId PLAYLIST_DELAY = new FrameId("TDY", "TDLY");
	public static final FrameId KEY = new FrameId("TKE", "TKEY");
	public static final FrameId ORIGINAL_ALBUM = new FrameId("TOT", "TOAL");
	public static final FrameId ORIGINAL_FILENAME = new FrameId("TOF", "TOFN");
	public static final FrameId ORIGINAL_ARTIST = new FrameId("TOA", "TOPE");
	public static final FrameId ORIGINAL_LYRICIST = new FrameId("TOL", "TOLY");
	/**
	 * The one-argument constructor picks the slot by length, so a four-character id like this
	 * fills only longId and only that name matches.
	 */
	public static final FrameId FILE_OWNER = new FrameId("TOWN");
	public static final FrameId RADIO_STATION = new FrameId("TRSN");
	public static final FrameId RADIO_OWNER = new FrameId("TRSO");
	/**
	 * createSingleId leaves shortId null, so only the four-character id matches, but it goes
	 * through the two-argument constructor and records headerSize 14, not the 12 the one-argument
	 * form gives a four-character id.
	 */
	public static final FrameId SET_SUBTITLE = createSingleId("TSST");
	public static final FrameId MOOD = createSingleId("TMOO");
	public static final FrameId PRODUCED_NOTICE = createSingleId("TPRO");
	public static final FrameId ENCODING_TIME = createSingleId("TDEN");
	public static final FrameId RELEASE_TIME = createSingleId("TDRL");
	public static final FrameId TAGGING_TIME = createSingleId("TDTG");
	public static final FrameId ALBUM_SORT = createSingleId("TSOA");
	public static final FrameId PERFORMER_SORT = createSingleId("TSOP");
	public static final FrameId TITLE_SORT = createSingleId("TSOT");

	public static final FrameId USER_TEXT = new FrameId("TXX", "TXXX");

	public static final FrameId FILE_URL = new FrameId("WAF", "WOAF");
	public static final FrameId ARTIST_URL = new FrameId("WAR", "WOAR");
	public static final FrameId SOURCE_URL = new FrameId("WAS", "WOAS");
	public static final FrameId COMMERCIAL_URL = new FrameId("WCM", "WCOM");
	public static final FrameId COPYRIGHT_URL = new FrameId("WCP", "WCOP");
	public static final FrameId PUBLISHER_URL = new FrameId("WPB", "WPUB");
	public static final FrameId RADIO_URL = new FrameId("WORS");
	public static final FrameId PAYMENT_URL = new FrameId("WPAY");
	
	public static final FrameId USER_URL = new FrameId("WXX", "WXXX");
	
	/**
	 * createPairId is equivalent to the two-argument constructor; either id matches.
	 */
	public static final FrameId INVOLVED_PEOPLE = createPairId("IPL", "IPLS");
	public static final FrameId MUSICIAN_CREDITS = createSingleId("TMCL");
	public static final FrameId INVOLVED_PEOPLE_LIST = createSingleId("TIPL");
	
	/**
	 * Lyrics and comments both expect the matching frame to be a CommentFrame.
	 */
	public static final TypedFrameId<CommentFrame> LYRICS = new TypedFrameId<CommentFrame>("ULT", "USLT");
	public static final TypedFrameId<CommentFrame> COMMENT = new TypedFrameId<CommentFrame>("COM", "COMM");
	public static final FrameId TERMS_OF_USE = new FrameId("USER");
	public static final FrameId UNIQUE_FILE_ID = new FrameId("UFI", "UFID");
	
	public static final FrameId CD_ID = new FrameId("MCI", "MCDI");
	public static final FrameId EVENT_TIMING = new FrameId("ETC", "ETCO");
	public static final FrameId MPEG_LOOKUP = new FrameId("MLL", "MLLT");
	public static final FrameId SYNC_TEMPO = new FrameId("STC", "SYTC");
	public static final TypedFrameId<SyncedLyricsFrame> SYNCED_LYRICS = new TypedFrameId<SyncedLyricsFrame>("SLT", "SYLT");
	
	public static final FrameId VOLUME_ADJUSTMENT = createPairId("RVA", "RVAD");
	public static final FrameId VOLUME_ADJUSTMENT2 = createSingleId("RVA2");
	public static final FrameId EQUALISATION = createPairId("EQU", "EQUA");
	public static final FrameId EQUALISATION2 = createSingleId("EQU2");
	public static final FrameId REVERB = new FrameId("REV", "RVRB");
	public static final FrameId PICTURE = new FrameId("PIC", "APIC");
	
	public static final FrameId GENERAL_OBJECT = new FrameId("GEO", "GEOB");
	public static final FrameId PLAY_COUNTER = new FrameId("CNT", "PCNT");
	public static final FrameId POPULARIMETER = new FrameId("POP", "POPM");
	public static final FrameId BUFFER_SIZE = new FrameId("BUF", "RBUF");
	
	/**
	 * Built from a three-character id only, so longId is null and just that short name matches.
	 */
	public static final FrameId ENCRYPTED_META = new FrameId("CRM");
	public static final FrameId AUDIO_ENCRYPTION = new FrameId("CRA", "AENC");
	
	public static final FrameId LINKED_INFO = new FrameId("LNK", "LINK");
	public static final FrameId POSITION_SYNC = new FrameId("POSS");
	public static final FrameId COMMERCIAL = new FrameId("COMR");
	public static final FrameId ENCRYPTION_REG = new FrameId("ENCR");
	public static final FrameId GROUP_REG = new FrameId("GRID");
	public static final FrameId PRIVATE = new FrameId("PRIV");
	public static final FrameId OWNERSHIP = new FrameId("OWNE");
	public static final FrameId SIGNATURE = createSingleId("SIGN");
	public static final FrameId SEEK = createSingleId("SEEK");
	public static final FrameId AUDIO_SEEK_POINT = createSingleId("ASPI");
	
	/**
	 * Either field may be null; matches skips a null slot instead of comparing with it.
	 */
	public String shortId;
	public String longId;

	/**
	 * Ids of any length other than three or four fall through the switch, leaving both ids null
	 * and headerSize 0, so the result matches nothing.
	 */
	public FrameId(String id) {
		switch (id.length()) {
		case 3:
			headerSize = 14;
			shortId = id;
			longId = null;
			break;
		case 4:
			headerSize = 12;
			shortId = null;
			longId = id;
			break;
		}
	}

	/**
	 * Stores both ids as given, either possibly null.
	 */
	public FrameId(String shortId, String longId) {
		headerSize = 14;
		this.shortId = shortId;
		this.longId = longId;
	}

	private static FrameId createPairId(String id3v23, String id3v24) {
		return new FrameId(id3v23, id3v24);
	}

	private static FrameId createSingleId(String id3v24) {
		return new FrameId(null, id3v24);
	}

	/**
	 * The long id is tried first; a null otherId makes equalsIgnoreCase return false, so the
	 * result is false rather than an exception. Example: TITLE.matches("tit2") and
	 * TITLE.matches("TT2") are both true.
	 */
	public boolean matches(String otherId) {
		return (longId != null && longId.equalsIgnoreCase(otherId)) ||
				(shortId != null && shortId.equalsIgnoreCase(otherId));
	}

	/**
	 * 14 or 12 by id length in the one-argument constructor, always 14 in the two-argument one, 0
	 * for ids of other lengths.
	 */
	protected int headerSize;
	
	private static Map<String, FrameId> ID_LOOKUP = null;
}
