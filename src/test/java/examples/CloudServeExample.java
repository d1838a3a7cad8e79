/*
 * Starts the local HTTPS cloud service, asks CommonUtils.startCloudServe to open chat "chat-main"
 * for account "N000001" with one extra field, and prints both the answer gathered through the
 * CommonUtilsTest helpers and the "url" extra of the next started Activity.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.sdk.xmwebviewsdk.utils.CommonUtils;
import com.sdk.xmwebviewsdk.utils.CommonUtilsTest;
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
        String[] answer = new String[1];
        CommonUtils.startCloudServe(app, 0, "N000001", "chat-main", Collections.singletonMap("name", "tom"),
                CommonUtilsTest.into(answer));
        System.out.println("answer: " + CommonUtilsTest.await(answer));
        System.out.println("chat page: " + shadowOf(app).getNextStartedActivity().getStringExtra("url"));
        server.stop(0);
    }
}
