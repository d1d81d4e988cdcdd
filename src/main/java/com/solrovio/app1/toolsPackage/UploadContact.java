package com.solrovio.app1.toolsPackage;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.ref.WeakReference;

//registers an emergency contact on the server (cregistro.php)
public class UploadContact extends AsyncTask<String, Void, String> {
    private WeakReference<Context> contextReference;

    public UploadContact(Context context) {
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
        try {
            if (!new JSONObject(result).getBoolean("result") && context != null) {
                Toast.makeText(context, "The contact could not be registered on the server.", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
