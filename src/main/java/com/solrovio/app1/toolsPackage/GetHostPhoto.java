package com.solrovio.app1.toolsPackage;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.solrovio.app1.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

//downloads a group picture and saves it in the group media folder, where the group lists look for it
public class GetHostPhoto extends AsyncTask<String, Void, Boolean> {
    private File photo;

    public GetHostPhoto(Context context, String image) {
        File directory = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.MEDIA_GROUP_DIRECTORY));
        directory.mkdirs();
        photo = new File(directory, image);
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        try {
            InputStream in = new URL(urls[0]).openStream();
            OutputStream out = new FileOutputStream(photo);
            Tools.copy(in, out);
            in.close();
            out.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
