/* Stand-in for the video SDK's device probe (the SDK is not rebuilt here): reads the device from
 * Build, the codec list, the audio outputs, the display and the package manager. */
package com.telvanex.voplayer;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.DisplayMetrics;

public class VOSystemInfoRetriever {

    /** Returns null when context is null. */
    public static VOSystemInfo getSystemInfo(Context context) {
        if (context == null) {
            return null;
        }
        VOSystemInfo info = new VOSystemInfo();
        info.androidVersion = Build.VERSION.SDK_INT;
        info.deviceModel = Build.MODEL;
        info.deviceBrand = Build.BRAND;
        info.devicePlatform = Build.BOARD;
        info.osArch = System.getProperty("os.arch");

        for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (codec.isEncoder()) {
                continue;
            }
            for (String type : codec.getSupportedTypes()) {
                if (info.codecName == null && "video/avc".equalsIgnoreCase(type)) {
                    info.codecName = codec.getName();
                    int[] formats = codec.getCapabilitiesForType(type).colorFormats;
                    info.codecColorFormat = formats != null && formats.length > 0 ? formats[0] : 0;
                } else if (info.codecNameAC3 == null && "audio/ac3".equalsIgnoreCase(type)) {
                    info.codecNameAC3 = codec.getName();
                } else if (info.codecNameEC3 == null && "audio/eac3".equalsIgnoreCase(type)) {
                    info.codecNameEC3 = codec.getName();
                }
            }
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                for (int count : device.getChannelCounts()) {
                    info.audioChannels = Math.max(info.audioChannels, count);
                }
                int[] encodings = device.getEncodings();
                if (encodings.length > 0) {
                    int[] all = new int[info.audioEncodings.length + encodings.length];
                    System.arraycopy(info.audioEncodings, 0, all, 0, info.audioEncodings.length);
                    System.arraycopy(encodings, 0, all, info.audioEncodings.length, encodings.length);
                    info.audioEncodings = all;
                }
            }
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        info.screenWidth = metrics.widthPixels;
        info.screenHeight = metrics.heightPixels;

        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        info.isTV = uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;

        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            info.isAOSP = false;
        } catch (PackageManager.NameNotFoundException e) {
            info.isAOSP = true;
        }
        return info;
    }
}
