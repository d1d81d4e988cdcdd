package com.solrovio.app1.registerPackage;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.solrovio.app1.R;
import com.solrovio.app1.toolsPackage.Tools;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * Sign-up form. The server's "true" stores the user as a "beginner" and opens phone
 * verification; any other answer is shown to the user.
 */
public class RegisterActivity extends AppCompatActivity {
    EditText txtname, txtlastname, txtusername, txtemail, txtadderess, txtphone, txtcountry, txtcountrycode;
    ProgressBar progressBar;
    String uname, ulastname, unick, uemail, uaddress, ulocation, uphone, uccode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        txtname = findViewById(R.id.idname_reg);
        txtlastname = findViewById(R.id.idlastname_reg);
        txtusername = findViewById(R.id.idusername_reg);
        txtemail = findViewById(R.id.idemail_reg);
        txtadderess = findViewById(R.id.idaddress_reg);
        txtphone = findViewById(R.id.idphonenumber_reg);
        txtcountrycode = findViewById(R.id.countrycode_reg);
        txtcountry = findViewById(R.id.country_reg);
        progressBar = findViewById(R.id.progressBar_reg);
    }

    public void OnRegister(View v) throws UnsupportedEncodingException {
        if (!checkFields()) {
            Toast.makeText(getApplicationContext(), "Some mistake in fields registration", Toast.LENGTH_SHORT).show();
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        uname = txtname.getText().toString();
        ulastname = txtlastname.getText().toString();
        unick = txtusername.getText().toString();
        uemail = txtemail.getText().toString();
        uaddress = txtadderess.getText().toString();
        ulocation = txtcountry.getText().toString();
        uphone = txtphone.getText().toString().replaceAll("[^\\d]", "");
        uccode = txtcountrycode.getText().toString();

        String params = URLEncoder.encode("u", "UTF-8") + "=" + URLEncoder.encode(unick, "UTF-8")
                + "&" + URLEncoder.encode("n", "UTF-8") + "=" + URLEncoder.encode(uname, "UTF-8")
                + "&" + URLEncoder.encode("ln", "UTF-8") + "=" + URLEncoder.encode(ulastname, "UTF-8")
                + "&" + URLEncoder.encode("e", "UTF-8") + "=" + URLEncoder.encode(uemail, "UTF-8")
                + "&" + URLEncoder.encode("c", "UTF-8") + "=" + URLEncoder.encode(ulocation, "UTF-8")
                + "&" + URLEncoder.encode("a", "UTF-8") + "=" + URLEncoder.encode(uaddress, "UTF-8")
                + "&" + URLEncoder.encode("p", "UTF-8") + "=" + URLEncoder.encode(uccode + uphone, "UTF-8");
        new Registro(this).execute(getResources().getString(R.string.url) + "uregistro.php?" + params);
    }

    //the checks of EditProfile: lengths, e-mail format and a known country code
    private boolean checkFields() {
        boolean b = false;
        if (txtname.getText().toString().length() < 2) {
            txtname.setError("Name is requiered!");
        } else if (txtlastname.getText().toString().length() == 0) {
            txtlastname.setError("Last Name is requiered!");
        } else if (txtusername.getText().toString().length() == 0) {
            txtusername.setError("Nick name is requiered!");
        } else if (!Tools.validarEmail(txtemail.getText().toString())) {
            txtemail.setError("Invalid email format");
        } else if (txtadderess.getText().toString().length() < 10) {
            txtadderess.setError("Address format is incorrect!");
        } else if (!Arrays.asList(getResources().getStringArray(R.array.country_code_array))
                .contains(txtcountrycode.getText().toString())) {
            txtcountrycode.setError("Code country format is incorrect!");
        } else if (txtphone.getText().toString().length() < 7) {
            txtphone.setError("Incorrect cell phone length!");
        } else {
            b = true;
        }
        return b;
    }

    private static class Registro extends AsyncTask<String, Void, String> {
        private WeakReference<RegisterActivity> activityReference;

        Registro(RegisterActivity context) {
            activityReference = new WeakReference<>(context);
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
            RegisterActivity acti = activityReference.get();
            if (acti == null) {
                return;
            }
            acti.progressBar.setVisibility(View.INVISIBLE);
            if (result.equals("true")) {
                SharedPreferences.Editor editor = acti.getSharedPreferences("UserPreference", MODE_PRIVATE).edit();
                editor.putString("puser", acti.unick);
                editor.putString("pname", acti.uname);
                editor.putString("plastname", acti.ulastname);
                editor.putString("pemail", acti.uemail);
                editor.putString("paddress", acti.uaddress);
                editor.putString("pcountry", acti.ulocation);
                editor.putString("pccode", acti.uccode);
                editor.putString("pphone", acti.uphone);
                editor.putString("puserstatus", "beginner");
                editor.commit();
                acti.startActivity(new Intent(acti.getApplicationContext(), TelfVerifyActivity.class));
                acti.finish();
            } else {
                Toast.makeText(acti.getApplicationContext(), result, Toast.LENGTH_LONG).show();
            }
        }
    }
}
