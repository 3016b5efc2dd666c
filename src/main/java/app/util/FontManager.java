/*
 * Loads a fixed set of typefaces from assets and hands them out by their index in fontPaths.
 * loadFonts must run before applyFont or getFont; until then, applyFont does nothing and getFont
 * returns null.
 */
package app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class FontManager {

  private static String[] fontPaths;
  private static boolean loaded;
  private static Typeface[] fonts;


  static {
    // The array position is the font number callers pass: 0 is the first path and 6 is the last.
    FontManager.fontPaths = new String[] {
        "font/NeoTech.otf",
        "font/NeoTech-Light.otf",
        "font/NeoTech-Medium.otf",
        "font/Lato-Regular.ttf",
        "font/Lato-Light.ttf",
        "font/Lato-Black.ttf",
        "font/GE SS Two Etisalat.otf" };
    FontManager.loaded = false;
  }


  public static void loadFonts(Context context) {
    FontManager.fonts = new Typeface[FontManager.fontPaths.length];

    for (int i = 0; i < FontManager.fonts.length; i++) {
      FontManager.fonts[i] = Typeface.createFromAsset(context.getAssets(), FontManager.fontPaths[i]);
    }

    FontManager.loaded = true;
  }

  public static void applyFont(TextView view, int number) {

    if (FontManager.loaded == false) {
      return;
    }

    // A number outside 0 to 6 throws ArrayIndexOutOfBoundsException, here and in getFont.
    Typeface face = FontManager.fonts[number];

    view.setTypeface(face);
  }

  public static Typeface getFont(int number) {

    if (FontManager.loaded == false) {
      return null;
    }

    return FontManager.fonts[number];
  }


}
