/*
 * Lets the user edit the stored profile and sends it to the server. onCreate fills the fields from
 * the UserPreference store, keeps the old nick in ounick, and watches the email field to maintain
 * allok. OnUpdate runs the field checks and a connectivity check; userUpdate then builds a
 * URL-encoded query for uupdate.php, and CargarDatos fetches it off the main thread. Only a reply
 * of exactly "true" writes the edited values back to preferences and returns to
 * AccountSttngActivity. Photos from the camera or gallery end up in one temporary profile file
 * whose path is kept in uphoto.
 */
package com.solrovio.app1.settingsPackage;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.solrovio.app1.R;
import com.solrovio.app1.dbAdapterPackage.MyDataBaseAdapter;
import com.solrovio.app1.toolsPackage.Tools;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

public class EditProfile extends AppCompatActivity {
    MyDataBaseAdapter dataBaseAdapter;
    ProgressBar progressBar;
    EditText txtname,txtlastname,txtusername,txtemail,txtadderess,txtphone,txtcountry,txtcountrycode;
    private ImageView profImageView;
    String uname, ulastname, ounick ,unick,uaddress,uemail,uphone,uphoto="",ulocation,uccode;
    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery pick.
     */
    private final int PHOTO_CODE =200;
    private final int SELECT_PICTURE =300;
    /**
     * Holds the result of the email format check. It starts true and only the email watcher
     * changes it, so the loaded email is not rechecked until the user edits it.
     */
    private boolean allok=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        //this line avoid the keyboard appear at the same tame that the
        // application start to run.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.
                SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        txtname = findViewById(R.id.idname_edit);
        txtlastname = findViewById(R.id.idlastname_edit);
        txtusername = findViewById(R.id.idusername_edit);
        txtemail = findViewById(R.id.idemail_edit);
        txtadderess = findViewById(R.id.idaddress_edit);
        txtphone = findViewById(R.id.idphonenumber_edit);
        txtcountrycode = findViewById(R.id.countrycode_edit);
        txtcountry= findViewById(R.id.country_edit);
        profImageView=findViewById(R.id.setPicture_edit);
        progressBar = findViewById(R.id.progressBar2);

        // Runs before the watchers are attached, so filling the fields from preferences does not
        // trigger the email check.
        LoadPreference();
        dataBaseAdapter = new MyDataBaseAdapter(this);

        //This metod checks if the mail has a correct format
        //as long as the user type the texts
        txtemail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence,
                                          int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence,
                                      int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit rechecks the whole text with Tools.validarEmail; a failure keeps
                // OnUpdate from sending until a later edit passes.
                if(Tools.validarEmail(editable.toString())){
                    allok = true;
                }
                else{
                    allok = false;
                    txtemail.setError("Invalid email format");
                }
            }
        });

        txtusername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence,
                                          int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence,
                                      int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        //All callbacks are overridden with empty bodies, so no formatting is applied
        txtphone.addTextChangedListener(new PhoneNumberFormattingTextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }
            @Override
            public void afterTextChanged(Editable etPhone){ }
        });
    }

    //Starts the camera, writing the picture to the temporal profile file
    private void openCamera() {
        // The directory is created first and its existence is then rechecked, so a failed mkdirs
        // is reported instead of launching the camera.
        if(Tools.isExternalStorageWritable()){
            File fileImage = new File(
                    Environment.getExternalStorageDirectory(),
                    getString(R.string.MEDIA_PROFILE_DIRECTORY));
            fileImage.mkdirs();
            String path = Environment.getExternalStorageDirectory() + File.separator +
                    getString(R.string.MEDIA_PROFILE_DIRECTORY) + File.separator +
                    getString(R.string.TEMPORAL_PICTURE_NAME);
            File image = new File(path);

            if(!(fileImage.exists())){
                Toast.makeText(this, "Sorry, the app can't reach the foto.",
                        Toast.LENGTH_SHORT).show();
            }else{
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes the picture straight to the temporary profile file, and
                // onActivityResult reads it back from the same path rather than from the returned
                // intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
                startActivityForResult(intent, PHOTO_CODE);
            }
        }else{
            Toast.makeText(this,"The external storage is unavailable to read and/or write",
                    Toast.LENGTH_SHORT).show();
        }
    }

    //private method like an Intent for picking an image
    private void openGallery() {
        if(Tools.isExternalStorageWritable()) {
            File fileImage = new File(Environment.getExternalStorageDirectory(),
                    getString(R.string.MEDIA_PROFILE_DIRECTORY));
            // Ensures the profile directory exists so onActivityResult can create the temporary
            // file in it.
            fileImage.mkdirs();

            //With this method the user can pick a picture from the gallery
            Intent intent = new Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            );
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent,"Select image"),
                    SELECT_PICTURE);
        }else{
            Toast.makeText(this,"The external storage is unavailable to read and/or write",
                    Toast.LENGTH_SHORT).show();
        }
    }

    //Refreshes the profile ImageView with the picture taken by the camera or
    //copies the picture picked from the gallery to the temporal profile file
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        File file;
        switch(requestCode) {
            case PHOTO_CODE:
                // Only uphoto and the view change here; the pphoto preference is written later, by
                // SavePreference after a successful update.
                if(resultCode == Activity.RESULT_OK){
                    uphoto = Environment.getExternalStorageDirectory()+ File.separator +
                            getString(R.string.MEDIA_PROFILE_DIRECTORY) + File.separator +
                            getString(R.string.TEMPORAL_PICTURE_NAME);
                    Tools.decodeBitmap(uphoto, profImageView);
                }
            break;

            case SELECT_PICTURE:
                if(resultCode == Activity.RESULT_OK){
                    // The picked image is copied into the temporary profile file, so later code
                    // reads one fixed path whatever the source.
                    Uri outputFileUri = data.getData();
                    uphoto = Environment.getExternalStorageDirectory()+ File.separator +
                            getString(R.string.MEDIA_PROFILE_DIRECTORY) + File.separator +
                            getString(R.string.TEMPORAL_PICTURE_NAME);
                    file = new File(uphoto);
                    try {
                        file.createNewFile();
                        File src = new File(Tools.getRealPathFromURI(
                                data.getData(),this.getApplicationContext()));
                        Tools.copyFile(src,file,
                                getApplicationContext());
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On a failed copy the break skips showing the image and storing pphoto,
                        // though uphoto already holds the temporary path.
                        break;
                    }

                    profImageView.setImageURI(outputFileUri);

                    SharedPreferences mySharedPref = getSharedPreferences(
                            "UserPreference",MODE_PRIVATE);
                    SharedPreferences.Editor editor = mySharedPref.edit();
                    // Unlike the camera path, a gallery pick is saved to preferences at once,
                    // before any server update.
                    editor.putString("pphoto",uphoto);
                    editor.commit();
                }
            break;
        }
    }

    //profile picture
    public void setPhoto(View v){
        final CharSequence[] options = {"Take photo","Choose from Gallery","Cancel"};
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Profile photo");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int wich) {
                try{
                    // The identity comparison matches because options holds these very literals;
                    // changing a label in only one place would stop it matching.
                    if (options[wich] == "Take photo"){
                        openCamera();
                    }else if (options[wich] == "Choose from Gallery"){
                        openGallery();
                    }
                    else if (options[wich] == "Cancel"){
                        dialog.dismiss();
                    }
                } catch (Exception ex){
                    Toast.makeText(getApplicationContext(),ex.toString(),
                            Toast.LENGTH_SHORT).show();
                }

            }
        });

        builder.show();
    }

    public void OnUpdate(View v) throws UnsupportedEncodingException {
        // allok is tested first, so checkFields and its error marks run only when the email
        // watcher has passed.
        if(allok && checkFields()){
            // The bar is shown before the connectivity check; without a connection it is hidden
            // again only when the user taps Accept, otherwise CargarDatos hides it.
            progressBar.setVisibility(View.VISIBLE);
            if(!Tools.checkConnectivity(getApplicationContext())){
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                        .setTitle("No Internet Connection")
                        .setIcon(R.mipmap.ic_cloud_off)
                        .setMessage("We warned you that there is no connection to internet. " +
                                "Make sure Wi-Fi or cellular data is turned on.");
                alertDialogBuilder.setNeutralButton("Accept",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });
                AlertDialog alertDialog=alertDialogBuilder.create();
                alertDialog.show();
            }
            else{
                userUpdate();
            }
        }
        else{
            Toast.makeText(getApplicationContext(), "Some mistake in fields registration",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /* This method checks that the fields are filled in
    * and that the name, address, country code and phone
    * have a valid length or format*/
    private boolean checkFields() {
        boolean b = false;
        // Conditions are tested in order and only the first failing field gets an error; a name
        // "Al" passes with two characters, while an address needs at least ten.
        if (txtname.getText().toString().length() < 2){
            txtname.setError("Name is requiered!");
        }
        else if (txtlastname.getText().toString().length() == 0){
            txtlastname.setError("Last Name is requiered!");
        }
        else if(txtusername.getText().toString().length() ==0){
            txtusername.setError("Nick name is requiered!");
        }
        else if(txtemail.getText().toString().length()==0){
            txtemail.setError("Email is requiered!");
        }
        else if(txtadderess.getText().toString().length() < 10){
            txtadderess.setError("Address format is incorrect!");
        }
        else if(!countrycode_Check()){
            txtcountrycode.setError("Code country format is incorrect!");
        }
        else if(txtphone.getText().toString().length()<7){
            txtphone.setError("Incorrect cell phone length!");
        }
        else{
            b = true;
        }
        return b;
    }

    //This method validates that the country code
    //placed on the EditText txtcountrycode is in the
    //list of known country codes.
    private boolean countrycode_Check(){
        boolean b = false;
        // Empty text fails at once; otherwise the text must equal one entry of country_code_array
        // exactly, as a whole string.
        if(txtcountrycode.getText().toString().length()==0){
            b = false;
        }
        else{
            List<String> countryCodeList = Arrays.asList(
                    getResources().getStringArray(R.array.country_code_array));
            if(countryCodeList.contains(txtcountrycode.getText().toString())){
                b = true;
            }
            else{
                b = false;
            }
        }
        return b;
    }

    private void userUpdate() throws UnsupportedEncodingException {
        uname = txtname.getText().toString();
        ulastname = txtlastname.getText().toString();
        unick = txtusername.getText().toString();
        uemail = txtemail.getText().toString();
        ulocation= txtcountry.getText().toString();
        uaddress = txtadderess.getText().toString();
        // Keeps digits only, e.g. "(555) 123-4567" becomes "5551234567"; this stripped form is
        // also what SavePreference stores.
        uphone=txtphone.getText().toString().replaceAll("[^\\d]","");
        uccode=txtcountrycode.getText().toString();

        // The code is prefixed with no separator, so code "44" and number "5551234567" are sent as
        // "445551234567".
        String phone=uccode+uphone;
        // ou carries ounick, the nick as loaded from preferences, next to the possibly changed
        // nick u; every name and value is encoded as UTF-8.
        String params = URLEncoder.encode("ou", "UTF-8") + "=" +
                URLEncoder.encode(ounick, "UTF-8")
                + "&" + URLEncoder.encode("u", "UTF-8") + "=" +
                URLEncoder.encode(unick, "UTF-8")
                + "&" + URLEncoder.encode("n", "UTF-8") + "=" +
                URLEncoder.encode(uname, "UTF-8")
                + "&" + URLEncoder.encode("ln", "UTF-8") + "=" +
                URLEncoder.encode(ulastname, "UTF-8")
                + "&" + URLEncoder.encode("e", "UTF-8") + "=" +
                URLEncoder.encode(uemail, "UTF-8")
                + "&" + URLEncoder.encode("c", "UTF-8") + "=" +
                URLEncoder.encode(ulocation, "UTF-8")
                + "&" + URLEncoder.encode("a", "UTF-8") + "=" +
                URLEncoder.encode(uaddress, "UTF-8")
                + "&" + URLEncoder.encode("p", "UTF-8") + "=" +
                URLEncoder.encode(phone, "UTF-8");

        // The request URL is the url string resource plus uupdate.php? and the query.
        new CargarDatos(this).execute(getResources()
                .getString(R.string.url)+"uupdate.php?"+params);
    }

    /**
     * Holds the activity only through a WeakReference so a pending request does not keep a closed
     * screen alive; onPostExecute does nothing once the activity is gone.
     */
    private static class CargarDatos extends AsyncTask<String, Void, String> {
        private WeakReference<EditProfile> activityReference;

        // only retain a weak reference to the activity
        CargarDatos(EditProfile context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                // Returns the response body, or on IOException an error text that onPostExecute
                // shows as a toast because it is not "true".
                return Tools.downloadUrl(urls[0]);
            } catch (IOException e) {
                return "Unable to retrieve web page. URL may be invalid.";
            }
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            EditProfile acti = activityReference.get();
            if (acti == null) {
                return;
            }
            // Only the exact reply "true" counts as success; the values read in userUpdate are
            // then written to preferences before leaving the screen.
            if(result.equals("true")){
                acti.SavePreference();

                Toast.makeText(acti.getApplicationContext(),
                        "Data were recorded correctly",
                        Toast.LENGTH_LONG).show();

                Intent i = new Intent(acti.getApplicationContext(),
                        AccountSttngActivity.class);
                acti.startActivity(i);
                acti.finish();
            }
            else{
                Toast.makeText(acti.getApplicationContext(),
                        result,
                        Toast.LENGTH_LONG).show();
            }
            //hiding the simple progress bar
            acti.progressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void LoadPreference(){
        SharedPreferences mySharedPref =getSharedPreferences("UserPreference",
                MODE_PRIVATE);
        uphoto = mySharedPref.getString("pphoto","");
        // The saved image is shown only when a path is stored and the file still exists, decoded
        // through Tools.decodeSampledBitmapFromString with 100 and 100.
        if (!((uphoto == null)
                || (uphoto.equals("")))){

            if(new File(uphoto).exists()){
                profImageView.setImageBitmap(
                        Tools.decodeSampledBitmapFromString(
                                uphoto,
                                100,100));
            }
        }
        // ounick keeps the nick as loaded, so userUpdate can send it as ou even after the user
        // edits txtusername.
        ounick=mySharedPref.getString("puser","");
        txtname.setText(mySharedPref.getString("pname",""));
        txtlastname.setText(mySharedPref.getString("plastname",""));
        txtusername.setText(ounick);
        txtemail.setText(mySharedPref.getString("pemail",""));
        txtadderess.setText(mySharedPref.getString("paddress",""));
        txtphone.setText(mySharedPref.getString("pphone",""));
        txtcountrycode.setText(mySharedPref.getString("pccode",""));
        txtcountry.setText(mySharedPref.getString("pcountry",""));
        // The country field cannot be edited, yet userUpdate still reads it and sends it as c.
        txtcountry.setEnabled(false);
    }

    /**
     * Writes the fields set by userUpdate, so it must run only after that method; commit writes
     * synchronously.
     */
    private void SavePreference(){
        SharedPreferences mySharedPref =getSharedPreferences("UserPreference",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPref.edit();
        editor.putString("pphoto",uphoto);
        editor.putString("pname",uname);
        editor.putString("plastname",ulastname);
        editor.putString("puser",unick);
        editor.putString("pemail",uemail);
        editor.putString("pcountry",ulocation);
        editor.putString("paddress",uaddress);
        editor.putString("pphone",uphone);
        editor.putString("pccode",uccode);
        editor.commit();
    }
}
