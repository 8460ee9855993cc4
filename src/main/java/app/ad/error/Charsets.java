package app.ad.error;

import java.nio.charset.Charset;

/** Charsets the SDK encodes and decodes text with. */
public final class Charsets {
    public static final Charset UTF_8 = Charset.forName("UTF-8");
}
