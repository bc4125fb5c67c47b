package com.garreza.selfie.cameras20.s20camera.camera.s20.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;

/**
 * Keeps CameraConfig.currentLocation (used to geotag saved pictures) up to date from the network
 * provider. checkLocationSettings opens the system location settings for request code 9, whose
 * result comes back to the activity's onActivityResult.
 */
public class LocationService implements LocationListener {
    public static final int REQUEST_LOCATION_SETTINGS = 9;

    private final Activity activity;
    private LocationManager locationManager;

    public LocationService(Activity activity) {
        this.activity = activity;
    }

    public void init() {
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Takes the last known network location at once, then asks for one fresh update. Without the
     * location permission nothing is requested.
     */
    @SuppressLint("MissingPermission")
    public void requestLocation() {
        if (locationManager == null) {
            init();
        }
        try {
            Location last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (last != null) {
                CameraConfig.currentLocation = last;
            }
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * When the network provider is off, the system location settings are opened so the user can
     * turn it on; otherwise the location is requested straight away.
     */
    public void checkLocationSettings() {
        if (locationManager == null) {
            init();
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            requestLocation();
        } else {
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_LOCATION_SETTINGS);
        }
    }

    public void destory() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        CameraConfig.currentLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
