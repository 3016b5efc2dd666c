/*
 * Wraps a native engine that downloads one media stream into local storage, serves it through a
 * local URL, and reports progress, info and errors back to Java listeners. A caller constructs it
 * with a context and media id, registers the prepared, error and info listeners, sets a root path
 * and data source, calls asyncPrepare, and calls start once onPrepared arrives. Native code posts
 * events through a static method that holds only a weak reference, and a Handler bound to a looper
 * chosen at construction dispatches them by message code to the listeners. The playing and paused
 * flags are shared by start, stop, reset, the handler and a one-second poll timer, which stops and
 * restarts the native download as the network constraint fails or holds again. The license path,
 * application context and asset-extraction flag are static, so every instance in the process
 * shares them, and most native steps are skipped when the native library did not load.
 */
package com.telvanex.vodownloader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telvanex.common.VOLibraryLoader;
import com.telvanex.common.VOSSLManager;
import com.telvanex.common.VOUtils;
import com.telvanex.drm.VOPlayreadyAgent;
import com.telvanex.drm.VOVerimatrixAgent;
import com.telvanex.drm.VOViaccessAgent;
import com.telvanex.drm.VOWidevineAgent;
import com.telvanex.drm.impl.DrmAgent;
import com.telvanex.drm.impl.EmbeddedDrmAgent;
import com.telvanex.drm.impl.VerimatrixAgent;
import com.telvanex.exceptions.VOException;
import com.telvanex.exceptions.VOStatusCode;
import com.telvanex.voplayer.VOPlaybackSessionReport;
import com.telvanex.voplayer.VOPlayer;
import com.telvanex.voplayer.VOSystemInfo;
import com.telvanex.voplayer.VOSystemInfoRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;

/**
 * Each instance drives one native download session, and the native side marks that session as live
 * through a long field it writes into this object.
 */
public class VODownloader
{
    // error events
    public final static int DOWNLOADER_ERROR_UNKNOWN                           = 200;  // unclassified error
    /**
     * Error codes reach Java as arg1 of message 200 and are handed to onError as its what
     * argument. start() also raises 215 itself when the network constraint is not met.
     */
    public final static int DOWNLOADER_ERROR_NETWORK_BROKEN                    = 201;  // network broken
    public final static int DOWNLOADER_ERROR_NOMORESPACE                       = 202;  // no more space available
    public final static int DOWNLOADER_ERROR_VERSION_UNSUPPORTED               = 203;  // protocol version is unsupported
    public final static int DOWNLOADER_ERROR_LIVE_UNSUPPORTED                  = 204;  // downloading live contents is not supported
    public final static int DOWNLOADER_ERROR_BAD_URL                           = 205;  // stream url is malformed
    public final static int DOWNLOADER_ERROR_CACHEALLOWFLAG_NO                 = 206;  // stream does not allow download
    public final static int DOWNLOADER_ERROR_OFFLINE_NOT_ALLOWED               = 212;  // offline not allowed
    public final static int DOWNLOADER_ERROR_DOWNLOAD_NETWORK_CONSTRAINT_NOT_VERIFIED = 215;  // network type does not comply with setDownloadNetworkConstraint() request
    public final static int DOWNLOADER_ERROR_SECURITY                          = 216;  // security issue
    public final static int DOWNLOADER_ERROR_DOWNLOAD_NETWORK_SSL_ERROR        = 217;  // SSL error during download

    // info events
    public final static int DOWNLOADER_INFO_UNKNOWN                            = 100;  // uncategorized event
    /**
     * Info codes reach Java as arg1 of message 100 and go to onInfo unchanged. The poll timer
     * posts 101 and 102 itself, and 104 is the one code that makes the handler clear the playing
     * flag.
     */
    public final static int DOWNLOADER_INFO_NETWORK_DOWN                       = 101;  // download paused due to network down
    public final static int DOWNLOADER_INFO_NETWORK_BACK                       = 102;  // download restarted after network came back
    public final static int DOWNLOADER_INFO_DOWNLOAD_PROGRESS                  = 103;  // download progress
    public final static int DOWNLOADER_INFO_DOWNLOAD_COMPLETED                 = 104;  // download completed
    public final static int DOWNLOADER_INFO_LOWSPACE                           = 105;  // available space on device is low
    public final static int DOWNLOADER_INFO_DOWNLOAD_SPEED                     = 106;  // download speed
    public final static int DOWNLOADER_INFO_OFFLINE_NOT_ALLOWED                = 107;  // offline not allowed
    public final static int DOWNLOADER_INFO_OFFLINE_KEYS_RENEWAL_STARTED       = 108;  // offline keys renewal started
    public final static int DOWNLOADER_INFO_OFFLINE_KEYS_RENEWAL_COMPLETED     = 109;  // offline keys renewal completed
    public final static int DOWNLOADER_INFO_OFFLINE_KEYS_RENEWAL_INTERRUPTED   = 110;  // offline keys renewal interrupted
    public final static int DOWNLOADER_INFO_FRAGMENT_SKIPPED                   = 111;  // one fragment has been skipped

    /**
     * Runs the native class-level setup only when VOLibraryLoader reports the library as loaded.
     * The result is kept in libraryLoaded so that later methods can skip native calls.
     */
    static
    {
        // The assignment inside the condition stores the loader's answer in the static field
        // before it is tested.
        if ((libraryLoaded = VOLibraryLoader.isLibraryLoaded()) == true)
        {
            RjFCMDk0NDhFNjI4NEY4MDhEMTI2MjM0Nzc4M0ZEQTY();
        }
    }

    // native library initialisation
    private static final  native void RjFCMDk0NDhFNjI4NEY4MDhEMTI2MjM0Nzc4M0ZEQTY();

    // native setup: weak reference, cache path, media id
    private final     native void QkUwRDExN0FDRjk4NDA3N0FGMzM1MjgyNEYwMEY1MTE(Object weakRef, String nativeCachePath, String nativeMediaId);
    // releases native listeners
    private           native void M0I5MTU0MTJDQTQxNEQ0MUI0M0ZDOUNERDVGRUJGMEY();
    // resets native playback
    private           native void RjFCMDk0NDhFNjI4NEY4MDhEMTI2MjM0Nzc4M0ZEQTY2();

 private      static native String   Q0ZGQkVGOUU4QjhDNERCQ0E0NUIyNDlEOTUwMTFGNDc();
 /**
  * Called by getDownloaderSessionReport, and only after the permission query below has returned
  * true.
  */
 private           native String   nativeDL_getDownloaderSessionReport();
 private           native boolean  nativeDL_isGetDownloaderSessionReportAllowed();
 /**
  * Queried by isNativeFlagDisabled with the static flagId. The inverted answer is passed to the
  * session report.
  */
 private      static native boolean  nativeDL_getFlagEnabled(int flagId);
 // enables or disables the DRM
 private           native void     QTBFNDM2QUNDMDkwNDg2QkE3M0JEQzUxMEZGRTVDMzA(boolean nativeCustomDrm);
 // sets the license path
 private           native void     MTkyN0UzQjNGRTA0NEUyM0FDNjkyRkQ1OENBMkU3QTY(String nativeLicensePath);

 // sets the data source
 private           native void     RjQwRDgxNUMyMzVCNDM4Qzk0QTIxM0QwNkVDOEY3NkM(String nativeUri);
 // sets the dolby support code
 private           native void     zRDhMzRDQ0IyMzM1ODhCQTRFN0KBQjhNTMQ5NDYBQjkw(int nativeDolbySupportCode);
 // starts the download
 private           native void     OERENkEwOTEwNUI4NDNGRThEQjIyNkE3ODJDNkRFMjI();
 // stops the download
 private           native void     MEJBRjFDNEFENjk4NEFDQkJDODdDMzNERTQyMzkxRDA();
 // resets the native state
 private           native void     MDQ0RkZDM0FEREI4NDg2Rjk3NzIxQ0YzNkUwREIwQ0Q();
 // deletes downloaded data
 private           native void     Q0QzRDRBMDVCNzBGNDU4Mzg2NEVBQjQ5RDQzOTE0RDg();
 // sets the local server url
 private           native void     Q0Q1Q0Y4MjZBMjg1NDgyMUE5MkMwMTZGNTcyRDk2Njg(String nativeServerUrl);
 // gets the local server url
 private           native String   QUU4ODExRTI2MEQxNEZDQTg5NTI2Q0ZGNzY4MDY3ODU();
 // gets the duration
 private           native int      NkRGRDcyRjI1Q0E2NDM0QTgxNTFCOTVBQTAzRDg0QTc();
 // gets the downloaded duration
 private           native int      QTM2NjRBMkE3Rjg2NDhEQTgxMEQ0ODYyNTQ0RDEzRTU();
 // gets the current bitrate
 private           native int      MzY0MzY2M0U2RTExNEIwNUIyMTA0NTJDMjI3N0FCOUU();
 // selects a quality by bitrate
 private           native void     QzlDNjQ4RUREQTQ2NDVBOEE0OTA0OURCQUFCOTg0RDA(int nativeBitrate);
 // selects a quality by index
 private           native void     QzlDNjQ4RUREQTQ2NDVBOEE0OTA0OURCQUFCOTg0RDAByIndex(int nativeIndex);
 // gets the number of qualities
 private           native int      QUVCQkMwQkRGOUZENEYwNTk0NjkzODQ5NTY3MzYyRkM();
 // gets the resolution of a quality
 private           native int[]    QzlCNjI1QkFFOUQ4NEZGQzk1MTZDNTg3Q0FEQ0UwOEM(int nativeIndex);
 // gets the bitrate of a quality
 private           native int      RUQzNkZEQzUwMTA2NDhEODlGNzA5MEU5OTFDM0U3NTk(int nativeIndex);

 // looks up a value for a track name
 private           native int      RjJGRDI2NkI0QjhGNEFEMDlDOEI1MTEzQkM3Q0JENEI(String name);
 // registers the prepared listener natively
 private           native void     RUUzM0NBNTY5QjMxNDRGNkJDNkRBNTgwOTFGQTAzRDA();
 // finishes the asynchronous prepare
 private           native void     NkNCNTcxNTk0NjcyNDYwNDlEQkM4QzMxMzM2MDExODQ();
 // registers the error listener natively
 private           native void     ODM2OTY2NkI4M0VDNDBCRkFDQzQwQjJFMzc2RDRGMTA();
 // registers the info listener natively
 private           native void     MDk4MjY1MDYzQzU1NDBGNDgzQ0I1Q0MzNzM0MDEzNzI();
 // applies the verimatrix custom value
 private           native void     QzU0NzBCRTZBMDVGNEU2RjlGRDA5MURDMTlGRTI2NTg(String nativeCustom);
 // applies the playready header value
 private           native void     OTVGMkRCRTFFNTY1NDVBNTg3QzI1NjNCRTFFNDlGOTg(String nativeHeader);
 // applies the playready http value
 private           native void     OEQwN0I2RTkyQTNFNEU4QUI1OUU5RkMzQTgzRTYxQzQ(String nativeHttp);
 // applies the playready drm value
 private           native void     ODBBNzAxNDg2MTc0NDc0Nzk2QjQ3QzczRTBFQzZGMEU(String nativeDrm);
 // applies the verimatrix value
 private           native void     M0UwMjlFRUY3RjVDNDk1OTg2Q0ZDMkEwRjUyMzUwMDQ(String nativeVerimatrix);
 // reports the network state
 private           native void     RjYzREFCNkM3NUMwNDY5Njg5NTdGREY1RTg5MTQyMUQK(String nativeIfType, String nativeSsid, String nativeIp);
 // reports the wifi state
 private           native void     MThGMTQ2RDg1NUYyNEZEODk5QTA0MkRFQTQwREE1MEIK(int nativeRssi, String nativeBssid, int nativeSpeed, int nativeFrequency, int nativePing);
 // sets the cache path
 private           native void     MUFFNjE5NDdDNTU1NEEzMDgzOURDQzRDQ0Y3QTU1QjI(String nativeCachePath);
 // resets the cache path
 private           native void     NTVDMzJENDIzMUExNEExMkI3Q0NDM0QzMjdCMDIzMDQ(String nativeCachePath);
 // sets the cookie
 private           native void     NjRBRkU1RDc0RkRGNDg1NUEyRjkwQTdFNzNBQUNEM0I(String nativeCookie);
 // sets the proxy
 private           native void     Mzc2MTcxQUQ3QUI1NEQ4Rjg0Q0IxRkRGMjAxNjg1QUE(String nativeHost, int nativePort, int nativeType, String nativeUserName, String nativePassword);
 private      static native EmptyHolder[] Q0NFNDQ4ODIxQkI3NEMzNEJDQ0UzODU1NTkwRkFFNTc(String nativeRootPath, String nativeCachePath);
 // sets the download root path
 private           native void     MkQ2Njc4QjgwM0JDNDlCNkIxNENFNEE0MTYyODZDOUQ(String nativeRootPath);
 // sets the minimum SSL version
 private           native void     TA0MEIKMTQTQwREE1Mg1NUYyNEZhGMTQ2RDkRFEODk5Q(int nativeMinSSLVersion);
 // sets the maximum number of running downloads
 private      static native void     NTM1ODhCQTRFN0Q5NDYzRDhBQjhBQjkwMzRDQ0IyMzMK(int max);

 // OfflineKeysRenewal
 private           native int      MjNDOTY0ODk3MkVDNENDQjgzOTEwRjNBNEQzNzJFMUU();
 private           native void     RDU4NTM0NjQ0RkQxNDNGM0JEREZDMDQ1QUE3MjgzMTU();

 // ignores the allow cache flag
 private           native void     MDEyNDI1RTREM0ExNDU1MDhBMUEzQjA5Qjk4MzMxM0E(boolean nativeFlag);

    /**
     * Set only by copyLicenseFile, and only after the asset has been fully copied, so a non-null
     * value names a file that was written at least once. The value is static and shared by all
     * instances, and setDataSource and reset push it to native again.
     */
    private static String licensePath = null;
    /**
     * Static and assigned only in initialize, and only when a non-null context is given and the
     * library is loaded. Network checks, the wifi thread, the DRM agents and asset extraction all
     * read it, so before that assignment they see null.
     */
    private static Context appContext = null;
    /**
     * A non-zero value marks the native session as set up. The handler drops every message while
     * this is 0L.
     */
    private long    m329t7p639082847842 = 0L;   // written by native code
    /**
     * Rejects a null or empty name before the native lookup. getAudioTracks calls this once per
     * track, so a single track with a null or empty name makes the whole getAudioTracks call throw
     * IllegalArgumentException.
     */
    private int lookupNativeIndex(String name)
    {
        if (name == null || name.equals("")) {
            throw new IllegalArgumentException("invalid parameter");
        }
        else
            return this.RjJGRDI2NkI0QjhGNEFEMDlDOEI1MTEzQkM3Q0JENEI(name);
    }

    // sets the client certificate
    private native void NzBFNzVGQzlENjE3NDY0RkE1NTlCRDVEODZGNDA0ODQ(String certificate,  int certFormat, String key, int keyFormat);
    // sets the CA certificate
    private native void N0NGN0REMjI0N0JCNDlDNEE3QTI4MTY2RTQ5ODNGREI(String certificate,      int certFormat);
    // sets the digest authentication
    private native void NjlBMDdDRUQ0QjQ1NEQ2NThCMjVBNjVDQjk1RUE1MkU(String username,  String password);
    // sets the http custom header
    private native void QzRDNzVENTA5MDdBNDY3Qjg2NjMyQUM4NUJEMEQxMEY(String header);
    // sets the audio tracks
    private native void MzIwRkIzNDYxNzAwNDM4OTg4QkNENzQyNzIyODYwNDk(String[] audioTracks);
    // gets the audio tracks
    private native /*AudioTrackInfo*/ Object[] NTY4QkIzNzZEMTAxNEYzNjhCN0Y1MDkwMDExQ0EyQUY();
    // sets the subtitle tracks
    private native void NDQ5MjFENkFBNkE2NEE4OEI1MDIyRDAwNUY4OTdCODA(String[] subTracks);
    // gets the subtitle tracks
    private native    /*SubtitleTrackInfo*/ Object[] MzE1RUQzQjZDRUNENDM0N0FBNzk2RURDQTNDQTdBNDA();

    private native void NjdEQTlCNkQ1MTBDNDZFNjk1MkY3QThGNzQzODlGNTU(int offlinekeysexpiration);
    // sets the AES offline keys expiration time
    private native void QjRGNjcxMTA3ODJFNEQ4QkE2OTVGNTU2NzQxNDJBNDM(int aesofflinekeysexpiration);
    // sets the license
    private native void MzRGMjVDMDgzNzI1NDZFMzg4MDgzMDdFOEU5ODRFMjM(Context context, String licensePath, boolean useAndroidX);

    /**
     * Static. Once it is true, every instance skips the copy for any later android_asset path,
     * even one naming a different asset directory, and receives the same tmpforqp directory.
     */
    private static boolean assetsExtracted = false;
    // Copies the "dc=" assets of an android_asset path to the files dir and returns the local path
    private String checkAssetsExtraction(Context context, String path)
    {
        String ret = path;

        // A null context also returns the path unchanged, because there is neither an asset
        // manager nor a files dir to use.
        if(path != null && path.contains("/android_asset/") && context != null)
        {
            File filesPath = context.getFilesDir();
            if(!assetsExtracted)
            {
                String assetPath = path.replaceAll("file:///android_asset/","");
                assetPath = assetPath.replaceAll("/android_asset/","");
                AssetManager assetManager;
                String[] to_list;
                try
                {
                    assetManager = context.getAssets();
                    int len = assetPath.length();
                    // AssetManager.list receives the directory name with its trailing slash
                    // removed. Entry names are then built by appending each entry to assetPath
                    // exactly as it was given.
                    String dirPath = assetPath;
                    if(len > 0 && assetPath.charAt(len-1) == '/')
                        dirPath = assetPath.substring(0,len-1);
                    to_list = assetManager.list(dirPath);
                } catch (IOException e)
                {
                    // Returning null here means applyCachePath hands null to native.
                    // assetsExtracted stays false, so a later call tries again.
                    return null;
                }
                // list returns an empty array for a plain file or a missing path. Nothing is
                // copied in that case, yet the flag is still set and the tmpforqp path is still
                // returned.
                if(to_list.length > 0) { // it's indeed a directory
                    for(String subAsset: to_list)
                    {
                        // Only entries whose names begin with the "dc=" prefix are copied; every
                        // other entry in the directory is ignored.
                        if (subAsset == null || !subAsset.startsWith("dc="))
                            continue;
                        try
                        {
                            InputStream in;
                            String fullname = assetPath+subAsset;
                            in = assetManager.open(fullname);

                            File outputfile = new File(filesPath.getAbsolutePath() + "/tmpforqp/" + subAsset);
                            // mkdir creates only the tmpforqp level, which is enough because the
                            // app files dir already exists as its parent.
                            outputfile.getParentFile().mkdir();
                            OutputStream out = new FileOutputStream(outputfile);
                            byte[] buffer = new byte[1024];
                            int read = 0;
                            // Copies in 1 KB chunks until read returns -1 at the end of the
                            // stream.
                            while ((read = in.read(buffer)) > 0)
                                out.write(buffer, 0, read);
                            out.close();
                            in.close();
                        } catch (IOException e)
                        {
                        }
                    }
                }
                // The flag is set even when some entries failed to copy, because failures inside
                // the loop are silently skipped.
                assetsExtracted = true ;
            }
            ret = filesPath.getAbsolutePath() + "/tmpforqp";
        }
        return ret;
    }

    /**
     * Must be called on the thread whose looper should receive the callbacks. The main looper is
     * used when that thread has no looper.
     */
    public VODownloader(Context context, String mediaId)
    {
        initialize(context,mediaId);
    }

    /**
     * Returns the id exactly as it was passed to the constructor, which may be null.
     */
    public String getMediaId()
    {
        return mediaId;
    }

    /**
     * Interface definition for a callback to be invoked when the media
     * source is ready.
     */
    public interface OnPreparedListener
    {
        /**
         * Called when the media source is ready.
         *
         * @param downloader the VODownloader that is ready
         */
        void onPrepared(VODownloader downloader);
    }

    private OnPreparedListener preparedListener = null;

    /**
     * Register a callback to be invoked when the media source is ready.
     *
     * @param listener the callback that will be run
     */
    public void setOnPreparedListener(OnPreparedListener listener)
    {
        // The listener is stored before the native registration, so native can post a prepared
        // event right away. asyncPrepare and reset both throw unless all three listeners are set.
        if(listener != null)      {
            this.preparedListener = listener;
            if(libraryLoaded) this.RUUzM0NBNTY5QjMxNDRGNkJDNkRBNTgwOTFGQTAzRDA();
        }
        else  {
            throw new IllegalArgumentException("listener == null");
        }
    }

    /**
     * Interface definition for a callback to be invoked when an error
     * has been encountered.
     *
     */
    public interface OnErrorListener
    {
        /**
         * Called to indicate an error.
         *
         * @param mp      the VODownloader the error pertains to
         * @param what    the type of error which has occurred
         * @param extra   an extra code, specific to the error.
         *
         * @return True if the method handled the error, false if it didn't.
         */
        boolean onError(VODownloader mp, int what, int extra);
    }

    private OnErrorListener errorListener = null;

    /**
     * Register a callback to be invoked when an error has been encountered.
     *
     * @param listener the callback that will be run
     */
    public void setOnErrorListener(OnErrorListener listener)
    {
        // Same pattern as the prepared listener: store it first, then register natively, but only
        // when the library is loaded.
        if(listener != null)
        {
            this.errorListener = listener;
            if(libraryLoaded) this.ODM2OTY2NkI4M0VDNDBCRkFDQzQwQjJFMzc2RDRGMTA();
        }
        else  {
            throw new IllegalArgumentException("listener == null");
        }
    }

    /**
     * Interface definition of a callback to be invoked to communicate some
     * info and/or warning about the download.
     *
     */
    public interface OnInfoListener
    {
        /**
         * Called to indicate an info or a warning.
         *
         * @param mp      the VODownloader the info pertains to.
         * @param what    the type of info or warning.
         * @param extra   an extra code, specific to the info.
         * @return True if the method handled the info, false if it didn't.
         */
        boolean onInfo(VODownloader mp, int what, int extra);
    }

    private OnInfoListener infoListener = null;

    /**
     * getDownloaderSessionReport
     *
     * @return : VODownloaderSessionReport object, or null if unavailable
     */
      public VODownloaderSessionReport getDownloaderSessionReport()
      {
        // Returns null when native does not allow a report, and also when the raw report has no
        // SES_SESSION_ID value or an empty one.
        if(nativeDL_isGetDownloaderSessionReportAllowed() == false)
          return null;
        VODownloaderSessionReport downloaderSessionReport = new VODownloaderSessionReport();
        downloaderSessionReport.rawReport = this.nativeDL_getDownloaderSessionReport();
        String session = (String) downloaderSessionReport.getValue("SES_SESSION_ID");
        if(session == null || session.length() == 0)
          downloaderSessionReport = null;

        return downloaderSessionReport;
      }

    /**
     * Register a callback to be invoked when an info/warning is available.
     *
     * @param listener the callback that will be run
     */
    public void setOnInfoListener(OnInfoListener listener)
    {
        // Stores the listener before registering natively. A null listener throws, so a listener
        // can be replaced but never cleared through this method.
        if(listener != null)
        {
            this.infoListener = listener;
            if(libraryLoaded) this.MDk4MjY1MDYzQzU1NDBGNDgzQ0I1Q0MzNzM0MDEzNzI();
        }
        else  {
            throw new IllegalArgumentException("listener == null");
        }
    }

    /**
     * start and a network-back tick set playing; a network-down tick sets paused; stop, reset,
     * release and error events clear both. No path in this class sets both flags to true at the
     * same time.
     */
    private boolean playing = false;
    private boolean paused  = false;

    /**
     * Dispatches by msg.what: 0 means prepared, 1 means report the network state, 100 means info
     * and 200 means error. Any other code is ignored.
     */
    private class CallbackHandler extends Handler
    {
        private VODownloader mVODownloader;

        public CallbackHandler(VODownloader dl, Looper looper)
        {
            super(looper);
            mVODownloader = dl;
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Messages are dropped while this field is 0L. It is only written by native code, so
            // events queued before it is set, or after it is cleared, never reach a listener.
            // Without the native library there is no such field to wait for.
            if(libraryLoaded && 0L == mVODownloader.m329t7p639082847842)
                return;
            switch(msg.what)
            {
                // Download completion clears playing first so that the completion event does not
                // restart the wifi monitor. Every other info event that arrives while downloading
                // restarts it, at most once every 10 s.
                case 100:
                    if(msg.arg1 == DOWNLOADER_INFO_DOWNLOAD_COMPLETED)
                        playing = false;
                    if(playing)
                        restartWifiMonitor();
                    if(infoListener != null)
                        infoListener.onInfo(mVODownloader, msg.arg1, msg.arg2);
                    break;
                // Both flags are cleared before the listener runs, so the listener sees a stopped
                // downloader. The poll timer keeps running, but it ignores its ticks while both
                // flags are false.
                case 200:
                    playing = false;
                    paused  = false;
                    if(errorListener != null)
                        errorListener.onError(mVODownloader, msg.arg1, msg.arg2);
                    break;
                case 0:
                    if(preparedListener != null)
                        preparedListener.onPrepared(mVODownloader);
                    break;
                // Native asks for this code. The handler answers by gathering the interface type,
                // SSID and IP and pushing them back to native.
                case 1:
                    reportNetworkState();
                    break;
            }
        }
    }

    /**
     * Static and incremented once per constructed instance, on whatever thread calls the
     * constructor.
     */
    private static int     instanceCount = 0;
    /**
     * Changed only by setDownloadRootPath, and only after the directory has proved writable.
     */
    private        String  rootPath = null;
    /**
     * The app files dir as an absolute path. It stays null if the context or getFilesDir was null.
     */
    private        String  cachePath = null;
    private        String  mediaId = null;

    /**
     * Set to null by releaseResources. After that, every posting site that checks for null drops
     * its event.
     */
    private        CallbackHandler eventHandler = null;
    private static boolean libraryLoaded;

    private VerimatrixAgent verimatrixAgent = null;
    private EmbeddedDrmAgent playreadyAgent = null;

    // lists the downloaded URLs under a root path
    private static native String[] JarSoAlignedMkQ1MjYzQjJCRkUzNDY2RUJEREJGMDcxQTU1QzUzQjE090500(String rootPath);

    /**
     * Rejects a null root before anything else and returns the native answer as is. It does not
     * check libraryLoaded.
     */
    public static String[] getDownloadedURLs(String rootPath)
    {
        if (rootPath == null)
        {
            throw new IllegalArgumentException("rootPath == null");
        }
        return JarSoAlignedMkQ1MjYzQjJCRkUzNDY2RUJEREJGMDcxQTU1QzUzQjE090500(rootPath);
    }

    /**
     * Returns null when VOPlayer throws VOException. Any other exception propagates to the caller.
     */
    public static String getUniqueIdentifier(Context context)
    {
        String uid = null;
        try
        {
            uid = VOPlayer.getUniqueIdentifier(context);
        }
        catch (VOException e)
        {
            // identifier unavailable, null is returned
        }
        return uid;
    }

    /**
     * The handler is created first, so events raised during native setup already have a looper to
     * go to. The cache path is computed before native setup because native setup takes it as an
     * argument. With a null context, native setup still runs, but the license and state steps are
     * skipped. copyLicenseFile runs twice here, and the call made inside loadLicense returns early
     * because the file already exists.
     */
    private void initialize(Context context, String mediaId)
    {
        new String("VODownloader"+"#"+Integer.toString(instanceCount++));
        /* Native setup requires a weak reference to our object.
         * It's easier to create it here than in C++.
         */

        Looper looper;
        // The current thread's looper is preferred, so callbacks arrive on the thread that
        // constructed the object. If neither looper exists, eventHandler stays null and every
        // native event is dropped.
        if((looper = Looper.myLooper()) != null)           eventHandler = new CallbackHandler(this, looper);
        else if((looper = Looper.getMainLooper()) != null) eventHandler = new CallbackHandler(this, looper);
        else                                               eventHandler = null;

        if (context != null)
            setCachePath(context);
        this.mediaId = mediaId;
        // Without the native library there is no native state to set up.
        if (!libraryLoaded)
            return;
        // The native side keeps only a WeakReference, so it does not keep this object reachable.
        // m2yugdva7tpoe4A1 drops events once the object has been collected.
        QkUwRDExN0FDRjk4NDA3N0FGMzM1MjgyNEYwMEY1MTE(new WeakReference<>(this), cachePath, this.mediaId);
        if (context == null)
        {
            return;
        }
        // The license asset is copied before the license is loaded and the license path is
        // applied, and applyLicensePath needs the static license path set by that copy.
        copyLicenseFile (context);
        appContext = context;
        loadLicense(context);
        resetState();
        applyLicensePath(context, licensePath);
    }

    /**
     * Builds a report from the app version code, the tamper state and the device id. The tamper
     * state is false on VOException, and the id is "Unknown" when VOPlayer cannot provide one.
     */
    private VOPlaybackSessionReport createSessionReport(Context context, boolean flagDisabled)
    {
        String versionCode = String.valueOf(getAppVersionCode(context));
        boolean osTampered;
        try
        {
            osTampered = VOPlayer.isOsTampered(context);
        }
        catch (VOException e)
        {
            e.printStackTrace();
            osTampered = false;
        }
        String uid = "Unknown";
        try
        {
            uid = VOPlayer.getUniqueIdentifier(context);
        }
        catch (VOException e)
        {
        }
        return new VOPlaybackSessionReport(context, flagDisabled, osTampered, uid, versionCode);
    }

    private boolean isNativeFlagDisabled()
    {
        // Example: native returns true for flag 3, so this method returns false.
        return !nativeDL_getFlagEnabled(VODownloader.flagId);
    }

    private static int flagId = 3;

    /**
     * Leaves cachePath unchanged when getFilesDir returns null.
     */
    private void setCachePath(Context context) {

       File file = context.getFilesDir();
       if (file != null) {
            cachePath = file.getAbsolutePath();
       }
    }

    private void applyLicensePath(Context context, String licensePath) {
       // Also tells native whether DrmAgent reports an AndroidX dependency.
       MzRGMjVDMDgzNzI1NDZFMzg4MDgzMDdFOEU5ODRFMjM(context, licensePath, DrmAgent.useAndroidXDependency());
    }

    /**
     * Android asset paths are swapped for the local directory produced by checkAssetsExtraction.
     * With a null appContext the path passes through unchanged.
     */
    private void applyCachePath(String cachePath) {
        cachePath = this.checkAssetsExtraction(appContext, cachePath);
        MUFFNjE5NDdDNTU1NEEzMDgzOURDQzRDQ0Y3QTU1QjI(cachePath);
    }

    /**
     * Clears the Java flags before the native reset, so nothing reads stale state while native is
     * resetting.
     */
    private void resetState() {
        playing = false;
        paused  = false;
        RjFCMDk0NDhFNjI4NEY4MDhEMTI2MjM0Nzc4M0ZEQTY2();
    }

    private void loadLicense(Context context) {
        copyLicenseFile(context);
        MTkyN0UzQjNGRTA0NEUyM0FDNjkyRkQ1OENBMkU3QTY(licensePath);
    }

    /**
     * Copies the "quickplayer.lic" asset into the app files dir once and records where it went. On
     * IOException, for example when the asset is missing, licensePath keeps its earlier value,
     * which may be null.
     */
    private static void copyLicenseFile(Context context)
    {
        // The existence check means a deleted license file is copied again on the next call, while
        // an existing one is never overwritten.
        if ((context == null) || ((licensePath != null) && (new File(licensePath).exists()) ))
            return ;
        AssetManager assetManager = context.getAssets();
        try
        {
            InputStream in  = assetManager.open("quickplayer.lic");
            String path = context.getFilesDir().getAbsolutePath() + "/quickplayer.lic";
            File outputfile = new File(path);
            OutputStream out = new FileOutputStream(outputfile);
            byte[] buffer = new byte[1024];
            int read = 0;
            while ((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);
            out.close();
            in.close();
            // The path is recorded only after the copy has finished, so a partial copy never
            // becomes licensePath.
            licensePath = path;
        }
        catch (IOException e)
        {
            return;
        }
        return;
    }
    
    /**
     * Creates the directory if it is missing and accepts it only if it is writable. Every failure,
     * including the VOException thrown just below, reaches the caller as IllegalArgumentException,
     * and rootPath keeps its old value.
     */
    public void setDownloadRootPath(String uri)
    {
        if (uri == null) {
            throw new IllegalArgumentException("uri == null");
        }
        else
        {
            try
            {
                File dir = new File(uri);
                // The result of mkdirs is not checked. If the directory could not be created,
                // canWrite returns false and the path is rejected below.
                if(!dir.exists())
                    dir.mkdirs();
                if(dir.canWrite() == true)
                {
                    this.rootPath = uri;
                    if(libraryLoaded) MkQ2Njc4QjgwM0JDNDlCNkIxNENFNEE0MTYyODZDOUQ(uri);
                }
                else
                    throw new VOException(VOStatusCode.ERROR_FILE_ACCESS, "Path uri is not accessible");
            }
            catch(Exception e)
            {
                throw new IllegalArgumentException("Path uri is not accessible");
            }
        }
    }

    /**
     * Returns 0 when the package cannot be found.
     */
    private static int getAppVersionCode(Context context)
    {
        int vCode=0;
        try
        {
            String pkg=context.getPackageName();
            vCode=context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return vCode;
    }

    /**
     * Times one run of the ping binary, process start included, and returns the milliseconds
     * taken. It returns 0 for a null ip or on any exception.
     */
    private int measurePingLatency(final String ip)
    {
        if(ip == null)
            return 0;

        final int latency;
        try
        {
            int beg = (int)System.currentTimeMillis() % 100000;
            // waitFor blocks until ping exits. The only caller is WifiInfoThread, so this wait
            // never blocks the handler's looper.
            Runtime.getRuntime().exec("/system/bin/ping -c 1 " + ip).waitFor();
            int end = (int)System.currentTimeMillis() % 100000;
            // Clock values are taken modulo 100000 ms, so a wrap is undone by adding one period.
            // Example: beg 99950 and end 30 give 30 + 100000 - 99950 = 80 ms.
            if(end <= beg)
                end += 100000;
            latency = end - beg;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return 0;
        }

        return latency;
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Runs releaseResources when the collector finalizes the object, which clears its timers,
        // listeners and native listeners.
        releaseResources();

        super.finalize();
    }

    /**
     * Cancels the poll timer, drops the handler and all listeners, releases the native listeners
     * and stops the wifi thread. Because eventHandler becomes null, any later native event is
     * dropped.
     */
    private void releaseResources()
    {
        if(pollTimer != null)
        {
            pollTimer.cancel();
            pollTimer = null;
        }
        eventHandler = null;
        playing = false;
        paused	= false;
        preparedListener = null;
        errorListener = null;
        infoListener = null;

        this.M0I5MTU0MTJDQTQxNEQ0MUI0M0ZDOUNERDVGRUJGMEY();

        // Setting this to zero lets the next restartWifiMonitor call start a thread at once.
        lastRestartTime = 0;
        if(wifiThread != null)
        {
            wifiThread.cancel();
            wifiThread.interrupt();
            wifiThread = null;
        }
    }

    /**
     * Wall-clock time in ms before which restartWifiMonitor does nothing.
     */
    private long lastRestartTime = 0;

    /************************************************************/
    /* Playback/Download Methods                                */
    /***********************************************************/
    /**
     * Sets the data source (file-path or http URL) to be downloaded.
     *
     * @param source the path of the file, or the http URL
     * @throws IllegalArgumentException if <code>source</code> is null
     */
    public void setDataSource(String source)
    {
        if (source == null) {
            throw new IllegalArgumentException("uri == null");
        }
        if (!libraryLoaded)
            return;

        String newLicense = licensePath;

        if (newLicense != null)
            MTkyN0UzQjNGRTA0NEUyM0FDNjkyRkQ1OENBMkU3QTY(newLicense);	// set again to be sure to use latest license file

        if(appContext != null && newLicense != null)
        {
            applyLicensePath(appContext, newLicense);
        }

        String newCachePath = cachePath;

        if (newCachePath != null)
            NTVDMzJENDIzMUExNEExMkI3Q0NDM0QzMjdCMDIzMDQ(newCachePath);
        // getSystemInfo may return null, and then no Dolby code is sent.
        VOSystemInfo systemInfo = VOSystemInfoRetriever.getSystemInfo(appContext);
        if (systemInfo != null) {
            int dolbyCode = VOUtils.getDolbySupportCode(systemInfo);

            this.zRDhMzRDQ0IyMzM1ODhCQTRFN0KBQjhNTMQ5NDYBQjkw(dolbyCode);
        }

        this.RjQwRDgxNUMyMzVCNDM4Qzk0QTIxM0QwNkVDOEY3NkM(source);
    }

    /**
     * Network types on which downloading is allowed.
     */
    public enum DownloadNetworkConstraint
    {
        /**
         * NONE never blocks a download, and start() creates no poll timer for it.
         */
        NONE,
        WIFI,
        ETHERNET,
        WIFI_ETHERNET
    }

    /**
     * Read both at start() and on every poll tick, so a change is seen at the next check.
     */
    private DownloadNetworkConstraint networkConstraint = DownloadNetworkConstraint.NONE;

    /**
     * Allows the download when the network type is UNKNOWN and when any exception occurs. Example:
     * with constraint WIFI and a current type of ETHERNET, it returns false.
     */
    private boolean isNetworkAllowed()
    {
        VOUtils.NetworkType type = VOUtils.NetworkType.UNKNOWN;
        boolean ret = true;
        try
        {
            type = VOUtils.getNetworkType(appContext);
            if(VOUtils.NetworkType.UNKNOWN != type)
            {
                switch(this.networkConstraint)
                {
                    case WIFI:
                        if(VOUtils.NetworkType.WIFI != type)
                            ret = false;
                        break;
                    case ETHERNET:
                        if(VOUtils.NetworkType.ETHERNET != type)
                            ret = false;
                        break;
                    case WIFI_ETHERNET:
                        if(VOUtils.NetworkType.WIFI != type && VOUtils.NetworkType.ETHERNET != type)
                            ret = false;
                        break;
                    case NONE:
                    default:
                        break;
                }
            }
        }
        catch(Exception e) {}

        return ret;
    }

    /**
     * A null value makes the switch in isNetworkAllowed throw, and the catch there then allows any
     * network. The poll timer is created only in start(), so setting a constraint during a
     * download started under NONE adds no polling until the next start().
     */
    public void setDownloadNetworkConstraint(final DownloadNetworkConstraint cstrnt)
    {
        this.networkConstraint = cstrnt;
    }

    private void reportNetworkState()
    {
        String ifType = null;
        String ssid   = null;
        String myip   = null;

        try
        {
            ConnectivityManager cnntmgr = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo wifiInfo  = cnntmgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobInfo   = cnntmgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo ethrntInfo= cnntmgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

            for(final Network nw : cnntmgr.getAllNetworks())
            {
                final LinkProperties prop = cnntmgr.getLinkProperties(nw);
                for(final LinkAddress addr : prop.getLinkAddresses())
                {
                    final InetAddress ia = addr.getAddress();
                    if(ia instanceof Inet4Address)
                        myip = addr.toString();
                }
            }

            if(ethrntInfo != null && ethrntInfo.isAvailable() && ethrntInfo.isConnected())
                ifType = "ETHERNET";
            else if(wifiInfo != null && wifiInfo.isAvailable() && wifiInfo.isConnected())
            {
                // The SSID is read only when a wifi NetworkInfo reports CONNECTED, so a wifi link
                // that is still connecting leaves ssid as null.
                for(NetworkInfo info : cnntmgr.getAllNetworkInfo())
                {
                    if(info.getType() == ConnectivityManager.TYPE_WIFI)
                    {
                        WifiManager wfm = (WifiManager)appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wfi = wfm.getConnectionInfo();
                        wfm.getDhcpInfo();

                        if(info.getState() == NetworkInfo.State.CONNECTED)
                        {
                            ssid = wfi.getSSID();
                        }
                    }
                }
                ifType = "WIFI";
            }
            else if(mobInfo != null && mobInfo.isAvailable() && mobInfo.isConnected())
                ifType = "CELLULAR";
        }
        catch(Exception e)
        {
            //nothing
        }

        if(null != ifType)
            this.RjYzREFCNkM3NUMwNDY5Njg5NTdGREY1RTg5MTQyMUQK(ifType, ssid, myip);
    }

    /**
     * Each apply method forwards one agent value to native unchanged, and ProcessAgent calls them
     * all before prepare.
     */
    private void applyCustomValue(String customValue) {
        QzU0NzBCRTZBMDVGNEU2RjlGRDA5MURDMTlGRTI2NTg(customValue);
    }

    private void applyHeaderValue(String headerValue) {
        OTVGMkRCRTFFNTY1NDVBNTg3QzI1NjNCRTFFNDlGOTg(headerValue);
    }

    private void applyHttpValue(String httpValue) {
        OEQwN0I2RTkyQTNFNEU4QUI1OUU5RkMzQTgzRTYxQzQ(httpValue);
    }

    private void applyDrmValue(String drmValue) {
        ODBBNzAxNDg2MTc0NDc0Nzk2QjQ3QzczRTBFQzZGMEU(drmValue);
    }

    private void applyVerimatrixValue(String vmlxValue) {
        M0UwMjlFRUY3RjVDNDk1OTg2Q0ZDMkEwRjUyMzUwMDQ(vmlxValue);
    }

    /**
     * Under DRM agent version 1, each non-null PlayReady value is forwarded. Under any other
     * version, native receives false through the custom DRM switch. Verimatrix values are
     * forwarded whenever that agent exists, even when the values are null.
     */
    private void ProcessAgent()
    {
        if(VOPlayer.DRMAgentVersion.VERSION_1 == VOPlayer.getDRMAgentVersion())
        {
        	if (playreadyAgent != null)
        	{
        		if (playreadyAgent.getDrmValue() != null)
        			applyDrmValue(playreadyAgent.getDrmValue());
        		if (playreadyAgent.getHeaderValue() != null)
        			applyHeaderValue(playreadyAgent.getHeaderValue());
        		if (playreadyAgent.getHttpValue() != null)
        			applyHttpValue(playreadyAgent.getHttpValue());
        		// The agent's cache path goes through applyCachePath, so asset paths are extracted
        		// before native receives them.
        		if (playreadyAgent.getCachePath() != null)
                		applyCachePath(playreadyAgent.getCachePath());
        	}
        }
        else
        	QTBFNDM2QUNDMDkwNDg2QkE3M0JEQzUxMEZGRTVDMzA(false);

        if (verimatrixAgent != null)
        {
            applyCustomValue(verimatrixAgent.getCustomValue());
            applyVerimatrixValue(verimatrixAgent.getVerimatrixValue());
        }
    }

    private NetworkPollTimer pollTimer = null;
    private WifiInfoThread wifiThread = null;

    /**
     * Rate limited to one restart every 10 s. Example: a call at time t sets the limit to t+10000,
     * and every call before then returns without doing anything. A thread that is still running is
     * cancelled and replaced.
     */
    private void restartWifiMonitor()
    {
        if(System.currentTimeMillis() >= lastRestartTime)
        {
            lastRestartTime = System.currentTimeMillis() + 10000;
            if(wifiThread != null)
            {
                wifiThread.cancel();
                wifiThread.interrupt();
                wifiThread = null;
            }
            wifiThread = new WifiInfoThread();
            wifiThread.start();
        }
    }

    /**
     * A one-shot thread that reads the wifi link, pings the DHCP gateway and reports the result to
     * native. cancelled is checked only after the ping, so a cancelled thread still pings but
     * never reports.
     */
    private class WifiInfoThread extends Thread
    {
        boolean cancelled = false;
        public void cancel()
        {
            this.cancelled = true;
        }

        @Override
        public void run()
        {
            WifiManager   wfm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo      wfi = wfm.getConnectionInfo();
            DhcpInfo   dhcpInfo = wfm.getDhcpInfo();

            // Reports only after the supplicant state has reached COMPLETED. Any other state skips
            // the report entirely.
            if(wfi != null && wfi.getSupplicantState() == SupplicantState.COMPLETED)
            {
                final int rssi  = wfi.getRssi();
                final String rawBssid = wfi.getBSSID();
                final int speed = wfi.getLinkSpeed();
                final int freq  = wfi.getFrequency();

                final int ping;
                if(dhcpInfo != null)
                {
                    final String gatewayIpAddress = String.format("%d.%d.%d.%d"
                            ,(dhcpInfo.gateway & 0xFF)
                            ,(dhcpInfo.gateway >> 8 & 0xFF)
                            ,(dhcpInfo.gateway >> 16 & 0xFF)
                            ,(dhcpInfo.gateway >> 24 & 0xFF));
                    ping = VODownloader.this.measurePingLatency(gatewayIpAddress);
                }
                else
                    ping = 0;

                if(cancelled)
                    return;
                // A null BSSID, or exactly this fixed value, reaches native as null.
                final String bssid = (null == rawBssid || rawBssid.equals("02:00:00:00:00:00") ? null : rawBssid);
                VODownloader.this.MThGMTQ2RDg1NUYyNEZEODk5QTA0MkRFQTQwREE1MEIK(rssi, bssid, speed, freq, ping);
            }
        }
    };

    /**
     * Started with a Long.MAX_VALUE duration and a 1000 ms interval, so it ticks every second
     * until it is cancelled. onFinish does nothing.
     */
    private class NetworkPollTimer extends CountDownTimer
    {
        public NetworkPollTimer(long ttr, long tti)
        {
            super(ttr, tti);
        }

        @Override
        public void onFinish() {}

        @Override
        public void onTick(long millisUntilFinished)
        {
            // Does nothing while idle, that is, before start, after stop or after an error.
            if(!playing && !paused)
                return;

            try
            {
                // Example: the network is lost while downloading, so the download is stopped,
                // paused is set and 101 is posted. Once the network is allowed again, the download
                // is started, playing is set and 102 is posted.
                if(isNetworkAllowed())
                {
                    if(!paused)
                        return;

                    VODownloader.this.OERENkEwOTEwNUI4NDNGRThEQjIyNkE3ODJDNkRFMjI();
                    playing = true;
                    paused  = false;
                    if(eventHandler == null)
                        return;
                    // Posted as message 100 so the handler routes it to onInfo. Because playing is
                    // already true, the handler also restarts the wifi monitor.
                    Message msg = eventHandler.obtainMessage(100, DOWNLOADER_INFO_NETWORK_BACK, 0, null);
                    eventHandler.sendMessage(msg);
                }
                else
                {
                    if(!playing)
                        return;

                    VODownloader.this.MEJBRjFDNEFENjk4NEFDQkJDODdDMzNERTQyMzkxRDA();
                    playing = false;
                    paused  = true;
                    if(eventHandler == null)
                        return;
                    // playing is already false at this point, so the handler does not restart the
                    // wifi monitor for this event.
                    Message msg = eventHandler.obtainMessage(100, DOWNLOADER_INFO_NETWORK_DOWN, 0, null);
                    eventHandler.sendMessage(msg);
                }
            }
            catch(Exception e) {}
        }
    };

    // called from native code to post an event to the handler
    private static void m2yugdva7tpoe4A1(Object weakRef, int what, int arg1, int arg2, Object obj)
    {
        VODownloader downloader  = ((WeakReference<VODownloader>)weakRef).get();

        if (downloader == null) {
            return;
        }

        if (downloader.eventHandler != null)
        {
            Message m = downloader.eventHandler.obtainMessage(what, arg1, arg2, obj);
            downloader.eventHandler.sendMessage(m);
        }
    }

    /**
     * Deletes completely the download content on the file system.
     */
    public void deleteData()
    {
        // Does nothing without the native library.
        if(libraryLoaded) Q0QzRDRBMDVCNzBGNDU4Mzg2NEVBQjQ5RDQzOTE0RDg();
    }

    /**
     * Sets the TCP port where the content-provider server is listening to connections
     *
     * @param port TCP port to connect to
     */
    public void setLocalServerPort(int port)
    {
        if(libraryLoaded) Q0Q1Q0Y4MjZBMjg1NDgyMUE5MkMwMTZGNTcyRDk2Njg("http://127.0.0.1:" + port + "/");
    }

     /**
     * Retrieves the local url for current running session.
     *
     * @return which can be passed to a player app
     */
    public String getLocalServerUrl()
    {
        return QUU4ODExRTI2MEQxNEZDQTg5NTI2Q0ZGNzY4MDY3ODU();
    }

    /**
     * Gets the media duration.
     *
     * @return the media duration
     */
    public int getDuration()
    {
        return NkRGRDcyRjI1Q0E2NDM0QTgxNTFCOTVBQTAzRDg0QTc();
    }

     /**
     * Gets the downloaded duration for current downloading session
     *
     * @return the downloaded duration
     */
    public int getDownloadedDuration()
    {
        return QTM2NjRBMkE3Rjg2NDhEQTgxMEQ0ODYyNTQ0RDEzRTU();
    }

    /**
     * Get the current bitrate.
     *
     * @return current bitrate
     */
    public int getCurrentBitrate()
    {
        return MzY0MzY2M0U2RTExNEIwNUIyMTA0NTJDMjI3N0FCOUU();
    }

    public void selectQuality(int bitrate)
    {
        // Only negative values are rejected, so 0 is passed through.
        if(bitrate < 0)
            throw new IllegalArgumentException("bitrate < 0");
        QzlDNjQ4RUREQTQ2NDVBOEE0OTA0OURCQUFCOTg0RDA(bitrate);
    }

     public void selectQualityByIndex(int index)
     {
         // Native failures are swallowed, and there is no upper bound check here; getNbQualities
         // gives the count.
         if(index < 0)
             throw new IllegalArgumentException("index < 0");
 
         try
         {
             QzlDNjQ4RUREQTQ2NDVBOEE0OTA0OURCQUFCOTg0RDAByIndex(index);
         }
         catch(Exception e) {}
     }

    public int getNbQualities()
    {
        return QUVCQkMwQkRGOUZENEYwNTk0NjkzODQ5NTY3MzYyRkM();
    }

     public int[] getResolutionByIndex(int index)
     {
         if(index < 0)
             throw new IllegalArgumentException("index < 0");
 
         // Returns the two ints exactly as native orders them. Anything other than a two-element
         // array throws IllegalStateException.
         final int[] ret = QzlCNjI1QkFFOUQ4NEZGQzk1MTZDNTg3Q0FEQ0UwOEM(index);
         if(ret == null)
             throw new IllegalStateException("getResolutionByIndex returned null");
         if(ret.length != 2)
             throw new IllegalStateException("getResolutionByIndex returned an array's length different than 2");
         return ret;
     }

     public int getBitrateByIndex(int index)
     {
         if(index < 0)
             throw new IllegalArgumentException("index < 0");

         return RUQzNkZEQzUwMTA2NDhEODlGNzA5MEU5OTFDM0U3NTk(index);
     }


    /**
     * Prepares the downloader asynchronously.
     */
    public void asyncPrepare()
    {
        // Fails fast because prepare, info and error results are delivered only through these
        // listeners.
        if (preparedListener == null || infoListener == null || errorListener == null)
        {
            throw new IllegalStateException("listener had not set");
        }

        // Without the native library nothing can be prepared: the error listener is told
        // DOWNLOADER_ERROR_UNKNOWN, as the native side reports a failed download.
        if (!libraryLoaded)
        {
            // libraryLoaded is false here, so the handler does not drop this message for a zero
            // native field, and onError arrives asynchronously.
            if (eventHandler != null)
                eventHandler.sendMessage(eventHandler.obtainMessage(200, DOWNLOADER_ERROR_UNKNOWN, 0, null));
            return;
        }

        // Order matters: agent values, the Dolby code and the SSL minimum must all reach native
        // before the native prepare call, whose result comes back as message 0.
        ProcessAgent();

        // Dolby support
        VOSystemInfo info = VOSystemInfoRetriever.getSystemInfo(appContext);
        if(info != null)
        {
            int codec_dolby_digital  = VOUtils.getDolbySupportCode(info);
            this.zRDhMzRDQ0IyMzM1ODhCQTRFN0KBQjhNTMQ5NDYBQjkw(codec_dolby_digital);
        }

        // SSLManager
        if(VOSSLManager.VOSSLVersion.VO_SSL_VERSION_DEFAULT != VOSSLManager.getMinSSLVersion())
            TA0MEIKMTQTQwREE1Mg1NUYyNEZhGMTQ2RDkRFEODk5Q(VOSSLManager.getMinSSLVersion().ordinal());

        this.NkNCNTcxNTk0NjcyNDYwNDlEQkM4QzMxMzM2MDExODQ();
    }

    /**
     * Starts the download.
     */
    public void start()
    {
        // When the constraint is not met, error 215 is posted and the download does not start.
        if(!isNetworkAllowed() && eventHandler != null)
        {
            Message msg;
            msg = eventHandler.obtainMessage(200, DOWNLOADER_ERROR_DOWNLOAD_NETWORK_CONSTRAINT_NOT_VERIFIED, 0, null);
            eventHandler.sendMessage(msg);
            return;
        }

        // The session report is built each time start runs.
        this.createSessionReport(appContext, isNativeFlagDisabled());
        this.OERENkEwOTEwNUI4NDNGRThEQjIyNkE3ODJDNkRFMjI();
        playing = true;
        paused  = false;

        // The timer is created once and reused across repeated start calls until stop or reset
        // cancels it.
        if(DownloadNetworkConstraint.NONE != this.networkConstraint && null == pollTimer)
        {
            pollTimer = new NetworkPollTimer(Long.MAX_VALUE, 1000);
            pollTimer.start();
        }
    }

    /**
     * Stops the download
     */
    public void stop()
    {
        // The timer is cancelled first so that no tick can restart the download after this method
        // returns.
        if(pollTimer != null)
        {
            pollTimer.cancel();
            pollTimer = null;
        }

        // When paused, native has already been stopped by the timer, so it is not stopped a second
        // time.
        if(!paused && libraryLoaded)
            this.MEJBRjFDNEFENjk4NEFDQkJDODdDMzNERTQyMzkxRDA();
        playing = false;
        paused  = false;
    }

    /**
     * Restores all resources associated with this VODownloader to their
     * initial state.
     */
    public void reset()
    {
        // Returns the object to its freshly built state: cache and license paths are re-applied,
        // native is reset, queued events are discarded, the PlayReady agent is dropped and the
        // wifi thread is stopped. The network constraint and the Verimatrix agent are kept.
        if(errorListener == null || infoListener == null || preparedListener == null)
            throw new IllegalStateException("listener had not set");

        if(pollTimer != null)
        {
            pollTimer.cancel();
            pollTimer = null;
        }

        if (appContext != null) {
            setCachePath(appContext);
        }

        if ((appContext != null) && (licensePath != null))
        {
            applyLicensePath(appContext, licensePath);
        }

        if (cachePath != null)
        {
            NTVDMzJENDIzMUExNEExMkI3Q0NDM0QzMjdCMDIzMDQ(cachePath);
        }

    	if (licensePath != null)
            MTkyN0UzQjNGRTA0NEUyM0FDNjkyRkQ1OENBMkU3QTY(licensePath);

        MDQ0RkZDM0FEREI4NDg2Rjk3NzIxQ0YzNkUwREIwQ0Q();

        /* must reset native data: it must be same state than new instance */
        this.eventHandler.removeCallbacksAndMessages(null);
        // The next getAgentPlayready call then builds a new agent.
        playreadyAgent= null;

        playing = false;
        paused  = false;

        lastRestartTime = 0;
        if(wifiThread != null)
        {
            wifiThread.cancel();
            wifiThread.interrupt();
            wifiThread = null;
        }
    }

    public void setAESOfflineKeysExpirationTime(int value)
    {
      QjRGNjcxMTA3ODJFNEQ4QkE2OTVGNTU2NzQxNDJBNDM(value);
    }

    public int getOfflineKeysExpiration()
    {
        return MjNDOTY0ODk3MkVDNENDQjgzOTEwRjNBNEQzNzJFMUU();
    }
    
    public void renewOfflineKeys()
    {
    	RDU4NTM0NjQ0RkQxNDNGM0JEREZDMDQ1QUE3MjgzMTU();
    }

    public void ignoreAllowCacheFlag(boolean b)
    {
        MDEyNDI1RTREM0ExNDU1MDhBMUEzQjA5Qjk4MzMxM0E(b);
    }
    
    public void setCookie(String cookie)
    {
        NjRBRkU1RDc0RkRGNDg1NUEyRjkwQTdFNzNBQUNEM0I(cookie);
    }
    
    /**
     * Sets the proxy.
     *
     * @param host to connect to.
     * @param port to connect to.
     * @param type the type of the proxy
     */
    public void setProxy(String host, int port, int type)
    {
    	// Forwards to the five-argument overload with null user and password.
    	setProxy(host, port, type, null, null);
    }
    /**
     * Sets the proxy with authentication.
     *
     * @param host
     * @param port
     * @param type
     * @param user     user name used in the authentication with the proxy
     * @param password password used in the authentication with the proxy
     */
    public void setProxy(String host, int port, int type, String user, String password)
    {
        Mzc2MTcxQUQ3QUI1NEQ4Rjg0Q0IxRkRGMjAxNjg1QUE(host, port, type, user, password);
    }
    
    
    public void setHttpCustomHeader(String header)
    {
    	QzRDNzVENTA5MDdBNDY3Qjg2NjMyQUM4NUJEMEQxMEY(header);

    }

    /**
     * Sets the client certificate and its private key.
     */
    public void setClientCertificate(final String clientCert, final int clientCertType, final String priKey, final int priKeyType)
    {
        this.NzBFNzVGQzlENjE3NDY0RkE1NTlCRDVEODZGNDA0ODQ(clientCert, clientCertType, priKey, priKeyType);
    }

    public void setCACertificate(final String caCert, final int caType)
    {
        if(libraryLoaded) this.N0NGN0REMjI0N0JCNDlDNEE3QTI4MTY2RTQ5ODNGREI(caCert, caType);
    }

    public void setDigestAuthentication(String user, String pswd)
    {
        NjlBMDdDRUQ0QjQ1NEQ2NThCMjVBNjVDQjk1RUE1MkU(user, pswd);
    }

    /**
     * Sets the list of audio tracks.
     *
     * @throws IllegalArgumentException if audioTracks is null.
     */
    public void setAudioTracks(String[] audioTracks)
    {
        // Only the array itself is checked for null; its elements are passed to native unchecked.
        if (audioTracks == null)
        {
            throw new IllegalArgumentException("invalid parameter");
        }
        MzIwRkIzNDYxNzAwNDM4OTg4QkNENzQyNzIyODYwNDk(audioTracks);
    }

    public AudioTrackInfo[] getAudioTracks()
    {
        // The native Object[] is cast to the concrete array type, then each track's
        // downloadedDuration is replaced by the value looked up for its name, with negative
        // results clamped to 0. Example: -1 becomes 0 and 42 stays 42.
        AudioTrackInfo[] audioTracks = (AudioTrackInfo[])NTY4QkIzNzZEMTAxNEYzNjhCN0Y1MDkwMDExQ0EyQUY();
        if(audioTracks != null)
        {
            for(int i=0; i < audioTracks.length; ++i)
            {
                final int index = this.lookupNativeIndex(audioTracks[i].name);
                audioTracks[i].downloadedDuration = index >= 0 ? index : 0 ;
            }
        }
        return audioTracks;
    }

    /**
     * Sets the list of subtitle tracks.
     *
     * @throws IllegalArgumentException if subTracks is null.
     */
    public void setSubtitleTracks(String[] subTracks)
    {
        if (subTracks == null)
        {
            throw new IllegalArgumentException("invalid parameter");
        }
        NDQ5MjFENkFBNkE2NEE4OEI1MDIyRDAwNUY4OTdCODA(subTracks);
    }

    public SubtitleTrackInfo[] getSubtitleTracks()
    {
        return (SubtitleTrackInfo[])MzE1RUQzQjZDRUNENDM0N0FBNzk2RURDQTNDQTdBNDA();
    }

    public VOPlayreadyAgent getAgentPlayready()
	{
			// Only under DRM agent version 1 is an agent created, lazily, and cached until reset.
			// Any other version returns null.
			if(VOPlayer.DRMAgentVersion.VERSION_1 == VOPlayer.getDRMAgentVersion())
			{
				if (playreadyAgent == null)
				{
					playreadyAgent = new EmbeddedDrmAgent(appContext);
				}
			}
			else
			{
				return null;
			}
			
			return playreadyAgent;
	}
    
    public VOViaccessAgent getAgentVOdrm()
	{
			// Returns null in every case.
			return null;
	}
	
    public VOWidevineAgent getAgentWidevine()
	{
    		// Returns null in every case.
    		return null;
	}

    public VOVerimatrixAgent getAgentVerimatrix()
	{
    		// The agent is fetched again on each call and remembered, so ProcessAgent forwards its
    		// values at the next asyncPrepare.
    		verimatrixAgent = VerimatrixAgent.getInstance(appContext);
    		return verimatrixAgent;
	}

    public static void setMaximumRunningDownloadAllowed(int max)
    {
        NTM1ODhCQTRFN0Q5NDYzRDhBQjhBQjkwMzRDQ0IyMzMK(max);
    }

    /**
     * role and accessibility are ordinals into the enums below, and an out-of-range value throws
     * ArrayIndexOutOfBoundsException. Example: role 6 gives MAIN and accessibility 5 gives
     * CAPTION.
     */
    public static final class SubtitleTrackInfo
    {
        public String language;
        public String name;
        public boolean isDefault;
        public boolean isForce;
        public int downloadedDuration;
        public AdaptationSetRole adaptationSetRole;
        public Accessibility accessibility;

        public SubtitleTrackInfo(String language, String name, boolean isDefault, boolean isForce,
                int downloadedDuration, int role)
        {
            this.language = language;
            this.name = name;
            this.isDefault = isDefault;
            this.isForce = isForce;
            this.downloadedDuration = downloadedDuration;
            this.adaptationSetRole = AdaptationSetRole.values()[role];
        }

        public SubtitleTrackInfo(String language, String name, boolean isDefault, boolean isForce,
                int downloadedDuration, int role, int accessibility)
        {
            // The six-argument constructor leaves accessibility null; this one sets it after
            // delegating.
            this(language, name, isDefault, isForce, downloadedDuration, role);
            this.accessibility = Accessibility.values()[accessibility];
        }
    }

    /**
     * The constructors chain, each adding one field. Fields not given keep their defaults:
     * accessibility stays null, and adaptationSetId and bandwidth stay 0.
     */
    public static final class AudioTrackInfo
    {
        public String language;
        public String name;
        public boolean isDefault;
        public int downloadedDuration;
        public AdaptationSetRole adaptationSetRole;
        public Accessibility accessibility;
        public int adaptationSetId;
        public int bandwidth;

        public AudioTrackInfo(String language, String name, boolean isDefault, int downloadedDuration, int role)
        {
            this.language = language;
            this.name = name;
            this.isDefault = isDefault;
            this.downloadedDuration = downloadedDuration;
            this.adaptationSetRole = AdaptationSetRole.values()[role];
        }

        public AudioTrackInfo(String language, String name, boolean isDefault, int downloadedDuration, int role,
                int accessibility)
        {
            this(language, name, isDefault, downloadedDuration, role);
            this.accessibility = Accessibility.values()[accessibility];
        }

        public AudioTrackInfo(String language, String name, boolean isDefault, int downloadedDuration, int role,
                int accessibility, int adaptationSetId)
        {
            this(language, name, isDefault, downloadedDuration, role, accessibility);
            this.adaptationSetId = adaptationSetId;
        }

        public AudioTrackInfo(String language, String name, boolean isDefault, int downloadedDuration, int role,
                int accessibility, int adaptationSetId, int bandwidth)
        {
            this(language, name, isDefault, downloadedDuration, role, accessibility, adaptationSetId);
            this.bandwidth = bandwidth;
        }
    }

    /**
     * Looked up by ordinal, so inserting a constant anywhere but the end shifts the mapping of
     * every integer after it.
     */
    public enum Accessibility
    {
        UNSET,
        VISUALLY_IMPAIRED,
        HARD_OF_HEARING,
        DESCRIPTION,
        ENHANCED_AUDIO_INTELLIGIBILITY,
        CAPTION,
        SIGN,
        UNKNOWN
    }

    /**
     * Looked up by ordinal, as with Accessibility, so the declaration order must stay as it is.
     */
    public enum AdaptationSetRole
    {
        UNSET,
        ALTERNATE,
        COMMENTARY,
        DESCRIPTION,
        DUB,
        EMERGENCY,
        MAIN,
        SUBTITLE,
        SUPPLEMENTARY,
        UNKNOWN
    }

    /**
     * Has no members and serves only as the element type of a static native method's return array.
     */
    private static final class EmptyHolder {}

}
