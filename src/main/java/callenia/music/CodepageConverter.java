/*
 * Repairs text whose characters are really single bytes of an 8-bit code page by passing each char
 * through one shared, statically held CharMapper. init reads the integer codepage preference
 * (default 1251) and picks a mapper for 1251, 1252, 1250 or 1254, or an identity mapper for 0.
 * Later init calls do nothing until reset clears the mapper. convert then walks the string through
 * that mapper, so init must have set a mapper before convert is called with a non-null string.
 */
package callenia.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Helper class to represent mojibake'd string as a proper one.
 * Each character is treated as a byte of the Cp1251,
 * Cp1250, Cp1252 or Cp1254 code page and mapped to
 * the corresponding Unicode character.
 */
public class CodepageConverter {
    /**
     * Maps one char to exactly one char, so converted text always has the same length as the
     * input.
     */
    private interface CharMapper {
        char mapChar(char c);
    }


    /**
     * Shared by all callers and set only by init. It is null before the first init, after reset,
     * or while the preference holds a value none of the cases recognize.
     */
    private static CharMapper mapper = null;


    /**
     * Amazing conversion of mojibake'd string into proper one.
     */
    public static String convert(String str) {
        // Null input is returned as null without touching the mapper.
        if (str == null)
            return null;

        char[] srcChars = str.toCharArray();
        // Capacity equals the input length because each source char yields exactly one output
        // char.
        StringBuilder builder = new StringBuilder(srcChars.length);
        for (char c: srcChars) {
            builder.append(mapper.mapChar(c));
        }

        return builder.toString();
    }

    /**
     * Reset mapper, so next change in {@code pref_codepage}
     * take effect.
     */
    public static void reset() {
        // Only clears the mapper; the preference is read again on the next init call, for example
        // when Track loads metadata.
        mapper = null;
    }

    /**
     * Initialize mapper based on {@code pref_codepage} value.
     */
    public static void init(Context context) {
        // Makes repeated init calls cheap: once a mapper exists, later preference changes are
        // ignored until reset clears it.
        if (mapper == null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(
                    context.getApplicationContext());
            // The preference is stored as an int, and a missing value yields 1251.
            int charset = pref.getInt(context.getString(R.string.pref_codepage), 1251);
            CharMapper result;

            switch (charset) {
                case 1251:
                    result = new Cp1251Mapper();
                    break;
                case 1252:
                    result = new Cp1252Mapper();
                    break;
                case 1250:
                    result = new Cp1250Mapper();
                    break;
                case 1254:
                    result = new Cp1254Mapper();
                    break;
                case 0:
                    result = new IdentityMapper();
                    break;
                default:
                    result = null;
            }

            // An unrecognized value leaves the mapper null, because the outer check already
            // required it to be null.
            if (result != null) {
                mapper = result;
            }
        }
    }

    /**
     * Shifts bytes 192..255 as one contiguous block and remaps a list of single bytes case by
     * case. Any other char, including all of 0..127, is returned unchanged.
     */
    private static class Cp1251Mapper implements CharMapper {
        @Override
        public char mapChar(char c) {
            if (c < 0)
                c += 256;
            else {
                // Worked example: 192 + 0x350 = 0x410 and 255 + 0x350 = 0x44F, so these 64 inputs
                // land on the contiguous range 0x410..0x44F.
                if (c >= 192 && c <= 255) {
                    c += 0x350;
                } else {
                    // Only values below 192 reach this switch, and those not listed fall through
                    // unchanged.
                    switch (c) {
                        case 0xB8:
                            c = 0x451;
                            break;
                        case 0x85:
                            c = 0x2026;
                            break;
                        case 0xA5:
                            c = 0x490;
                            break;
                        case 0xB4:
                            c = 0x491;
                            break;
                        case 0xAA:
                            c = 0x404;
                            break;
                        case 0xBA:
                            c = 0x454;
                            break;
                        case 0xAF:
                            c = 0x407;
                            break;
                        case 0xBF:
                            c = 0x457;
                            break;
                        case 0xB3:
                            c = 0x456;
                            break;
                        case 0xB2:
                            c = 0x406;
                            break;
                        case 0xB9:
                            c = 0x2116;
                            break;
                        case 0xA8:
                            c = 0x401;
                            break;
                        case 0xA2:
                            c = 0x45E;
                            break;
                        case 0xA1:
                            c = 0x40E;
                            break;
                    }
                }
            }

            return c;
        }
    }

    /**
     * Changes only seven values in 0x8A..0x9F. Every other char, including values above 255, is
     * returned unchanged.
     */
    private static class Cp1252Mapper implements CharMapper {
        @Override
        public char mapChar(char c) {
            if (c < 0) {
                c += 256;
            }

            switch (c) {
                case 0x8E : c = 0x17D; break;
                case 0x9E : c = 0x17E; break;
                case 0x8C : c = 0x152; break;
                case 0x9C : c = 0x153; break;
                case 0x8A : c = 0x160; break;
                case 0x9A : c = 0x161; break;
                case 0x9F : c = 0x178; break;
            }

            return c;
        }
    }

    /**
     * Changes only six values, forming three pairs of inputs 32 apart: 208/240, 221/253 and
     * 222/254.
     */
    private static class Cp1254Mapper implements CharMapper {
        @Override
        public char mapChar(char c) {
            if (c < 0) {
                c += 256;
            }

            switch (c) {
                case 208 : c = 0x11E; break;
                case 240 : c = 0x11F; break;
                case 221 : c = 0x130; break;
                case 253 : c = 0x131; break;
                case 222 : c = 0x15E; break;
                case 254 : c = 0x15F; break;
            }

            return c;
        }
    }

    /**
     * The largest table, with 54 single-value entries. Unlisted chars, such as all of 0..127, come
     * through unchanged.
     */
    private static class Cp1250Mapper implements CharMapper {
        @Override
        public char mapChar(char c) {
            if (c < 0) {
                c += 256;
            }

            switch (c) {
                case 140 : c = 0x15A; break;
                case 156 : c = 0x15B; break;
                case 141 : c = 0x164; break;
                case 157 : c = 0x165; break;
                case 138 : c = 0x160; break;
                case 154 : c = 0x161; break;
                case 142 : c = 0x17D; break;
                case 158 : c = 0x17E; break;
                case 143 : c = 0x179; break;
                case 159 : c = 0x17A; break;
                case 197 : c = 0x139; break;
                case 229 : c = 0x13A; break;
                case 188 : c = 0x13D; break;
                case 190 : c = 0x13E; break;
                case 200 : c = 0x10C; break;
                case 232 : c = 0x10D; break;
                case 198 : c = 0x106; break;
                case 230 : c = 0x107; break;
                case 163 : c = 0x141; break;
                case 179 : c = 0x142; break;
                case 186 : c = 0x15F; break;
                case 170 : c = 0x15E; break;
                case 255 : c = 0x2D9; break;
                case 207 : c = 0x10E; break;
                case 239 : c = 0x10F; break;
                case 208 : c = 0x110; break;
                case 240 : c = 0x111; break;
                case 204 : c = 0x11A; break;
                case 236 : c = 0x11B; break;
                case 209 : c = 0x143; break;
                case 241 : c = 0x144; break;
                case 210 : c = 0x147; break;
                case 242 : c = 0x148; break;
                case 192 : c = 0x154; break;
                case 224 : c = 0x155; break;
                case 216 : c = 0x158; break;
                case 248 : c = 0x159; break;
                case 213 : c = 0x150; break;
                case 245 : c = 0x151; break;
                case 227 : c = 0x103; break;
                case 219 : c = 0x170; break;
                case 251 : c = 0x171; break;
                case 217 : c = 0x16E; break;
                case 249 : c = 0x16F; break;
                case 222 : c = 0x162; break;
                case 254 : c = 0x163; break;
                case 133 : c = 0x2026; break;
                case 175 : c = 0x017B; break;
                case 191 : c = 0x017C; break;
                case 165 : c = 0x104; break;
                case 185 : c = 0x105; break;
                case 202 : c = 0x118; break;
                case 234 : c = 0x119; break;
                case 195 : c = 0x102; break;
            }

            return c;
        }
    }

    /**
     * Selected by preference value 0, so stored text is left exactly as it is.
     */
    private static class IdentityMapper implements CharMapper {
        @Override
        public char mapChar(char c) {
            return c;
        }
    }
}
