/*
 * Exercises two helper libraries from inside a launched HomeActivity: the Vhs loading dialog shown
 * around a placement load, and the ActivityUtilsKt helpers that swap in a fragment and configure a
 * toolbar. Both tests get home from HomeStartTest.launchHome, and because the looper is paused,
 * posted work runs only when a test idles it.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.home;

import android.app.Dialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.AdManager;
import com.jaltevex.Vhs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import co.vellezo.offerwall.utils.ActivityUtilsKt;
import kotlin.Unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The small libraries as the README shows them called from a screen: Vhs and co.vellezo. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HomeHelpersTest {

    @After
    public void tearDown() {
        // AdManager is a process-wide singleton, so it is released after each test to keep one
        // test's ad state out of the next test's application.
        AdManager.getInstance().releaseAll();
    }

    @Test
    public void vhsShowsLoadingUntilThePlacementLoads() throws Exception {
        HomeActivity home = HomeStartTest.launchHome();
        Vhs.loadAndShowLoading("start_app", home);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading == Vhs.progressDialog && loading.isShowing());
        // The placement load finishes on the main looper, so the dialog stays up until this idle
        // runs it, and then it is dismissed.
        ShadowLooper.idleMainLooper();
        assertFalse(loading.isShowing());
    }

    @Test
    public void replaceFragmentAndSetupToolbar() throws Exception {
        HomeActivity home = HomeStartTest.launchHome();
        ActivityUtilsKt.replaceFragment(home, ExitFragment.newInstance(home::finish), R.id.frame_exit);
        // The fragment transaction is posted rather than run at once, so the frame stays empty
        // until the looper is idled.
        assertNull(home.getSupportFragmentManager().findFragmentById(R.id.frame_exit));
        ShadowLooper.idleMainLooper();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frame_exit) instanceof ExitFragment);

        Toolbar toolbar = new Toolbar(home);
        // A generated id lets setupToolbar find this toolbar once it sits in the layout; the
        // Kotlin callback must return Unit.INSTANCE.
        toolbar.setId(View.generateViewId());
        ((FrameLayout) home.findViewById(R.id.frame_event)).addView(toolbar);
        ActivityUtilsKt.setupToolbar(home, toolbar.getId(), bar -> {
            bar.setTitle("Album");
            return Unit.INSTANCE;
        });
        assertEquals("Album", toolbar.getTitle().toString());
    }
}
