package app.http2;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Response;

import okio.ByteString;

public final class HttpHeaders {
  /**
   * Returns the Content-Length header of {@code headers}, or -1 if it is missing or not a number.
   */
  public static long contentLength(Headers headers) {
    return parseLongOrNegative(headers.get("Content-Length"));
  }

  /**
   * Returns the Content-Length specified in {@code response}. Returns -1 if the content length
   * is unknown.
   */
  public static long responseContentLength(Response response) {
    return contentLength(response.headers());
  }

  private static long parseLongOrNegative(String headers) {
    if (headers == null)
      return -1;
    try {
      return Long.parseLong(headers);
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  /**
   * Returns true if the response must have a (possibly 0-length) body.
   */
  public static boolean hasBody(Response response) {
    // HEAD requests never yield a body regardless of the response headers.
    if (response.request().method().equals("HEAD")) {
      return false;
    }

    int responseCode = response.code();
    if ((responseCode < 100 || responseCode >= 200) && responseCode != 204
        && responseCode != 304) {
      return true;
    }

    // For codes that normally carry no body, honor the headers if they announce one.
    if (responseContentLength(response) != -1
        || "chunked".equalsIgnoreCase(response.header("Transfer-Encoding"))) {
      return true;
    }

    return false;
  }

  public static int parseClampedInt(String value, int defaultValue) {
    try {
      long longValue = Long.parseLong(value);
      if (longValue > Integer.MAX_VALUE) {
        return Integer.MAX_VALUE;
      } else if (longValue < 0) {
        return 0;
      } else {
        return (int) longValue;
      }
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public static void receiveHeaders(CookieJar cookieJar, HttpUrl url, Headers headers) {
    if (cookieJar == CookieJar.NO_COOKIES) {
      return;
    }

    List<Cookie> cookies = Cookie.parseAll(url, headers);
    if (cookies.isEmpty()) {
      return;
    }

    cookieJar.saveFromResponse(url, cookies);
  }

  private static final ByteString tokenDelimiters = ByteString.encodeUtf8("\t ,=");

  private static final ByteString quotedStringDelimiters = ByteString.encodeUtf8("\"\\");

  /**
   * Returns the next index in {@code input} at or after {@code pos} that contains a character from
   * {@code characters}. Returns the input length if none of the requested characters can be found.
   */
  public static int skipUntil(String input, int pos, String characters) {
    for (; pos < input.length(); pos++) {
      if (characters.indexOf(input.charAt(pos)) != -1) {
        break;
      }
    }
    return pos;
  }

  /**
   * Returns the index of the next character in {@code input} at or after {@code pos} that is
   * neither a space nor a tab.
   */
  public static int skipWhitespace(String input, int pos) {
    for (; pos < input.length(); pos++) {
      char c = input.charAt(pos);
      if (c != ' ' && c != '\t') {
        break;
      }
    }
    return pos;
  }
}
