/*
 * Before each test a MockWebServer starts, the JVM's proxy properties point at it, AppActivity
 * starts, and a one-line game.log is written into Config.gameLogFile. uploadLog calls what the
 * game calls, takes the intent for the service it started and runs onHandleIntent directly, so the
 * upload finishes on the test thread. Tests check the multipart POST and the logFail and fileName
 * values left in AppActivity.info; After clears the proxy properties and stops the server.
 */
package org.cocos2dx.javascript.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppActivityTest;
import org.cocos2dx.javascript.Config;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The upload server is not here: the JVM's http.proxyHost and http.proxyPort point the upload's
 * URL at a MockWebServer on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadLogServiceTest {

    /**
     * A new server per test instance, so each test gets its own port and request queue.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void startGame() throws Exception {
        server.start();
        // Plain-http requests then go through the proxy, so the recorded request line carries the
        // absolute upload URL.
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
        AppActivityTest.start();
        // The folder is created here because the written log and the zip both live in it.
        new File(Config.gameLogFile).mkdirs();
        Files.write(new File(Config.gameLogFile, "game.log").toPath(), "level 3 failed".getBytes());
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    /** What the game calls, then the service run on the intent that it started. */
    private static void uploadLog(String fileName) {
        AppActivity.uploadLog(fileName);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UploadLogService.class.getName(), intent.getComponent().getClassName());
        // Calling onHandleIntent directly keeps the upload synchronous, so results can be checked
        // as soon as this returns.
        Robolectric.buildIntentService(UploadLogService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void theZippedLogIsPostedWithTheDeviceId() throws Exception {
        server.enqueue(new MockResponse());
        uploadLog("game.log");

        // Blocks until the server has received a request.
        RecordedRequest request = server.takeRequest();
        assertEquals("POST http://api.sample-host.example/upload/uploadstatfile HTTP/1.1", request.getRequestLine());
        byte[] body = request.getBody().readByteArray();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        // The deviceid part holds the id that AppActivityTest.start set, whose 8 bytes give the
        // Content-Length.
        assertTrue(text, text.contains("name=\"deviceid\"\r\nContent-Length: 8\r\n\r\ndevice-1\r\n"));
        assertTrue(text, text.contains("name=\"file\"; filename=\"game.log.zip\""));
        byte[] zip = Files.readAllBytes(new File(Config.gameLogFile, "game.log.zip").toPath());
        // ISO-8859-1 maps each byte to one character, so the zip's exact bytes can be found inside
        // the body.
        assertTrue(text.contains(new String(zip, StandardCharsets.ISO_8859_1)));
        // The default of -1 would show nothing was written; success writes 0.
        assertEquals(0, AppActivity.info.getInt("logFail", -1));
    }

    @Test
    public void aFailedUploadIsRecorded() throws Exception {
        // A 500 response records logFail 1 together with the file name.
        server.enqueue(new MockResponse().setResponseCode(500));
        uploadLog("game.log");
        assertEquals(1, AppActivity.info.getInt("logFail", -1));
        assertEquals("game.log", AppActivity.info.getString("fileName", null));

        AppActivity.info.edit().clear().apply();
        // With no server the connection itself fails, and the same logFail and fileName are
        // expected.
        server.shutdown(); // no server
        uploadLog("game.log");
        assertEquals(1, AppActivity.info.getInt("logFail", -1));
        assertEquals("game.log", AppActivity.info.getString("fileName", null));
    }

    @Test
    public void aMissingLogIsNotZippedNorUploaded() throws Exception {
        // With no log to zip, no service is started, yet an empty zip with no entries is still
        // left behind.
        AppActivity.uploadLog("missing.log");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(0, new ZipFile(new File(Config.gameLogFile, "missing.log.zip")).size());
    }
}
