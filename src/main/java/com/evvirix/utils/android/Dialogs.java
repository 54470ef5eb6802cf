/*
 * Shows a message on an Android Context in one of two forms. showErrorDialog uses a spinner
 * ProgressDialog that back or its neutral button closes; showMessageDialog uses an AlertDialog.
 */
package com.evvirix.utils.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Dialogs {
  
  public static void showErrorDialog(String msg, Context ctx) {
    ProgressDialog progressDialog = new ProgressDialog(ctx);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setMessage(msg);
    progressDialog.setCancelable(true);
    progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, "Chiudi", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
      }
    });
    progressDialog.show();
  }
  
  public static void showMessageDialog(String msg, Context ctx) {
    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    builder.setMessage(msg)
    .setCancelable(false)
    .setPositiveButton("Chiudi", null);
    AlertDialog alert = builder.create();
    alert.show();
  }

}
