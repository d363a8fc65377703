/*
 * Shows one web page, chosen from the launching intent's extras, in a JavaScript-enabled WebView.
 * It exposes a bridge named "Android" that lets the page accept an ad policy and move on to
 * AdActivity. Back navigates the WebView's history before leaving, and the cache is cleared on
 * destroy.
 */
package com.velderel;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import items.UserItem;

import java.util.HashMap;

import utils.SharedPref;

public class WebviewActivity extends AppCompatActivity {

    private WebView webView;
    private HashMap<String, Object> userHashMap = new HashMap<>();
    private String serialNumber;
    private UserItem userItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is locked to portrait unless the is7Tablet flag is set.
        if (!SharedPref.getBoolean("is7Tablet", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_webview);
        userItem = (UserItem) getIntent().getSerializableExtra("userItem");
        serialNumber = SharedPref.getString("serialNumber", null);

        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");

        String policyUrl = getIntent().getStringExtra("policy");
        String adPolicyUrl = getIntent().getStringExtra("adPolicy");
        String adLink = getIntent().getStringExtra("adLink");
        String vipLink = getIntent().getStringExtra("vipUrl");
        String adUrl = getIntent().getStringExtra("adUrl");

        // Extras are checked in a fixed priority: adLink, adPolicy, policy, vipUrl, then adUrl.
        // Only the first non-null one is loaded, and with none set the WebView stays empty.
        if (adLink != null) {
            webView.loadUrl(adLink);
        } else if (adPolicyUrl != null) {
            webView.loadUrl(adPolicyUrl);
        } else if (policyUrl != null) {
            webView.loadUrl(policyUrl);
        } else if (vipLink != null) {
            webView.loadUrl(vipLink);
        } else if (adUrl != null) {
            webView.loadUrl(adUrl);
        }

    }

    public class WebAppInterface {

        public WebAppInterface(WebviewActivity activity) {
        }

        @JavascriptInterface
        public void acceptAdPolicy() {
            // Opens AdActivity and finishes this activity, so Back does not return to the policy
            // page.
            Intent intent = new Intent(WebviewActivity.this, AdActivity.class);
            startActivity(intent);
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        // Back first steps through pages visited inside the WebView and leaves the activity only
        // when there is no history.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing true also deletes the WebView's disk cache files, not only the in-memory cache.
        webView.clearCache(true);
    }

}
