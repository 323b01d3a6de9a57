package com.tencent.bugly.bugly_transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The JSON post (gzip + AES), its send cache and its retry, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class BuglyHttpClientTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private HttpServer server;

    private String startServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String key = exchange.getRequestHeaders().getFirst("X-ENCRYPTION-KEY");
            try {
                received.add(key == null ? "plain " + new String(body, StandardCharsets.UTF_8) : decrypt(body, key));
            } catch (Exception e) {
                received.add(e.toString());
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/r";
    }

    private static String decrypt(byte[] body, String key) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hash, "AES"), new IvParameterSpec(Arrays.copyOf(hash, 16)));
        return new String(new GZIPInputStream(new ByteArrayInputStream(cipher.doFinal(body))).readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void postArrivesEncryptedAndLeavesNoCache() throws Exception {
        BuglySendCache.Companion.getInstance().setRootDir(dir.getRoot());
        String url = startServer(0);
        BuglyHttpClient.HttpsPostJson(url, "{\"a\":1}", "report", "exception");
        BuglyHttpClient.HttpsPostJson(url, "{\"c\":2}", "bugly_config", "bugly_config");
        await(() -> received.size() == 2);
        assertTrue(received.containsAll(List.of("{\"a\":1}", "plain {\"c\":2}")));
        File sending = new File(dir.getRoot(), "sending");
        await(() -> sending.list().length == 0);
    }

    @Test
    public void failedPostIsKeptForRetryAndDeletedOnceResent() throws Exception {
        BuglySendCache.Companion.getInstance().setRootDir(dir.getRoot());
        String url = startServer(0);
        int port = server.getAddress().getPort();
        server.stop(0);
        BuglyHttpClient.HttpsPostJson(url, "{\"b\":2}", "report", "dau");
        File retry = new File(dir.getRoot(), "retry");
        await(() -> retry.list() != null && retry.list().length == 1);
        File kept = retry.listFiles()[0];
        assertEquals(url + "\n{\"b\":2}", new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));

        startServer(port);
        BuglyHttpClient.RetryHttpsPostJson(url, "{\"b\":2}", kept.getPath());
        await(() -> !kept.exists());
        assertEquals(List.of("{\"b\":2}"), received);
    }
}
