/*
 * Tests the terms screen as the store opens it for a signed-in user. setUp signs in user t1 and
 * opens the store, and openTerms runs after it: it taps the store's first action, checks that the
 * store asked for a result with REQUEST_ACCOUNT, and follows that request into TermsActivity. Each
 * test then agrees, denies or makes the agree request fail. It checks the screen's result code and
 * the terms flag that serverTerms reads back from the test server for t1.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.auth;

import static com.garreza.selfie.cameras20.s20camera.camera.s20.store.CandyRun.shown;
import static com.garreza.selfie.cameras20.s20camera.camera.s20.store.CandyRun.text;
import static com.garreza.selfie.cameras20.s20camera.camera.s20.store.CandyRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.charge.OfferwallManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.store.CandyCase;
import com.garreza.selfie.cameras20.s20camera.camera.s20.store.CandyRun;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** The terms screen, which the store opens for a signed-in user who has not agreed yet. */
public class TermsTest extends CandyCase {

    /**
     * The store opened in setUp; openTerms taps on it and the agree test checks it again after the
     * terms screen returns.
     */
    private Activity store;

    @Before
    public void setUp() throws Exception {
        run.signedIn("t1", false);
        store = CandyRun.openStore();
    }

    private Activity openTerms() throws Exception {
        CandyRun.tapAction(store, 0);
        // peek leaves the started request in the queue, so the agree test can still take it with
        // getNextStartedActivityForResult when it sends the result back.
        ShadowActivity.IntentForResult asked = Shadows.shadowOf(store).peekNextStartedActivityForResult();
        assertEquals(OfferwallManager.REQUEST_ACCOUNT, asked.requestCode);
        Activity terms = AppStart.follow(store);
        assertTrue(terms instanceof TermsActivity);
        return terms;
    }

    private boolean serverTerms() throws Exception {
        // Fetches t1's record with token tok-t1 and returns data.terms; a reply without those keys
        // makes the JSON getters throw and the test fail.
        return run.user("t1", "tok-t1").getJSONObject("data").getBoolean("terms");
    }

    @Test
    public void agreeingStoresTheTermsAndReturnsToTheStore() throws Exception {
        Activity terms = openTerms();
        CandyRun.view(terms, "btn_agree").performClick();
        // Agreeing goes through the server, so the test polls until the screen finishes instead of
        // checking right after the click.
        waitFor("terms stored", terms::isFinishing);

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(terms).getResultCode());
        assertTrue(serverTerms());
        assertTrue(UserSession.Companion.getInstance().getTerms());
        // back in the store the detail closes and the balance is read again
        Shadows.shadowOf(store).receiveResult(Shadows.shadowOf(store).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        CandyRun.idle(500);
        assertNull(store.findViewById(R.id.btn_detail_action));
        waitFor("balance", () -> shown(store, "tv_my_candy"));
    }

    @Test
    public void denyingLeavesTheTermsUnagreed() throws Exception {
        Activity terms = openTerms();
        CandyRun.view(terms, "btn_deny").performClick();
        // Denying finishes the screen at once without waiting on any request, so no polling is
        // needed here.
        assertTrue(terms.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(terms).getResultCode());
        assertFalse(serverTerms());
    }

    @Test
    public void anErrorHidesTheProgressAndBackThenCancels() throws Exception {
        Activity terms = openTerms();
        // With the server stopped, the agree request fails.
        run.server.stop();
        CandyRun.view(terms, "btn_agree").performClick();
        assertTrue(shown(terms, "ly_progress"));
        // This back press comes while the request is still running and must be ignored.
        terms.onBackPressed();
        assertFalse("back waits for the request", terms.isFinishing());

        // The progress overlay hides once the failure has been handled; the extra idle lets the
        // toast text be set before it is read.
        waitFor("error shown", () -> !shown(terms, "ly_progress"));
        CandyRun.idle(300);
        assertEquals(terms.getString(R.string.err_offline), text(terms, "toast_tv"));
        assertFalse(terms.isFinishing());
        // With no request pending, back now finishes the screen with RESULT_CANCELED, and the
        // terms stay unagreed.
        terms.onBackPressed();
        assertTrue(terms.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(terms).getResultCode());
    }
}
