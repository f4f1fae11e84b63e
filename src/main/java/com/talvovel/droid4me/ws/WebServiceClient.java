package com.talvovel.droid4me.ws;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.talvovel.droid4me.cache.Persistence;

/**
 * Makes HTTP calls and gives the body of their answer, read whole.
 */
public class WebServiceClient
{

  /**
   * Thrown when a call fails: either the connection failed (the cause tells why, and the status
   * code is -1) or the answer's HTTP status is not 2xx.
   */
  public static class CallException
      extends Exception
  {

    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public CallException(String message, Throwable cause)
    {
      // A status of -1 tells that no answer was received.
      this(message, -1, cause);
    }

    public CallException(String message, int statusCode, Throwable cause)
    {
      super(message, cause);
      this.statusCode = statusCode;
    }

    /**
     * Returns the HTTP status of the answer, or -1 when there was none.
     */
    public int getStatusCode()
    {
      return statusCode;
    }

  }

  /**
   * Makes a GET on the URL and returns the body of the answer.
   */
  public InputStream get(String url)
      throws CallException
  {
    // The body is read whole before the connection closes, so the returned stream does not depend
    // on the connection.
    return new ByteArrayInputStream(call(url, null));
  }

  /**
   * POSTs the JSON body (Content-Type application/json, UTF-8) to the URL and returns the body of
   * the answer.
   */
  public InputStream post(String url, String jsonBody)
      throws CallException
  {
    return new ByteArrayInputStream(call(url, jsonBody));
  }

  /**
   * Makes a GET on the URL and returns the body of the answer, decoded in UTF-8.
   */
  public String getString(String url)
      throws CallException
  {
    return new String(call(url, null), StandardCharsets.UTF_8);
  }

  /**
   * POSTs the JSON body to the URL and returns the body of the answer, decoded in UTF-8.
   */
  public String postString(String url, String jsonBody)
      throws CallException
  {
    return new String(call(url, jsonBody), StandardCharsets.UTF_8);
  }

  private byte[] call(String url, String jsonBody)
      throws CallException
  {
    HttpURLConnection connection = null;
    try
    {
      connection = (HttpURLConnection) new URL(url).openConnection();
      // A null body makes a GET, the default method of the connection.
      if (jsonBody != null)
      {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        final OutputStream outputStream = connection.getOutputStream();
        outputStream.write(jsonBody.getBytes(StandardCharsets.UTF_8));
        // The body is written before getResponseCode(), which sends the request.
        outputStream.close();
      }
      final int statusCode = connection.getResponseCode();
      // Only 2xx counts as success. The CallException thrown here is not an IOException, so the
      // catch below leaves its status intact.
      if (statusCode < 200 || statusCode >= 300)
      {
        throw new CallException("The call to '" + url + "' was answered with the HTTP status " + statusCode, statusCode, null);
      }
      return Persistence.toBytes(connection.getInputStream());
    }
    catch (IOException exception)
    {
      // Any I/O failure, a malformed URL included, becomes a CallException with status -1.
      throw new CallException("The call to '" + url + "' failed", exception);
    }
    finally
    {
      if (connection != null)
      {
        // This also runs on success, after the body has been read into memory.
        connection.disconnect();
      }
    }
  }

}
