package util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class CharsetConstants {
    public static final Charset UTF_16BE = StandardCharsets.UTF_16BE;
    public static final Charset UTF_16LE = StandardCharsets.UTF_16LE;
}
