/* Stand-in for the video SDK's rights store reader (a DRM client is not rebuilt here): the JSON
 * object (hex content id -> hex keyset id) kept in a file of the app's files folder, as
 * VOBaseMediaDrmAgent.storeKey writes it. A missing file is an empty store; an unreadable one or one
 * that is not JSON gives null. */
package com.telvanex.drm.impl;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class RightsStore {
    public static JSONObject load(Context context, String fileName) {
        if (context == null || fileName == null) {
            return null;
        }
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) {
            return new JSONObject();
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
