/* Stand-in for the video SDK's Verimatrix agent (a DRM client is not rebuilt here): one per process,
 * it keeps the boot address, company name and offline mode it is given, and hands the boot address
 * and company name on as the values that VODownloader passes to its native side. No Verimatrix
 * client is present, so it has no version. */
package com.telvanex.drm.impl;

import android.content.Context;

import com.telvanex.drm.VOVerimatrixAgent;

public class VerimatrixAgent implements VOVerimatrixAgent {
    private static VerimatrixAgent instance;

    private String bootAddress;
    private String companyName;
    private boolean offlineMode;

    private VerimatrixAgent() {
    }

    public static synchronized VerimatrixAgent getInstance(Context context) {
        if (instance == null) {
            instance = new VerimatrixAgent();
        }
        return instance;
    }

    @Override
    public void setBootAddress(String bootAddress) {
        this.bootAddress = bootAddress;
    }

    @Override
    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    @Override
    public void setOfflineMode(boolean offline) {
        this.offlineMode = offline;
    }

    @Override
    public String getVersion() {
        return null;
    }

    /** The boot server ("ip:port"), or null when none was set. */
    public String getVerimatrixValue() {
        return bootAddress;
    }

    /** The company name, or null when none was set. */
    public String getCustomValue() {
        return companyName;
    }
}
