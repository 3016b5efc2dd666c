/*
 * Keeps process-wide HTTP settings in static fields that the package reads through synchronized
 * accessors; MsaHttpClient reads them only while constructing its clients.
 */
package app.http;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;

public class HttpConfig {

    private static String certificatePath;
    private static List<String> trustedHosts = new ArrayList<>();
    private static List<String> headers = new ArrayList<>();
    public static final MediaType MEDIA_TYPE = MediaType.parse("text/x-markdown; charset=utf-8");

    /**
     * Used by MsaHttpClient as the pool's idle-connection count.
     */
    private static int maxIdleConnections = 20;

    /**
     * In seconds; serves as both the pool's keep-alive and the connect timeout.
     */
    private static long timeout = 15;

    private static String userAgent;

    private static boolean useDefaultClient = false;

    static synchronized String getCertificatePath(){
        return certificatePath;
    }

    static synchronized void setCertificatePath(String certificatePath){
        HttpConfig.certificatePath = certificatePath;
    }

    static synchronized void setCertPath(String certPath){ setCertificatePath(certPath); }

    static synchronized List<String> getTrustedHosts(){
        // Returns a copy, so edits to the result never touch the shared list.
        return new ArrayList<>(HttpConfig.trustedHosts);
    }

    static synchronized List<String> getHeaders(){
        return new ArrayList<>(HttpConfig.headers);
    }

    static synchronized int getMaxIdleConnections(){ return maxIdleConnections; }

    static synchronized long getTimeout(){ return timeout; }

    static synchronized String getUserAgent() { return userAgent;}

    /**
     * Read on every MsaHttpClient.getClient call to choose between its default and certificate
     * clients.
     */
    public static boolean isUseDefaultClient() {
        return useDefaultClient;
    }
}
