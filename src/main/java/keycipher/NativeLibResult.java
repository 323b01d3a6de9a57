package keycipher;

import android.content.Context;

/**
 * The secure-storage key cipher (the one that wraps the storage key), made for a context by the key-cipher
 * factory (StorageCipherHandler.a, kind 27).
 */
public class NativeLibResult {
    public final Context context;

    public NativeLibResult(Context context) {
        this.context = context;
    }
}
