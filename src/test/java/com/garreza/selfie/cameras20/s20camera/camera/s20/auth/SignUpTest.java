/*
 * Runs sign-up end to end under Robolectric. Each test opens the store through CandyRun and taps
 * the first pack's action to reach SignUpActivity. It then picks a social provider and fills in
 * SignUpExtraActivity. After that it checks the server's stored user, the cached user, the session
 * and the terms step. Requests that an activity starts for a result are collected by asked() and
 * started by hand with AppStart.start. Finished results are passed back up with back() in the
 * reverse of the order store → sign-up → extra form → terms. The signed-in account comes from
 * system properties that account() sets and tearDown clears.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.auth;

import static com.garreza.selfie.cameras20.s20camera.camera.s20.store.CandyRun.shown;
import static com.garreza.selfie.cameras20.s20camera.camera.s20.store.CandyRun.text;
import static com.garreza.selfie.cameras20.s20camera.camera.s20.store.CandyRun.view;
import static com.garreza.selfie.cameras20.s20camera.camera.s20.store.CandyRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.airbnb.lottie.LottieAnimationView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.store.CandyCase;
import com.garreza.selfie.cameras20.s20camera.camera.s20.store.CandyRun;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Sign-up from the store (a pack tapped without an account): social sign-in with the account the run sets up,
 * the extra-info form, the server, the cached user and the terms.
 */
public class SignUpTest extends CandyCase {

    /**
     * Kept so a test can pass the sign-up result back to the store and then read its balance and
     * rows.
     */
    private Activity store;

    @Before
    public void setUp() throws Exception {
        // Runs before each test so no Firebase user is left from an earlier one.
        FirebaseAuth.getInstance().signOut();
    }

    @After
    public void tearDown() throws Exception {
        // Clears the three properties account() sets, even for tests that never set them, so one
        // test's account cannot leak into the next.
        for (String p : new String[]{"uid", "name", "email"}) System.clearProperty("standin.signin." + p);
    }

    private static void account(String uid) {
        // Only the uid changes between tests; the fixed name and e-mail come back in the form's
        // e-mail field and in the server's stored name.
        System.setProperty("standin.signin.uid", uid);
        System.setProperty("standin.signin.name", "Lee");
        System.setProperty("standin.signin.email", "lee@example.com");
    }

    private Activity openSignUp() throws Exception {
        store = CandyRun.openStore();
        // With no signed-in user, the action on row 0 makes the store ask for sign-up; follow()
        // starts that activity, and the next line checks that it is SignUpActivity.
        CandyRun.tapAction(store, 0);
        Activity signUp = AppStart.follow(store);
        assertTrue(signUp instanceof SignUpActivity);
        // The start button reveals the social sign-in layout, which is checked next.
        AppStart.tap(signUp, "btn_start");
        assertTrue(shown(signUp, "ly_social"));
        return signUp;
    }

    /**
     * Holds requests taken from the shadow's queue but not yet claimed. It lives across calls, so
     * a request drained while looking for another one is not lost.
     */
    private final List<Intent> asked = new ArrayList<>();

    /** The latest activity that {@code from} asked to start for a result, with this class name or action. */
    private Intent asked(Activity from, String what) {
        // Each call takes the request off the shadow's queue, so this loop moves all pending
        // requests into `asked`.
        for (ShadowActivity.IntentForResult r; (r = Shadows.shadowOf(from).getNextStartedActivityForResult()) != null; ) {
            asked.add(r.intent);
        }
        // Scans from the newest request so the latest match wins. Removing it means the same
        // request is never returned twice. A request matches by its action, such as the sign-in
        // intent, or by its target class name.
        for (int i = asked.size() - 1; i >= 0; i--) {
            Intent intent = asked.get(i);
            if (what.equals(intent.getAction()) || intent.getComponent() != null && what.equals(intent.getComponent().getClassName())) {
                return asked.remove(i);
            }
        }
        // Null means no matching request, which lets tests assert that a screen was never asked
        // for.
        return null;
    }

    /** Starts the activity of this class that {@code from} asked for; fails if it asked for none. */
    private Activity next(Activity from, Class<? extends Activity> type) throws Exception {
        CandyRun.idle(100);
        Intent intent = asked(from, type.getName());
        assertNotNull(type.getSimpleName() + " not started", intent);
        return AppStart.start(intent);
    }

    /** Google's sign-in screen answers. */
    private void google(Activity signUp) throws Exception {
        view(signUp, "ly_google").performClick();
        // The sign-in request is answered with RESULT_OK and no data; what follows depends on the
        // account set by account(), as the no-account test shows.
        Intent intent = asked(signUp, GoogleSignInClient.ACTION_SIGN_IN);
        Shadows.shadowOf(signUp).receiveResult(intent, Activity.RESULT_OK, null);
        CandyRun.idle(100);
    }

    /** Hands a finished activity's result to the one that started it. */
    private static void back(Activity finished, Activity to) {
        // Only a finishing activity has a result to pass back.
        assertTrue(finished.isFinishing());
        // Delivers the finished activity's own start intent as the request, with the result code
        // and data it set.
        Shadows.shadowOf(to).receiveResult(finished.getIntent(), Shadows.shadowOf(finished).getResultCode(), Shadows.shadowOf(finished).getResultIntent());
        CandyRun.idle(100);
    }

    @Test
    public void googleSignUpCreatesTheUserOnTheServerCachesItAndAgreesToTheTerms() throws Exception {
        account("g1");
        Activity signUp = openSignUp();
        google(signUp);
        Activity extra = next(signUp, SignUpExtraActivity.class);
        assertEquals("lee@example.com", ((EditText) view(extra, "edt_email")).getText().toString());
        assertTrue("a valid e-mail allows skipping", shown(extra, "btn_skip"));
        ((EditText) view(extra, "edt_year")).setText("1995");
        assertTrue(shown(extra, "tv_year"));
        view(extra, "tv_female").performClick();
        view(extra, "btn_submit").performClick();

        // A one-element array lets the lambda store the matched intent, since a captured local
        // must be effectively final.
        Intent[] terms = new Intent[1];
        waitFor("terms asked", () -> (terms[0] = asked(extra, TermsActivity.class.getName())) != null);
        JSONObject user = run.user("g1", "idtoken-g1").getJSONObject("data");
        assertEquals("Lee", user.getString("name"));
        // Gender 2 follows from tapping tv_female, and the year is the one typed above.
        assertEquals(2, user.getInt("gender"));
        assertEquals(1995, user.getInt("year"));
        JSONObject cached = CandyRun.cachedUser();
        assertEquals("g1", cached.getString("uid"));
        assertEquals("idtoken-g1", cached.getString("token"));
        // After sign-up the session's user id is the account's uid.
        assertEquals("g1", UserSession.Companion.getInstance().getUserId());

        Activity termsScreen = AppStart.start(terms[0]);
        view(termsScreen, "btn_agree").performClick();
        // Agreeing finishes the terms screen, and the server then holds terms as true.
        waitFor("terms stored", termsScreen::isFinishing);
        assertTrue(run.user("g1", "idtoken-g1").getJSONObject("data").getBoolean("terms"));
        // Results go back in reverse of the opening order: terms to the form, the form to sign-up,
        // then sign-up to the store.
        back(termsScreen, extra);
        back(extra, signUp);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(signUp).getResultCode());
        back(signUp, store);
        // A new user's balance shows as "0".
        waitFor("balance of the new user", () -> shown(store, "tv_my_candy") && text(store, "tv_my_candy").equals("0"));
    }

    @Test
    public void facebookSignUpWithTheYearSkippedAndTheTermsDenied() throws Exception {
        account("f1");
        Activity signUp = openSignUp();
        view(signUp, "ly_facebook").performClick();
        Activity extra = next(signUp, SignUpExtraActivity.class);
        ((EditText) view(extra, "edt_year")).setText("2001");
        // the e-mail check: a malformed address hides skip and is refused on submit
        EditText email = (EditText) view(extra, "edt_email");
        // An address with no domain hides skip. Submit then shows the e-mail hint as a toast, and
        // the server still answers 404 for this user.
        email.setText("lee@");
        assertFalse(shown(extra, "btn_skip"));
        view(extra, "btn_submit").performClick();
        CandyRun.idle(300);
        assertEquals(extra.getString(R.string.signup_email_hint), text(extra, "toast_tv"));
        assertEquals(404, run.user("f1", "idtoken-f1").getInt("code"));
        email.setText("lee@example.com");
        // Skipping does not send the typed year, so the server records year 0. No gender was
        // chosen, and the server records 1.
        view(extra, "btn_skip").performClick();

        Intent[] terms = new Intent[1];
        waitFor("terms asked", () -> (terms[0] = asked(extra, TermsActivity.class.getName())) != null);
        JSONObject user = run.user("f1", "idtoken-f1").getJSONObject("data");
        assertEquals(0, user.getInt("year"));
        assertEquals(1, user.getInt("gender"));
        Activity termsScreen = AppStart.start(terms[0]);
        // Denying the terms leaves the form open with no progress shown, and the server keeps
        // terms as false.
        view(termsScreen, "btn_deny").performClick();
        back(termsScreen, extra);
        assertFalse(extra.isFinishing());
        assertFalse(shown(extra, "ly_progress"));
        assertFalse(run.user("f1", "idtoken-f1").getJSONObject("data").getBoolean("terms"));
    }

    @Test
    public void aReturningUserGetsTheirPacksBackWithoutTheTermsScreen() throws Exception {
        // The server already has this user with terms agreed, a completed campaign and pack 5
        // bought, where code 0 confirms the purchase.
        run.signUpOnServer("r1", "idtoken-r1");
        run.call("POST", "users/r1/terms", new JSONObject().put("terms", true), "idtoken-r1");
        run.server.testCompleteCampaign("r1", "c1", "Quiz", 60, 1700000000000L);
        assertEquals(0, run.call("POST", "users/r1/packs", new JSONObject().put("packId", 5), "idtoken-r1").getInt("code"));
        account("r1");
        Activity signUp = openSignUp();
        google(signUp);
        Activity extra = next(signUp, SignUpExtraActivity.class);
        view(extra, "btn_submit").performClick();

        waitFor("signed in", extra::isFinishing);
        // Terms are already agreed on the server, so the terms screen is never asked for.
        assertNull(asked(extra, TermsActivity.class.getName()));
        // The cached user's first filter is the pack bought on the server.
        assertEquals(5, CandyRun.cachedUser().getJSONArray("filters").getJSONObject(0).getInt("key"));
        back(extra, signUp);
        back(signUp, store);
        waitFor("balance", () -> text(store, "tv_my_candy").equals("30"));
        // The first store row shows the pack as already downloaded.
        assertEquals(View.VISIBLE, CandyRun.row(store, 0).findViewById(R.id.layout_downloaded).getVisibility());
    }

    @Test
    public void withoutAnAccountSignInFailsAndNothingReachesTheServer() throws Exception {
        Activity signUp = openSignUp();
        google(signUp);
        // With no account properties set, the sign-in answer does not lead to the extra form; an
        // invalid-token toast is shown instead.
        assertNull(asked(signUp, SignUpExtraActivity.class.getName()));
        waitFor("error shown", () -> !shown(signUp, "ly_progress") && shown(signUp, "layout_toast"));
        assertEquals(signUp.getString(R.string.err_invalid_token), text(signUp, "toast_tv"));

        // a cancelled Facebook login still opens the form, which cannot sign up without an account
        view(signUp, "ly_facebook").performClick();
        // The Facebook path opens the form even without an account, but submitting it fails with
        // the same invalid-token message.
        Activity extra = next(signUp, SignUpExtraActivity.class);
        view(extra, "btn_submit").performClick();
        CandyRun.idle(300);
        assertEquals(extra.getString(R.string.err_invalid_token), text(extra, "toast_tv"));
        assertFalse(shown(extra, "ly_progress"));
        // Nothing is cached after a failed sign-up.
        assertNull(CandyRun.cachedUser());
    }

    @Test
    public void serverRefusalsAreShownWithTheirMessages() throws Exception {
        // the account is already signed up on the server under another token
        run.signUpOnServer("e1", "other");
        account("e1");
        Activity signUp = openSignUp();
        google(signUp);
        Activity extra = next(signUp, SignUpExtraActivity.class);
        // The server already holds this uid under a different token, so the submit is refused with
        // the auth-error message.
        view(extra, "btn_submit").performClick();
        waitFor("auth error", () -> !shown(extra, "ly_progress") && shown(extra, "layout_toast"));
        assertEquals(extra.getString(R.string.server_auth_error), text(extra, "toast_tv"));
        assertNull(CandyRun.cachedUser());

        // With the server stopped, a second submit shows the offline message and the form stays
        // open.
        run.server.stop();
        CandyRun.idle(3000);
        view(extra, "btn_submit").performClick();
        waitFor("offline error", () -> !shown(extra, "ly_progress")
                && text(extra, "toast_tv").equals(extra.getString(R.string.err_offline)));
        assertFalse(extra.isFinishing());
    }

    @Test
    public void choosingAGenderLoopsItsAnimationAndCountsItsPercent() throws Exception {
        Activity signUp = openSignUp();
        LottieAnimationView male = (LottieAnimationView) view(signUp, "view_male_bg");
        LottieAnimationView female = (LottieAnimationView) view(signUp, "view_female_bg");
        ((RadioButton) view(signUp, "rb_female")).setChecked(true);
        // (Robolectric runs an INFINITE animation twice, so the loop is checked as it starts)
        assertTrue(female.isAnimating());
        assertEquals(0, male.getRepeatCount());
        CandyRun.idle(3100);

        assertEquals(signUp.getString(R.string.female), text(signUp, "tv_selected_gender"));
        // The percent and label are checked only after the 3100 ms wait above.
        assertEquals("50%", text(signUp, "tv_female_percent"));
        assertTrue(shown(signUp, "view_female"));
        assertFalse(shown(signUp, "view_male"));
        // Female maps to 2, the same value the server stored in the first test.
        assertEquals(2, ((SignUpActivity) signUp).getGender());
    }
}
