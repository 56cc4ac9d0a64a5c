/*
 * Exposes the app's TextView styleable array and its typeface attribute index as constants for
 * shared view code.
 */
package callenia.core;

import callenia.music.R;

/**
 * Resource ids that the library's views read from the app's R class.
 */
public class ResourceIds {

    public static class Styleable {
        public static final int[] TextView = R.styleable.TextView;
        public static final int TextView_typeface = R.styleable.TextView_typeface;
    }
}
