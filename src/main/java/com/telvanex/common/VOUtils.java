/*
 * Static helpers for a media player: byte, hex and UUID conversions, time formatting, codec and
 * surface-layout calculations, network-type detection, and blocking HTTP reads and requests.
 * Nothing here keeps state between calls except the constants and the adjusted SDK level computed
 * once at class load. The HTTP path runs from sendHTTPRequest into sendHTTPRequestWithException,
 * which drains bodies with toByteArray into a RequestResponse. The URL readers open a stream,
 * decode it, and return null rather than throw when decoding fails.
 */
package com.telvanex.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.telvanex.voplayer.VOSystemInfo;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class VOUtils {

  /**
   * Upper-case digits, so bytesToHex never emits lower-case letters.
   */
  protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
  public static final int TIMEOUT_CONNECT = 30000;

  public enum NetworkType {
    UNKNOWN,
    ETHERNET,
    WIFI,
    CELLULAR
  }

  /**
   * Platform level with one adjustment: a build that reports M but whose codename starts with 'N'
   * is treated as N.
   */
  public static final int SDK_INT;
  static {
    int value = android.os.Build.VERSION.SDK_INT;
    if (value == android.os.Build.VERSION_CODES.M && android.os.Build.VERSION.CODENAME.charAt(0) == 'N') {
      value = Build.VERSION_CODES.N;
    }

    SDK_INT = value;
  }

  /**
   * Bytes strictly between 0x02 and 0x7e are copied as characters; all others, including negative
   * bytes, become a space, so the result length always equals the array length.
   */
  static public final String bytesToAsciiString(final byte[] b) {
    if (b == null) {
      return "";
    }

    final StringBuffer sb = new StringBuffer();
    for (int i = 0; i < b.length; i++) {
      byte v = b[i];
      if (v > 0x02 && v < 0x7e) {
        sb.append((char) v);
      } else {
        sb.append(" ");
      }
    }

    return sb.toString();
  }

  /**
   * Each byte becomes two characters, high nibble first: (byte) -1 gives "FF" and 0x0A gives "0A".
   */
  static public String bytesToHex(final byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    final char[] hexChars = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      final int v = bytes[i] & 0xFF;
      hexChars[i * 2] = HEX_DIGITS[v >>> 4];
      hexChars[i * 2 + 1] = HEX_DIGITS[v & 0xF];
    }
    return new String(hexChars);
  }

  /**
   * Null or empty input gives null; shorter arrays are zero-padded at the end, and longer ones use
   * only their first 16 bytes.
   */
  public static UUID bytesToUUID(final byte[] bytes) {
    UUID uuid = null;
    if (bytes != null && bytes.length > 0) {
      byte[] paddedBytes;
      if (bytes.length < 16) {
        final byte[] copy = bytes.clone();
        paddedBytes = new byte[16];
        System.arraycopy(copy, 0, paddedBytes, 0, copy.length);
      } else {
        paddedBytes = bytes;
      }
      ByteBuffer buffer = ByteBuffer.wrap(paddedBytes);
      // padded to 16 bytes so that both getLong() calls succeed
      long high = buffer.getLong();
      long low = buffer.getLong();
      uuid= new UUID(high, low);
    }
    return uuid;
  }

  /**
   * Hours appear only when nonzero, and each field is padded to two digits: 3725000 ms gives
   * "01:02:05", and 65000 ms gives "01:05".
   */
  public static String convertTimeToText(int ms) {
    String msText="";
    Integer hourFactor = (3600*1000);
    Integer minuteFactor  = (60*1000);
    
    int h = ms / hourFactor;
    int m = (ms % hourFactor) / minuteFactor;
    int s = ((ms % hourFactor) % minuteFactor) / 1000;

    msText += (h > 0 ? (h < 10 ? "0" : "") + String.valueOf(h) + ":" : "")
        + (m < 10 ? "0" : "") + String.valueOf(m) + ":" + (s < 10 ? "0" : "") + String.valueOf(s);

    return msText;
  }

  /**
   * The result is the larger of a software level (1 if an AC3 codec name exists, 2 if an EC3 one
   * does) and a hardware level. The hardware level is only looked for with six or more channels.
   * There, AC3 gives 3 only if no software codec was found, and E_AC3 gives 4 while the software
   * level is below 2. Later matching entries overwrite earlier ones. Example: AC3 codec only, six
   * channels, E_AC3 listed gives max(1, 4) = 4.
   */
  public static int getDolbySupportCode(VOSystemInfo systemInfo) {
    if (systemInfo == null) {
        return 0;
    }
    int  versionSw = 0;
    if(systemInfo.codecNameAC3 != null) {
        versionSw = 1;
    }
    if(systemInfo.codecNameEC3 != null) {
        versionSw = 2;
    }
    int versionHw = 0;
    if (systemInfo.audioChannels >= 6){
        for (int i = 0; i < systemInfo.audioEncodings.length; i++) {
        	final int value = systemInfo.audioEncodings[i];
            if((android.media.AudioFormat.ENCODING_AC3 == value)
                    && (versionSw < 1)) {
                versionHw = 3;
            } else if ((android.media.AudioFormat.ENCODING_E_AC3 == value) 
                    && (versionSw < 2)){
                versionHw = 4;
            }
        }
    }

    if(versionHw > versionSw) {
        return versionHw;
    } else {
        return versionSw;
    }
  }

  /**
   * Returns null unless every size and the pixel ratio are positive. The video width is first
   * multiplied by the pixel ratio.
   */
  public static Rect getMediaCodecSurfacePosition(int scaleType, int videoWidth, int videoHeight,
      float videoPixelRatio, int viewWidth, int viewHeight) {
    Rect mediaCodecSurfacePosition = null;
    if (videoWidth > 0 && videoHeight > 0 && !(videoPixelRatio <= 0f) && viewWidth > 0 && viewHeight > 0) {
      mediaCodecSurfacePosition = new Rect();
      int scaledWidth = (int) (videoWidth * videoPixelRatio);
      switch (scaleType) {
      case(0):
        // keep aspect ratio
        if (viewWidth * videoHeight > scaledWidth * viewHeight) {
          mediaCodecSurfacePosition.top = 0;
          mediaCodecSurfacePosition.bottom = viewHeight;
          mediaCodecSurfacePosition.left = (viewWidth - scaledWidth * viewHeight / videoHeight) / 2;
          mediaCodecSurfacePosition.right = viewWidth - mediaCodecSurfacePosition.left;
        } else {
          mediaCodecSurfacePosition.left = 0;
          mediaCodecSurfacePosition.right = viewWidth;
          mediaCodecSurfacePosition.top = (viewHeight - viewWidth * videoHeight / scaledWidth) / 2;
          mediaCodecSurfacePosition.bottom = viewHeight - mediaCodecSurfacePosition.top;
        }
        break;
      case(2):
        // zoom to fit
        if (scaledWidth * viewHeight > viewWidth * videoHeight) {
          mediaCodecSurfacePosition.top = 0;
          mediaCodecSurfacePosition.bottom = viewHeight;
          mediaCodecSurfacePosition.left = (int) (viewWidth - (double) viewHeight * scaledWidth / videoHeight) / 2;
          mediaCodecSurfacePosition.right = viewWidth - mediaCodecSurfacePosition.left;
        } else {
          mediaCodecSurfacePosition.left = 0;
          mediaCodecSurfacePosition.right = viewWidth;
          mediaCodecSurfacePosition.top = (int) (viewHeight - (double) viewWidth * videoHeight / scaledWidth) / 2;
          mediaCodecSurfacePosition.bottom = viewHeight - mediaCodecSurfacePosition.top;
        }
        break;
      // Any scaleType other than 0 or 2 stretches the video to the whole view.
      default:
        // stretch to fit
        mediaCodecSurfacePosition.left = 0;
        mediaCodecSurfacePosition.right = viewWidth;
        mediaCodecSurfacePosition.top = 0;
        mediaCodecSurfacePosition.bottom = viewHeight;
        break;
      }
    }
    return mediaCodecSurfacePosition;
  }

  /**
   * Checks in a fixed order, ethernet, then wifi, then cellular, and the first one that is
   * available and connected wins. Any exception, such as a null context, leaves UNKNOWN.
   */
  public static NetworkType getNetworkType(final Context context) {
    NetworkType result = NetworkType.UNKNOWN;
    try {
      final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      
      NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
      NetworkInfo ethernetNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
      
      if(ethernetNetwork != null && ethernetNetwork.isAvailable() && ethernetNetwork.isConnected()) {
        result = NetworkType.ETHERNET;
      } else {
      if(wifiNetwork != null && wifiNetwork.isAvailable() && wifiNetwork.isConnected()) {
        result = NetworkType.WIFI;
      } else { 
      if(mobileNetwork != null && mobileNetwork.isAvailable() && mobileNetwork.isConnected()) {
        result = NetworkType.CELLULAR;
      }}}
    } catch (Exception e) {
    }

    return result;
  }

  /**
   * Hashes the UTF-8 bytes of the string into a 32-byte digest.
   */
  public static byte[] getSHA256Hash(String data) {
    final String HASH_256 = "SHA-256";
    MessageDigest digest = null;
    try {
      digest = MessageDigest.getInstance(HASH_256);
    } catch (NoSuchAlgorithmException e) {
    }
    digest.reset();
    try {
      return digest.digest(data.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      return null;
    }
  }

  /**
   * Each pair of characters becomes one byte, and Character.digit accepts either case: "0aFF"
   * gives {0x0A, (byte) 0xFF}.
   */
  public static byte[] hexStringToByteArray(String s) {
    int len = s.length();
    byte[] data = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
    }
    return data;
  }

  /**
   * Matches by substring on the model string. The 'X' exclusion keeps one model variant out of the
   * broader match.
   */
  public static boolean isDeviceRevoked() {
    String currentModel = Build.MODEL;
    if (currentModel.contains("Nexus 5") && !currentModel.contains("Nexus 5X") || currentModel.contains("Nexus 7")
        || currentModel.contains("Nexus 9")) {
      return true;
    }
    return false;
  }

  /**
   * Failure to open the URL throws IOException, while decode failures are swallowed and give null.
   * The stream is closed in every case after opening.
   */
  public static Bitmap readBitmapFromUrl(final String url) throws IOException {
	Bitmap img = null;
    final InputStream is =  new URL(url).openStream();
    try {
    	img = BitmapFactory.decodeStream(is);
    } catch (final Exception e){	
    } finally {
    	if (is != null) {
    	  try {
    		is.close();
          }catch (final Exception e) {
    	  }
    	}
    }
    return img;
  }

  /**
   * Opening errors propagate, but read or JSON parse failures return null. Decoding is fixed to
   * UTF-8 whatever the server declares.
   */
  public static JSONObject readJsonFromUrl(final String url) throws IOException {
	JSONObject json = null;
    final InputStream is =  new URL(url).openStream();
    try {
      final BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
      final String jsonText = readFully(rd);
      json = new JSONObject(jsonText);
      } catch (final Exception e){
      } finally {
    	  if(is != null) {
    		try {
    		  is.close();
    		} catch (final Exception e) {  
        	  }
    	}
      } 
    return json;
  }

  /**
   * Reads one character at a time until end of stream. It does not close the reader; the caller's
   * finally block closes the stream underneath it.
   */
  private static String readFully(final Reader reader) throws IOException {
    final StringBuilder builder = new StringBuilder();
    int ch;
    while ((ch = reader.read()) != -1) {
      builder.append((char) ch);
    }
    return builder.toString();
  }

  /**
   * responseCode stays 0 when no response was received. data is filled only for 2xx codes, and
   * responseError only for other codes with an error body.
   */
  public static class RequestResponse {
    public byte[] data;
    public Map<String, List<String>> headers;
    public int responseCode;
    public byte[] responseError;
  }


  public final static String HTTP_PUT = "PUT";
  public final static String HTTP_POST = "POST";
  public final static String HTTP_GET = "GET";

  /**
   * Uses 30 s for both connect and read timeouts, and turns any exception into a null result.
   */
  public static RequestResponse sendHTTPRequest(String url, String method, byte[] data, Map<String, String> headers,
      boolean closeConnection) {
    RequestResponse response = null;
    try {
      response = sendHTTPRequestWithException(url, method, TIMEOUT_CONNECT, TIMEOUT_CONNECT, data, headers,
          closeConnection);
    } catch (Exception e) {
    }
    return response;
  }

  public static RequestResponse sendHTTPRequestWithException(String url, String method, int timeoutConnect,
      int timeoutRead, byte[] data, Map<String, String> headers, boolean closeConnection) {
    RequestResponse httpResponse = new RequestResponse();
    HttpURLConnection urlConnection = null;
    try {
      urlConnection = (HttpURLConnection) new URL(url).openConnection();
      urlConnection.setConnectTimeout(timeoutConnect);
      urlConnection.setReadTimeout(timeoutRead);
      
      // Set before the caller's headers, so a "Connection" entry in headers replaces this value.
      if(true == closeConnection) {
        urlConnection.setRequestProperty("Connection", "close");
      }

      if (null != headers) {
        for (String key : headers.keySet()) {
          urlConnection.setRequestProperty(key, headers.get(key));
        }
      }

      urlConnection.setRequestMethod(method);
      // Only POST and PUT send a body. The fixed length must be set before getOutputStream, and
      // with null data the request is sent without writing anything.
      if (HTTP_POST.equals(method) || HTTP_PUT.equals(method)) {
        urlConnection.setDoOutput(true);
        if (null != data) {
          urlConnection.setFixedLengthStreamingMode(data.length);
          BufferedOutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
          out.write(data);
          out.flush();
          out.close();
        }
      } else {
        urlConnection.setDoInput(true);
      }
      
      // getResponseCode sends the request and waits, so it must follow all header and body setup.
      httpResponse.responseCode = urlConnection.getResponseCode();
      httpResponse.headers = urlConnection.getHeaderFields();
      if ((200 <= httpResponse.responseCode) && (httpResponse.responseCode < 300)) {
        httpResponse.data = toByteArray(urlConnection.getInputStream());
      } else {
        final InputStream errorStream = urlConnection.getErrorStream();
        if (null != errorStream) {
          httpResponse.responseError = toByteArray(errorStream);
        }
      }
    } catch (IOException e) {
      // I/O failures are reported through the response; other exceptions propagate to the caller
      if((e.getMessage() != null) && (e.getMessage().contains("Write error:") || e.getMessage().contains("sendto failed"))) {
        httpResponse.responseCode = 1;
      }
    } finally {
      // Disconnecting in finally releases the connection on success and on failure alike.
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }
    return httpResponse;
  }

  /**
   * Copies 4096 bytes at a time until end of stream. The stream is not closed here.
   */
  public static byte[] toByteArray(InputStream input) throws IOException {
    byte[] buffer = new byte[4096];
    ByteArrayOutputStream output = new ByteArrayOutputStream();

    for (int n = 0; (n = input.read(buffer)) != -1;) {
      output.write(buffer, 0, n);
    }

    return output.toByteArray();
  }

  /**
   * Writes the most significant long first in big-endian order, so for 16-byte input it reverses
   * bytesToUUID. A null UUID gives an empty array, not null.
   */
  public static byte[] uuidToBytesArray(UUID uuid) {
     byte[] keyId=new byte[0];
     if (uuid != null) {
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        keyId = bb.array();
     }
     return(keyId);
  }
}
