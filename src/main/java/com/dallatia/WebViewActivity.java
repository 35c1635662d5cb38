/*
 * Shows a web page in a WebView with JavaScript enabled, and closes at once when no address is
 * passed in.
 */
package com.dallatia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends AppCompatActivity {
    public void closeWebview(View v){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = "https://www.arab48.com";
        Intent mIntent = getIntent();
        // The literal site address is the key of the intent extra, not the page to load; the page
        // to load is the extra's value.
        String intentData = mIntent.getStringExtra(url);

        if(intentData==null || intentData.isEmpty()){
            finish();
            return;
        }

        setContentView(R.layout.webview_toolbar);

        WebView myWebView = (WebView) findViewById(R.id.webView1);

        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        myWebView.setWebViewClient(new WebViewClient());

        myWebView.loadUrl(intentData);
    }
}
