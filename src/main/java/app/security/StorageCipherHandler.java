package app.security;

import app.session.Initializer;
import app.session.Variant;
import app.session2.SessionCoordinator;
import app.session2.KeyParser;

import android.content.Context;
import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.common.q;
import androidx.media3.exoplayer.hls.r_2;
import androidx.media3.exoplayer.ExoTimeoutException;

import com.google.android.material.textfield.w_2;
import com.google.common.base.Function;
import com.google.common.collect.c7;
import com.google.common.collect.n2_2;
import com.google.common.collect.w0_2;
import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;

import io.flutter.util.ViewUtils;

import keycipher.NativeLibResult;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.IllegalBlockSizeException;

import com.google.crypto.tink.proto.AesEaxKey;
import com.google.crypto.tink.proto.ChaCha20Poly1305Key;
import com.google.crypto.tink.proto.XChaCha20Poly1305Key;
import com.google.crypto.tink.proto.AesGcmKey;
import com.google.crypto.tink.proto.AesCtrHmacAeadKey;
import com.google.crypto.tink.proto.AesGcmSivKey;
import com.google.crypto.tink.proto.OutputPrefixType;

import media.SpanCounter;

import com.google.crypto.tink.InsecureSecretKeyAccess;
import com.google.crypto.tink.util.SecretBytes;

import subtitle.ParserFactory;

import app.tasks.ListenerEvent;

import app.util.ExtractorFactory;

/**
 * Each method switches on kind, so an instance only makes sense for the method its kind selects.
 * Any kind a switch does not list falls to that switch's default branch.
 */
public final class StorageCipherHandler implements ExtractorFactory, KeyParser, Function, ListenerEvent, ViewUtils.ViewVisitor, w_2,
        com.it_nomads.fluttersecurestorage.ciphers.b_2, com.it_nomads.fluttersecurestorage.ciphers.g_2 {
    // Selects which of the implementations below this instance provides.
    public final int kind;

    public StorageCipherHandler(int kind) {
        this.kind = kind;
    }

    /**
     * Kind 27 builds a NativeLibResult; every other kind builds a c_2. Both are built from the
     * same context.
     */
    @Override
    public NativeLibResult a(Context context) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        switch (kind) {
            case 27:
                return new NativeLibResult(context);
            default:
                return new com.it_nomads.fluttersecurestorage.ciphers.c_2(context);
        }
    }

    /**
     * Each case casts object to a different type, so passing an object the kind does not expect
     * throws ClassCastException. Every kind other than 7, 8, 11 and 25 reads the upper bound.
     */
    @Override
    public Object apply(Object object) {
        switch (kind) {
            case 7: {
                q entry = (q) object;
                // Formats the entry as "a: b".
                return entry.a + ": " + entry.b;
            }
            case 8: {
                return new wrapping.ItemWrapper((app.tasks.TaskItem) object);
            }
            case 11: {
                r_2 handler = (r_2) object;
                handler.b();
                SpanCounter counter = handler.I;
                com.it_nomads.fluttersecurestorage.ciphers.d_2 predicate = new com.it_nomads.fluttersecurestorage.ciphers.d_2(17);
                // Copies the track type of each group into a new list rather than returning the
                // mapped view.
                return n2_2.copyOf(w0_2.N(counter.entries, predicate));
            }
            case 25: {
                return ((c7) object).lowerBound();
            }
            default: {
                return ((c7) object).upperBound();
            }
        }
    }

    /**
     * Every branch checks the type URL exactly before parsing anything. A mismatch throws
     * IllegalArgumentException rather than GeneralSecurityException, so callers that catch only
     * the latter will not see it. Any kind other than 1 to 5 parses an XChaCha20Poly1305 key.
     */
    @Override
    public com.google.crypto.tink.Key parseKey(SessionCoordinator coordinator) throws GeneralSecurityException {
        switch (kind) {
            case 1: {
                if (!((String) coordinator.owner).equals("type.googleapis.com/google.crypto.tink.AesCtrHmacAeadKey")) {
                    throw new IllegalArgumentException("Wrong type URL in call to AesCtrHmacAeadProtoSerialization.parseKey");
                }
                try {
                    AesCtrHmacAeadKey keyProto = AesCtrHmacAeadKey.parseFrom((ByteString) coordinator.uploader, ExtensionRegistryLite.getEmptyRegistry());
                    // Only version 0 keys are accepted; any other version is rejected before any
                    // field is read.
                    if (keyProto.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    // Every field starts as null and is set only after its own check passes, so a
                    // failed check leaves nothing half-filled in the returned key.
                    Initializer initializer = new Initializer();
                    initializer.keySize = null;
                    initializer.hmacKeySize = null;
                    initializer.tagSize = null;
                    initializer.hashId = null;
                    initializer.variant = app.session.Variant.DEFAULT;
                    int size = keyProto.getAesCtrKey().getKeyValue().size();
                    // AES keys must be 16, 24 or 32 bytes; for example, a 20-byte key is rejected.
                    if (size != 16 && size != 24 && size != 32) {
                        throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported", new Object[] { Integer.valueOf(size) }));
                    } else {
                        initializer.keySize = size;
                        int hmacSize = keyProto.getHmacKey().getKeyValue().size();
                        // The HMAC key must be at least 16 bytes and the tag at least 10 bytes.
                        // Both are lower bounds only, with no upper limit checked here.
                        if (hmacSize < 16) {
                            throw new InvalidAlgorithmParameterException(String.format("Invalid key size in bytes %d; HMAC key must be at least 16 bytes", new Object[] { Integer.valueOf(hmacSize) }));
                        } else {
                            initializer.hmacKeySize = hmacSize;
                            int tagSize = keyProto.getHmacKey().getParams().getTagSize();
                            if (tagSize < 10) {
                                throw new GeneralSecurityException(String.format("Invalid tag size in bytes %d; must be at least 10 bytes", new Object[] { Integer.valueOf(tagSize) }));
                            } else {
                                initializer.tagSize = tagSize;
                                // Hash and variant are converted from the proto enums; the variant
                                // comes from the coordinator, not from the key proto.
                                initializer.hashId = AeadKeyBuilder.toHashType(keyProto.getHmacKey().getParams().getHash());
                                initializer.variant = Variant.toVariant((OutputPrefixType) coordinator.sessionProvider);
                                com.google.crypto.tink.aead.AesCtrHmacAeadParameters paramsObj = initializer.buildParameters();
                                AeadKeyBuilder manager = new AeadKeyBuilder(0, false);
                                manager.key = null;
                                manager.hmacKey = null;
                                manager.idRequirement = null;
                                manager.parameters = paramsObj;
                                byte[] encKeyBytes = keyProto.getAesCtrKey().getKeyValue().toByteArray();
                                manager.key = SecretBytes.copyFrom(encKeyBytes, InsecureSecretKeyAccess.get());
                                byte[] hmacKeyBytes = keyProto.getHmacKey().getKeyValue().toByteArray();
                                manager.hmacKey = SecretBytes.copyFrom(hmacKeyBytes, InsecureSecretKeyAccess.get());
                                // The id requirement is taken from the coordinator as-is, with no
                                // check against the variant here.
                                manager.idRequirement = (Integer) coordinator.stopAnchorProvider;
                                return manager.buildAesKey();
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException parseException) {
                    throw new GeneralSecurityException("Parsing AesCtrHmacAeadKey failed");
                }
            }
            case 2: {
                if (!((String) coordinator.owner).equals("type.googleapis.com/google.crypto.tink.AesEaxKey")) {
                    throw new IllegalArgumentException("Wrong type URL in call to AesEaxParameters.parseParameters");
                }
                try {
                    AesEaxKey keyProto = AesEaxKey.parseFrom((ByteString) coordinator.uploader, ExtensionRegistryLite.getEmptyRegistry());
                    if (keyProto.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    int size = keyProto.getKeyValue().size();
                    if (size != 16 && size != 24 && size != 32) {
                        throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported", new Object[] { Integer.valueOf(size) }));
                    } else {
                        int ivSize = keyProto.getParams().getIvSize();
                        // EAX accepts a 12- or 16-byte IV taken from the proto, while the tag size
                        // is always 16.
                        if (ivSize != 12 && ivSize != 16) {
                            throw new GeneralSecurityException(String.format("Invalid IV size in bytes %d; acceptable values have 12 or 16 bytes", new Object[] { Integer.valueOf(ivSize) }));
                        } else {
                            app.session.Variant variant = Variant.toVariant((OutputPrefixType) coordinator.sessionProvider);
                            // The arguments are key size, IV size, tag size 16, and variant.
                            com.google.crypto.tink.aead.AesEaxParameters parameters = AeadKeyBuilder.eaxParameters(size, ivSize, 16, variant);
                            AeadKeyBuilder holder = new AeadKeyBuilder(2, false);
                            holder.key = null;
                            holder.idRequirement = null;
                            holder.parameters = parameters;
                            byte[] bytes = keyProto.getKeyValue().toByteArray();
                            holder.key = SecretBytes.copyFrom(bytes, InsecureSecretKeyAccess.get());
                            holder.idRequirement = (Integer) coordinator.stopAnchorProvider;
                            return holder.buildEaxKey();
                        }
                    }
                } catch (InvalidProtocolBufferException parseException) {
                    throw new GeneralSecurityException("Parsing AesEaxcKey failed");
                }
            }
            case 3: {
                if (!((String) coordinator.owner).equals("type.googleapis.com/google.crypto.tink.AesGcmKey")) {
                    throw new IllegalArgumentException("Wrong type URL in call to AesGcmParameters.parseParameters");
                }
                try {
                    AesGcmKey keyProto = AesGcmKey.parseFrom((ByteString) coordinator.uploader, ExtensionRegistryLite.getEmptyRegistry());
                    if (keyProto.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    int size = keyProto.getKeyValue().size();
                    if (size != 16 && size != 24 && size != 32) {
                        throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported", new Object[] { Integer.valueOf(size) }));
                    }
                    app.session.Variant variant = Variant.toVariant((OutputPrefixType) coordinator.sessionProvider);
                    // GCM always uses a 12-byte IV and a 16-byte tag; the proto's params are never
                    // read.
                    com.google.crypto.tink.aead.AesGcmParameters parameters = AeadKeyBuilder.gcmParameters(size, 12, 16, variant);
                    AeadKeyBuilder holder = new AeadKeyBuilder(3, false);
                    holder.key = null;
                    holder.idRequirement = null;
                    holder.parameters = parameters;
                    byte[] bytes = keyProto.getKeyValue().toByteArray();
                    holder.key = SecretBytes.copyFrom(bytes, InsecureSecretKeyAccess.get());
                    holder.idRequirement = (Integer) coordinator.stopAnchorProvider;
                    return holder.buildGcmKey();
                } catch (InvalidProtocolBufferException parseException) {
                    throw new GeneralSecurityException("Parsing AesGcmKey failed");
                }
            }
            case 4: {
                if (!((String) coordinator.owner).equals("type.googleapis.com/google.crypto.tink.AesGcmSivKey")) {
                    throw new IllegalArgumentException("Wrong type URL in call to AesGcmSivParameters.parseParameters");
                }
                try {
                    AesGcmSivKey keyProto = AesGcmSivKey.parseFrom((ByteString) coordinator.uploader, ExtensionRegistryLite.getEmptyRegistry());
                    if (keyProto.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    int size = keyProto.getKeyValue().size();
                    // GCM-SIV accepts only 16- or 32-byte keys, unlike GCM and EAX, so a 24-byte
                    // key fails here.
                    if (size != 16 && size != 32) {
                        throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte and 32-byte AES keys are supported", new Object[] { Integer.valueOf(size) }));
                    }
                    app.session.Variant variant = Variant.toVariant((OutputPrefixType) coordinator.sessionProvider);
                    com.google.crypto.tink.aead.AesGcmSivParameters parameters = AeadKeyBuilder.gcmSivParameters(size, variant);
                    AeadKeyBuilder holder = new AeadKeyBuilder(4, false);
                    holder.key = null;
                    holder.idRequirement = null;
                    holder.parameters = parameters;
                    byte[] bytes = keyProto.getKeyValue().toByteArray();
                    holder.key = SecretBytes.copyFrom(bytes, InsecureSecretKeyAccess.get());
                    holder.idRequirement = (Integer) coordinator.stopAnchorProvider;
                    return holder.buildGcmSivKey();
                } catch (InvalidProtocolBufferException parseException) {
                    throw new GeneralSecurityException("Parsing AesGcmSivKey failed");
                }
            }
            case 5: {
                if (!((String) coordinator.owner).equals("type.googleapis.com/google.crypto.tink.ChaCha20Poly1305Key")) {
                    throw new IllegalArgumentException("Wrong type URL in call to ChaCha20Poly1305Parameters.parseParameters");
                }
                try {
                    ChaCha20Poly1305Key keyProto = ChaCha20Poly1305Key.parseFrom((ByteString) coordinator.uploader, ExtensionRegistryLite.getEmptyRegistry());
                    if (keyProto.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    // The ChaCha20Poly1305 branch has no key length check at this point; the bytes
                    // go straight to create.
                    app.session.Variant variant = Variant.toVariant((OutputPrefixType) coordinator.sessionProvider);
                    byte[] bytes = keyProto.getKeyValue().toByteArray();
                    return AeadKeyBuilder.chaChaKey(variant, SecretBytes.copyFrom(bytes, InsecureSecretKeyAccess.get()), (Integer) coordinator.stopAnchorProvider);
                } catch (InvalidProtocolBufferException parseException) {
                    throw new GeneralSecurityException("Parsing ChaCha20Poly1305Key failed");
                }
            }
            default: {
                if (!((String) coordinator.owner).equals("type.googleapis.com/google.crypto.tink.XChaCha20Poly1305Key")) {
                    throw new IllegalArgumentException("Wrong type URL in call to XChaCha20Poly1305Parameters.parseParameters");
                }
                try {
                    XChaCha20Poly1305Key keyProto = XChaCha20Poly1305Key.parseFrom((ByteString) coordinator.uploader, ExtensionRegistryLite.getEmptyRegistry());
                    if (keyProto.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    // Same flow as the ChaCha20Poly1305 branch, with no key length check here.
                    app.session.Variant variant = Variant.toVariant((OutputPrefixType) coordinator.sessionProvider);
                    byte[] bytes = keyProto.getKeyValue().toByteArray();
                    return AeadKeyBuilder.xChaChaKey(variant, SecretBytes.copyFrom(bytes, InsecureSecretKeyAccess.get()), (Integer) coordinator.stopAnchorProvider);
                } catch (InvalidProtocolBufferException parseException) {
                    throw new GeneralSecurityException("Parsing XChaCha20Poly1305Key failed");
                }
            }
        }
    }

    /**
     * Each call returns a new one-element array holding a fresh extractor. Kinds 0 and 12 to 16
     * are listed; every other kind gets a WaveExtractor.
     */
    @Override
    public app.util.Extractor[] createProviders() {
        switch (kind) {
            case 0:
                return new app.util.Extractor[] { new TagExtractor() };
            case 12:
                return new app.util.Extractor[] { new extractor.FrameExtractor() };
            case 13:
                return new app.util.Extractor[] { new extractor.SyncExtractor() };
            case 14:
                return new app.util.Extractor[] { new extractor.HeaderExtractor() };
            case 15:
                return new app.util.Extractor[] { new extractor.PackExtractor() };
            case 16:
                return new app.util.Extractor[] { new extractor.TransportExtractor(1, 1, ParserFactory.DEFAULT, new app.tasks.TimeOffset(0L), new extractor.ReaderFactory(0, n2_2.of())) };
            default:
                return new app.util.Extractor[] { new wave.WaveExtractor() };
        }
    }

    /**
     * Ignores kind and always wraps the given context and cipher.
     */
    @Override
    public SecureStorageCipher d(Context context, NativeLibResult cipher) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IllegalBlockSizeException {
        return new SecureStorageCipher(context, cipher);
    }

    /**
     * Kind 9 reports a playback error built from ExoTimeoutException(1) with error code 1003.
     * Every other kind signals the first rendered frame instead.
     */
    @Override
    public void invoke(Object playerObj) {
        int i = kind;
        Player.Listener player = (Player.Listener) playerObj;
        switch (i) {
            case 9: {
                ExoTimeoutException err = new ExoTimeoutException(1);
                androidx.media3.exoplayer.ExoPlaybackException unexpected = androidx.media3.exoplayer.ExoPlaybackException.createForUnexpected(err, 1003);
                player.onPlayerError(unexpected);
                return;
            }
            default:
                player.onRenderedFirstFrame();
                return;
        }
    }

    /**
     * Ignores kind and always delegates to ViewUtils.a.
     */
    @Override
    public boolean run(View view) {
        return ViewUtils.a(view);
    }
}
