/*
 * Exposes a licence plate keyboard to the hosting web view through its jsmethod_ entry points.
 * Open inflates a full-screen RelativeLayout, inserts it into the current window, wraps it in a
 * KeyboardUtil and shows it. Show and hide toggle visibility, while close and onClean hide the
 * keyboard and remove the layout from its parent. Every call other than open does nothing until
 * open has built keyboardUtil, and key presses are reported to the context of the open call that
 * built it.
 */
package com.caldato.licencekeyboard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class UzLicencePlateKeyboard extends UZModule {

    /**
     * Set only in initView and left in place after close; close and onClean use it only when
     * keyboardUtil is non-null, so it always names the layout currently in the window.
     */
    private RelativeLayout mKeyboardLayout;
    private KeyboardUtil keyboardUtil;


    public UzLicencePlateKeyboard(UZWebView webView) {
        super(webView);
    }


    public void jsmethod_open(final UZModuleContext moduleContext) {
        initView(moduleContext);
    }

    public void jsmethod_close(final UZModuleContext moduleContext) {
        if (keyboardUtil != null) {
            if (keyboardUtil.isShow()) {
                // Hidden before removal so KeyboardUtil's shown state is cleared along with the
                // view.
                keyboardUtil.hideKeyboard();
            }
            // Removing the layout and dropping the reference makes the next open insert a new
            // layout and build a new KeyboardUtil with a new listener.
            ((ViewGroup) mKeyboardLayout.getParent()).removeView(mKeyboardLayout);
            keyboardUtil = null;
        }

    }

    public void jsmethod_show(final UZModuleContext moduleContext) {
        if (keyboardUtil != null) {
            keyboardUtil.showKeyboard();
        }


    }

    public void jsmethod_hide(final UZModuleContext moduleContext) {
        // Skips the call when the keyboard is already hidden or open has not run yet.
        if (keyboardUtil != null && keyboardUtil.isShow()) {
            keyboardUtil.hideKeyboard();
        }
    }

    @Override
    protected void onClean() {
        super.onClean();
        // Same teardown as close, so a cleaned module leaves no keyboard layout in the window.
        if (keyboardUtil != null) {
            if (keyboardUtil.isShow()) {
                keyboardUtil.hideKeyboard();
            }
            ((ViewGroup) mKeyboardLayout.getParent()).removeView(mKeyboardLayout);
            keyboardUtil = null;
        }
    }


    /**
     * The layout and KeyboardUtil are made only once until close, so later opens reuse the first
     * layout and listener.
     */
    private void initView(final UZModuleContext moduleContext) {
        if (keyboardUtil == null) {
            mKeyboardLayout = (RelativeLayout) View.inflate(context(), R.layout.activity_main, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            insertViewToCurWindow(mKeyboardLayout, params);

            keyboardUtil = new KeyboardUtil(context(),mKeyboardLayout);
            // Each key press sends a JSON result such as {"clickListener": data} through the same
            // open context, so one open call can receive many results.
            keyboardUtil.setOnClickListener(new KeyboardUtil.ClickListener() {
                @Override
                public void onClickListener(String data) {
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("clickListener", data);
                        moduleContext.success(ret, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            keyboardUtil.hideSoftInputMethod();
            keyboardUtil.showKeyboard();
        } else {
            // A repeated open only shows the keyboard again; key presses still go to the first
            // open's callback.
            keyboardUtil.showKeyboard();
        }

    }
}
