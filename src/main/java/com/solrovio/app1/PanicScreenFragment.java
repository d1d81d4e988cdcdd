/*
 * Runs a ten-second countdown that sends an emergency alert unless it is cancelled first. The
 * user's status and plan, read from shared preferences, decide which emergency buttons work.
 * Tapping an allowed button records the emergency type, starts a location lookup through the
 * Google API client and starts the countdown animator. The animator's update listener draws the
 * remaining time, and its end listener reverse-geocodes the latest location and hands a
 * URL-encoded query to a background task. That task shows a dialog built from the server's JSON
 * reply. Connectivity is checked before each countdown, and an overlay blocks the screen while
 * there is none.
 */
package com.solrovio.app1;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.solrovio.app1.toolsPackage.Tools;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment itself receives the API client's connection callbacks and the fused-location
 * updates, so setUpGClient and getMyLocation pass this as the listener.
 */
public class PanicScreenFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
        LocationListener, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Set by setUpGClient and set back to null in onPause only once it has connected; onResume
     * rebuilds it only while it is null.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Animates the panic progress bar from 0 to 500 over 10000 ms. Its listeners drive both the
     * countdown text and the sending of the alert.
     */
    private ObjectAnimator panicAnimator;

    /**
     * Written both by getLastLocation in getMyLocation and by onLocationChanged. Address()
     * reverse-geocodes whichever fix arrived last.
     */
    private Location mylocation;

    private LinearLayout layoutNoInternet;

    private ProgressBar progressBar;
    private ProgressBar panicProgressBar;

    private TextView counterText;

    private TextView panicMessageText;

    /**
     * Keeps a reference to the fragment for the anonymous animator listener, where this means the
     * listener, so it can be passed to SendEmergency.
     */
    private PanicScreenFragment thisFragment;

    //---vars
    private String username;

    private Animation animationZoom;

    /**
     * Marks that the coming onAnimationEnd follows a cancel, so that end call skips sending the
     * alert and clears the flag.
     */
    private Boolean canceling = false;

    private String emergencyType;
    /**
     * The coordinates stay "0" until onLocationChanged delivers a fix, even when getLastLocation
     * already returned one, so an early send carries "0" for both.
     */
    private String longitude = "0";
    private String latitude = "0";
    private String address = "";

    private String userstate;
    private String clientStatus;
    /**
     * Gates all five emergency buttons. It starts true, so a status the switch does not list keeps
     * the buttons enabled.
     */
    private Boolean panicFlag = true;
    /**
     * Gates the burglary and medical buttons on top of panicFlag. It is set first from the user
     * status and then overridden by the payment plan.
     */
    private Boolean availableAll = false;


    /**
     * Request code for the location-settings resolution dialog, matched in onActivityResult.
     */
    private static final int REQUEST_CHECK_SETTINGS_GPS = 0x1;
    /**
     * Request code passed to requestPermissions for the fine-location permission.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 0x2;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_panic_screen, container, false);

        thisFragment = this;

        SharedPreferences sharedPrefs = getContext().getSharedPreferences("UserPreference", Context.MODE_PRIVATE);

        username = sharedPrefs.getString("puser", "");
        userstate = sharedPrefs.getString("puserstatus", "");
        clientStatus = sharedPrefs.getString("ppaymentplan", "");

        // The first three statuses fall through to the same branch, which disables the panic
        // buttons. For example, "test_dev" enables every button before the plan check runs.
        switch(userstate){
            case "":
            case "beginner":
            case "telfverify": panicFlag = false;
                    Toast.makeText(getContext(),"Please go Settings|Payment plan and select the best plan for you",Toast.LENGTH_SHORT).show();
                    break;
            case "active":  panicFlag = true;
                    break;
            case "test_dev": panicFlag = true;
                    availableAll = true;
                    break;
            case "partner": panicFlag = true;
                    availableAll = false;
                    break;
        }
        // The plan check runs after the status switch, so it wins. For example, "test_dev" with
        // "silver" ends with availableAll false, while a plan other than silver or gold keeps the
        // value the switch chose.
        if (clientStatus!= null) {
            if (clientStatus.equals("silver")) {
                availableAll = false;
            } else if (clientStatus.equals("gold")) {
                availableAll = true;
            }
        }
        //-----------------------NOTIFICATION--------------------------------------------

        Intent it = getActivity().getIntent();

        // The status-change dialog appears only when the launching intent carries both
        // fromNotification and userstate extras equal to "true".
        if (it != null) {
            String nFlag = it.getStringExtra("fromNotification");
            if (nFlag != null) {
                if (nFlag.equals("true")) {
                    if(it.getStringExtra("userstate").equals("true")){
                        new AlertDialog.Builder(getContext())
                                .setTitle("Change Status")
                                .setIcon(R.drawable.ic_shield)
                                .setMessage("Your status has changed to "+userstate+". Some changes in the features will be applied.")
                                .create()
                                .show();
                    }
                }
            }
        }


        panicProgressBar = rootView.findViewById(R.id.timer_panic_progBar);

        layoutNoInternet = rootView.findViewById(R.id.layoutNoInternet);

        progressBar = rootView.findViewById(R.id.internet_panic_progBar);

        // The bar's progress follows a decelerating curve, but the counter text is computed from
        // the linear play time. The number and the bar therefore move at different rates.
        panicAnimator = ObjectAnimator.ofInt(panicProgressBar, "progress", 0, 500);
        panicAnimator.setDuration(10000);
        panicAnimator.setInterpolator(new DecelerateInterpolator());
        // On a cancel, Android's Animator calls onAnimationCancel first and onAnimationEnd right
        // after. The canceling flag set in the first call is what stops the second one from
        // sending.
        panicAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

                panicMessageText.setText(R.string.remain_time);

                counterText.setTextColor(Color.parseColor("#ffffbd55"));

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                // The flag is reset here so that the next countdown that runs to completion does
                // send.
                if (canceling) {
                    canceling = false;

                } else {

                    counterText.setText("00:00");

                    // Runs synchronously before the query is built, because the query reads the
                    // address field it fills.
                    Address();

                    // The query has five pairs: t carries the emergency type, la and lo carry the
                    // coordinate strings, u carries the username and d carries the geocoded
                    // address. Each key and each value is URL-encoded.
                    String data = null;
                    try {
                        data = URLEncoder.encode("t", "UTF-8") + "=" + URLEncoder.encode(emergencyType, "UTF-8") +
                                "&" + URLEncoder.encode("la", "UTF-8") + "=" + URLEncoder.encode(latitude, "UTF-8") +
                                "&" + URLEncoder.encode("lo", "UTF-8") + "=" + URLEncoder.encode(longitude, "UTF-8") +
                                "&" + URLEncoder.encode("u", "UTF-8") + "=" + URLEncoder.encode(username, "UTF-8") +
                                "&" + URLEncoder.encode("d", "UTF-8") + "=" + URLEncoder.encode(address, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Receives the fragment reference captured in onCreateView, because this
                    // inside the listener is the listener object.
                    SendEmergency emergency = new SendEmergency(thisFragment);
                    emergency.execute(getResources().getString(R.string.url) + "eregistro.php?" + data);

                    panicMessageText.setText(R.string.emergencySent);

                }

            }

            @Override
            public void onAnimationCancel(Animator animator) {

                // Only flags the cancel. Resetting the progress bar and the button backgrounds is
                // left to the cancel button's handler.
                canceling = true;

                panicMessageText.setText(R.string.emergency_select);
                counterText.setText("00:00");

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        panicAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {

                // Counts the remaining time in hundredths of a second. Play time runs from 0 to
                // 10000 ms, so count runs from 1000 down to 0. At 2000 ms, for example, count is
                // 800 and the branches below show "08:00".
                int count = (int) Math.abs(1000 - (valueAnimator.getCurrentPlayTime() / 10));

                // Below 10 the single digit is padded, e.g. 7 gives "00:07". From 10 to 99 only
                // the hundredths are filled, e.g. 42 gives "00:42".
                if (count < 10) {
                    counterText.setText("00:0" + count);
                } else if (count < 100) {

                    counterText.setText("00:" + String.valueOf(count).charAt(0) + String.valueOf(count).charAt(1));
                } else if (count >= 100 && count < 1000) {

                    // From 100 to 999 the first digit becomes the seconds, e.g. 550 gives "05:50".
                    counterText.setText("0" + String.valueOf(count).charAt(0) + ":" + String.valueOf(count).charAt(1)
                            + String.valueOf(count).charAt(2));
                } else if (count >= 1000) {
                    counterText.setText("" + String.valueOf(count).charAt(0) + String.valueOf(count).charAt(1) + ":" +
                            String.valueOf(count).charAt(2) + String.valueOf(count).charAt(3));
                }

                // The colour changes in two steps: once below 550, which is after 4500 ms of play,
                // and again below 350, which is after 6500 ms.
                if (count < 350) {
                    counterText.setTextColor(Color.parseColor("#ffec0917"));
                } else if (count < 550) {
                    counterText.setTextColor(Color.parseColor("#ffff77a6"));
                }


            }
        });

        // These views are found after the listeners above are created. That order works because
        // the listeners read them only when the animator runs.
        panicMessageText = rootView.findViewById(R.id.tvTimeCount);

        counterText = rootView.findViewById(R.id.panic_time_textV);

        animationZoom = AnimationUtils.loadAnimation(getContext(), R.anim.zoom_touch_out);

        layoutNoInternet.setOnClickListener(new View.OnClickListener() {
            //block the touchable areas
            @Override
            public void onClick(View v) {

            }
        });

        // The overlay is shown at creation when there is no connection. Its empty click listener
        // then swallows taps until the try-again button finds a connection.
        if (!Tools.checkConnectivity(getContext())) { //aparencia inicial
            layoutNoInternet.setVisibility(View.VISIBLE);
        }

        final TextView rape = rootView.findViewById(R.id.id_rape);
        final TextView accident = rootView.findViewById(R.id.id_acident);
        final TextView lost = rootView.findViewById(R.id.id_lost);
        final TextView burglary = rootView.findViewById(R.id.id_burglary);
        final TextView medical = rootView.findViewById(R.id.id_medical);
        TextView cancel = rootView.findViewById(R.id.id_btn_cancel);

        Button tryagain = rootView.findViewById(R.id.id_ontry);//buttons

        // Each emergency button runs the same steps: it highlights itself, resets the other four,
        // stores its type and then restarts the countdown through panic_send.
        rape.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(panicFlag){
                    v.startAnimation(animationZoom);

                    v.setBackgroundResource(R.drawable.panicborder2);
                    accident.setBackgroundResource(R.drawable.panicborder);
                    lost.setBackgroundResource(R.drawable.panicborder);
                    burglary.setBackgroundResource(R.drawable.panicborder);
                    medical.setBackgroundResource(R.drawable.panicborder);

                    emergencyType = "rape";

                    // Cancelling first means a second tap during a countdown restarts the full ten
                    // seconds with the new type, with no send for the old one.
                    if (panicAnimator.isRunning()) {
                        panicAnimator.cancel();
                    }
                    // If there is no connection here, the countdown does not restart, even though
                    // the running one has just been cancelled.
                    panic_send();
                } else {
                    Toast.makeText(getContext(),"Please go Settings|Payment plan and select the best plan for you",Toast.LENGTH_LONG).show();
                }
            }
        });
        accident.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(panicFlag){
                    v.startAnimation(animationZoom);
                    v.setBackgroundResource(R.drawable.panicborder2);
                    rape.setBackgroundResource(R.drawable.panicborder);
                    lost.setBackgroundResource(R.drawable.panicborder);
                    burglary.setBackgroundResource(R.drawable.panicborder);
                    medical.setBackgroundResource(R.drawable.panicborder);

                    emergencyType = "accident";

                    if (panicAnimator.isRunning()) {
                        panicAnimator.cancel();
                    }
                    panic_send();
                } else {
                    Toast.makeText(getContext(),"Please go Settings|Payment plan and select the best plan for you",Toast.LENGTH_SHORT).show();
                }
            }
        });
        lost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(panicFlag) {
                    v.startAnimation(animationZoom);
                    v.setBackgroundResource(R.drawable.panicborder2);
                    rape.setBackgroundResource(R.drawable.panicborder);
                    accident.setBackgroundResource(R.drawable.panicborder);
                    burglary.setBackgroundResource(R.drawable.panicborder);
                    medical.setBackgroundResource(R.drawable.panicborder);

                    emergencyType = "lost";

                    if (panicAnimator.isRunning()) {
                        panicAnimator.cancel();
                    }
                    panic_send();
                } else {
                    Toast.makeText(getContext(),"Please go Settings|Payment plan and select the best plan for you",Toast.LENGTH_SHORT).show();
                }

            }
        });
        burglary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(panicFlag) {
                    // Burglary and medical also need availableAll, which comes from a "gold" plan
                    // or the "test_dev" status.
                    if (availableAll) {
                        v.startAnimation(animationZoom);

                        v.setBackgroundResource(R.drawable.panicborder2);
                        rape.setBackgroundResource(R.drawable.panicborder);
                        accident.setBackgroundResource(R.drawable.panicborder);
                        lost.setBackgroundResource(R.drawable.panicborder);
                        medical.setBackgroundResource(R.drawable.panicborder);

                        emergencyType = "burglary";

                        if (panicAnimator.isRunning()) {
                            panicAnimator.cancel();
                        }
                        panic_send();
                    } else {
                        Toast.makeText(getContext(),"This feature is available to GOLD plan only.",Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(),"Please go Settings|Payment plan and select the best plan for you",Toast.LENGTH_SHORT).show();
                }
            }
        });
        medical.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(panicFlag) {
                    if (availableAll) {
                        v.startAnimation(animationZoom);

                        v.setBackgroundResource(R.drawable.panicborder2);
                        rape.setBackgroundResource(R.drawable.panicborder);
                        accident.setBackgroundResource(R.drawable.panicborder);
                        lost.setBackgroundResource(R.drawable.panicborder);
                        burglary.setBackgroundResource(R.drawable.panicborder);

                        emergencyType = "medical";

                        if (panicAnimator.isRunning()) {
                            panicAnimator.cancel();
                        }
                        panic_send();
                    } else {
                        Toast.makeText(getContext(),"This feature is available to GOLD plan only.",Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(),"Please go Settings|Payment plan and select the best plan for you",Toast.LENGTH_SHORT).show();
                }

            }
        });
        // Cancelling leaves the bar where it stopped, so this handler sets it to zero and restores
        // the idle texts and backgrounds itself.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(animationZoom);

                if (panicAnimator.isRunning()) {
                    panicAnimator.cancel();
                }

                // The animated setProgress(int, boolean) exists only from API 24, so older devices
                // use the plain overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    panicProgressBar.setProgress(0, true);
                } else
                    panicProgressBar.setProgress(0);

                panicMessageText.setText(R.string.emergency_select);
                counterText.setText("00:00");

                rape.setBackgroundResource(R.drawable.panicborder);
                accident.setBackgroundResource(R.drawable.panicborder);
                lost.setBackgroundResource(R.drawable.panicborder);
                burglary.setBackgroundResource(R.drawable.panicborder);
                medical.setBackgroundResource(R.drawable.panicborder);
            }
        });


        // Hides the overlay only if connectivity is back. Either way, the spinner is shown and
        // hidden within this same call.
        tryagain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                v.startAnimation(animationZoom);

                if (Tools.checkConnectivity(getContext())) {
                    progressBar.setVisibility(View.INVISIBLE);
                    layoutNoInternet.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);

                }
            }
        });

        setUpGClient();

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // stopAutoManage releases client id 0 on the activity, which setUpGClient claims again
        // when the screen resumes. An activity auto-manages only one client per id.
        if (googleApiClient != null) {
            // A client that has not connected yet is kept, so onResume skips building another one.
            if (googleApiClient.isConnected()) {
                googleApiClient.stopAutoManage(getActivity());
                googleApiClient.disconnect();
                googleApiClient = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // a client released at pause is set up and connected again
        if (googleApiClient == null) {
            setUpGClient();
        }
    }

    /**
     * Starts the countdown only when there is a connection. Otherwise it shows the overlay, and no
     * countdown runs.
     */
    private void panic_send() {
        if (!Tools.checkConnectivity(getContext())) {
            layoutNoInternet.setVisibility(View.VISIBLE);

        } else {
            Toast.makeText(getContext(), "CANCEL IF MISTAKE", Toast.LENGTH_LONG).show();

            // The location lookup is started before the countdown so that a fix can arrive during
            // the ten seconds, before Address() and the query read it.
            getMyLocation();

            panicAnimator.start();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        checkPermissions();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Called for each high-accuracy update requested in getMyLocation. It is the only place that
     * fills the latitude and longitude strings sent to the server.
     */
    @Override
    public void onLocationChanged(Location location) {
        mylocation = location;
        if (mylocation != null) {
            latitude = Double.toString(mylocation.getLatitude());
            longitude = Double.toString(mylocation.getLongitude());
            Toast.makeText(getActivity(), "Current location: " + latitude + ", " + longitude, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Toast.makeText(getContext(), "conection failed", Toast.LENGTH_SHORT).show();
    }

    /**
     * Auto-management ties the client to the activity's lifecycle. The connect call then leads to
     * onConnected, which continues in checkPermissions.
     */
    private synchronized void setUpGClient() {
        googleApiClient = new GoogleApiClient.Builder(getContext())
                .enableAutoManage(getActivity(), 0, this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();
    }

    /**
     * Asks for fine location if it is not yet granted. Otherwise it goes straight on to
     * getMyLocation.
     */
    private void checkPermissions() {
        int permissionLocation = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionLocation != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(getActivity(), listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                        REQUEST_ID_MULTIPLE_PERMISSIONS);
            }
        } else {
            getMyLocation();
        }
    }

    /**
     * Decides by checking the permission again instead of reading grantResults, and it ignores
     * requestCode.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            getMyLocation();
        }
    }

    /**
     * Does nothing unless the client exists, is connected and fine location is granted. Otherwise
     * the send uses whatever location data was already stored.
     */
    private void getMyLocation() {
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                int permissionLocation = ContextCompat
                        .checkSelfPermission(getActivity(),
                                Manifest.permission.ACCESS_FINE_LOCATION);
                if (permissionLocation == PackageManager.PERMISSION_GRANTED) {
                    // May return null when the device has no cached fix. In that case Address()
                    // keeps its placeholders until an update arrives.
                    mylocation = LocationServices.FusedLocationApi
                            .getLastLocation(googleApiClient);
                    LocationRequest locationRequest = new LocationRequest();
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                            .addLocationRequest(locationRequest);
                    builder.setAlwaysShow(true);
                    // Each call registers this fragment for updates again. Nothing in this class
                    // removes the registration.
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
                    // Checks whether device settings allow the high-accuracy request. The result
                    // arrives asynchronously in the callback below.
                    PendingResult result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
                    result.setResultCallback(new ResultCallback() {
                        @Override
                        public void onResult(@NonNull Result result) {

                            final Status status = result.getStatus();
                            switch (status.getStatusCode()) {

                                case LocationSettingsStatusCodes.SUCCESS:

                                    if (ContextCompat.checkSelfPermission(getContext(),
                                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                        mylocation = LocationServices.FusedLocationApi
                                                .getLastLocation(googleApiClient);
                                    }

                                    break;
                                // Shows the system dialog to change location settings. The user's
                                // answer comes back in onActivityResult with
                                // REQUEST_CHECK_SETTINGS_GPS.
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                                    try {

                                        status.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS_GPS);
                                    } catch (IntentSender.SendIntentException e) {

                                    }
                                    break;
                            }
                        }
                    });

                }
            }
        }
    }

    /**
     * Only the settings dialog's request code is handled. Accepting retries the location lookup,
     * and declining closes the whole activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case REQUEST_CHECK_SETTINGS_GPS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        getMyLocation();
                        break;
                    case Activity.RESULT_CANCELED:
                        getActivity().finish();
                        break;
                }
                break;
        }

    }

    /**
     * Fills the address field used by the query. Every path ends in the finally block, so the
     * field always holds four comma-separated parts.
     */
    private void Address() {

        Geocoder geocoder = new Geocoder(getActivity().getApplicationContext(), Locale.getDefault());

        // These single-space defaults remain when there is no location, no geocoder result or an
        // IOException.
        String locality = " ", department = " ", country = " ";
        // each alert's address starts empty
        address = "";

        try {

            List<Address> addresses;

            if (mylocation != null) {
                addresses = geocoder.getFromLocation(mylocation.getLatitude(), mylocation.getLongitude(), 1);

                // the geocoder may find no address for the location
                if (addresses != null && !addresses.isEmpty()) {
                    address = addresses.get(0).getAddressLine(0);
                    locality = addresses.get(0).getLocality();
                    department = addresses.get(0).getAdminArea();
                    country = addresses.get(0).getCountryName();
                }
            }

        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            // Runs after success and after failure alike. The first element is empty when no
            // address line was found.
            address = address + ", " + locality + ", " + department + ", " + country;
        }
    }

    /**
     * Static and holding only a weak reference, so the pending request does not keep the fragment
     * in memory.
     */
    private static class SendEmergency extends AsyncTask<String, Void, String> {

        private WeakReference<PanicScreenFragment> weakReference;

        SendEmergency(PanicScreenFragment fragment) {
            weakReference = new WeakReference<>(fragment);
        }

        /**
         * Performs the request off the main thread. Any IOException is turned into the fixed
         * message that onPostExecute compares against.
         */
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
            PanicScreenFragment panicScreenFragment = weakReference.get();
            // the fragment may be gone or detached by the time the request finishes
            if (panicScreenFragment == null || panicScreenFragment.getContext() == null) {
                return;
            }
            // Matching this exact text is how the task tells a failed request apart from a server
            // reply.
            if (result.equals("Unable to retrieve web page. URL may be invalid.")) {

                new AlertDialog.Builder(panicScreenFragment.getContext())
                        .setTitle("Connection Trouble")
                        .setIcon(R.mipmap.ic_cloud_off)
                        .setMessage("Unable to connect to the server. Please try again.")
                        .create()
                        .show();
            } else {
                try {
                    JSONObject jsonReader = new JSONObject(result);

                    // The reply must be JSON with a boolean "result"; a false result also needs a
                    // string "case". If a key is missing or the body is not JSON, a JSONException
                    // skips every dialog.
                    if (jsonReader.getBoolean("result")) {
                        new AlertDialog.Builder(panicScreenFragment.getContext())
                                .setTitle("Emergency Atendida")
                                .setIcon(R.drawable.ic_shield)
                                .setMessage("Your emergency is been processed. Please be calm and wait for the help.")
                                .create()
                                .show();

                    } else {
                        String cause = jsonReader.getString("case");

                        new AlertDialog.Builder(panicScreenFragment.getContext())
                                .setTitle("Server Trouble")
                                .setIcon(R.drawable.ic_warning)
                                .setMessage("The server returned a mistake. Please try again.\r\nCause: " + cause)
                                .create()
                                .show();

                    }


                } catch (JSONException e) {
                    // The user gets no dialog in this case; the stack trace is only printed.
                    e.printStackTrace();
                }
            }
        }
    }

}
