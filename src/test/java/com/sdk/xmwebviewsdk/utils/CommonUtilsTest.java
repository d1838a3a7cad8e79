/*
 * Drives CommonUtils.startCloudServe and startWebRtc end to end under Robolectric. A CloudServer
 * is started once for the class. Each call reports through an HttpResponseCallBack that writes
 * into a one-slot array, and await runs the main looper until that slot fills. Results are checked
 * in three places: the answer text, the activity start the application recorded, and the static
 * HollyUrl fields the call leaves set.
 */
package com.sdk.xmwebviewsdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.sdk.xmwebviewsdk.interf.HttpResponseCallBack;
import com.sdk.xmwebviewsdk.net.HollyUrl;
import com.sdk.xmwebviewsdk.ui.XMSimpleWebViewActivity;
import com.sun.net.httpserver.HttpsServer;

import imcloud.CloudServer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    private static HttpsServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startCloud() throws Exception {
        // Started once for all tests and stopped in stopCloud, so every test shares it.
        server = CloudServer.start();
    }

    @AfterClass
    public static void stopCloud() {
        server.stop(0);
    }

    /** What the caller hears, after the main thread has run it: "main:" when heard there, "ok:" for success. */
    public static String await(String[] answer) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s; answer[0] is then returned even if it is still
        // null.
        for (int i = 0; i < 1000 && answer[0] == null; i++) {
            Thread.sleep(10);
            // Idling the main looper runs callbacks posted to it, which is how an answer delivered
            // there gets recorded.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer[0];
    }

    public static HttpResponseCallBack<String> into(String[] answer) {
        return new HttpResponseCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                // Success goes through onFailUre with an ok: prefix, so both outcomes land in the
                // same slot with the same main: marker.
                onFailUre("ok:" + s);
            }

            @Override
            public void onFailUre(String msg) {
                // The main: prefix records delivery on the main thread; a success there reads
                // main:ok: followed by the message.
                answer[0] = (Looper.getMainLooper().isCurrentThread() ? "main:" : "") + msg;
            }
        };
    }

    private String startedUrl() {
        Intent started = shadowOf(app).getNextStartedActivity();
        // Takes the next activity start from the application shadow and requires it to target the
        // web view activity.
        assertEquals(XMSimpleWebViewActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("url");
    }

    @Test
    public void productionEnvironmentLooksUpTheNodeThenOpensTheChatPageWithTheParams() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("name", "tom");
        // This is the string "null", not a null value; the expected query shows it is left out,
        // leaving only name and uid.
        params.put("phone", "null");
        params.put("uid", "7");
        String[] answer = new String[1];
        CommonUtils.startCloudServe(app, 0, "N000001", "chat-main", params, into(answer));
        assertEquals("main:ok:初始化成功", await(answer));
        // LinkedHashMap keeps name before uid, so the query order after accountId and chatId is
        // predictable.
        assertEquals("https://node-a.im-cloud.example/chat/index.html?accountId=N000001&chatId=chat-main&name=tom&uid=7",
                startedUrl());
        // Environment 0 leaves the node's commonInte address and the production upload address in
        // HollyUrl.
        assertEquals("https://node-a.im-cloud.example/commonInte", HollyUrl.commonInteUrl);
        assertEquals("https://im.im-cloud.example/open_platform/uploadVoiceFile", HollyUrl.uploadVoiceFileUrl);
    }

    @Test
    public void testEnvironmentWithThemeShowsTheTitleBarOnTheTestNode() throws Exception {
        String[] answer = new String[1];
        // This overload takes theme colours, which switch on the title bar of the started
        // activity.
        CommonUtils.startCloudServe(app, 1, "N000002", "chat-test", null, "#3366FF", "#FFFFFF", into(answer));
        assertEquals("main:ok:初始化成功", await(answer));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("https://node-test.im-cloud.example/chat/index.html?accountId=N000002&chatId=chat-test",
                started.getStringExtra("url"));
        assertTrue(started.getBooleanExtra("isShowTitle", false));
        assertEquals("#3366FF", started.getStringExtra("themeColor"));
        assertEquals("#FFFFFF", started.getStringExtra("themeFontColor"));
        // Environment 1 leaves a different upload address than environment 0.
        assertEquals("https://im-ceshi.im-cloud.example/open_platform/uploadVoiceFile", HollyUrl.uploadVoiceFileUrl);
    }

    @Test
    public void fixedNodeEnvironmentAsksTheTenantHostDirectly() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        // A null map value is skipped as well, leaving only accountId and chatId in the URL.
        params.put("skip", null);
        String[] answer = new String[1];
        CommonUtils.startCloudServe(app, 2, "N000001", "chat-main", params, into(answer));
        assertEquals("main:ok:初始化成功", await(answer));
        assertEquals("https://node-a.im-cloud.example/chat/index.html?accountId=N000001&chatId=chat-main", startedUrl());
        // Environment 2 sets commonInteUrl on a tenant host rather than on the node, while the
        // chat page still opens on the node.
        assertEquals("https://tenant.im-cloud.example/commonInte", HollyUrl.commonInteUrl);
    }

    @Test
    public void unknownAccountOrChatFailsWithoutStartingAnything() throws Exception {
        String[] answer = new String[1];
        // Three failing cases: an unknown account, a known account with an unknown chat id, and a
        // third account and chat pair; each answer is delivered on the main thread.
        CommonUtils.startCloudServe(app, 0, "N999999", "chat-main", null, into(answer));
        assertEquals("main:初始化失败", await(answer));
        // Reset so that await waits for the next answer instead of returning the previous one.
        answer[0] = null;
        CommonUtils.startCloudServe(app, 2, "N000001", "other", null, "#000", "#FFF", into(answer));
        assertEquals("main:初始化失败", await(answer));
        answer[0] = null;
        CommonUtils.startCloudServe(app, 0, "N000003", "chat-none", null, into(answer));
        assertEquals("main:初始化失败", await(answer));
        // None of the three failures started an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void webRtcChecksTheCallerIdAndTheMicrophonePermission() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CommonUtils.startWebRtc(activity, "abc", "S1", "12a");
        // A fromCID with a non-digit is refused with a toast before anything else happens.
        assertEquals("fromCID参数必须是纯数字字符串", ShadowToast.getTextOfLatestToast());

        CommonUtils.startWebRtc(activity, "abc", "S1", "123");
        // Without RECORD_AUDIO the call only requests it: one permission-request intent and no web
        // view activity.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CommonUtils.startWebRtc(activity, "test-abc", "S1", "123");
        // A test- prefix on the account selects the test WebRTC host and is stripped from the
        // account parameter.
        assertEquals("https://webrtc-ceshi.im-cloud.example/clientPhone?account=abc&serviceNo=S1&fromCID=123&sdk_version=1.3.8",
                shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        CommonUtils.startWebRtc(activity, "abc", "S1", "123");
        // Without the prefix the production host is used.
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("url")
                .startsWith("https://webrtc.im-cloud.example/clientPhone?account=abc&"));
        // Only the first call, with the invalid ID, showed a toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
