/*
 * Runs phone-number verification: on first creation it posts the stored country code, number and
 * nick to sendSMS.php to have a code sent, and codeVerify posts the typed code to checkCode.php,
 * which on success marks the user as phone-verified in preferences and opens the main screen. A
 * counter cont_try, starting at 3 and kept across recreation, is lowered by each resend press and
 * each wrong code. When it reaches zero, verification is disabled and the number-update panel
 * slides in. cellUpdate then sends the new number to pupdate.php, and a confirmed change is
 * written to preferences before a fresh code is requested. The three network calls run as static
 * AsyncTasks that reach the activity through weak references, so their results are dropped once
 * the activity has been collected.
 */
package com.solrovio.app1.registerPackage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.chaos.view.PinView;
import com.solrovio.app1.MainScreenActivity;
import com.solrovio.app1.R;
import com.solrovio.app1.toolsPackage.Tools;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class TelfVerifyActivity extends AppCompatActivity {
    /**
     * LayoutPayment Screen
     */
    LinearLayout llay_codeconfirm, layoutCellUpdate;
    ProgressBar cellupdate_pBar;
    Button btnVerify;
    EditText txtphone_upd,txtcountrycode_upd;
    private PinView txtcellcode;
    private String mPhoneNumber;
    private TextView phonenumberText;
    /**
     * Tries left, shared by the resend button and wrong-code results; it is also sent to
     * sendSMS.php as the t parameter, and is put back to 3 whenever it runs out or the number is
     * changed.
     */
    int cont_try=3;

    /**
     * unick, uphone and ucode come from preferences; uphone_upd and ucode_upd hold the number
     * typed in the update panel and only replace uphone and ucode once the server confirms the
     * change.
     */
    String unick,uphone,ucode,uphone_upd,ucode_upd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //Used to remove status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_payment_screen);

        //If we are redoing creation process
        if (savedInstanceState != null) {
            // Restores cont_try before it is used below; the framework calls
            // onRestoreInstanceState again after onStart with the same bundle, which gives the
            // same value.
            onRestoreInstanceState(savedInstanceState);
        }

        llay_codeconfirm = findViewById(R.id.dialog_codeconfirm);
        layoutCellUpdate = findViewById(R.id.dialog_cellupdate);
        cellupdate_pBar = findViewById(R.id.pBar_cellupdate);
        btnVerify = findViewById(R.id.btn_cellcode);
        txtcellcode = findViewById(R.id.idcellcode);

        txtphone_upd=findViewById(R.id.upd_idphonenumber);
        txtcountrycode_upd=findViewById(R.id.upd_countrycode);

        phonenumberText = findViewById(R.id.phonenumberText);

        // Formating phone with -
        txtphone_upd.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {

            // Distance from the cursor to the end of the text, taken before the edit so the cursor
            // can be put back at the same distance from the end after the text is reformatted.
            private int cursorComplement;
            private boolean backspacingFlag = false;
            // Set just before this watcher calls setText itself; that call re-enters
            // afterTextChanged, which sees the flag, clears it and skips formatting, so the
            // watcher does not keep reformatting its own output.
            private boolean editedFlag = false;


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

                // Example: text "555-1234" (length 8) with the cursor after "555" gives 8 - 3 = 5.
                cursorComplement = s.length() - txtphone_upd.getSelectionStart();
                // we're backspacing
                backspacingFlag = count > after;

            }


            @Override
            public void afterTextChanged(Editable s) {
                String string = s.toString();
                // Only the digits are regrouped, so dashes already typed or inserted earlier are
                // ignored.
                String phone = string.replaceAll("[^\\d]", "");

                if (!editedFlag) {

                    try {

                        // On deletion only a trailing dash is trimmed, e.g. deleting the "1" from
                        // "555-1" leaves "555-", which becomes "555".
                        if (backspacingFlag) {

                            // we have deleted
                            if (string.endsWith("-")) {
                                // remove "-"

                                string = string.substring(0, string.length() - 1);
                                txtphone_upd.setText(string);
                                txtphone_upd.setSelection(txtphone_upd.getText().length() - cursorComplement);

                            }


                        } else { // we have added

                            // Seven or more digits are grouped 3-4-rest: "5551234567" becomes
                            // "555-1234-567"; exactly seven digits give "555-1234-", and the
                            // trailing dash is cut to "555-1234".
                            if (phone.length() >= 7) {

                                editedFlag = true;

                                String ans = phone.substring(0, 3) + "-" + phone.substring(3, 7) + "-" + phone.substring(7);

                                if(ans.endsWith("-")){
                                    ans = ans.substring(0,ans.length()-1 );
                                }

                                txtphone_upd.setText(ans);
                                txtphone_upd.setSelection(txtphone_upd.getText().length() - cursorComplement);

                            } else if (phone.length() > 3) {

                                // Four to six digits are grouped 3-rest, e.g. "55512" becomes
                                // "555-12"; three or fewer digits are left as typed.
                                editedFlag = true;

                                String ans2 = phone.substring(0, 3) + "-" + phone.substring(3);

                                if(ans2.endsWith("-")){
                                    ans2 = ans2.substring(0,ans2.length()-1);

                                }
                                txtphone_upd.setText(ans2);
                                txtphone_upd.setSelection(txtphone_upd.getText().length() - cursorComplement);

                            }
                        }


                    } catch (Exception e) {
                    }


                } else {

                    // The flag only suppresses the one nested pass caused by the watcher's own
                    // setText; the next user edit is formatted again.
                    editedFlag = false;



                }



            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {



            }

        });

        //Retrieving user info from shared preferences
        SharedPreferences prefs = getSharedPreferences("UserPreference", Context.MODE_PRIVATE);
        unick = prefs.getString("puser","");
        uphone = prefs.getString("pphone","");
        ucode = prefs.getString("pccode","");

        // The number is stored without "+" and only shown with it, e.g. ucode "1" and uphone
        // "5551234567" give "15551234567" and the label "+15551234567".
        mPhoneNumber=ucode+uphone;
        phonenumberText.setText("+"+mPhoneNumber);

        // Build RequestParams
        String urlparameters ="";
        try{
            // Form body with n (full number), u (nick) and t (current cont_try), all URL-encoded
            // for Tools.POSTUrl.
            urlparameters = URLEncoder.encode("n","UTF-8") + "=" + URLEncoder.encode(mPhoneNumber, "UTF-8");
            urlparameters += "&" + URLEncoder.encode("u","UTF-8") + "=" + URLEncoder.encode(unick, "UTF-8");
            urlparameters += "&" + URLEncoder.encode("t","UTF-8") + "=" + URLEncoder.encode(String.valueOf(cont_try), "UTF-8");
            // First code request happens on open, with t=3; a recreated screen has sent it already.
            if (savedInstanceState == null) {
                // The request URL is the base in R.string.url plus sendSMS.php; no code is
                // requested here after recreation.
                new SendCode(this,urlparameters).execute(getResources().getString(R.string.url)+"sendSMS.php");
            }
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the counter is saved; the nick and number are reloaded from preferences in every
        // onCreate.
        outState.putInt("cont_try", cont_try);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Falls back to 3 if the bundle has no saved counter.
        cont_try = savedInstanceState.getInt("cont_try", 3);
    }

    /**
     * Resend button handler: the counter drops before the check, so from 3 two presses resend
     * (leaving 2, then 1) and the third press reaches 0 and opens the update panel instead of
     * sending.
     */
    public void getCode(View view)
    {
        cont_try-=1;

        if(cont_try>0)
        {
            Toast.makeText(getApplicationContext(), "Left "+cont_try+"tries.", Toast.LENGTH_SHORT).show();
            resendCode();
        }
        else
        {

            Snackbar
                    .make(findViewById(android.R.id.content), "No more tries left. Please update your cell number and wait for the new code.", Snackbar.LENGTH_INDEFINITE)
                    .show();

            // The counter is reset as soon as the panel opens, so a later cellUpdate starts from a
            // full count.
            cont_try=3;

            Animation an = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_in);
            an.setDuration(1000);
            layoutCellUpdate.setVisibility(View.VISIBLE);
            layoutCellUpdate.startAnimation(an);

            // The verify button and the PIN field stay disabled until cellUpdate or
            // CellUpdate_class enables them again.
            btnVerify.setEnabled(false);
            btnVerify.setText(R.string.btn_codeverify);
            txtcellcode.setEnabled(false);
        }

    }
    /**
     * Rebuilds the number from ucode and uphone each time, so after a confirmed update the new
     * number is used, and t reports the counter as it stands at the moment of the call.
     */
    public void resendCode(){
        // Build RequestParams
        mPhoneNumber=ucode+uphone;
        String urlparameters = "";
        try{
            urlparameters = URLEncoder.encode("n","UTF-8") + "=" + URLEncoder.encode(mPhoneNumber, "UTF-8");
            urlparameters += "&" + URLEncoder.encode("u","UTF-8") + "=" + URLEncoder.encode(unick, "UTF-8");
            urlparameters += "&" + URLEncoder.encode("t","UTF-8") + "=" + URLEncoder.encode(String.valueOf(cont_try), "UTF-8");

            new SendCode(this,urlparameters).execute(getResources().getString(R.string.url)+"sendSMS.php");
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void codeVerify(View view)
    {
        // The label is changed before validation, so each branch that stops early puts the normal
        // label back.
        btnVerify.setText("Verifying ...");

        try {

        String vcode = txtcellcode.getText().toString();
            if(vcode.isEmpty())
            {
                Toast.makeText(this, "Enter verification code", Toast.LENGTH_SHORT).show();
                btnVerify.setText(R.string.btn_codeverify);
            }
            else
            {
                // Codes under six characters are rejected here with no request; longer codes are
                // sent as typed.
                if (vcode.length() < 6)
                {
                    txtcellcode.setError("Enter valid code");
                    txtcellcode.clearComposingText();
                    txtcellcode.requestFocus();
                    btnVerify.setText(R.string.btn_codeverify);
                } else {
                    // Build RequestParams
                    String urlparameters = "";
                    try {

                        // Only the code (c) and the nick (u) are sent; the server is expected to
                        // match the code to the user by nick.
                        urlparameters = URLEncoder.encode("c", "UTF-8") + "=" + URLEncoder.encode(vcode, "UTF-8");
                        urlparameters += "&" + URLEncoder.encode("u", "UTF-8") + "=" + URLEncoder.encode(unick, "UTF-8");

                        new CheckCode(this, urlparameters).execute(getResources().getString(R.string.url) + "checkCode.php");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            btnVerify.setText(R.string.btn_codeverify);
        }
    }
    /**
     * The progress bar shown here is hidden on every local exit and, for a real number change, in
     * CellUpdate_class.onPostExecute.
     */
    public void cellUpdate(View view) throws UnsupportedEncodingException {
        String urlparameters = "";
        cellupdate_pBar.setVisibility(View.VISIBLE);

        boolean valid = checkFields_Upd();
        if (valid){
            // Keep only the digits of the phone number
            uphone_upd = txtphone_upd.getText().toString();
            // Strips the dashes added by the formatting watcher, leaving the digits that are
            // compared and stored.
            uphone_upd=uphone_upd.replaceAll("[^\\d]", "");

            ucode_upd = txtcountrycode_upd.getText().toString();
            String newNumber = ucode_upd+uphone_upd;
            String oldNumber = ucode+uphone;

            // Re-entering the current number skips the server: the panel closes, the controls are
            // re-enabled and a new code is sent to the same number.
            if(newNumber.equals(oldNumber)) {
                cellupdate_pBar.setVisibility(View.GONE);

                Animation an = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_out);
                an.setDuration(1000);

                layoutCellUpdate.startAnimation(an);

                // The panel is hidden after 1000 ms, matching the animation length, so it slides
                // out before it disappears.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        layoutCellUpdate.setVisibility(View.GONE);

                    }
                }, 1000);

                txtphone_upd.setText("");
                txtcountrycode_upd.setText("");

                btnVerify.setEnabled(true);
                txtcellcode.setEnabled(true);

                cont_try = 3;
                Toast.makeText(getApplicationContext(), "You have selected the same cell number.", Toast.LENGTH_SHORT).show();

                resendCode();
            }
            else {

                // Unlike the other two calls, this one sends u and p as a GET query through
                // Tools.downloadUrl.
                urlparameters = URLEncoder.encode("u","UTF-8") + "=" + URLEncoder.encode(unick, "UTF-8");
                urlparameters += "&" + URLEncoder.encode("p","UTF-8") + "=" + URLEncoder.encode(newNumber, "UTF-8");

                new CellUpdate_class(this).execute(getResources().getString(R.string.url)+"pupdate.php?"+urlparameters);

            }
        }else{

            cellupdate_pBar.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), "Some mistake in cell fields.", Toast.LENGTH_SHORT).show();

        }



    }
    /**
     * Handles the pupdate.php reply: updatephone true applies the new number, otherwise
     * phone_exists tells a number already in use apart from any other failure.
     */
    private static class CellUpdate_class extends AsyncTask<String, Void, String> {
        private WeakReference<TelfVerifyActivity> activityReference;

        CellUpdate_class(TelfVerifyActivity context) {
            activityReference = new WeakReference<>(context);

        }

        @Override
        protected String doInBackground(String... urls) {

            // params comes from the execute() call: params[0] is the url.
            try {
                return Tools.downloadUrl(urls[0]);
            } catch (IOException e) {
                // The error text is not JSON, so onPostExecute hits JSONException and shows the
                // server-problem toast; CheckCode and SendCode handle it the same way.
                return "Unable to retrieve web page. URL may be invalid.";
            }
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {

            final TelfVerifyActivity activity = activityReference.get();
            if (activity == null) {
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);

                // getBoolean throws JSONException when the key is missing, which is handled as a
                // server problem below.
                Boolean updatephone = jsonObject.getBoolean("updatephone");

                if (updatephone) {

                    activity.cellupdate_pBar.setVisibility(View.GONE);

                    Animation anim = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.right_out);
                    anim.setDuration(1000);

                    activity.layoutCellUpdate.startAnimation(anim);

                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            activity.layoutCellUpdate.setVisibility(View.GONE);

                        }

                    }, 1000);

                    activity.txtphone_upd.setText("");
                    activity.txtcountrycode_upd.setText("");

                    activity.btnVerify.setEnabled(true);
                    activity.txtcellcode.setEnabled(true);

                    activity.cont_try = 3;

                    Toast.makeText(activity.getApplicationContext(), "Cell number uppdate successfully. You will receive a new verify code.", Toast.LENGTH_LONG).show();

                    //Update shared preferences
                    SharedPreferences prefs = activity.getSharedPreferences("UserPreference", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The new number is saved with commit, which writes at once, and copied into
                    // uphone and ucode before resendCode runs, because resendCode builds the
                    // number from those fields.
                    editor.putString("pphone", activity.uphone_upd);
                    editor.putString("pccode", activity.ucode_upd);
                    editor.commit();
                    //Apply new numbers
                    activity.uphone = activity.uphone_upd;
                    activity.ucode = activity.ucode_upd;

                    activity.resendCode();
                    activity.phonenumberText.setText("+" + activity.ucode + activity.uphone);

                } else {
                    activity.cellupdate_pBar.setVisibility(View.GONE);

                    // Only read when the update failed; a missing key also ends in the catch
                    // below.
                    boolean phone_exists = jsonObject.getBoolean("phone_exists");

                    if (phone_exists) {
                        activity.txtphone_upd.setError("Cell phone exists!");
                        activity.cellupdate_pBar.setVisibility(View.GONE);

                    } else {
                        Toast.makeText(activity.getApplicationContext(), " There is some problem with the server. Please try again in a few seconds.", Toast.LENGTH_LONG).show();

                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
                activity.cellupdate_pBar.setVisibility(View.GONE);

                Toast.makeText(activity.getApplicationContext(), " There is some problem with the server. Please try again in a few minutes.", Toast.LENGTH_LONG).show();

            }


        }
    }

    /**
     * Handles the checkCode.php reply: result true finishes verification, false counts a wrong
     * code against the same cont_try that the resend button uses.
     */
    private static class CheckCode extends AsyncTask<String, Void, String> {
        private WeakReference<TelfVerifyActivity> activityReference;
        String urlparameters;

        CheckCode(TelfVerifyActivity context, String urlparameters) {
            activityReference = new WeakReference<>(context);

            this.urlparameters = urlparameters;
        }

        @Override
        protected String doInBackground(String... urls) {

            // params comes from the execute() call: params[0] is the url.
            try {
                return Tools.POSTUrl(urls[0], urlparameters);
            } catch (IOException e) {
                return "Unable to retrieve web page. URL may be invalid.";
            }
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {

            final TelfVerifyActivity activity = activityReference.get();
            // Also skipped while the activity is finishing, so a late reply neither opens the main
            // screen twice nor changes views that are going away.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            try {


                JSONObject jsonObject = new JSONObject(result);
                Boolean vcode = jsonObject.getBoolean("result");

                if (vcode) {

                    //Update shared preferences
                    SharedPreferences prefs = activity.getSharedPreferences("UserPreference", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The status value telfverify in UserPreference marks the phone as verified;
                    // it is saved before the main screen starts.
                    editor.putString("puserstatus","telfverify");
                    editor.commit(); //Save Changes

                    Tools.putNotification(activity.getApplicationContext(), MainScreenActivity.class,
                            "Welcome to PAS!",
                            "Start to protect your self with our help");

                    Intent intent = new Intent(activity.getApplicationContext(), MainScreenActivity.class);
                    activity.startActivity(intent);
                    activity.finish(); // call this to finish the current activity

                } else {

                    activity.btnVerify.setText(R.string.btn_codeverify);
                    activity.txtcellcode.setText("");
                    // Wrong codes and resends share the counter: after one resend (2 left), two
                    // wrong codes bring it to 0 and open the update panel.
                    activity.cont_try-=1;

                    if(activity.cont_try>0) {
                        Toast.makeText(activity.getApplicationContext(), "Wrong cell code. Left " + activity.cont_try + "tries.", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {

                        Snackbar
                                .make(activity.findViewById(android.R.id.content), "No more tries left. Please update your cell number and wait for the new code.", Snackbar.LENGTH_LONG)
                                .show();

                        // As in getCode, the counter is reset to 3 and verification is disabled
                        // until a number is submitted.
                        activity.cont_try=3;

                        Animation an = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.left_in);
                        an.setDuration(1000);
                        activity.layoutCellUpdate.setVisibility(View.VISIBLE);
                        activity.layoutCellUpdate.startAnimation(an);

                        activity.btnVerify.setEnabled(false);
                        activity.btnVerify.setText(R.string.btn_codeverify);
                        activity.txtcellcode.setEnabled(false);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();

                Toast.makeText(activity.getApplicationContext(), "Something wrong with the server. Please try again in a few minutes.", Toast.LENGTH_LONG).show();
                activity.btnVerify.setText(R.string.btn_codeverify);
            }

        }
    }

    /**
     * Handles the sendSMS.php reply; only result true produces a message, and false is ignored
     * without notice.
     */
    private static class SendCode extends AsyncTask<String, Void, String> {
        private WeakReference<TelfVerifyActivity> activityReference;
        String urlparameters;

        SendCode(TelfVerifyActivity context, String urlparameters) {
            activityReference = new WeakReference<>(context);

            this.urlparameters = urlparameters;
        }

        @Override
        protected String doInBackground(String... urls) {

            // params comes from the execute() call: params[0] is the url.
            try {
                return Tools.POSTUrl(urls[0], urlparameters);
            } catch (IOException e) {
                return "Unable to retrieve web page. URL may be invalid.";
            }
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {

            final TelfVerifyActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            try {

                JSONObject jsonObject = new JSONObject(result);
                Boolean sscode = jsonObject.getBoolean("result");

                if (sscode) {

                    Toast.makeText(activity.getApplicationContext(), "Verification code is on way.", Toast.LENGTH_LONG).show();

                }
            } catch (JSONException e) {
                e.printStackTrace();

                Toast.makeText(activity.getApplicationContext(), "Something wrong with the server. Please try again in a few minutes.", Toast.LENGTH_LONG).show();

            }

        }
    }

    /**
     * The country code is checked first and the phone length only when the code is valid, so at
     * most one field gets an error.
     */
    private boolean checkFields_Upd() {

        /**
         * Verificar cajas de texto
         */
        boolean valid = true;
        EditText idcountrycode = findViewById(R.id.upd_countrycode);
        boolean check_codeCountry=countrycode_Check();
        if(!check_codeCountry)
        {
            idcountrycode.setError("Code country format is incorrect!");
            valid=false;
        }
        else{
            EditText idphonenumber = findViewById(R.id.upd_idphonenumber);

            // Length counts the formatted text, dashes included, so "555-1234" (7 digits, 8
            // characters) passes.
            if(idphonenumber.getText().toString().length()<8)
            {
                idphonenumber.setError("Incorrect cell phone length!");
                valid=false;
            }
        }
        return valid;
    }
    /**
     * Accepts only an exact match with an entry of R.array.country_code_array; an empty field is
     * rejected before the lookup.
     */
    private boolean countrycode_Check()
    {
        EditText idccode = findViewById(R.id.upd_countrycode);
        if(idccode.getText().toString().length()==0)
        {
            return false;
        }
        return Arrays.asList(getResources().getStringArray(R.array.country_code_array))
                .contains(idccode.getText().toString());
    }
}
