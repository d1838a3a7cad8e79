/*
 * Robolectric tests of the picture-watermark module. Solid-colour pictures are written to the
 * cache as inputs, and every jsmethod_ call answers into one shared queue. The saved output is
 * then decoded and sampled pixel by pixel.
 */
package com.dorrobex.pictureWarterMark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WarterMarkModuleTest {

    private Activity activity;
    private WarterMarkModule module;
    /**
     * Capacity 4; add throws if more answers arrive than the tests take out.
     */
    private final BlockingQueue<JSONObject> answers = new ArrayBlockingQueue<>(4);

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new WarterMarkModule(new UZWebView(activity));
    }

    private UZModuleContext call(String json) throws Exception {
        return new UZModuleContext(new JSONObject(json), (ret, delete) -> answers.add(ret));
    }

    /** Saves a picture of one colour in the activity's cache folder and answers its path. */
    public static String picture(Activity activity, String name, int w, int h, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /**
     * Each channel may differ by less than 40, since the output is a JPEG and its colours shift
     * slightly.
     */
    private static boolean near(int pixel, int color) {
        return Math.abs(Color.red(pixel) - Color.red(color)) < 40 && Math.abs(Color.green(pixel) - Color.green(color)) < 40
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
    }

    @Test
    public void marksTheTextAndImageOnThePictureAndSavesAJpeg() throws Exception {
        module.jsmethod_getPictureSize(call("{path:'" + picture(activity, "p.png", 120, 80, Color.BLUE) + "'}"));
        // poll without a timeout returns null when the queue is empty, so getPictureSize must
        // answer before it returns; mark is awaited for up to 10 s below.
        JSONObject size = answers.poll();
        assertEquals(120, size.getInt("w"));
        assertEquals(80, size.getInt("h"));

        module.jsmethod_mark(call("{watermark:{text:'WW',image:'" + picture(activity, "m.png", 8, 8, Color.RED) + "',"
                + "rect:{x:10,y:20,w:30,h:40},textAttribute:{point:{x:60,y:10},textSize:30,textColor:'#0F0'}}}"));
        JSONObject marked = answers.poll(10, TimeUnit.SECONDS);
        assertTrue(marked.getBoolean("status"));
        String path = marked.getString("path");
        assertEquals(activity.getExternalCacheDir() + "/wartermark", new File(path).getParent());

        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(120, saved.getWidth());
        // The rect spans x 10..40 and y 20..60: (25,40) lies inside the image mark, (5,5) lies
        // above and left of it, and (25,70) lies below it.
        assertTrue(near(saved.getPixel(25, 40), Color.RED));
        assertTrue(near(saved.getPixel(5, 5), Color.BLUE));
        assertTrue(near(saved.getPixel(25, 70), Color.BLUE));
        boolean green = false;
        // Text drawn from point (60,10) at size 30 is searched for anywhere in x 60..119, y 10..44
        // rather than at one exact pixel.
        for (int x = 60; x < 120; x++) {
            for (int y = 10; y < 45; y++) {
                green |= near(saved.getPixel(x, y), Color.GREEN);
            }
        }
        assertTrue(green);

        module.jsmethod_clearCache(call("{}"));
        File folder = new File(path).getParentFile();
        // The emptying is polled for up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && folder.list().length > 0; i++) {
            Thread.sleep(50);
        }
        // The folder itself is kept; only its files are removed.
        assertTrue(folder.isDirectory());
        assertEquals(0, folder.list().length);
        assertTrue(folder.delete());
        // The folder is gone by now, so this direct clearCache runs with nothing to clear; the
        // test fails if that throws.
        module.clearCache();
    }

    @Test
    public void markWithoutAPictureAnswersStatusFalse() throws Exception {
        // A watermark without an image gives status false and no path.
        module.jsmethod_mark(call("{watermark:{text:'x'}}"));
        JSONObject marked = answers.poll(10, TimeUnit.SECONDS);
        assertFalse(marked.getBoolean("status"));
        assertFalse(marked.has("path"));
    }
}
