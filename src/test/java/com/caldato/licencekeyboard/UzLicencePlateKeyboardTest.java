/*
 * Robolectric tests of the plate-keyboard module through its jsmethod_ entry points. Each open
 * gets a UZModuleContext whose callback records the clickListener field of every answer. Keys are
 * pressed by calling the listener that the KeyboardView holds, so the module's own wiring is
 * exercised. The helpers locate the newest layout added under the activity's content view.
 */
package com.caldato.licencekeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.view.ViewGroup;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UzLicencePlateKeyboardTest {

    private Activity activity;
    private UzLicencePlateKeyboard module;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A fresh activity and module for each test, so added layouts never carry over between
        // tests.
        module = new UzLicencePlateKeyboard(new UZWebView(activity));
    }

    static UZModuleContext call(List<String> answers) {
        return new UZModuleContext(new JSONObject(), (ret, delete) -> {
            // Every answer must arrive with delete false; a true value fails the test inside the
            // callback.
            assertFalse(delete);
            answers.add(ret.optString("clickListener"));
        });
    }

    /** The keyboard view of the layout that the last open inserted. */
    static KeyboardView lastKeyboardView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Assumes the newest layout is the content view's last child and that it contains
        // keyboard_view.
        return content.getChildAt(content.getChildCount() - 1).findViewById(R.id.keyboard_view);
    }

    /** Presses the key with this label through the keyboard view's own listener. */
    public static void press(KeyboardView view, String label) throws Exception {
        // The getter is not public, hence reflection; if it were renamed, every press would fail
        // with NoSuchMethodException.
        Method listener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        listener.setAccessible(true);
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            // Only keys of the keyboard currently shown are searched, so a letter key is found
            // only after the mode key has switched keyboards.
            if (label.equals(key.label.toString())) {
                ((KeyboardView.OnKeyboardActionListener) listener.invoke(view)).onKey(key.codes[0], key.codes);
                return;
            }
        }
        throw new AssertionError("no key " + label);
    }

    @Test
    public void openShowsTheKeyboardAndReportsEveryKeyToTheOpenCall() throws Exception {
        List<String> answers = new ArrayList<>();
        module.jsmethod_open(call(answers));
        KeyboardView view = lastKeyboardView(activity);
        assertEquals(View.VISIBLE, view.getVisibility());

        // Seven presses give five answers: the two mode-switch presses (ABC and 省份) switch
        // keyboards without an answer, and 删除 arrives as "delete".
        press(view, "粤");
        press(view, "ABC");
        press(view, "B");
        press(view, "7");
        press(view, "删除");
        press(view, "省份");
        press(view, "京");
        assertEquals(Arrays.asList("粤", "B", "7", "delete", "京"), answers);
    }

    @Test
    public void hideShowCloseAndOnCleanChangeTheKeyboard() throws Exception {
        ViewGroup content = activity.findViewById(android.R.id.content);
        int layouts = content.getChildCount();
        List<String> first = new ArrayList<>();
        module.jsmethod_open(call(first));
        module.jsmethod_open(call(first));
        // A second open while one is showing adds no second layout.
        assertEquals(layouts + 1, content.getChildCount());
        KeyboardView firstView = lastKeyboardView(activity);
        module.jsmethod_hide(null);
        assertEquals(View.GONE, firstView.getVisibility());
        module.jsmethod_show(null);
        assertEquals(View.VISIBLE, firstView.getVisibility());
        module.jsmethod_close(null);
        // close hides the view and removes its layout; a later show does not bring that view back.
        assertEquals(View.GONE, firstView.getVisibility());
        assertEquals(layouts, content.getChildCount());
        module.jsmethod_show(null);
        assertEquals(View.GONE, firstView.getVisibility());

        List<String> second = new ArrayList<>();
        module.jsmethod_open(call(second));
        KeyboardView secondView = lastKeyboardView(activity);
        // An open after close builds a new view, and its keys go only to the new callback, so the
        // first list stays empty.
        assertNotSame(firstView, secondView);
        assertEquals(View.VISIBLE, secondView.getVisibility());
        press(secondView, "沪");
        assertEquals(Arrays.asList("沪"), second);
        assertEquals(0, first.size());

        // onClean hides the current keyboard and removes its layout, as close does.
        module.onClean();
        assertEquals(View.GONE, secondView.getVisibility());
        assertEquals(layouts, content.getChildCount());
    }
}
