/*
 * Tests HollySDKCommonUtils helpers under Robolectric: permission checks, Bluetooth headset state,
 * app folders and capture intents, saving a downloaded image to the gallery, extension and MIME
 * helpers, main-thread posting and density-dependent sizes. Permissions and the Bluetooth adapter
 * are set through their shadows, and the download is served by a local HTTP server. Asynchronous
 * answers reuse CommonUtilsTest.into and await, so a success reads ok:, and main: appears only
 * when the answer is delivered on the main thread.
 */
package com.sdk.xmwebviewsdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HollySDKCommonUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void permissionsAreCheckedOneByOneAndAllTogether() {
        String[] both = {Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT};
        // Only BLUETOOTH_CONNECT is granted at first, so the pair is incomplete.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertFalse(HollySDKCommonUtils.hasPermission(app, Manifest.permission.RECORD_AUDIO));
        assertTrue(HollySDKCommonUtils.hasPermission(app, Manifest.permission.BLUETOOTH_CONNECT));
        assertFalse(HollySDKCommonUtils.hasAllPermissions(app, both));
        // An empty list counts as all granted.
        assertTrue(HollySDKCommonUtils.hasAllPermissions(app, new String[0]));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(HollySDKCommonUtils.hasAllPermissions(app, both));
    }

    @Test
    public void headsetCountsOnlyWhenBluetoothIsOnAndTheHeadsetConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The headset stays connected while the adapter is toggled, so the enabled check is tested
        // alone; then the adapter stays on while the headset disconnects.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setEnabled(false);
        assertFalse(HollySDKCommonUtils.isBluetoothHeadsetConnected());
        shadowOf(adapter).setEnabled(true);
        assertTrue(HollySDKCommonUtils.isBluetoothHeadsetConnected());
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(HollySDKCommonUtils.isBluetoothHeadsetConnected());
    }

    @Test
    public void foldersAreMadeAndThePhotoIsSharedThroughTheFileProvider() throws Exception {
        String photo = HollySDKCommonUtils.getPhotoFilePath(app);
        // The photo path is the pictures folder plus photo.jpg, and asking for it creates that
        // folder.
        assertEquals(HollySDKCommonUtils.getPicturesDir(app) + "/photo.jpg", photo);
        assertTrue(new File(photo).getParentFile().isDirectory());
        assertTrue(new File(HollySDKCommonUtils.getMoviesDir(app)).isDirectory());
        assertTrue(new File(HollySDKCommonUtils.getMusicDir(app)).isDirectory());

        Intent capture = HollySDKCommonUtils.createImageCaptureIntent(app, photo);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertEquals("content", output.getScheme());
        // The output is a content URI whose authority is the package name plus
        // .xmwebviewsdk.fileprovider, not a file path.
        assertEquals(app.getPackageName() + ".xmwebviewsdk.fileprovider", output.getAuthority());
        assertTrue(output.getPath().endsWith("/photo.jpg"));
        // Both grant flags must be set; any other flags are masked off.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                capture.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

        Intent video = HollySDKCommonUtils.createVideoCaptureIntent();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
        // Video capture is limited to 15 seconds.
        assertEquals(15, video.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
    }

    @Test
    public void remoteImageIsDownloadedAndSavedToTheGallery() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // Port 0 binds any free port, which is read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().startsWith("/img/a");
            // Paths under /img/a get the payload with its length; anything else gets a 404 with
            // length -1, which means no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            exchange.getResponseBody().write(found ? png : new byte[0]);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/img/";
        try {
            String[] answer = new String[1];
            HollySDKCommonUtils.saveRemoteImage(app, base + "a.jpg?w=1", CommonUtilsTest.into(answer));
            // The answer has ok: but no main: prefix, so success is delivered off the main thread.
            assertEquals("ok:保存成功", CommonUtilsTest.await(answer));
            // The saved file ends in .jpg even though the URL has a query string, and its size
            // equals the payload's.
            File[] saved = new File(HollySDKCommonUtils.getPicturesDir(app)).listFiles((dir, name) -> name.endsWith(".jpg"));
            assertEquals(png.length, saved[0].length());
            // The image is also inserted into MediaStore under the file's display name and is no
            // longer pending.
            try (Cursor gallery = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
                assertTrue(gallery.moveToFirst());
                assertEquals(saved[0].getName(), gallery.getString(gallery.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)));
                assertEquals(0, gallery.getInt(gallery.getColumnIndex(MediaStore.Images.Media.IS_PENDING)));
            }

            answer[0] = null;
            HollySDKCommonUtils.saveRemoteImage(app, base + "missing", CommonUtilsTest.into(answer));
            // A 404 fails off the main thread with a message naming the download failure.
            assertEquals("保存失败:文件下载失败", CommonUtilsTest.await(answer));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void extensionsAndMimeTypes() {
        // The query string is ignored (png, not gif), and a dot in a directory name does not
        // count, so a path with no extension gives an empty string.
        assertEquals("png", HollySDKCommonUtils.getUrlExtension("https://h.example/a/b.png?x=1.gif"));
        assertEquals("", HollySDKCommonUtils.getUrlExtension("https://h.example/v1.2/file"));
        assertEquals("", HollySDKCommonUtils.getUrlExtension("https://h.example/file"));
        // getFileExtension takes everything after the first dot, so a.tar.gz gives tar.gz; a name
        // without a dot gives an empty string.
        assertEquals("tar.gz", HollySDKCommonUtils.getFileExtension("a.tar.gz"));
        assertEquals("", HollySDKCommonUtils.getFileExtension("README"));
        assertEquals("image/png", HollySDKCommonUtils.getMimeType(new File("x.png")));
        // An unknown extension maps to null, not to a default type.
        assertNull(HollySDKCommonUtils.getMimeType(new File("x.unknownext")));
    }

    @Test
    public void runOnUiThreadRunsAtOnceOnTheMainThreadAndIsQueuedFromOthers() throws Exception {
        List<String> ran = new ArrayList<>();
        // On the main thread the runnable runs synchronously.
        HollySDKCommonUtils.runOnUiThread(() -> ran.add("main"));
        assertEquals(Arrays.asList("main"), ran);
        Thread other = new Thread(() -> HollySDKCommonUtils.runOnUiThread(() -> ran.add("queued")));
        other.start();
        other.join();
        // From another thread it is only posted, and nothing runs until the main looper is idled.
        assertEquals(1, ran.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("main", "queued"), ran);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-440dpi")
    public void screenSizeDpColourAndToast() {
        // 360 × 640 dp at 440 dpi is a density of 2.75, so the screen is 360 × 2.75 = 990 by 640 ×
        // 2.75 = 1760 pixels, and 10 dp = 27.5 rounds to 28.
        assertEquals(990, HollySDKCommonUtils.getScreenWidth(app));
        assertEquals(1760, HollySDKCommonUtils.getScreenHeight(app));
        assertEquals(28, HollySDKCommonUtils.dpToPx(app, 10));
        assertEquals(Color.parseColor("#ffcc0000"), HollySDKCommonUtils.getColorCompat(app, android.R.color.holo_red_dark));
        HollySDKCommonUtils.showToast(app, "你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
    }
}
