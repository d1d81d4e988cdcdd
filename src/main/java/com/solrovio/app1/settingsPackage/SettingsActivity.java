/*
 * Shows the user's name, phone and photo, read from the "UserPreference" shared preferences, then
 * lists five settings entries through Settings_Adapter. A tapped row's label text is mapped to an
 * index, and that index opens a settings screen, a plan-selection dialog or a web page. The dialog
 * compares the chosen plan with the stored one. A different choice starts PaymentPageActivity with
 * the plan name, then dismisses the dialog and finishes this screen.
 */
package com.solrovio.app1.settingsPackage;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.solrovio.app1.R;
import com.solrovio.app1.listViewAdapterPackage.Settings_Adapter;
import com.solrovio.app1.registerPackage.PaymentPageActivity;
import com.solrovio.app1.toolsPackage.Tools;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

public class SettingsActivity extends AppCompatActivity {
    TextView u_name, u_cell;
    CircleImageView imageView;
    ListView contList;
    /**
     * Filled once in onCreate from preferences; payplan is also overwritten by the plan dialog's
     * click handlers, so a later check in the same dialog sees the new value.
     */
    String uname, ulastname, uphone, unick, photodir, payplan;
    SharedPreferences mypreference;
    Animation animationZoom;

    /**
     * Parallel arrays: index i pairs a label with its icon in the adapter. Each label must match a
     * case string in the click handler exactly, or tapping that row falls to the default case and
     * does nothing.
     */
    String actionList[] = {"Account","Chat","Notifications", "Payment plan", "About and help"};
    int iconList[] = {R.mipmap.ic_key, R.mipmap.ic_chat, R.mipmap.ic_notifications, R.mipmap.ic_payment, R.mipmap.ic_help};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Loaded once here and replayed on every click of either plan row in the dialog.
        animationZoom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_touch_out);

        //data from sharedpreferences
        try {
            u_name = findViewById(R.id.name_sttng);
            u_cell = findViewById(R.id.cell_sttng);
            imageView = findViewById(R.id.imgView_Setting);

            // Every missing key defaults to "", so with no first and last name the name view shows
            // a single space.
            mypreference = getSharedPreferences("UserPreference", Context.MODE_PRIVATE);
            unick = mypreference.getString("puser", "");
            uname = mypreference.getString("pname", "");
            ulastname = mypreference.getString("plastname", "");
            uphone = mypreference.getString("pphone", "");
            photodir = mypreference.getString("pphoto", "");
            payplan = mypreference.getString("ppaymentplan", "");
            u_name.setText(uname + " " + ulastname);
            u_cell.setText(uphone);
            // The empty-path check comes first because an empty path cannot name a photo; if
            // either test fails, the image set in the layout stays. The decode asks for 100 by 100
            // as the target size.
            if ((!photodir.equals(""))&&(new File(photodir).exists())) {
                imageView.setImageBitmap(Tools.decodeSampledBitmapFromString(photodir, 100, 100));
            }
        } catch (Exception ex) {
            // Any exception in the view lookups, preference reads or decode only shows this toast;
            // the list setup below still runs.
            Toast.makeText(getApplicationContext(), "There was an internal mistake...", Toast.LENGTH_SHORT).show();
        }

        //listview setting
        contList = findViewById(R.id.listVw_settings);
        Settings_Adapter adapter = new Settings_Adapter(getApplicationContext(), iconList, actionList);
        contList.setAdapter(adapter);

        contList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // The index comes from the row's label text, not from the position argument:
                // tapping the row labeled "Payment plan" yields 3 wherever that row sits in the
                // list.
                TextView aT = view.findViewById(R.id.actionList_sttg);
                String tv_action = aT.getText().toString();
                int position_selected = -1;
                switch (tv_action) {
                    case "Account":
                        position_selected = 0;
                        break;
                    case "Chat":
                        position_selected = 1;
                        break;
                    case "Notifications":
                        position_selected = 2;
                        break;
                    case "Payment plan":
                        position_selected = 3;
                        break;
                    case "About and help":
                        position_selected = 4;
                        break;
                    default:
                        break;
                }
                switch (position_selected) {
                    case 0: //account
                        Intent i_account = new Intent(getApplicationContext(), AccountSttngActivity.class);
                        startActivity(i_account);
                        break;
                    case 1: //chat
                        Intent i_chat = new Intent(getApplicationContext(), ChatSttngActivity.class);
                        startActivity(i_chat);
                        break;
                    case 2: //notifications
                        Intent i_Notification = new Intent(getApplicationContext(), NotificationSttngActivity.class);
                        startActivity(i_Notification);
                        break;
                    case 3: //payment
                        // A new dialog is built on each tap of the payment row; it uses the
                        // activity as its context rather than the application context.
                        final Dialog dialogPaymPlan = new Dialog(SettingsActivity.this);
                        dialogPaymPlan.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialogPaymPlan.setContentView(R.layout.dialog_selectplan);
                        RelativeLayout rl_SilverPlan = dialogPaymPlan.findViewById(R.id.rl_SilverPlan);
                        RelativeLayout rl_GoldenPlan = dialogPaymPlan.findViewById(R.id.rl_GoldenPlan);

                        rl_SilverPlan.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.startAnimation(animationZoom);
                                // When the stored plan is already "silver" only a toast appears
                                // and the dialog stays open.
                                if(payplan.equals("silver"))
                                    Toast.makeText(SettingsActivity.this, "You are already register with this plan.", Toast.LENGTH_SHORT).show();
                                else {
                                    // Set before building the intent so the "planselected" extra
                                    // carries "silver"; finish() then removes this screen, so
                                    // leaving the payment page does not return here.
                                    payplan = "silver";
                                    Intent paymentPage = new Intent(SettingsActivity.this, PaymentPageActivity.class);
                                    paymentPage.putExtra("planselected", payplan);
                                    startActivity(paymentPage);
                                    dialogPaymPlan.dismiss();
                                    finish();
                                }
                            }
                        });
                        rl_GoldenPlan.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.startAnimation(animationZoom);
                                // Same flow as the silver row, with "gold" as both the stored
                                // value checked and the extra sent.
                                if(payplan.equals("gold"))
                                    Toast.makeText(SettingsActivity.this, "You are already register with this plan.", Toast.LENGTH_SHORT).show();
                                else {
                                    payplan="gold";
                                    Intent paymentPage = new Intent(SettingsActivity.this, PaymentPageActivity.class);
                                    paymentPage.putExtra("planselected", payplan);
                                    startActivity(paymentPage);
                                    dialogPaymPlan.dismiss();
                                    finish();
                                }
                            }
                        });
                        dialogPaymPlan.show();
                        break;
                    case 4: //about and help
                        // The page address is the url1 string resource with "privacy_policy.html"
                        // appended directly, so url1 must end with a path separator for the
                        // address to be well formed.
                        String url_policy = getResources().getString(R.string.url1)+"privacy_policy.html";
                        // ACTION_VIEW hands the address to whichever installed app handles it,
                        // usually a browser; this screen stays on the back stack.
                        Intent i_policy = new Intent(Intent.ACTION_VIEW, Uri.parse(url_policy));
                        startActivity(i_policy);
                        break;
                    default:
                        break;
                }
            }
        });
    }
}
