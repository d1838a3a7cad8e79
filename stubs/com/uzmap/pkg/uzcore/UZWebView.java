// Stand-in for the hybrid-app engine's web view, which can't be had: it only carries the Activity
// that the engine's page runs in, so that modules built on it can reach their context.
package com.uzmap.pkg.uzcore;

import android.app.Activity;

public class UZWebView {

    private final Activity activity;

    public UZWebView(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
