/*
 * Drives WarterMarkModule the way the engine would. It makes two plain pictures through a
 * WarterMarkModuleTest helper and asks for the size of the first. It marks that picture with a
 * text and with the second as a logo, then waits for that answer. Finally it clears the cache and
 * polls the cache folder until it is empty, with every answer going to standard output.
 */
package examples;

import android.app.Activity;
import android.graphics.Color;

import com.dorrobex.pictureWarterMark.WarterMarkModule;
import com.dorrobex.pictureWarterMark.WarterMarkModuleTest;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Plays the engine: loads a picture, marks it with a text and an image, then clears the cache. */
@RunWith(RobolectricTestRunner.class)
public class WaterMarkExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WarterMarkModule module = new WarterMarkModule(new UZWebView(activity));
        String picture = WarterMarkModuleTest.picture(activity, "picture.png", 320, 240, Color.DKGRAY);
        String logo = WarterMarkModuleTest.picture(activity, "logo.png", 16, 16, Color.YELLOW);

        module.jsmethod_getPictureSize(call("{path:'" + picture + "'}"));
        // The latch lets the test thread wait for mark's answer, which need not come on this
        // thread.
        CountDownLatch marked = new CountDownLatch(1);
        module.jsmethod_mark(new UZModuleContext(new JSONObject("{watermark:{text:'© example',image:'" + logo + "',"
                + "rect:{x:10,y:10,w:48,h:48},textAttribute:{point:{x:70,y:20},textSize:24,textColor:'#FF8800'}}}"),
                (ret, delete) -> {
                    System.out.println("answer " + ret);
                    marked.countDown();
                }));
        // The result of await is ignored, so after 10 seconds the run goes on even if no answer
        // came.
        marked.await(10, TimeUnit.SECONDS);
        module.jsmethod_clearCache(call("{}"));
        File folder = new File(activity.getExternalCacheDir(), "wartermark");
        // Polls at most 100 times with 20 ms sleeps, about 2 seconds in all, because the files may
        // still be there right after clearCache returns.
        for (int i = 0; i < 100 && folder.list().length > 0; i++) {
            Thread.sleep(20);
        }
        System.out.println("after clearCache: " + folder.list().length + " files");
    }

    /**
     * Wraps a JSON text as one call's arguments; its answers are only printed.
     */
    private static UZModuleContext call(String args) throws Exception {
        return new UZModuleContext(new JSONObject(args), (ret, delete) -> System.out.println("answer " + ret));
    }
}
