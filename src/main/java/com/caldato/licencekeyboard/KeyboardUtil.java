/*
 * Wraps one KeyboardView found in a caller-supplied layout and acts as its action listener. The
 * view calls onKey, which either swaps the view's keyboard or turns the key code into text for the
 * registered ClickListener. Both keyboards are loaded once in the constructor and kept, so
 * toggling only swaps references and never reloads the XML. Visibility is the only other state and
 * is read straight from the view, so isShow always agrees with showKeyboard and hideKeyboard.
 */
package com.caldato.licencekeyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

/**
 * The licence-plate keyboard in the layout's keyboard view: province abbreviations on one
 * keyboard, digits and capital letters on the other. The mode key switches between them; every
 * other key reaches the ClickListener, the delete key as "delete".
 */
public class KeyboardUtil implements KeyboardView.OnKeyboardActionListener {

    /**
     * A single method carries both typed text and the delete command, so a receiver must check for
     * that literal before appending.
     */
    public interface ClickListener {
        void onClickListener(String data);
    }

    private final Context context;
    private final RelativeLayout layout;
    private final KeyboardView keyboardView;
    private final Keyboard provinceKeyboard;
    private final Keyboard letterKeyboard;
    /**
     * Null until setOnClickListener is called; key presses before that are dropped, not queued.
     */
    private ClickListener clickListener;

    /**
     * The layout must contain a view with id keyboard_view; otherwise findViewById returns null
     * and the setKeyboard call below throws.
     */
    public KeyboardUtil(Context context, RelativeLayout layout) {
        this.context = context;
        this.layout = layout;
        provinceKeyboard = new Keyboard(context, R.xml.keyboard_province);
        letterKeyboard = new Keyboard(context, R.xml.keyboard_letters);
        keyboardView = layout.findViewById(R.id.keyboard_view);
        keyboardView.setKeyboard(provinceKeyboard);
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyboardActionListener(this);
    }

    public void setOnClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public boolean isShow() {
        return keyboardView.getVisibility() == View.VISIBLE;
    }

    public void showKeyboard() {
        keyboardView.setVisibility(View.VISIBLE);
    }

    public void hideKeyboard() {
        keyboardView.setVisibility(View.GONE);
    }

    /**
     * Closes the system soft keyboard for the window this layout is in; the custom keyboard's own
     * visibility is left unchanged.
     */
    public void hideSoftInputMethod() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(layout.getWindowToken(), 0);
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // The mode key toggles by reference comparison, installing whichever keyboard is not
        // current; it never reaches the listener.
        if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE) {
            keyboardView.setKeyboard(keyboardView.getKeyboard() == provinceKeyboard ? letterKeyboard : provinceKeyboard);
        } else if (clickListener != null) {
            // Any other code is cast to char, so each key's code must be its character's code
            // point within the BMP; for example code 66 arrives as "B".
            clickListener.onClickListener(primaryCode == Keyboard.KEYCODE_DELETE ? "delete" : String.valueOf((char) primaryCode));
        }
    }

    /**
     * The remaining callbacks are required by the interface and do nothing, so text keys and
     * swipes produce no output.
     */
    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
}
