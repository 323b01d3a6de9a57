package text;

/**
 * String building steps that the code shrinker had pulled out of toString() and log-text methods.
 */
public final class TextFormat {

    private TextFormat() {
    }

    /** The builder's text, then value, then suffix: a builder holding "n=" with 5 and ')' gives "n=5)". */
    public static String concat(StringBuilder sb, Object value, Object suffix) {
        return sb.append(value).append(suffix).toString();
    }

    public static String concat(String prefix, Object value) {
        return prefix + value;
    }

    /** Appends the error's message, or its toString() when the message is null. */
    public static String appendErrorMessage(Throwable error, StringBuilder sb) {
        String message = error.getMessage();
        return sb.append(message != null ? message : error.toString()).toString();
    }
}
