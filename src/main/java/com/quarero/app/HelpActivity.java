/*
 * Help screen for the app. Long-pressing the QR image copies a bundled asset into the public DCIM
 * folder, asks for a media scan of it and shows a confirmation dialog. The web and phone actions
 * open a browser or the dialer, and each shows a toast instead when starting the intent throws.
 * clickBack, clickWeb and clickTel take a View, the signature that layout onClick bindings use.
 */
package com.quarero.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.quarero.mkd.R;

import com.quarero.app.common.storage.BaseActivity;
import d.b.a.dialog.MsgDialog;
import app.helper.MediaUtils;
import app.helper.MessageToast;
import app.helper.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

public class HelpActivity extends BaseActivity{

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_help);
    final ImageView imageView = findViewById(R.id.help_qr);
    imageView.setLongClickable(true);
    imageView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        try {
          InputStream in = getAssets().open("help/help_qr.jpg");
          // The destination name is fixed, so each save overwrites the previous copy.
          String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
              .toString() + "/Acme_qr.jpg";
          FileUtils.copyInputStreamToFile(in, new File(filePath));

          // The scan lets gallery apps list the new file.
          MediaUtils.scanPath(HelpActivity.this,filePath);

          /**保存图像到相册成功之后，要以提示*/
          MsgDialog.Builder builder = new MsgDialog.Builder(HelpActivity.this);
          builder.setMessage(getString(R.string.gzh_qrcode_has_save_album)+filePath);
          builder.setConfirmButton(getString(R.string.confirm), null);
          builder.create();
        } catch (IOException e) {
          ToastUtil.showToast(getString(R.string.gzh_qrcode_save_fail));
          e.printStackTrace();
        }
        // Returning true marks the long click as consumed.
        return true;
      }
    });
  }

  public void clickBack(View view) {
    finish();
  }

  public void clickWeb(View view) {
    String url = "http://www.vendor.example";
    openUrl(url);
  }

  private boolean openUrl(String url) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      Uri content_url = Uri.parse(url);
      intent.setData(content_url);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    } catch (Exception e) {
      String cannotOpenLinkToast = getString(R.string.cannot_open_link);
      Toast toast = MessageToast.makeText(this, cannotOpenLinkToast, Toast.LENGTH_SHORT);
      toast.show();
      return false;
    }
    return true;
  }

  public void clickTel(View view) {
    String number = "400-555-0100";
    dialNumber(number);
  }

  private boolean dialNumber(String number){
    try {
      // ACTION_DIAL only opens the dialer with the number filled in, and the user still has to
      // place the call.
      Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+number));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    } catch (Exception e) {
      String canNotDialPhoneToast = getString(R.string.cannot_make_calls);
      Toast toast = MessageToast.makeText(this, canNotDialPhoneToast, Toast.LENGTH_SHORT);
      toast.show();
      return false;
    }
    return true;
  }
}
