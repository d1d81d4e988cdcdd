package com.solrovio.app1.toolsPackage;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.solrovio.app1.SplashActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.ref.WeakReference;

//deletes the account on the server (udelete.php); once the server confirms, the stored user is
//cleared and the app starts again at the splash screen
public class DelectAccountServer extends AsyncTask<String, Void, String> {
    private WeakReference<Context> contextReference;

    public DelectAccountServer(Context context) {
        contextReference = new WeakReference<>(context);
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            return Tools.downloadUrl(urls[0]);
        } catch (IOException e) {
            return "Unable to retrieve web page. URL may be invalid.";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        Context context = contextReference.get();
        if (context == null) {
            return;
        }
        boolean deleted = false;
        try {
            deleted = new JSONObject(result).getBoolean("result");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (deleted) {
            context.getSharedPreferences("UserPreference", Context.MODE_PRIVATE).edit().clear().commit();
            Toast.makeText(context, "Your account was deleted.", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(context, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "The account could not be deleted on the server. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }
}
