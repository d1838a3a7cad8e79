package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sdk.xmwebviewsdk.interf.HttpResponseCallBack;
import com.sdk.xmwebviewsdk.utils.CommonUtils;
import com.sun.net.httpserver.HttpsServer;

import imcloud.CloudServer;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays the calling app: opens the chat against the stand-in cloud service. */
@RunWith(RobolectricTestRunner.class)
public class CloudServeExample {

    @Test
    public void run() throws Exception {
        HttpsServer server = CloudServer.start();
        Application app = RuntimeEnvironment.getApplication();
        boolean[] done = new boolean[1];
        CommonUtils.startCloudServe(app, 0, "N000001", "chat-main", Collections.singletonMap("name", "tom"),
                new HttpResponseCallBack<String>() {
                    @Override
                    public void onSuccess(String s) {
                        System.out.println("success: " + s);
                        done[0] = true;
                    }

                    @Override
                    public void onFailUre(String msg) {
                        System.out.println("failure: " + msg);
                        done[0] = true;
                    }
                });
        for (int i = 0; i < 1000 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("chat page: " + shadowOf(app).getNextStartedActivity().getStringExtra("url"));
        server.stop(0);
    }
}
