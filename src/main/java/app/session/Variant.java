package app.session;

import com.google.crypto.tink.proto.OutputPrefixType;

import java.security.GeneralSecurityException;

/**
 * The output prefix of a parsed AEAD key, one enum for every key type; AeadKeyBuilder turns it into the
 * variant of the Tink parameters it builds.
 */
public enum Variant {
    TINK, CRUNCHY, NO_PREFIX;

    /** The variant a key has before its output prefix type is read. */
    public static final Variant DEFAULT = NO_PREFIX;

    public static Variant toVariant(OutputPrefixType type) throws GeneralSecurityException {
        switch (type) {
            case TINK:
                return TINK;
            case CRUNCHY:
            case LEGACY:
                return CRUNCHY;
            case RAW:
                return NO_PREFIX;
            default:
                throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + type);
        }
    }
}
