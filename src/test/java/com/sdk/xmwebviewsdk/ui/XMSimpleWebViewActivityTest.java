/*
 * Launches XMSimpleWebViewActivity under Robolectric with different intent extras and inspects the
 * view tree it builds in code. The content view's first child is the activity's vertical root,
 * which holds the title bar and then the WebView. The WebView's shadow exposes the last loaded URL
 * and the installed chrome client. The tests call that client directly to simulate title and
 * permission events.
 */
package com.sdk.xmwebviewsdk.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XMSimpleWebViewActivityTest {

    @Test
    public void loadsTheUrlUnderATitleBarInTheThemeColoursAndGrantsTheMicrophone() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), XMSimpleWebViewActivity.class)
                .putExtra("url", "https://node-a.im-cloud.example/chat")
                .putExtra("isShowTitle", true)
                .putExtra("themeColor", "#3366FF")
                .putExtra("themeFontColor", "#FFFFFF");
        XMSimpleWebViewActivity activity = Robolectric.buildActivity(XMSimpleWebViewActivity.class, intent).setup().get();
        // The root is the single child the activity set as its content view; its children are
        // counted from the top.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        TextView title = (TextView) root.getChildAt(0);
        WebView webView = (WebView) root.getChildAt(1);

        assertEquals("https://node-a.im-cloud.example/chat", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The background is read as a ColorDrawable, which setBackgroundColor installs.
        assertEquals(Color.parseColor("#3366FF"), ((ColorDrawable) title.getBackground()).getColor());
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "客服");
        assertEquals("客服", title.getText().toString());

        // A one-slot array lets the anonymous request record what grant received.
        String[] granted = new String[1];
        shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return null; }
            public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { granted[0] = resources[0]; }
            public void deny() { }
        });
        // The request asked only for audio capture, and exactly that is granted.
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, granted);
    }

    @Test
    public void withoutTitleOnlyTheWebViewShows() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), XMSimpleWebViewActivity.class)
                .putExtra("url", "https://webrtc.im-cloud.example/clientPhone");
        XMSimpleWebViewActivity activity = Robolectric.buildActivity(XMSimpleWebViewActivity.class, intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Only the WebView is added.
        assertEquals(1, root.getChildCount());
        assertEquals("https://webrtc.im-cloud.example/clientPhone", shadowOf((WebView) root.getChildAt(0)).getLastLoadedUrl());
    }
}
