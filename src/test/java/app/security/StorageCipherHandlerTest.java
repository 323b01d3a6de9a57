package app.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.session2.SessionCoordinator;

import com.google.crypto.tink.InsecureSecretKeyAccess;
import com.google.crypto.tink.aead.AesGcmKey;
import com.google.crypto.tink.proto.KeyData.KeyMaterialType;
import com.google.crypto.tink.proto.OutputPrefixType;
import com.google.protobuf.ByteString;

import org.junit.Test;

public class StorageCipherHandlerTest {
    @Test
    public void aKeySerializationBuiltByCreateParsesIntoItsKey() throws Exception {
        byte[] keyBytes = new byte[16];
        for (int i = 0; i < keyBytes.length; i++) {
            keyBytes[i] = (byte) (i * 7);
        }
        ByteString serialized = com.google.crypto.tink.proto.AesGcmKey.newBuilder()
                .setKeyValue(ByteString.copyFrom(keyBytes)).build().toByteString();
        SessionCoordinator serialization = SessionCoordinator.create(
                "type.googleapis.com/google.crypto.tink.AesGcmKey", serialized,
                KeyMaterialType.SYMMETRIC, OutputPrefixType.TINK, 42);

        AesGcmKey key = (AesGcmKey) new StorageCipherHandler(3).parseKey(serialization);

        assertEquals(Integer.valueOf(42), key.getIdRequirementOrNull());
        assertEquals(16, key.getParameters().getKeySizeBytes());
        assertArrayEquals(keyBytes, key.getKeyBytes().toByteArray(InsecureSecretKeyAccess.get()));
    }
}
