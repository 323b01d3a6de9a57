package app.security;

import android.content.Context;

import keycipher.NativeLibResult;

/**
 * The secure-storage cipher for a context, whose storage key is wrapped by the given key cipher
 * (made by StorageCipherHandler.d).
 */
public final class SecureStorageCipher {
    public final Context context;
    public final NativeLibResult keyCipher;

    public SecureStorageCipher(Context context, NativeLibResult keyCipher) {
        this.context = context;
        this.keyCipher = keyCipher;
    }
}
