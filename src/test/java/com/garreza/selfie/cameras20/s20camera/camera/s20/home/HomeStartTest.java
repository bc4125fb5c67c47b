/*
 * Starts the app as a user would and checks where it lands: home with its UI and ads, the store
 * page when a market extra is passed, a forced-update dialog when the stored minimum version is
 * high, and the camera-first path with its result and denied-permission branches. Preferences are
 * seeded through putPref before the launcher starts. launchHome and startLauncher are shared with
 * HomeHelpersTest. Because the looper is paused, posted work runs only when a test idles it, and
 * AdManager is released after each test so its singleton state does not carry over.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.home;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.AdManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.ActivityCamera;
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.CameraActivity;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start as a user starts the app: the launcher, its store and update branches, start-at-camera. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HomeStartTest {

    @After
    public void tearDown() {
        AdManager.getInstance().releaseAll();
    }

    /**
     * Writes one value into the app's own preference file before anything reads it. Only Boolean
     * and Integer are handled, and any other type fails the Integer cast. commit writes
     * synchronously, so the activity started next sees the value.
     */
    static void putPref(String key, Object value) {
        android.content.SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                .getSharedPreferences(CameraConfig.prefName, 0).edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value); else e.putInt(key, (Integer) value);
        e.commit();
    }

    /** The app as a user starts it, with the start-up intents already consumed. */
    static HomeActivity launchHome() throws Exception {
        HomeActivity home = (HomeActivity) AppStart.launch();
        while (shadowOf(home).getNextStartedActivityForResult() != null) ;
        return home;
    }

    /** The LAUNCHER activity started (not followed), with string extras. */
    static Activity startLauncher(String... extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, so start-up paths that check permissions
        // go ahead unless a test denies one afterwards.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first activity that answers MAIN/LAUNCHER for this package is the one started.
        ResolveInfo found = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(found.activityInfo.packageName, found.activityInfo.name);
        // Extras come as key/value pairs, so ("market", "com.example.absent") adds one string
        // extra. A trailing key with no value is dropped.
        for (int i = 0; i + 1 < extras.length; i += 2) launch.putExtra(extras[i], extras[i + 1]);
        return AppStart.start(launch);
    }

    @Test
    public void launcherOpensHomeWithItsUi() throws Exception {
        Activity front = AppStart.launch();
        assertTrue(front instanceof HomeActivity);
        assertEquals("s_lumera", CameraConfig.appCode);
        assertTrue(((FragmentActivity) front).getSupportFragmentManager().findFragmentById(R.id.frame_main_ui) instanceof HomeUIFragment);
        // Reaching home also leaves the ad manager initialized.
        assertTrue(AdManager.getInstance().isInitialized());
    }

    @Test
    public void marketExtraOpensStorePageAndCloses() throws Exception {
        Activity launcher = startLauncher("market", "com.example.absent");
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("market://details?id=com.example.absent", next.getDataString());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void higherMinimumVersionForcesUpdate() throws Exception {
        // With the stored minimum at 1000, the launcher stays an ActivityCamera, starts nothing
        // and shows a dialog. That dialog's positive button opens this app's own store page and
        // finishes the launcher.
        putPref("forceMinimumVersion", 1000);
        Activity launcher = startLauncher();
        assertTrue(launcher instanceof ActivityCamera);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_posi).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=" + launcher.getPackageName(), store.getDataString());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void startAtCameraChosenInSettingsHoldsForTheNextLaunch() throws Exception {
        HomeActivity home = launchHome();
        home.changeStartActivity(true);
        android.content.SharedPreferences prefs = home.getSharedPreferences(CameraConfig.prefName, 0);
        // The choice is not stored at once, so this polls up to 100 times at 20 ms each, about 2
        // s, and idles the looper between checks.
        for (int i = 0; i < 100 && !prefs.getBoolean("isStartAtCamera", false); i++) {
            Thread.sleep(20);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        assertTrue(prefs.getBoolean("isStartAtCamera", false));
        // Once the flag is stored, a fresh launch opens CameraActivity directly.
        assertTrue(AppStart.launch() instanceof CameraActivity);
    }

    @Test
    public void startAtCameraThenResultBuildsHomeAndShowsMessage() throws Exception {
        putPref("isStartAtCamera", true);
        startLauncher();
        // The launcher starts HomeActivity. In camera-first mode, home at once starts
        // CameraActivity for result with request code 1000 and builds no main UI yet.
        HomeActivity home = (HomeActivity) AppStart.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        assertEquals(1000, camera.requestCode);
        assertNull(home.findViewById(R.id.frame_main_ui));

        // Feeding back result code 2001 with a msg extra makes home build its UI and show the
        // message in its toast, while home stays open.
        shadowOf(home).receiveResult(camera.intent, 2001, new Intent().putExtra("msg", "saved here"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frame_main_ui) instanceof HomeUIFragment);
        assertEquals("saved here", ((TextView) home.findViewById(R.id.toast_tv)).getText().toString());
        assertFalse(home.isFinishing());
    }

    @Test
    public void startAtCameraWithTheCameraDeniedBuildsHome() throws Exception {
        putPref("isStartAtCamera", true);
        startLauncher();
        Application app = RuntimeEnvironment.getApplication();
        // The camera is denied before home starts, so home asks for permissions with request code
        // 3. Answering every permission with PERMISSION_DENIED still ends with the home UI built.
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA);
        HomeActivity home = (HomeActivity) AppStart.start(shadowOf(app).getNextStartedActivity());
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(3, asked.requestCode);
        int[] denied = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(denied, android.content.pm.PackageManager.PERMISSION_DENIED);
        home.onRequestPermissionsResult(3, asked.requestedPermissions, denied);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frame_main_ui) instanceof HomeUIFragment);
    }
}
