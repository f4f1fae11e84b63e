/*
 * Starts an HTTP server on a free local port and checks a POST round trip whose body holds a
 * non-ASCII character. It then checks that a 500 answer, and later a connection made after the
 * server has stopped, both reach the caller as WebServiceClient.CallException.
 */
package com.talvovel.droid4me.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class WebServiceClientTest
{

  @Test
  public void failedCallsBecomeCallExceptions()
      throws Exception
  {
    // Answers a POST with its content type and body, anything else with a 500
    final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler()
    {
      public void handle(HttpExchange exchange)
          throws IOException
      {
        final InputStream body = exchange.getRequestBody();
        // For a POST the answer is the request's Content-Type header, a space and the UTF-8 body.
        // For any other method the answer is empty.
        final byte[] answer = ("POST".equals(exchange.getRequestMethod()) ? exchange.getRequestHeaders().getFirst("Content-Type") + " " + new String(body.readAllBytes(), "UTF-8") : "").getBytes("UTF-8");
        // With HttpExchange, a length of -1 means no body follows, which is what the empty answer
        // for a non-POST needs.
        exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 200 : 500, answer.length == 0 ? -1 : answer.length);
        final OutputStream outputStream = exchange.getResponseBody();
        outputStream.write(answer);
        outputStream.close();
      }
    });
    server.start();
    final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/Services/V3/CatalogService.svc/GetHierarchies";
    final WebServiceClient client = new WebServiceClient();
    try
    {
      // The expected "application/json" prefix shows the content type that postString sends. The é
      // checks that the body survives UTF-8 encoding in both directions.
      assertEquals("application/json {\"storeID\":\"caf\u00e9\"}", client.postString(url, "{\"storeID\":\"caf\u00e9\"}"));
      try
      {
        client.get(url);
        fail();
      }
      catch (WebServiceClient.CallException exception)
      {
        assertEquals(500, exception.getStatusCode());
      }
    }
    finally
    {
      server.stop(0);
    }

    // The server is stopped here, so the call cannot connect. The exception then carries -1 as its
    // status and the IOException as its cause.
    try
    {
      client.getString(url);
      fail();
    }
    catch (WebServiceClient.CallException exception)
    {
      assertEquals(-1, exception.getStatusCode());
      assertTrue(exception.getCause() instanceof IOException);
    }
  }

}
