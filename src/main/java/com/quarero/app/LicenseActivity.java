/*
 * Shows the license text from bundled HTML assets in a WebView, picking the Chinese page for "zh"
 * locales and the English page otherwise.
 */
package com.quarero.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quarero.mkd.R;

import com.quarero.app.common.storage.BaseActivity;

public class LicenseActivity extends BaseActivity{

  private WebView webView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_license);
    webView= (WebView) findViewById(R.id.webview);
    webView.setWebChromeClient(new WebChromeClient());
    webView.setWebViewClient(new WebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    //load file from assets
    String lianguageKey = getResources().getConfiguration().locale.getLanguage().toLowerCase();
    // An empty language code also falls back to the English page.
    if (!TextUtils.isEmpty(lianguageKey)) {
      if (lianguageKey.startsWith("en")) {
        webView.loadUrl("file:////android_asset/licence/licence_en.html");
      } else if (lianguageKey.startsWith("zh")) {
        webView.loadUrl("file:////android_asset/licence/licence_zh.html");
      } else {
        webView.loadUrl("file:////android_asset/licence/licence_en.html");
      }
    } else {
      webView.loadUrl("file:////android_asset/licence/licence_en.html");
    }
  }
  public void clickBack(View view) {
    finish();
  }
}
