package com.solrovio.app1.registerPackage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.solrovio.app1.R;
import com.solrovio.app1.SplashActivity;
import com.solrovio.app1.toolsPackage.WebAppInterface;

public class PaymentPageActivity extends AppCompatActivity {

    String plan_selected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_page);

        //Retrieves passed params via intent
        Intent i = getIntent();
        if( i != null) {
            plan_selected = i.getStringExtra("planselected");
        }

        //Retrieving user nick
        SharedPreferences prefs = getSharedPreferences("UserPreference", Context.MODE_PRIVATE);
        String puser = prefs.getString("puser","");

        WebView myWebView = findViewById(R.id.paywebview);
        myWebView.setWebViewClient(new MyWebViewClient());
        // The payment page reports its answer through the app's bridge, which stores the plan paid for.
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.addJavascriptInterface(new WebAppInterface(this, plan_selected), "Android");
        // Uri.encode escapes both values, so spaces or "&" in the plan or nick cannot break the
        // query string.
        myWebView.loadUrl("https://app-host.example/paypal-subscription/paymentpage.php?p="+Uri.encode(plan_selected)+"&u="+Uri.encode(puser));
    }
    @Override
    public void onBackPressed() {

        // Back always goes to the splash screen instead of the previous screen, and this page is
        // closed so it cannot be returned to.
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
        finish(); // call this to finish the current activity

    }
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Pages on the app's own host load inside this WebView.
            if ("app-host.example".equals(Uri.parse(url).getHost())) {
                // This is my web site, so do not override; let my WebView load the page
                return false;
            }
            // A page named success.php also stays in the WebView, whatever host serves it.
            if("success.php".equals(Uri.parse(url).getLastPathSegment())){
                return false;
            }

            // Any other link is handed to an outside app and this WebView does not load it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
                return true;

        }
    }
}
