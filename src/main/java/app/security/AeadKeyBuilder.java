package app.security;

import app.session.Variant;

import com.google.crypto.tink.Parameters;
import com.google.crypto.tink.aead.AesCtrHmacAeadKey;
import com.google.crypto.tink.aead.AesCtrHmacAeadParameters;
import com.google.crypto.tink.aead.AesEaxKey;
import com.google.crypto.tink.aead.AesEaxParameters;
import com.google.crypto.tink.aead.AesGcmKey;
import com.google.crypto.tink.aead.AesGcmParameters;
import com.google.crypto.tink.aead.AesGcmSivKey;
import com.google.crypto.tink.aead.AesGcmSivParameters;
import com.google.crypto.tink.aead.ChaCha20Poly1305Key;
import com.google.crypto.tink.aead.ChaCha20Poly1305Parameters;
import com.google.crypto.tink.aead.XChaCha20Poly1305Key;
import com.google.crypto.tink.aead.XChaCha20Poly1305Parameters;
import com.google.crypto.tink.proto.HashType;
import com.google.crypto.tink.util.SecretBytes;

import java.security.GeneralSecurityException;

/**
 * Builds the Tink AEAD keys StorageCipherHandler parses: the parts are set one by one (parameters, key
 * bytes, HMAC key bytes for AES-CTR-HMAC, id requirement), then the build method of the key type runs.
 */
public final class AeadKeyBuilder {
    // The key type this builder was made for (0 AES-CTR-HMAC, 2 EAX, 3 GCM, 4 GCM-SIV).
    public final int kind;
    public Parameters parameters;
    public SecretBytes key;
    public SecretBytes hmacKey;
    public Integer idRequirement;

    public AeadKeyBuilder(int kind, boolean unused) {
        this.kind = kind;
    }

    public AesCtrHmacAeadKey buildAesKey() throws GeneralSecurityException {
        return AesCtrHmacAeadKey.builder().setParameters((AesCtrHmacAeadParameters) parameters).setAesKeyBytes(key)
                .setHmacKeyBytes(hmacKey).setIdRequirement(idRequirement).build();
    }

    public AesEaxKey buildEaxKey() throws GeneralSecurityException {
        return AesEaxKey.builder().setParameters((AesEaxParameters) parameters).setKeyBytes(key).setIdRequirement(idRequirement).build();
    }

    public AesGcmKey buildGcmKey() throws GeneralSecurityException {
        return AesGcmKey.builder().setParameters((AesGcmParameters) parameters).setKeyBytes(key).setIdRequirement(idRequirement).build();
    }

    public AesGcmSivKey buildGcmSivKey() throws GeneralSecurityException {
        return AesGcmSivKey.builder().setParameters((AesGcmSivParameters) parameters).setKeyBytes(key).setIdRequirement(idRequirement).build();
    }

    public static AesCtrHmacAeadParameters ctrHmacParameters(int keySize, int hmacKeySize, int tagSize, AesCtrHmacAeadParameters.HashType hash, Variant variant) throws GeneralSecurityException {
        // The key proto's IV size is not carried over; 16 bytes (one AES block) is used.
        return AesCtrHmacAeadParameters.builder().setAesKeySizeBytes(keySize).setHmacKeySizeBytes(hmacKeySize).setIvSizeBytes(16)
                .setTagSizeBytes(tagSize).setHashType(hash)
                .setVariant(pick(variant, AesCtrHmacAeadParameters.Variant.TINK, AesCtrHmacAeadParameters.Variant.CRUNCHY, AesCtrHmacAeadParameters.Variant.NO_PREFIX))
                .build();
    }

    public static AesEaxParameters eaxParameters(int keySize, int ivSize, int tagSize, Variant variant) throws GeneralSecurityException {
        return AesEaxParameters.builder().setKeySizeBytes(keySize).setIvSizeBytes(ivSize).setTagSizeBytes(tagSize)
                .setVariant(pick(variant, AesEaxParameters.Variant.TINK, AesEaxParameters.Variant.CRUNCHY, AesEaxParameters.Variant.NO_PREFIX))
                .build();
    }

    public static AesGcmParameters gcmParameters(int keySize, int ivSize, int tagSize, Variant variant) throws GeneralSecurityException {
        return AesGcmParameters.builder().setKeySizeBytes(keySize).setIvSizeBytes(ivSize).setTagSizeBytes(tagSize)
                .setVariant(pick(variant, AesGcmParameters.Variant.TINK, AesGcmParameters.Variant.CRUNCHY, AesGcmParameters.Variant.NO_PREFIX))
                .build();
    }

    public static AesGcmSivParameters gcmSivParameters(int keySize, Variant variant) throws GeneralSecurityException {
        return AesGcmSivParameters.builder().setKeySizeBytes(keySize)
                .setVariant(pick(variant, AesGcmSivParameters.Variant.TINK, AesGcmSivParameters.Variant.CRUNCHY, AesGcmSivParameters.Variant.NO_PREFIX))
                .build();
    }

    public static ChaCha20Poly1305Key chaChaKey(Variant variant, SecretBytes key, Integer idRequirement) throws GeneralSecurityException {
        return ChaCha20Poly1305Key.create(pick(variant, ChaCha20Poly1305Parameters.Variant.TINK, ChaCha20Poly1305Parameters.Variant.CRUNCHY,
                ChaCha20Poly1305Parameters.Variant.NO_PREFIX), key, idRequirement);
    }

    public static XChaCha20Poly1305Key xChaChaKey(Variant variant, SecretBytes key, Integer idRequirement) throws GeneralSecurityException {
        return XChaCha20Poly1305Key.create(pick(variant, XChaCha20Poly1305Parameters.Variant.TINK, XChaCha20Poly1305Parameters.Variant.CRUNCHY,
                XChaCha20Poly1305Parameters.Variant.NO_PREFIX), key, idRequirement);
    }

    public static AesCtrHmacAeadParameters.HashType toHashType(HashType hash) throws GeneralSecurityException {
        switch (hash) {
            case SHA1:
                return AesCtrHmacAeadParameters.HashType.SHA1;
            case SHA224:
                return AesCtrHmacAeadParameters.HashType.SHA224;
            case SHA256:
                return AesCtrHmacAeadParameters.HashType.SHA256;
            case SHA384:
                return AesCtrHmacAeadParameters.HashType.SHA384;
            case SHA512:
                return AesCtrHmacAeadParameters.HashType.SHA512;
            default:
                throw new GeneralSecurityException("Unable to parse HashType: " + hash);
        }
    }

    private static <V> V pick(Variant variant, V tink, V crunchy, V noPrefix) {
        switch (variant) {
            case TINK:
                return tink;
            case CRUNCHY:
                return crunchy;
            default:
                return noPrefix;
        }
    }
}
