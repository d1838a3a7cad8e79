package examples;

import android.app.Activity;
import android.inputmethodservice.KeyboardView;

import com.caldato.licencekeyboard.R;
import com.caldato.licencekeyboard.UzLicencePlateKeyboard;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.lang.reflect.Method;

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
        Method listener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        listener.setAccessible(true);
        KeyboardView.OnKeyboardActionListener keys = (KeyboardView.OnKeyboardActionListener) listener.invoke(view);
        for (int code : new int[] {'京', -2, 'A', '1', -5}) {
            keys.onKey(code, new int[] {code});
        }
        module.jsmethod_hide(null);
        System.out.println("after hide, keyboard visible: " + view.isShown());
        module.jsmethod_close(null);
    }
}
