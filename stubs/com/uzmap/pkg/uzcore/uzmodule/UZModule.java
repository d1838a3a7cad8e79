// Stand-in for the hybrid-app engine's module base class, which can't be had: it gives a module
// its context and puts its views over the current Activity's window.
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

    protected Context mContext;

    public UZModule(UZWebView webView) {
        mContext = webView.getActivity();
    }

    public Context context() {
        return mContext;
    }

    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params) {
        ((Activity) mContext).addContentView(view, params);
    }

    /** Called by the engine when the page goes away. */
    protected void onClean() {
    }
}
