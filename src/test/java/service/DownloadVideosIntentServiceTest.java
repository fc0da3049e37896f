/*
 * Runs DownloadVideosIntentService under Robolectric against a local HTTP server that answers
 * byte-range requests. Each test seeds rows straight into the handler's table, starts the service
 * and waits until it stops itself. It then checks the encrypted part files, the DOWNLOADED_STATE
 * and PROGRESS columns, the notifications and the broadcasts. Parts are decrypted with
 * CommonUtil's key, so the test and the service share one key through preferences.
 */
package service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.baadl.testdekkhosdk.CommonUtil;
import com.sun.net.httpserver.HttpServer;

import database.OfflineVideosHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadVideosIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps a URL path to the bytes the server returns for it; paths not present answer 404.
     */
    private final Map<String, byte[]> videos = new HashMap<>();
    /**
     * Every request is logged as "path range", 404s included, so tests can check which offsets
     * were asked for and in what order.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private SQLiteDatabase database;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which addRow reads back for the video URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] video = videos.get(exchange.getRequestURI().getPath());
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(exchange.getRequestURI().getPath() + " " + range);
            if (video == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // A header of "bytes=1500-" gives from = 1500; the reply is then the last
                // video.length - 1500 bytes with status 206.
                int from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
                exchange.sendResponseHeaders(206, video.length - from);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(video, from, video.length - from);
                }
            }
            exchange.close();
        });
        server.start();
        // Opening and closing the handler runs its onCreate, so the table exists before the test
        // opens the same file directly.
        OfflineVideosHandler offlineVideosHandler = new OfflineVideosHandler(app);
        offlineVideosHandler.open();
        offlineVideosHandler.close();
        database = app.openOrCreateDatabase(OfflineVideosHandler.DATABASE_NAME, Context.MODE_PRIVATE, null);
    }

    @After
    public void tearDown() {
        database.close();
        server.stop(0);
    }

    /**
     * Row 2 is already in state 2, so the server must see no request for /done and the row stays
     * "2/0"; rows 1 and 3 are fetched from byte 0 in ID order and end "2/100".
     */
    @Test
    public void downloadsEveryQueuedVideoAndSkipsTheDoneOne() throws Exception {
        byte[] first = serve("/first", 5000);
        byte[] second = serve("/second", 3000);
        addRow(1, "/first", "5");
        addRow(2, "/done", "2");
        addRow(3, "/second", "1");

        startService();

        assertArrayEquals(first, decryptParts(1));
        assertArrayEquals(second, decryptParts(3));
        assertEquals("2/100", row(1));
        assertEquals("2/100", row(3));
        assertEquals("2/0", row(2));
        assertEquals("[/first bytes=0-, /second bytes=0-]", requests.toString());
        assertEquals("Download complete", notificationText(1));
        assertEquals("Download complete", notificationText(3));
        assertTrue(broadcast(1, 2));
        assertTrue(broadcast(3, 2));
    }

    @Test
    public void resumesAfterThePartsAlreadyStored() throws Exception {
        byte[] video = serve("/video", 4000);
        addRow(1, "/video", "4");
        File folder = folder(1);
        folder.mkdirs();
        // Stands for a first part already saved: the first 1500 bytes, encrypted as the service
        // would. The service must ask only for bytes=1500- and write the rest as 2.aes.
        Files.write(new File(folder, "1.aes").toPath(), cipher(Cipher.ENCRYPT_MODE).doFinal(Arrays.copyOf(video, 1500)));

        startService();

        assertEquals("[/video bytes=1500-]", requests.toString());
        assertTrue(new File(folder, "2.aes").exists());
        assertArrayEquals(video, decryptParts(1));
        assertEquals("2/100", row(1));
    }

    @Test
    public void aVideoThatCannotBeFetchedEndsFailed() throws Exception {
        // /missing is not served, so the fetch gets a 404 and the row must end in state 4 with
        // progress still 0.
        addRow(1, "/missing", "1");

        startService();

        assertEquals("4/0", row(1));
        assertEquals("Download failed", notificationText(1));
        assertTrue(broadcast(1, 4));
    }

    private byte[] serve(String path, int size) {
        byte[] video = new byte[size];
        // Seeding Random with the size gives the same bytes on every run.
        new Random(size).nextBytes(video);
        videos.put(path, video);
        return video;
    }

    private File folder(int id) {
        return new File(app.getFilesDir(), "video" + id);
    }

    private void addRow(int id, String path, String state) {
        ContentValues values = new ContentValues();
        values.put("ID", id);
        values.put("VIDEO_URL", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        values.put("LOCAL_PATH", folder(id).getPath());
        // Details are JSON with a title field for the service to read.
        values.put("VIDEO_DETAILS", "{\"title\":\"Video " + id + "\"}");
        values.put("DOWNLOADED_STATE", state);
        database.insert(OfflineVideosHandler.TABLE_NAME, null, values);
    }

    private String row(int id) {
        // Joins state and progress into one string, such as "2/100", so each test needs one
        // assertEquals per row.
        return DatabaseUtils.stringForQuery(database,
                "SELECT DOWNLOADED_STATE || '/' || PROGRESS FROM " + OfflineVideosHandler.TABLE_NAME + " WHERE ID = ?", new String[]{String.valueOf(id)});
    }

    private void startService() throws Exception {
        // The service does its work on its own thread; the loop polls up to 500 times at 20 ms,
        // about ten seconds, for it to stop itself.
        DownloadVideosIntentService service = Robolectric.buildService(DownloadVideosIntentService.class).create().startCommand(0, 1).get();
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        assertTrue("the service's thread did not finish", shadowOf(service).isStoppedBySelf());
        // Runs the tasks queued on the main looper, so anything the service posted there has run
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        // Every part is treated as its own CTR stream from the same fixed IV, so a fresh cipher is
        // needed for each part.
        cipher.init(mode, CommonUtil.getSecretKeyForEncryption(app), new IvParameterSpec(new byte[16]));
        return cipher;
    }

    private byte[] decryptParts(int id) throws Exception {
        ByteArrayOutputStream video = new ByteArrayOutputStream();
        // Reads 1.aes, 2.aes and so on until the first missing number, and joins the decrypted
        // parts in that order.
        for (int part = 1; new File(folder(id), part + ".aes").exists(); part++) {
            video.write(cipher(Cipher.DECRYPT_MODE).doFinal(Files.readAllBytes(new File(folder(id), part + ".aes").toPath())));
        }
        return video.toByteArray();
    }

    private String notificationText(int id) {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private boolean broadcast(int id, int state) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Matches the service's update broadcast by action, then by its int "id" and "state"
            // extras, which default to 0 when missing.
            if ("OfflineVideoUpdateReciver".equals(intent.getAction())
                    && intent.getIntExtra("id", 0) == id && intent.getIntExtra("state", 0) == state) {
                return true;
            }
        }
        return false;
    }
}
