/*
 * Checks the home feed and header: where the feed ad sits, the curation header with its download
 * panel that unlocks a filter, and the navigation extras sent to the album. It also checks the
 * candy store shown for the ko-rKR locale and the consent screen shown for de-rDE. Preferences are
 * stored through HomeStartTest before each launch, and the clock is advanced with idle() so
 * delayed work and animations finish. Results are read from the shadowed activity's queued starts
 * and from stored preferences. The ad manager is released after every test.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.home;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.AdManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.CameraActivity;
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.CandyEUGDPRFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.gallery.ActivityAlbum;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.DownloadWithAdFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home feed with its ad, the curation header and its download panel, the KR candy store, EU consent. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HomeFeedTest {

    /**
     * Released so that loaded ads do not carry over to the next test.
     */
    @After
    public void tearDown() {
        AdManager.getInstance().releaseAll();
    }

    /**
     * Advances the paused main looper's clock by ms, running everything due in that time.
     */
    private static void idle(HomeActivity home, int ms) {
        shadowOf(home.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void feedListsFeaturesWithTheAdAtTheStoredIndex() throws Exception {
        // The stored index decides where the ad is placed among the features.
        HomeStartTest.putPref("pref_main_feed_ad_index", 2);
        HomeActivity home = HomeStartTest.launchHome();
        idle(home, 100);
        RecyclerView list = home.findViewById(R.id.recycler_view);
        // The list shows two fewer than FEATURES plus one ad. For example, ten features would give
        // nine items.
        assertEquals(ItemIds.FEATURES.size() - 2 + 1, list.getAdapter().getItemCount());
        // With a stored index of 2 the ad is expected at adapter position 3, and it must appear
        // only once.
        assertEquals(R.layout.home_item_ad, list.getAdapter().getItemViewType(3));
        assertEquals(1, countAds(list.getAdapter()));
        View ad = AdManager.getInstance().getAdView(home, "place_home_feed");
        assertNotNull(ad);
        // The feed ad view is taken from the ad manager by its place name, and its title must read
        // "Ad".
        assertEquals("Ad", ((android.widget.TextView) ad.findViewById(com.jpbrothers.android.engine.R.id.tv_title)).getText().toString());
    }

    /**
     * Counts the positions whose view type is the ad layout.
     */
    private static int countAds(RecyclerView.Adapter<?> adapter) {
        int n = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) if (adapter.getItemViewType(i) == R.layout.home_item_ad) n++;
        return n;
    }

    @Test
    public void downloadPanelUnlocksBannerFilterAndOpensIt() throws Exception {
        HomeActivity home = HomeStartTest.launchHome();
        HomeUIFragment ui = (HomeUIFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame_main_ui);
        assertTrue(ui.getChildFragmentManager().findFragmentById(R.id.frame_title) instanceof HomeCurationFragment);
        // While the filter is locked, the tap opens the download panel and starts nothing.
        home.findViewById(R.id.btn_curation_filter_download).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ui.getChildFragmentManager().findFragmentById(R.id.ly_download) instanceof DownloadWithAdFragment);
        assertNull(shadowOf(home).getNextStartedActivityForResult());

        home.findViewById(R.id.btn_download).performClick();
        // Three seconds of clock let the download's delayed work finish, which stores the unlock
        // flag, closes the panel and the header, and opens the album with navigation 201.
        idle(home, 3000);
        assertTrue(home.getSharedPreferences(CameraConfig.prefName, 0).getBoolean("isAvailableBannerFilter2", false));
        assertNull(ui.getChildFragmentManager().findFragmentById(R.id.ly_download));
        assertNull(ui.getCurationFragment());
        ShadowActivity.IntentForResult album = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ActivityAlbum.class.getName(), album.intent.getComponent().getClassName());
        assertEquals(201, album.intent.getIntExtra("navigation", -1));
    }

    @Test
    public void unlockedBannerFilterOpensWithoutThePanel() throws Exception {
        // With the unlock flag already stored, the same tap skips the panel and goes straight to
        // the album.
        HomeStartTest.putPref("isAvailableBannerFilter2", true);
        HomeActivity home = HomeStartTest.launchHome();
        HomeUIFragment ui = (HomeUIFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame_main_ui);
        home.findViewById(R.id.btn_curation_filter_download).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(ui.getChildFragmentManager().findFragmentById(R.id.ly_download));
        assertEquals(201, shadowOf(home).getNextStartedActivityForResult().intent.getIntExtra("navigation", -1));
    }

    @Test
    public void feedItemsAndCurationEntriesOpenTheirEditors() throws Exception {
        HomeActivity home = HomeStartTest.launchHome();
        // The short idle lets the list lay out, so the view holder at position 2 exists.
        idle(home, 100);
        RecyclerView list = home.findViewById(R.id.recycler_view);
        // Each entry must send its own navigation value: 102 for this feed row, 200 for the filter
        // entry and 101 for beauty.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(102, shadowOf(home).getNextStartedActivityForResult().intent.getIntExtra("navigation", -1));
        home.findViewById(R.id.btn_curation_edit_filter).performClick();
        assertEquals(200, shadowOf(home).getNextStartedActivityForResult().intent.getIntExtra("navigation", -1));
        home.findViewById(R.id.btn_curation_beauty).performClick();
        assertEquals(101, shadowOf(home).getNextStartedActivityForResult().intent.getIntExtra("navigation", -1));

        HomeUIFragment ui = (HomeUIFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame_main_ui);
        home.findViewById(R.id.btn_curation_close).performClick();
        // Closing the header finishes after a delay, so the clock is advanced before checking that
        // it is gone.
        idle(home, 1000);
        assertNull(ui.getCurationFragment());
    }

    @Test
    public void backClosesTheDownloadPanelFirst() throws Exception {
        HomeActivity home = HomeStartTest.launchHome();
        HomeUIFragment ui = (HomeUIFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame_main_ui);
        home.findViewById(R.id.btn_curation_filter_download).performClick();
        ShadowLooper.idleMainLooper();
        // Back must close the download panel first, without showing the exit panel and without
        // unlocking the filter.
        home.onBackPressed();
        idle(home, 1000);
        assertNull(ui.getChildFragmentManager().findFragmentById(R.id.ly_download));
        assertNull(home.getSupportFragmentManager().findFragmentByTag(ExitFragment.TAG));
        assertFalse(home.getSharedPreferences(CameraConfig.prefName, 0).getBoolean("isAvailableBannerFilter2", false));
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void koreaShowsCandyStoreWhoseFilterOpensTheCamera() throws Exception {
        // In this locale the curation header is absent, the candy store button is shown and the ad
        // button is gone.
        HomeActivity home = HomeStartTest.launchHome();
        ShadowLooper.idleMainLooper();
        HomeUIFragment ui = (HomeUIFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame_main_ui);
        assertNull(ui.getCurationFragment());
        assertEquals(View.VISIBLE, home.findViewById(R.id.iv_candy_store).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.iv_ad).getVisibility());

        home.findViewById(R.id.iv_candy_store).performClick();
        ShadowActivity.IntentForResult store = shadowOf(home).getNextStartedActivityForResult();
        // The store is opened with request code 1003. Its result, code 2002 with filterId 7, must
        // open the camera with manualFilter 7.
        assertEquals(1003, store.requestCode);
        shadowOf(home).receiveResult(store.intent, 2002, new android.content.Intent().putExtra("filterId", 7));
        ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        assertEquals(7, camera.intent.getIntExtra("manualFilter", -1));

        // An empty store result and an unknown request code must start nothing and must not finish
        // home.
        shadowOf(home).receiveResult(store.intent, 0, null);
        home.onActivityResult(1004, android.app.Activity.RESULT_OK, null);
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        assertFalse(home.isFinishing());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void euUserAgreesOnTheConsentScreen() throws Exception {
        HomeActivity home = HomeStartTest.launchHome();
        // In this locale home opens the consent fragment in the event frame.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frame_event) instanceof CandyEUGDPRFragment);
        home.findViewById(com.jpbrothers.android.engine.R.id.btn_agree).performClick();
        ShadowLooper.idleMainLooper();
        idle(home, 1000);
        assertNull(home.getSupportFragmentManager().findFragmentByTag(CandyEUGDPRFragment.TAG));
        // Agreeing must remove the fragment and record consent, so it is no longer required.
        assertFalse(com.jpbrothers.base.eugdpr.EugdprManager.isConsentRequired(home));
    }
}
