package com.it_nomads.fluttersecurestorage.ciphers;

import android.content.Context;

import keycipher.NativeLibResult;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

/** Makes the key cipher for a context. */
public interface b_2 {
    NativeLibResult a(Context context) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException;
}
