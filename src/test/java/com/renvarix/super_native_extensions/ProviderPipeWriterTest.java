package com.renvarix.super_native_extensions;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderPipeWriterTest {
    private static String throughPipe(ProviderPipeWriter writer, byte[] buffer) throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        writer.writeDataToPipe(pipe[1], Uri.parse("content://other"), "text/html", null, buffer);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(pipe[0].getFileDescriptor())) {
            byte[] chunk = new byte[64];
            for (int n; (n = in.read(chunk)) > 0; ) {
                read.write(chunk, 0, n);
            }
        }
        return read.toString("UTF-8");
    }

    @Test
    public void writesTheGivenBytesOrTheProvidersDataForItsOwnUri() throws IOException {
        DataProvider provider = new DataProvider();
        provider.data.put("content://clip/1", "from provider".getBytes("UTF-8"));
        ProviderPipeWriter writer = new ProviderPipeWriter(provider, Uri.parse("content://clip/1"), "text/plain");
        assertEquals("given bytes", throughPipe(writer, "given bytes".getBytes("UTF-8")));
        assertEquals("from provider", throughPipe(writer, null));
    }
}
