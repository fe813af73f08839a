package bravimex.hub.net;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory that makes HttpUrlConnections.
 */
@Singleton
public class HttpUrlConnectionFactory {

  @Inject
  public HttpUrlConnectionFactory() {
  }

  /**
   * Creates and returns a new HttpUrlConnection object or null if cannot be created.
   *
   * @param urlString the URL used to open an HttpUrlConnection
   * @return the HttpUrlConnection object for the URL who was specified or null on error
   */
  public HttpURLConnection createConnection(String urlString) {
    // Returns null after logging a malformed URL or an I/O failure, so callers must null-check.
    // openConnection does not connect; network traffic starts on first use. The cast assumes an
    // http or https URL.
    HttpURLConnection connection = null;

    try {
      connection = (HttpURLConnection) new URL(urlString).openConnection();
    } catch (MalformedURLException e) {
      DpsLog.e(DpsLogCategory.NETWORK, e);
    } catch (IOException e) {
      DpsLog.e(DpsLogCategory.NETWORK, e);
    }

    return connection;
  }
}
