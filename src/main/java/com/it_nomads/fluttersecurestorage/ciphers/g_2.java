package com.it_nomads.fluttersecurestorage.ciphers;

import android.content.Context;

import app.security.SecureStorageCipher;

import keycipher.NativeLibResult;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.IllegalBlockSizeException;

/** Makes the storage cipher for a context from its key cipher. */
public interface g_2 {
    SecureStorageCipher d(Context context, NativeLibResult cipher) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IllegalBlockSizeException;
}
