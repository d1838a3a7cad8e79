/*
 * Builds a real Activity under Robolectric and puts the licence-plate keyboard module on a
 * UZWebView carrying it. It opens the keyboard with empty arguments, printing each answer, then
 * presses five keys on the view found by R.id.keyboard_view. Finally it hides the module, prints
 * whether that view is still shown, and closes it.
 */
package examples;

import android.app.Activity;
import android.inputmethodservice.KeyboardView;

import com.caldato.licencekeyboard.R;
import com.caldato.licencekeyboard.UzLicencePlateKeyboard;
import com.caldato.licencekeyboard.UzLicencePlateKeyboardTest;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Plays the engine: opens the licence-plate keyboard, presses a few keys, hides and closes it. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UzLicencePlateKeyboard module = new UzLicencePlateKeyboard(new UZWebView(activity));
        module.jsmethod_open(new UZModuleContext(new JSONObject(), (ret, delete) -> System.out.println("open answers " + ret)));

        KeyboardView view = activity.findViewById(R.id.keyboard_view);
        // Keys are given by their label text, and each is handed with the view to the
        // UzLicencePlateKeyboardTest helper.
        for (String key : new String[] {"京", "ABC", "A", "1", "删除"}) {
            UzLicencePlateKeyboardTest.press(view, key);
        }
        // hide and close get null as their call context, so nothing here can receive an answer
        // from them.
        module.jsmethod_hide(null);
        System.out.println("after hide, keyboard visible: " + view.isShown());
        module.jsmethod_close(null);
    }
}
