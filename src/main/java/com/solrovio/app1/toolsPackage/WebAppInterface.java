/*
 * Exposes a JavaScript-callable method that a web page calls with a payment result. On success it
 * stores an active status and the plan given at construction in the "UserPreference" preferences,
 * then posts a notification. Otherwise it shows an error toast.
 */
package com.solrovio.app1.toolsPackage;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.solrovio.app1.MainScreenActivity;

public class WebAppInterface {
    private Context mContext;
    private String mPlan;
    public WebAppInterface(Context c, String plan) {
        mContext = c;
        mPlan = plan;
    }

    @JavascriptInterface
    public void payBridgeWeb(String value) {
        // Any value other than exactly "wrong" counts as success; a null value throws here.
        if (!value.equals("wrong")){
            Toast.makeText(mContext, "Paynment done. Thanks and enjoy the app!", Toast.LENGTH_SHORT).show();
            //update the plan
            //initializing SharedPreferences
            SharedPreferences sharedpreferences = mContext.getSharedPreferences("UserPreference", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            //saving the new userstatus and paymentplan
            editor.putString("puserstatus", "active");
            editor.putString("ppaymentplan", mPlan);
            // commit writes synchronously, so the status and plan are stored before the
            // notification is posted.
            editor.commit();
            Tools.putNotification(mContext, MainScreenActivity.class,"Welcome to DIVINE SECURITY!",
                    "Start to protect your self with our help.");
        }else{
            Toast.makeText(mContext, "There was a mistake in the payment process.", Toast.LENGTH_SHORT).show();
        }
    }
}
