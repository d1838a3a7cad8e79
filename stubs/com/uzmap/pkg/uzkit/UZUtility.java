// Small working replacement for the hybrid-app engine's UZUtility, which can't be had: only the
// three methods the modules call.
package com.uzmap.pkg.uzkit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UZUtility {

    public static InputStream guessInputStream(String path) throws IOException {
        return new FileInputStream(path);
    }

    /** "#RGB", "#ARGB", "#RRGGBB", "#AARRGGBB" or a colour name, as an Android colour int. */
    public static int parseCssColor(String css) {
        String color = css.trim();
        if (color.startsWith("#") && color.length() <= 5) {
            StringBuilder full = new StringBuilder("#");
            for (int i = 1; i < color.length(); i++) {
                full.append(color.charAt(i)).append(color.charAt(i));
            }
            color = full.toString();
        }
        return Color.parseColor(color);
    }

    /** The decoded picture, or null when there is none at path. */
    public static Bitmap getLocalImage(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
