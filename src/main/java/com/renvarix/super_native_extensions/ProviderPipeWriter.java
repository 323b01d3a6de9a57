/*
 * Feeds a byte payload into the write end of a pipe for ContentProvider.openPipeHelper. When no
 * buffer is passed, it asks DataProvider.getDataForUri for the bytes of the Uri and MIME type
 * captured in the constructor.
 */
package com.renvarix.super_native_extensions;

import android.content.ContentProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileOutputStream;
import java.io.OutputStream;

public final class ProviderPipeWriter implements ContentProvider.PipeDataWriter<byte[]> {
    public final DataProvider provider;
    public final Uri uri;
    public final String mimeType;

    public ProviderPipeWriter(DataProvider provider, Uri uri, String mimeType) {
        this.provider = provider;
        this.uri = uri;
        this.mimeType = mimeType;
    }

    @Override
    public final void writeDataToPipe(ParcelFileDescriptor output,
            Uri uri,
            String mimeType,
            Bundle opts,
            byte[] buffer) {
        if (buffer == null) {
            // The stored fields, not the callback's uri and mimeType parameters, choose which data
            // is fetched.
            buffer = DataProvider.getDataForUri(provider, this.uri.toString(), this.mimeType);
        }
        // Try-with-resources closes the stream, which ends the write side. Write errors are
        // swallowed, so the reader may get fewer bytes or none.
        try (final OutputStream stream = new FileOutputStream(output.getFileDescriptor())) {
            stream.write(buffer);
            stream.flush();
        } catch (Exception e) {
            /* Ignore */
        }
    }
}
