/*
 * Gets the device's last known location from the location system service and reverse-geocodes it
 * to a one-line address. Call canGetLocation or CalculateLocation first; CalculateLocation
 * refreshes the provider flags, takes a cached fix and registers this object for updates. Then
 * call getLatitude and getLongitude to copy that fix into the fields that Address reads, then
 * Address, then getAddress. Call stopUsingGPS to unregister.
 */
package com.solrovio.app1.toolsPackage;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class TrackGPS extends Service implements LocationListener {
	private final Context mContext;
	boolean checkGPS = false;
	boolean checkNetwork = false;
	Location loc;
	String myaddress;
	double latitude;
	double longitude;
	/**
	 * Update thresholds passed to requestLocationUpdates: at least 10 metres and 40000 ms (40 s)
	 * between updates.
	 */
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
	private static final long MIN_TIME_BW_UPDATES = 40000;
	protected LocationManager locationManager;

	public TrackGPS(Context context) {
		this.mContext = context;
	}

	/**
	 * Reads the latitude and longitude fields, not loc, so they hold 0.0 or stale values unless
	 * getLatitude and getLongitude ran after the last CalculateLocation.
	 */
	public void Address(){
		Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
		String city = "";
		String state = "";
		String country = "'";
		try {
			List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
			// the geocoder may find no address for the location
			if (addresses != null && !addresses.isEmpty()) {
				myaddress = addresses.get(0).getAddressLine(0);
				city = addresses.get(0).getLocality();
				state = addresses.get(0).getAdminArea();
				country = addresses.get(0).getCountryName();
			}
		}catch (IOException e){
			e.printStackTrace();
		}finally{
			// Runs even after an IOException, so the city, state and country parts are always
			// appended, each keeping its starting value when no address was found.
			myaddress = myaddress +", "+ city +", "+ state +", "+ country;
		}
	}

	/**
	 * Returns true only when a cached fix exists after the enabled providers are tried. Each
	 * enabled provider also registers this listener, but onLocationChanged is empty, so later
	 * updates never change loc.
	 */
	public boolean CalculateLocation() {
		boolean check = false;
		try {
			if (canGetLocation()) {

				// The GPS flag gates a read from the passive provider, and only while no fix is
				// held yet.
				if (checkGPS && loc==null) {
					try {
						locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
						if (locationManager != null) {
							loc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
							check = (loc != null);
						}
					} catch (SecurityException e) {
						// Android throws SecurityException here when the app lacks location
						// permission; the user sees a toast and check stays false.
						Toast.makeText(mContext,"Some problem getting the location from GPS",Toast.LENGTH_SHORT).show();
					}
				}
				if (checkNetwork) {
					try {
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
						if (locationManager != null) {
							// a fix the passive provider found stays
							if (loc == null) {
								loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							}
							check = (loc != null);
						}
					} catch (SecurityException e){
						Toast.makeText(mContext,"Some problem getting the location from the Network",Toast.LENGTH_SHORT).show();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return check;
	}

	/**
	 * Returns 0.0 or the last copied value while loc is null.
	 */
	public double getLongitude() {
		if (loc != null) {
			longitude = loc.getLongitude();
		}
		return longitude;
	}

	public double getLatitude() {
		if (loc != null){
			latitude = loc.getLatitude();
		}
		return latitude;
	}

	public String getAddress() {
		return myaddress;
	}

	/**
	 * Fetches the LocationManager on every call and refreshes both provider flags that
	 * CalculateLocation reads; if an exception is thrown, the flags keep their earlier values.
	 */
	public boolean canGetLocation() {
		try {
			locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
			if (locationManager != null) {
				checkGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			}
			if (locationManager != null) {
				checkNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (checkGPS || checkNetwork);
	}

	public void stopUsingGPS() {
		if (locationManager != null) {
			locationManager.removeUpdates(TrackGPS.this);
		}
	}

	/**
	 * Intentionally empty, so loc changes only through CalculateLocation.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Returning null means clients cannot bind to this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
