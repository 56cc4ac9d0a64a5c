/*
 * Checks that media-store tags holding code-page bytes misread as Latin-1 are turned back into
 * real text. One test reads the result through the player's title and artist views, and the other
 * calls CodepageConverter directly for each code page. The order reset, preference write, init
 * matters, because init reads the codepage preference.
 */
package callenia.music;

import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

/**
 * Media-store tags written in a legacy code page.
 */
public class CodepageTest extends AppTestCase {

    /**
     * The text's bytes in the code page, read as Latin-1 as a device's media scanner does.
     */
    private static String mojibake(String text, String charset) throws Exception {
        // ISO-8859-1 maps every byte to exactly one char, so the mojibake string keeps all the
        // original bytes.
        return new String(text.getBytes(charset), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void thePlayerShowsCyrillicTagsWithTheDefaultCodepage() throws Exception {
        // Title, artist and album are all stored as mojibake, and the song's playlist is stored
        // before prepare reads it.
        final File song = Songs.write(new File(music(), "a.mp3"), mojibake("Привет", "windows-1251"),
                mojibake("Кино", "windows-1251"), mojibake("Группа крови", "windows-1251"), 96000);
        storePlaylist(song);
        Host.prepare(music());
        final Main main = Host.launchMain();
        // No codepage preference is set, so this shows that the default setting decodes
        // windows-1251.
        assertEquals("Привет", ((TextView) main.findViewById(R.id.title)).getText().toString());
        assertEquals("Кино", ((TextView) main.findViewById(R.id.artist)).getText().toString());
        assertEquals("Группа крови", main.getAppState().getCurrentTrack().getAlbum());
    }

    @Test
    public void eachCodepageDecodesItsLettersAndNoneKeepsTheText() throws Exception {
        final String[][] samples = {
                {"1250", "windows-1250", "Žluťoučký kůň úpěl ďábelské ódy, Żółć gęślą, Łańcut, Őrült űr, Ştefan Ţară, Ľubomír Ĺĺ Ŕŕ, Đurđa, Źródło jaźń…"},
                {"1251", "windows-1251", "Съешь же ещё этих мягких французских булок, да выпей чаю. Ёж Ґанок ґ Єва є Їжак ї Іра і Ўладзь ў № 5…"},
                {"1252", "windows-1252", "Œuvre œ, Šárka š, Žižek ž, Ÿ, Ça été"},
                {"1254", "windows-1254", "Işık Ğ ğ İstanbul Şeker ş, Çok güzel"},
        };
        for (String[] sample : samples) {
            // reset comes first, so the next init reads the new preference instead of keeping the
            // previous page.
            CodepageConverter.reset();
            prefs().edit().putInt(key(R.string.pref_codepage), Integer.parseInt(sample[0])).commit();
            CodepageConverter.init(Host.app());
            final byte[] bytes = sample[2].getBytes(sample[1]);
            // The code page number is the assertion message, so a failure names the page. The
            // expected value is the bytes decoded properly, and the input is the same bytes read
            // as Latin-1.
            assertEquals(sample[0], new String(bytes, sample[1]), CodepageConverter.convert(new String(bytes, StandardCharsets.ISO_8859_1)));
        }

        CodepageConverter.reset();
        // Codepage 0 is expected to leave the text unchanged.
        prefs().edit().putInt(key(R.string.pref_codepage), 0).commit();
        CodepageConverter.init(Host.app());
        assertEquals(mojibake("Привет", "windows-1251"), CodepageConverter.convert(mojibake("Привет", "windows-1251")));
    }
}
