package com.evvirix.utils.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import com.evvirix.utils.Http;

public class HttpLoader {

  /**
   * Returns null when the request fails or the body is not an image, as Http does.
   */
  public static Bitmap getHttpBitmap(String strURL, BitmapFactory.Options options) {
    InputStream in = Http.getHttpInputStream(strURL, null);
    if (in == null)
      return null;
    try {
      return BitmapFactory.decodeStream(in, null, options);
    } catch (Exception e) {
      return null;
    } finally {
      try {
        in.close();
      } catch (Exception e) {}
    }
  }

}
