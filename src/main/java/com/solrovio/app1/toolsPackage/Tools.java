package com.solrovio.app1.toolsPackage;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Patterns;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

import com.solrovio.app1.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

//static helpers shared by the screens: connectivity, server calls, notifications, pictures and
//the phone book.
public class Tools {

    //true when a network is connected
    public static boolean checkConnectivity(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    //GET of the url, the answer's body as text
    public static String downloadUrl(String myurl) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(myurl).openConnection();
        conn.setReadTimeout(15000);
        conn.setConnectTimeout(15000);
        try {
            return readBody(conn);
        } finally {
            conn.disconnect();
        }
    }

    //POST of the url-encoded params, the answer's body as text
    public static String POSTUrl(String myurl, String params) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(myurl).openConnection();
        conn.setReadTimeout(15000);
        conn.setConnectTimeout(15000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try {
            OutputStream os = conn.getOutputStream();
            os.write(params.getBytes("UTF-8"));
            os.close();
            return readBody(conn);
        } finally {
            conn.disconnect();
        }
    }

    private static String readBody(HttpURLConnection conn) throws IOException {
        InputStream is = conn.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copy(is, bytes);
        is.close();
        return bytes.toString("UTF-8");
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    //a notification that opens the given activity
    public static void putNotification(Context context, Class<?> activity, String title, String text) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel("my_channel_01", "PAS Notification",
                    NotificationManager.IMPORTANCE_HIGH));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "my_channel_01")
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.mipmap.myic_launcher)
                .setContentIntent(pi);
        nm.notify(2, builder.build());
    }

    //tells the server, off the main thread, that the user leaves the groups of the cursor's GROUPSIDs
    public static void ServerUnfollowHost(String user, Cursor groupSids, Context context) {
        StringBuilder sb = new StringBuilder();
        while (groupSids.moveToNext()) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(groupSids.getString(groupSids.getColumnIndex("GROUPSID")));
        }
        groupSids.close();
        try {
            String params = URLEncoder.encode("un", "UTF-8") + "=" + URLEncoder.encode(user, "UTF-8")
                    + "&" + URLEncoder.encode("hs", "UTF-8") + "=" + URLEncoder.encode(sb.toString(), "UTF-8");
            final String url = context.getString(R.string.url) + "cliente_hosters_delete.php?" + params;
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadUrl(url);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    //the image file scaled down to about the given size
    public static Bitmap decodeSampledBitmapFromString(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static void decodeBitmap(String path, ImageView imageView) {
        imageView.setImageBitmap(BitmapFactory.decodeFile(path));
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static void copyFile(File src, File dst, Context context) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        try {
            copy(in, out);
        } finally {
            in.close();
            out.close();
        }
    }

    //the file path of an image picked from the gallery
    public static String getRealPathFromURI(Uri uri, Context context) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        }
        String path = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) : uri.getPath();
        cursor.close();
        return path;
    }

    //display name of a contact picked from the phone book
    public static String getName(Context context, Uri contactUri) {
        return readContact(context, contactUri, ContactsContract.Contacts.CONTENT_URI,
                ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME);
    }

    //phone number of a contact picked from the phone book
    public static String getPhone(Context context, Uri contactUri) {
        return readContact(context, contactUri, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER);
    }

    //photo of a contact picked from the phone book
    public static Uri getPhoto(Context context, Uri contactUri) {
        return Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }

    private static String readContact(Context context, Uri contactUri, Uri table, String idColumn, String column) {
        String value = "";
        Cursor cursor = context.getContentResolver().query(table, new String[]{column},
                idColumn + "=?", new String[]{contactUri.getLastPathSegment()}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
            cursor.close();
        }
        return value;
    }

    public static boolean validarEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
