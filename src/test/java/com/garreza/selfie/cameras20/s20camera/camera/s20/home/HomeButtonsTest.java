/*
 * Checks what each home button opens: the album with a request code and a navigation extra, the
 * camera with its fragments, the settings panel and the home ad. It also covers the permission
 * prompt that replays the tapped button once storage is granted, and the back chain through the
 * exit panel. The last test checks that camera results queue their messages one at a time. Each
 * test launches home through HomeStartTest and reads what the shadowed activity recorded. The ad
 * manager is a singleton, so it is released after every test.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.home;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.AdManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.CameraActivity;
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.CameraFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.CameraUIFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.setting.FragmentSetting;
import com.garreza.selfie.cameras20.s20camera.camera.s20.gallery.ActivityAlbum;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's buttons, its back chain, its results and its queued toasts. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HomeButtonsTest {

    /**
     * AdManager's instance outlives a test, so its loaded ads are released here and cannot leak
     * into the next test's assertions.
     */
    @After
    public void tearDown() {
        AdManager.getInstance().releaseAll();
    }

    private static HomeActivity home() throws Exception {
        return HomeStartTest.launchHome();
    }

    /**
     * Idling lets posted click work run. The result is the next queued start-for-result, or null
     * if the click started nothing.
     */
    private static ShadowActivity.IntentForResult click(HomeActivity home, int id) {
        home.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(home).getNextStartedActivityForResult();
    }

    @Test
    public void editorButtonsOpenAlbumAtTheirEditor() throws Exception {
        HomeActivity home = home();
        int[] buttons = {R.id.btn_gallery, R.id.btn_beauty, R.id.btn_body, R.id.btn_filter};
        // For the gallery the expected -1 equals the lookup default, so that case passes whether
        // the extra is absent or set to -1.
        int[] navigation = {-1, 100, 112, 200};
        for (int i = 0; i < buttons.length; i++) {
            ShadowActivity.IntentForResult album = click(home, buttons[i]);
            assertEquals(ActivityAlbum.class.getName(), album.intent.getComponent().getClassName());
            // Every editor entry must use request code 1001 and set isFromCamera.
            assertEquals(1001, album.requestCode);
            assertTrue(album.intent.getBooleanExtra("isFromCamera", false));
            assertEquals(navigation[i], album.intent.getIntExtra("navigation", -1));
        }
    }

    @Test
    public void cameraButtonOpensCameraWithItsFragments() throws Exception {
        HomeActivity home = home();
        Activity camera = AppStart.tap(home, "btn_camera");
        assertTrue(camera instanceof CameraActivity);
        // The lookup default is 0, so this holds only if the camera intent carries manualFilter
        // set to -1.
        assertEquals(-1, camera.getIntent().getIntExtra("manualFilter", 0));
        android.support.v4.app.FragmentManager fm = ((CameraActivity) camera).getSupportFragmentManager();
        assertNotNull(fm.findFragmentByTag(CameraUIFragment.TAG));
        assertNotNull(fm.findFragmentByTag(CameraFragment.TAG));
    }

    @Test
    public void refusedStorageIsAskedOnceThenTheTapIsReplayed() throws Exception {
        HomeActivity home = home();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // With storage refused, taps must ask for permission instead of opening the album.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        home.findViewById(R.id.btn_gallery).performClick();
        assertEquals(12, shadowOf(home).getLastRequestedPermission().requestCode);
        home.findViewById(R.id.btn_beauty).performClick();
        // The permission request shows up as a queued start-for-result with code 12. Nothing
        // follows it, so two taps while refused produce a single entry.
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(12, asked.requestCode);
        assertNull(shadowOf(home).getNextStartedActivityForResult());

        Object first = shadowOf(home).getLastRequestedPermission();
        // After a denial the next tap must raise a fresh request, which is why the request object
        // is compared by identity.
        home.onRequestPermissionsResult(12, storage, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        home.findViewById(R.id.btn_gallery).performClick();
        assertTrue(first != shadowOf(home).getLastRequestedPermission());
        assertEquals(12, shadowOf(home).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        home.onRequestPermissionsResult(12, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Once granted, the deferred tap is replayed. The album intent has no navigation extra,
        // which matches the gallery button that was tapped last.
        ShadowActivity.IntentForResult album = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ActivityAlbum.class.getName(), album.intent.getComponent().getClassName());
        assertFalse(album.intent.hasExtra("navigation"));
    }

    @Test
    public void settingButtonOpensSettingsAndBackClosesThem() throws Exception {
        HomeActivity home = home();
        home.findViewById(R.id.btn_setting).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frame_setting) instanceof FragmentSetting);
        home.onBackPressed();
        // The one-second idle lets delayed closing work finish before the fragments are checked.
        shadowOf(home.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(home.getSupportFragmentManager().findFragmentById(R.id.frame_setting));
        // Back is used up closing the settings, so the exit panel must not appear.
        assertNull(home.getSupportFragmentManager().findFragmentByTag(ExitFragment.TAG));
    }

    @Test
    public void adButtonShowsTheHomeAd() throws Exception {
        HomeActivity home = home();
        assertTrue(AdManager.getInstance().isAdReady("place_home_ad"));
        home.findViewById(R.id.btn_ad).performClick();
        ShadowLooper.idleMainLooper();
        // The private adMap and the adapter's interstitial field are read by reflection to count
        // how many times the home ad was shown.
        Field map = AdManager.class.getDeclaredField("adMap");
        map.setAccessible(true);
        Object adapter = ((Map<?, ?>) map.get(AdManager.getInstance())).get("place_home_ad");
        Field ad = adapter.getClass().getDeclaredField("interstitial");
        ad.setAccessible(true);
        assertEquals(1, ((InterstitialAd) ad.get(adapter)).getShownCount());
        // AppStart.follow must still give the home activity itself after the ad.
        assertSame(home, AppStart.follow(home));
    }

    private static void assertSame(Object a, Object b) {
        org.junit.Assert.assertSame(a, b);
    }

    @Test
    public void backShowsExitPanelCancelHidesItSecondBackLeaves() throws Exception {
        HomeActivity home = home();
        home.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(ExitFragment.TAG));
        // The exit panel must hold exactly one child in its ad frame.
        assertEquals(1, ((android.view.ViewGroup) home.findViewById(R.id.frame_exit_ad)).getChildCount());
        home.findViewById(R.id.btn_exit_cancel).performClick();
        shadowOf(home.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(home.getSupportFragmentManager().findFragmentByTag(ExitFragment.TAG));
        assertFalse(home.isFinishing());

        // After cancel, a first back shows the panel again, and a second back while it is shown
        // finishes the activity.
        home.onBackPressed();
        ShadowLooper.idleMainLooper();
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void exitButtonOfThePanelLeaves() throws Exception {
        HomeActivity home = home();
        home.onBackPressed();
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.btn_exit).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void cameraResultsShowMessagesOneAtATime() throws Exception {
        HomeActivity home = home();
        // The camera is opened with request code 1000, and both results below are delivered
        // against that same intent.
        ShadowActivity.IntentForResult camera = click(home, R.id.btn_camera);
        assertEquals(1000, camera.requestCode);
        shadowOf(home).receiveResult(camera.intent, 2001, new Intent().putExtra("msg", "first"));
        shadowOf(home).receiveResult(camera.intent, 2001, new Intent().putExtra("msg", "second"));
        TextView text = home.findViewById(R.id.toast_tv);
        // Turn by turn until the first message fades in, without moving the clock.
        View toast = home.findViewById(R.id.layout_toast);
        for (int i = 0; i < 20 && toast.getVisibility() != View.VISIBLE; i++) ShadowLooper.runMainLooperOneTask();
        assertEquals(View.VISIBLE, toast.getVisibility());
        assertEquals("first", text.getText().toString());
        // Advancing 2.1 s must replace "first" with "second", so the messages are queued rather
        // than overwriting each other.
        shadowOf(home.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("second", text.getText().toString());
    }
}
