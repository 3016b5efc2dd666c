/*
 * Static helpers for listing a directory and for writing and reading whole files or assets as
 * text. Write and read failures are printed and swallowed rather than thrown: the writers simply
 * stop and the readers return null.
 */
package app.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileUtils {

  /**
   * Returns an empty list when the path is missing or is not a directory, because listFiles gives
   * null in that case.
   */
  public static List<File> listFiles(String path) {
    List<File> f = new ArrayList<>();

    File dir = new File(path);

    if (dir.exists()) {
      File[] files = dir.listFiles();
      if (files != null) {
        try {
          Collections.addAll(f, files);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    return f;
  }

  public static void writeFile(File file, String text) {
    FileUtils.writeFileWithMode(file, text, false);
  }

  /**
   * When _app is true the text is appended, and when false the file is truncated first. A null
   * file writes nothing, and the text is encoded in the platform default charset.
   */
  public static void writeFileWithMode(File file, String text, boolean _app) {
    FileOutputStream os = null;
    if (file != null) {

      file.exists();

      try {
        os = new FileOutputStream(file, _app);
        os.write(text.getBytes());
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        // Flushes and closes the stream whenever it was opened, even after a failed write.
        if (os != null) {
          try {
            os.flush();
            os.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /** Reads the stream whole as UTF-8 text and closes it, also when the read fails. */
  private static String readAll(InputStream is) throws IOException {
    try {
      byte[] buffer = new byte[is.available()];
      is.read(buffer);
      return new String(buffer, "UTF-8");
    } finally {
      is.close();
    }
  }

  /**
   * Returns the file's text, or null if the file cannot be opened or read.
   */
  public static String readFile(String path) {
    String text = null;

    try {
      File file = new File(path);
      FileInputStream is = new FileInputStream(file);
      text = readAll(is);

    } catch (IOException e) {
      e.printStackTrace();
    }

    return text;
  }

  /**
   * Works like readFile, but opens the named file from the app's assets through the given Context.
   */
  public static String readAsset(Context context, String filename) {
    String text = null;

    try {
      InputStream is = context.getAssets().open(filename);
      text = readAll(is);

    } catch (IOException e) {
      e.printStackTrace();
      text = null;
    }

    return text;
  }

}
