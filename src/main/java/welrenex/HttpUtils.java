package welrenex;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * A set of utility functions for working with the HTTP protocol.
 *
 */
public abstract class HttpUtils {

  /**
   * Read once at class load; used as the user agent off the main thread, where no WebView can be
   * created.
   */
  private static final String DEFAULT_USER_AGENT = System
      .getProperty("http.agent");

  /**
   * Open a connection to the provided URL with a custom connection timeout.
   *
   * @param urlStr
   *          the URL to open the connection for
   * @param context
   *          Android context
   * @return the new connection
   * @throws IOException
   *           thrown if problem opening URL
   */
  public static HttpURLConnection openConnection2(final String urlStr,
      final Context context) throws IOException {

    // Rejects strings URLDecoder cannot decode, then tries to normalise the encoding.
    Checks.checkNotNull(urlStr);

    if (isImproperlyEncoded(urlStr)) {
      throw new IllegalArgumentException(
          "URL is improperly encoded: " + urlStr);
    }

    String encodedURL = null;

    // If encoding fails for any reason, the raw string is used as given, and new URL may then
    // throw MalformedURLException.
    try {
      encodedURL = encodeUrl(urlStr);
    } catch (Exception e) {
      encodedURL = urlStr;
    }

    final URL url = new URL(encodedURL);

    final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setRequestProperty("User-Agent", getUserAgent(context));

    // Ten-second limits for connecting and for each read, both in milliseconds.
    conn.setConnectTimeout(10000);
    conn.setReadTimeout(10000);

    return conn;
  }

  /**
   * Encode a URL to a valid format.
   * 
   * @param urlStr
   *          String representation of the URL
   * @return a String representation of the URL encoded validly.
   * @throws UnsupportedEncodingException
   *           thrown if URL cannot be encoded or is improperly encoded
   * @throws MalformedURLException
   *           thrown if URI is malformed
   * @throws URISyntaxException
   *           thrown if URL cannot be parsed
   */
  public static String encodeUrl(final String urlStr)
      throws UnsupportedEncodingException, MalformedURLException,
      URISyntaxException {

    Checks.checkNotNull(urlStr);

    if (isImproperlyEncoded(urlStr)) {
      throw new UnsupportedEncodingException(
          "URL is improperly encoded: " + urlStr);
    }

    URI uri = null;

    // Strings that java.net.URI rejects, such as ones with raw spaces, are parsed as a URL and
    // rebuilt through the multi-argument URI constructor, which quotes illegal characters.
    if (isInvalidUri(urlStr)) {
      uri = toUri(urlStr);
    } else {
      uri = new URI(urlStr);
    }

    return uri.toURL().toString();

  }

  /**
   * Whether or not the provided url is improperly encoded.
   *
   * @param url
   *          the url to check
   * @return true if improperly encoded, false otherwise
   */
  static boolean isImproperlyEncoded(final String url) {
    try {
      URLDecoder.decode(url, "UTF-8");
      return false;
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();

      return true;
    }
  }

  /**
   * Whether or not the provided url is invalid.
   *
   * @param url
   *          the url to check
   * @return true if invalid, false otherwise
   */
  static boolean isInvalidUri(final String url) {
    try {
      new URI(url);
      return false;
    } catch (URISyntaxException e) {
      return true;
    }
  }

  /**
   * Convert a String URL to a URI
   *
   * @param urlStr
   *          String representation of the URL to convert
   * @return a URI representation of the regular URL
   * @throws MalformedURLException
   *           thrown if URL cannot be parsed
   * @throws URISyntaxException
   *           thrown if URL cannot be parsed
   */
  static URI toUri(final String urlStr)
      throws MalformedURLException, URISyntaxException {
    URI uri = null;

    try {
      final URL url = new URL(urlStr);
      // Port is -1 when the URL gives none, which the URI constructor treats as undefined.
      uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(),
          url.getPort(), url.getPath(), url.getQuery(), url.getRef());
    } catch (Exception e) {
      throw e;
    }

    return uri;
  }

  /**
   * Convert an input stream to a String.
   *
   * @param is
   *          The input stream to convert to a String
   * @return the string representation of the input stream
   * @throws IOException
   *           thrown if problem reading input stream
   */
  public static String readStream(final InputStream is) throws IOException {
    // Each chunk is decoded on its own with the platform charset, so a multi-byte character split
    // across reads can be garbled.
    final StringBuilder sb = new StringBuilder();
    final byte[] buffer = new byte[4096];
    int length = 0;
    // The first pass appends zero bytes; the loop stops once read returns -1 at end of stream.
    while (length != -1) {
      sb.append(new String(buffer, 0, length));
      length = is.read(buffer);
    }
    // The stream is closed only on success; an IOException from read leaves it open.
    is.close();

    return sb.toString();
  }

  /**
   * Close a closable quietly. Useful for closing a Closable without needing to
   * handle an exception.
   *
   * @param closable
   *          the Closable to close
   */
  public static void closeQuietly(final Closeable closable) {
    try {
      // Null is ignored; an IOException on close is printed, not thrown.
      if (closable == null) {
        return;
      }

      closable.close();
    } catch (final IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Get the user agent string containing the provided Android app context.
   * 
   * @param context
   *          Android context
   * @return the user agent string
   */
  public static String getUserAgent(Context context) {

    Checks.checkNotNull(context);

    String userAgent = "";

    final Looper mainLooper = Looper.getMainLooper();
    // A WebView may only be built on the main thread; elsewhere the http.agent system property is
    // used, which can be null.
    if (Looper.myLooper() == mainLooper) {
      WebView webView = new WebView(context);
      userAgent = webView.getSettings().getUserAgentString();
    } else {
      userAgent = DEFAULT_USER_AGENT;
    }

    return userAgent;
  }

}
