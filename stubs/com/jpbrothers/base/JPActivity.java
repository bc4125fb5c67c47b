// Stand-in for the maker's base library (not available): base activity with runtime permissions, click and back dispatch and the remote-data hook.
package com.jpbrothers.base;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.jpbrothers.base.util.log.Logger;

import java.util.ArrayList;

/**
 * Permissions: checkAndRequestPermissions (also checkPermissions) answers ALL_GRANTED when every
 * permission is held; otherwise it asks for the missing ones and the answer arrives later as
 * onPermissionGranted(requestCode) when all were granted, or onPermissionDenied(requestCode,
 * denied, deniedForGood, anyDeniedForGood) when some were refused ("for good" = refused with
 * "don't ask again").
 * loadRemoteData() runs once after onCreate (from onPostCreate), when the subclass has set its
 * layout. Device turns are reported through onOrientationChanged and onSlide while a screen that
 * ran initActivity is resumed; onSettingRefresh runs when the screen comes back from another one.
 * A click on a view whose listener is this activity goes to onViewClick, whose base
 * implementation hands it on to onClick2. Back asks handleBack() first and does the default back
 * only when it returns false. While touch is disabled, every touch is swallowed.
 */
public class JPActivity extends AppCompatActivity implements View.OnClickListener {

    public enum PermissionResult {
        ALL_GRANTED,
        REQUESTED
    }

    /** Minimum time between two clicks accepted by canClick, in ms. */
    protected long clickDelay = 300L;

    /** Screen width relative to a 360dp-wide screen. */
    protected double screenScale = 1.0;

    private long lastClickTime = 0L;
    private boolean touchEnabled = true;
    private boolean remoteDataLoaded = false;
    private boolean reportsOrientation = false;
    private OrientationEventListener orientationListener;
    private int lastOrientation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenScale = getResources().getConfiguration().screenWidthDp / 360.0;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A screen that finished itself in onCreate has nothing to load.
        if (!remoteDataLoaded && !isFinishing()) {
            remoteDataLoaded = true;
            loadRemoteData();
        }
    }

    /**
     * Window setup shared by the app's screens: full screen when asked, and orientation reports
     * (onOrientationChanged, onSlide) while the screen is resumed.
     */
    protected void initActivity(boolean fullScreen) {
        if (fullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        reportsOrientation = true;
    }

    /** Starts the orientation reports (they stop in onPause or with disableOrientationListener). */
    protected void enableOrientationListener() {
        if (orientationListener == null) {
            orientationListener = new OrientationEventListener(this) {
                @Override
                public void onOrientationChanged(int orientation) {
                    if (orientation == ORIENTATION_UNKNOWN) {
                        return;
                    }
                    // Snapped to 0, 90, 180 or 270 degrees from the device's natural orientation.
                    int snapped = (((orientation + 45) / 90) % 4) * 90;
                    if (snapped != lastOrientation) {
                        lastOrientation = snapped;
                        reportOrientation(snapped);
                    }
                }
            };
        }
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    protected void disableOrientationListener() {
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    private void reportOrientation(int orientation) {
        int displayRotation = getWindowManager().getDefaultDisplay().getRotation() * 90;
        onOrientationChanged(orientation, (orientation - displayRotation + 360) % 360);
        // The UI turns the other way to stay upright: device 90 -> icons -90.
        float rotation = orientation == 0 ? 0f : orientation == 90 ? -90f : orientation == 180 ? 180f : 90f;
        View content = findViewById(android.R.id.content);
        int left = content != null ? content.getLeft() : 0;
        int top = content != null ? content.getTop() : 0;
        int right = content != null ? content.getRight() : 0;
        onSlide(left, top, right, rotation, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (reportsOrientation) {
            enableOrientationListener();
        }
    }

    /** Back from another screen (the system settings too): settings shown here may have changed. */
    @Override
    protected void onRestart() {
        super.onRestart();
        onSettingRefresh();
    }

    protected void onSettingRefresh() {
    }

    @Override
    protected void onPause() {
        disableOrientationListener();
        super.onPause();
    }

    /** Runs once after onCreate. Subclasses start their remote or deferred loading here. */
    protected void loadRemoteData() {
    }

    /**
     * The device was turned to orientation (0, 90, 180, 270 from its natural orientation);
     * virtualOrientation is the same turn measured from the current screen rotation.
     */
    protected void onOrientationChanged(int orientation, int virtualOrientation) {
    }

    /**
     * The device was turned: rotation is the angle (0, 90, 180, -90) that keeps icons upright; the
     * first three values are the content's left, top and right edges.
     */
    protected void onSlide(int sLeft, int sTop, int sRight, float rotation, boolean hasMargin) {
    }

    // ************ PERMISSIONS ************ //

    public boolean hasPermissions(String[] permissions) {
        if (permissions == null) {
            return true;
        }
        for (String permission : permissions) {
            if (!isGranted(permission)) {
                return false;
            }
        }
        return true;
    }

    private boolean isGranted(String permission) {
        if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
        }
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public PermissionResult checkAndRequestPermissions(String[] permissions, int requestCode) {
        if (hasPermissions(permissions)) {
            return PermissionResult.ALL_GRANTED;
        }
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(permission)) {
                missing.add(permission);
            }
        }
        Logger.d("request permissions " + requestCode + " : " + missing);
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), requestCode);
        return PermissionResult.REQUESTED;
    }

    public PermissionResult checkPermissions(String[] permissions, int requestCode) {
        return checkAndRequestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ArrayList<String> denied = new ArrayList<>();
        ArrayList<String> deniedForGood = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                denied.add(permissions[i]);
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    deniedForGood.add(permissions[i]);
                }
            }
        }
        // An interrupted request comes back with no results: nothing was granted.
        if (permissions.length == 0 || grantResults.length == 0) {
            onPermissionDenied(requestCode, denied, deniedForGood, false);
        } else if (denied.isEmpty()) {
            onPermissionGranted(requestCode);
        } else {
            onPermissionDenied(requestCode, denied, deniedForGood, !deniedForGood.isEmpty());
        }
    }

    /** Every permission asked for under requestCode is now granted. */
    protected void onPermissionGranted(int requestCode) {
        Logger.d("permission granted : " + requestCode);
    }

    /** Some permissions asked for under requestCode were refused. */
    protected void onPermissionDenied(int requestCode, ArrayList<String> deniedPermissions,
                                      ArrayList<String> deniedForGood, boolean neverAskAgain) {
        Logger.d("permission denied : " + requestCode + " " + deniedPermissions + " / for good " + deniedForGood);
    }

    // ************ DIALOGS ************ //

    /** Layouts for PermissionDialog: the dialog and one row per permission. */
    protected void registerDialogLayout(int dialogLayoutRes, int itemLayoutRes) {
        PermissionDialog.registerLayouts(dialogLayoutRes, itemLayoutRes);
    }

    /**
     * Asks the user to update Google Play services; lock means the app cannot go on without it.
     * Subclasses show their own dialog and report the choice through onRefreshRequestedUpdate,
     * onUpdateLater or onUpdateCancelled.
     */
    protected void showUpdateDialog(boolean lock) {
    }

    /** Opens the store page of Google Play services. */
    protected void onRefreshRequestedUpdate() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
        try {
            startActivity(intent);
        } catch (Exception e) {
            Logger.e("no store to update from : " + e);
        }
    }

    protected void onUpdateLater() {
    }

    protected void onUpdateCancelled() {
    }

    /** A dialog shown over this screen was closed. */
    public void onDialogDismiss() {
    }

    /** The image this screen was working on is gone: the screen steps back. */
    public void handleMissingImage() {
        Logger.e("image missing in " + getClass().getSimpleName());
        onBackPressed();
    }

    public boolean isAdEnabled() {
        return true;
    }

    // ************ CLICK / TOUCH / BACK ************ //

    @Override
    public void onClick(View v) {
        onViewClick(v);
    }

    protected void onViewClick(View v) {
        onClick2(v);
    }

    protected void onClick2(View v) {
    }

    /** True when at least clickDelay ms passed since the last accepted click. */
    protected boolean canClick() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < clickDelay) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!touchEnabled) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** Handles back inside the screen; false lets the default back run. */
    public boolean handleBack() {
        return false;
    }

    @Override
    public void onBackPressed() {
        if (!handleBack()) {
            super.onBackPressed();
        }
    }

    /** The root of the layout set with setContentView (the content frame if there is none). */
    protected View getRootView() {
        ViewGroup content = findViewById(android.R.id.content);
        if (content != null && content.getChildCount() > 0) {
            return content.getChildAt(0);
        }
        return content;
    }
}
