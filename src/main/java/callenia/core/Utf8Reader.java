/*
 * Decodes a byte stream as characters with UTF-8, whatever the platform's default charset is.
 */
package callenia.core;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Reads UTF-8 text from a stream.
 */
public class Utf8Reader extends InputStreamReader {

    public Utf8Reader(InputStream in) {
        super(in, Charset.forName("UTF-8"));
    }
}
