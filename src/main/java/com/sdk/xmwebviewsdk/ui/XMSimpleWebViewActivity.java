/*
 * Builds its layout in code rather than from XML: a vertical LinearLayout with an optional title
 * TextView above a WebView that fills the rest. All configuration comes from intent extras read
 * once in onCreate. The page's title and its permission requests come back through the
 * WebChromeClient.
 */
package com.sdk.xmwebviewsdk.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sdk.xmwebviewsdk.utils.HollySDKCommonUtils;

/**
 * Shows the chat page at the extra "url". With "isShowTitle", a title bar in "themeColor" shows
 * the page's title in "themeFontColor". The voice-call page's microphone request is granted.
 */
public class XMSimpleWebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The title view is created even when it is not added, so onReceivedTitle always has a
        // target.
        final TextView title = new TextView(this);
        if (getIntent().getBooleanExtra("isShowTitle", false)) {
            // Colours are parsed only under the title flag, so a launch without a title needs no
            // colour extras; with the flag set, both extras must parse.
            title.setBackgroundColor(Color.parseColor(getIntent().getStringExtra("themeColor")));
            title.setTextColor(Color.parseColor(getIntent().getStringExtra("themeFontColor")));
            title.setTextSize(18);
            title.setGravity(Gravity.CENTER);
            // 48 dp converted to pixels for the current density.
            root.addView(title, LinearLayout.LayoutParams.MATCH_PARENT, HollySDKCommonUtils.dpToPx(this, 48));
        }
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                title.setText(pageTitle);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Grants exactly the resources requested, whatever they are.
                request.grant(request.getResources());
            }
        });
        // Height 0 with weight 1 gives the WebView all the space left below the title.
        root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
