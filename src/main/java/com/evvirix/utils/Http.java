/*
 * Fetches a URL with an HTTP GET through Apache HttpClient and returns either the open body stream
 * or the whole body as a string. getHttpText calls getHttpInputStream, reads the stream in
 * 512-char chunks into a StringWriter, decoding with the platform default charset, and then closes
 * it. Both methods return null instead of throwing when the request, the status check or the read
 * fails. The one-argument getHttpText sends no extra headers.
 */
package com.evvirix.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Http {
  
  // Get http content
  public static InputStream getHttpInputStream(String strURL, Map<String,String> requestHeaders) {
    
    InputStream inputStreamURL = null;
    try {
      HttpClient client = new DefaultHttpClient();
      HttpGet request = new HttpGet(strURL);
      
      // Each entry becomes a request header that replaces any header of the same name; a null map
      // sends none.
      if (requestHeaders != null) {
        for (String key: requestHeaders.keySet())
          request.setHeader(key, requestHeaders.get(key));
      }
      
      HttpResponse response = client.execute(request);
      StatusLine status = response.getStatusLine();
      // Any status other than 200 ends in null, because the IOException thrown below is caught by
      // the empty catch at the end of the method.
      if(status.getStatusCode() != HttpStatus.SC_OK) {
        // Nobody reads the error body, so its connection is closed here.
        client.getConnectionManager().shutdown();
        throw new IOException("Invalid response from server: " + status.toString());
      }

      HttpEntity entity = response.getEntity();
      inputStreamURL = entity.getContent();

    } catch (Exception e) { }
    
    return inputStreamURL;
  }

  public static String getHttpText(String strURL, Map<String,String> requestHeaders) {
    
    StringWriter sw = null;
    InputStream in = null;
    try {
      in = getHttpInputStream(strURL, requestHeaders);
      
      if (in != null) {
        sw = new StringWriter();
        InputStreamReader reader = new InputStreamReader(in);
        int offset = 0;
        int inBufSize = 512;
        char[] inBuf = new char[inBufSize];

        while (true) {
          // read returns -1 only at end of stream, and each pass appends just the ncom chars it
          // actually read.
          int ncom = reader.read(inBuf, offset, inBufSize);
          if (ncom == -1) break;
          sw.write(inBuf, 0, ncom);
        }
      }
      
    } catch (Exception e) {
      // A failure partway through discards the partial text, so callers get null rather than a
      // truncated body.
      sw = null;
    } finally {
      try {
        in.close();
      } catch (Exception e) {}
    }
    
    return sw == null ? null : sw.toString();

  }

  public static String getHttpText(String strURL) {
    return getHttpText( strURL, null);
  }

}
