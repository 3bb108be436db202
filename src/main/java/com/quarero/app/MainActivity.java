/*
 * Start screen that shows the version and loads the cached language, then either routes straight
 * to DRActivity or first asks for license acceptance. Acceptance is stored in this activity's
 * private preferences under "show_licence_dialog", so later launches skip the dialog.
 */
package com.quarero.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.Utils;
import com.quarero.app.common.DRActivity;
import com.quarero.mkd.R;
import app.helper.LanguageCache;

public class MainActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    TextView version = findViewById(R.id.version);
    String versionName = "1.1.6";
    // Fills the app_version format string with the fixed version name.
    String versionText = getString(R.string.app_version, versionName);
    version.setText(versionText);
    LanguageCache.loadLanguage();
    checkLicence();
  }

  private void checkLicence() {
    SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
    // Defaults to true, so the dialog appears until the user accepts once.
    boolean show = sharedPreferences.getBoolean("show_licence_dialog", true);
    if (show) {
      showLicenseDialog(sharedPreferences);
    } else {
      startDrActivity();
    }
  }

  /**
   * start the Dr activity,
   */
  private void startDrActivity() {
    Intent intent = new Intent(this,DRActivity.class);
    startActivity(intent);
    // Finishing here keeps Back in DRActivity from returning to this screen.
    finish();
  }

  private void showLicenseDialog(final SharedPreferences sharedPreferences) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(Utils.getApp().getString(R.string.licence_title));
    builder.setMessage(Utils.getApp().getString(R.string.licence_content));
    builder.setPositiveButton(Utils.getApp().getString(R.string.accept), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The flag is saved before leaving, so the next launch goes directly to DRActivity.
        sharedPreferences.edit().putBoolean("show_licence_dialog", false).apply();
        startDrActivity();
      }
    });
    builder.setNegativeButton(Utils.getApp().getString(R.string.quit), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Quitting saves nothing, so the dialog appears again on the next launch.
        finish();
      }
    });
    // The listener is left null here and replaced in onShow, because a listener set directly on
    // the button does not dismiss the dialog, which stays open while the agreement is viewed.
    builder.setNeutralButton(Utils.getApp().getString(R.string.view_agreement), null);
    // Back and outside touches cannot close the dialog, so the user must pick a button.
    builder.setCancelable(false);
    Dialog dialog = builder.create();
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {

      @Override
      public void onShow(DialogInterface dialog) {
        AlertDialog alertDialog = (AlertDialog) dialog;
        // The button exists only once the dialog is shown, which is why it is wired in the show
        // listener.
        Button button = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent intent = new Intent(MainActivity.this, LicenseActivity.class);
            startActivity(intent);
          }
        });
      }
    });
    dialog.show();
  }
}
