/*
 * Retry screen for when there is no network: each tryconnect tap checks connectivity and, if the
 * device is online, opens registration and closes this screen, otherwise the user stays here.
 */
package com.solrovio.app1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.solrovio.app1.registerPackage.RegisterActivity;
import com.solrovio.app1.toolsPackage.Tools;

public class NoConnectivityActivity extends AppCompatActivity{
    ProgressBar progressBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_connectivity);
        progressBar = findViewById(R.id.progressBarInternet);
    }
    public void tryconnect(View view){
        // The check is synchronous, so the bar is shown and hidden within the same call.
        progressBar.setVisibility(View.VISIBLE);
       if(Tools.checkConnectivity(getApplicationContext())) {
           Intent intent = new Intent(this, RegisterActivity.class);
           startActivity(intent);
           finish();
       }
           progressBar.setVisibility(View.GONE);
    }
}
