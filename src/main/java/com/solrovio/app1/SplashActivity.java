/*
 * Routes app start from stored preferences without showing a layout. With no stored user, it opens
 * registration when online or the no-connectivity screen when offline. A stored user whose status
 * is beginner goes to phone verification, and any other status goes to the main screen. The chosen
 * screen is started and the splash is finished, so Back does not return to it.
 */
package com.solrovio.app1;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.solrovio.app1.registerPackage.RegisterActivity;
import com.solrovio.app1.registerPackage.TelfVerifyActivity;
import com.solrovio.app1.toolsPackage.Tools;

public class SplashActivity extends AppCompatActivity  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = getSharedPreferences("UserPreference",MODE_PRIVATE);
        /*getting user name from shared preferences */
        String puser = sharedPreferences.getString("puser","");

        // Both keys default to an empty string, so a user with no stored status counts as not
        // beginner and goes to the main screen.
        String puserStatus = sharedPreferences.getString("puserstatus","");
        Intent intent = null;
       if(puser != null){
           if(puser.equals("")){
               if(Tools.checkConnectivity(getApplicationContext())){
                   intent = new Intent(getApplicationContext(),RegisterActivity.class);
               }else{
                       intent = new Intent(getApplicationContext(), NoConnectivityActivity.class);

               }

           }else{
               if(puserStatus != null) {
                   if(puserStatus.equals("beginner")){
                       intent = new Intent(getApplicationContext(), TelfVerifyActivity.class);
                   }
                   else {
                       intent = new Intent(getApplicationContext(), MainScreenActivity.class);
                   }
               }

           }
           // Only when no screen was chosen does the splash stay open.
           if(intent != null) {
               startActivity(intent);
               finish();
           }
       }




    }
}
