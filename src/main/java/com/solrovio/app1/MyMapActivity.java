/*
 * Shows one contact's incident on a map. onCreate reads the contact's name, phone, incident type,
 * coordinates, address and picture name from the launching intent, and stamps the current time. It
 * then queues a remote profile picture through Picasso and calls drawMap. drawMap fills the text
 * views and, when the local database holds an image for the phone number, cancels that load and
 * shows the stored image instead. The map fragment loads asynchronously, and onMapReady places a
 * marker at the contact's coordinates. A button handler calls the contact directly, and Back goes
 * to the splash screen.
 */
package com.solrovio.app1;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.solrovio.app1.dbAdapterPackage.MyDataBaseAdapter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyMapActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Filled from the launching intent's extras; latitude and longitude stay strings until
     * onMapReady parses them.
     */
    String contname, contphone, tipoE, latitude, longitude;
    /**
     * These defaults hold only when getIntent returns null; otherwise each is overwritten, with
     * null when that extra is absent.
     */
    String address = "";
    String contPic = "a.jpg";
    String dateE = "undefined";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_map);

        // onMapReady reads the coordinate fields set further down, so it relies on the callback
        // arriving after onCreate has run.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.framemap);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        Intent i = getIntent();
        if(i!= null){

            contname =  i.getStringExtra("contName");
            contphone = i.getStringExtra("contCell");
            tipoE = i.getStringExtra("tipoE");
            latitude = i.getStringExtra("contLat");
            longitude = i.getStringExtra("contLong");
            address = i.getStringExtra("contDir");
            contPic = i.getStringExtra("contPic");

            // The quoted 'at' is literal text, so the stamp reads year-month-day, then at, then a
            // 24-hour time with seconds.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm:ss");
            dateE = df.format(new Date());
        }

        ImageView imgView = findViewById(R.id.map_cont_Img);
        // The picture name is appended to a fixed remote folder; the spinner shows while loading
        // and buser shows on failure.
        String IMAGEPATH = "https://app.example/resources/images/profiles/clientes/"+ contPic ;
        Picasso
                .with(getApplicationContext())
                .load(IMAGEPATH)
                .fit().centerCrop()
                .placeholder(R.drawable.spinner_progress_animation)
                .error(R.drawable.buser)
                .into(imgView);

        // Runs after the Picasso load is queued, so a locally stored image found here can cancel
        // it.
        drawMap();
    }

    @Override
    public void onBackPressed() {
        // Super finishes this screen, and the splash is started so it can route the user again
        // from the stored preferences.
        super.onBackPressed();
        Intent intent = getIntent();
        if(intent != null) {

            startActivity(new Intent(this, SplashActivity.class));
            finish();
        }
    }
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Coordinates arrive as decimal strings; for example "10.5" and "-66.9" become a LatLng of
        // 10.5, -66.9.
        LatLng centralPoint = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
        googleMap.addMarker(new MarkerOptions().position(centralPoint).title(contname));
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(centralPoint));
        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
    }
    private void drawMap(){
        TextView name, address, cellphone,msg;
        name = findViewById(R.id.name_map);
        name.setText(contname);
        address = findViewById(R.id.addrss_map);
        address.setText("request for help at " + this.address);
        cellphone =findViewById(R.id.phone_map);
        cellphone.setText(contphone);
        msg = findViewById(R.id.incident_map);
        // The \r\n puts the timestamp from onCreate on its own line below the incident sentence.
        msg.setText("Contact " + contname + " has an " + tipoE + " incident arround the map. \r\nOn " + dateE );
        // This is the same view Picasso loads into. An image stored locally for this phone number
        // is set on it when one exists, in place of Picasso's load.
        CircleImageView circleImageView = findViewById(R.id.map_cont_Img);
        // open returns the adapter to use, and the connection is closed right after the single
        // lookup.
        MyDataBaseAdapter dataBaseAdapter = new MyDataBaseAdapter(getApplicationContext());
        dataBaseAdapter = dataBaseAdapter.open();
        String contImagUri = dataBaseAdapter.getImage(contphone);
        dataBaseAdapter.close();
        // getImage signals absence with the literal NOT EXIST; any other value is parsed as a URI.
        if (!contImagUri.equals("NOT EXIST")){
            Picasso.with(getApplicationContext()).cancelRequest(circleImageView);
            circleImageView.setImageURI(Uri.parse(contImagUri));
        }
    }

    public void llamada(View v) {

        try {
            // Check if the call permission is granted
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Without the CALL_PHONE permission the tap does nothing, and no permission
                // request is made here.
                return;

           }
            // start call activity
            Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + contphone));
            startActivity(i);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}
