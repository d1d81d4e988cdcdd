package com.solrovio.app1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.ActionMode;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import standin.StandInServer;

/** Runs the app in Robolectric against the stand-in server, with the phone online. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.HostImageView.class)
public abstract class AppTest {
    /** The phone's decoding of a picture file shown through an ImageView's Uri. */
    @Implements(ImageView.class)
    public static class HostImageView extends ShadowView {
        @RealObject
        ImageView imageView;

        @Implementation
        protected void setImageURI(Uri uri) {
            imageView.setImageBitmap(uri == null ? null : BitmapFactory.decodeFile(uri.getPath()));
        }
    }

    protected StandInServer server;
    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void startApp() throws Exception {
        server = StandInServer.start();
        server.reset();
        // A server call runs at once, and its answer is handled at the next idle().
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("UserPreference", Context.MODE_PRIVATE);
        online(true);
    }

    protected void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** A user known to the server and stored in the app, as registration and verification leave it. */
    protected void signedIn(String nick, String ccode, String phone, String status, String plan) {
        StandInServer.User user = new StandInServer.User();
        user.nick = nick;
        user.name = "Ann";
        user.lastName = "Lee";
        user.phone = ccode + phone;
        user.status = status;
        server.users.put(nick, user);
        prefs.edit().putString("puser", nick).putString("pname", "Ann").putString("plastname", "Lee")
                .putString("pemail", nick + "@mail.example").putString("paddress", "12 Long Street")
                .putString("pcountry", "US").putString("pccode", ccode).putString("pphone", phone)
                .putString("puserstatus", status).putString("ppaymentplan", plan).commit();
    }

    /** Another user of the app, known only to the server. */
    protected void otherUser(String nick, String fullPhone) {
        StandInServer.User user = new StandInServer.User();
        user.nick = nick;
        user.phone = fullPhone;
        user.status = "active";
        server.users.put(nick, user);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen the app opened last, started as Android starts it. */
    protected <T extends Activity> T next(Class<T> type) {
        return nextStarted(type).get();
    }

    protected <T extends Activity> ActivityController<T> nextStarted(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The app started at the splash screen, and the main screen's menu item tapped: the screen it opened. */
    protected <T extends Activity> T fromMainMenu(int menuItem, Class<T> type) {
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(next(MainScreenActivity.class)).clickMenuItem(menuItem);
        return next(type);
    }

    /** The selection mode of a list, as the user's long press starts it. */
    protected static ActionMode mode(ListView list) throws ReflectiveOperationException {
        java.lang.reflect.Field field = android.widget.AbsListView.class.getDeclaredField("mChoiceActionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(list);
    }

    /** A small picture file, as the phone's camera or gallery leaves one. */
    protected File picture(String name) throws IOException {
        File picture = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picture;
    }

    protected void noScreenOpened() {
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
