/*
 * Checks the campaign-history screen, reached by tapping the store's balance, against the loopback
 * candy server from CandyRun. setUp starts the server, signs user h1 up on it and caches that user
 * on the phone, so the app starts signed in. tearDown stops the server and clears the user
 * statics. Each test seeds the server's campaigns or the cached token, then waits on the main
 * looper for the screen to settle.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.store;

import static com.garreza.selfie.cameras20.s20camera.camera.s20.store.CandyRun.shown;
import static com.garreza.selfie.cameras20.s20camera.camera.s20.store.CandyRun.text;
import static com.garreza.selfie.cameras20.s20camera.camera.s20.store.CandyRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Campaign history, opened from the store's candy balance. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "ko-rKR")
public class MyCampaignTest {

    private CandyRun run;

    @Before
    public void setUp() throws Exception {
        run = CandyRun.start();
        CandyRun.cacheUser(run.signUpOnServer("h1", "tok-h1"));
    }

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    private Activity openHistory() throws Exception {
        Activity store = CandyRun.openStore();
        // History is opened by tapping the balance view, so that view must be visible before the
        // tap.
        waitFor("balance", () -> shown(store, "tv_my_candy"));
        Activity history = AppStart.tap(store, "tv_my_candy");
        assertTrue(history instanceof MyCampaignActivity);
        return history;
    }

    @Test
    public void listsTheServersRowsWithTitleDateAndReward() throws Exception {
        long march = 1710504000000L; // 2024-03-15 12:00 UTC
        run.server.testCompleteCampaign("h1", "c1", "Survey", 20, march);
        // Two completions one day apart (86400000 ms) give two rows, and the test expects the
        // Survey row at position 0.
        run.server.testCompleteCampaign("h1", "c2", "Install", 15, march + 86400000L);
        Activity history = openHistory();

        RecyclerView list = history.findViewById(R.id.rv_history);
        waitFor("history rows", () -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(1) != null);
        assertEquals(2, list.getAdapter().getItemCount());
        assertFalse(shown(history, "progress"));
        assertFalse(shown(history, "tv_empty"));
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Survey", ((TextView) first.findViewById(com.jpbrothers.android.engine.R.id.tv_title)).getText().toString());
        // The expected date is formatted from the same milliseconds with the same pattern and
        // locale rather than written out, so it matches whatever the default time zone is.
        assertEquals(new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA).format(new Date(march)),
                ((TextView) first.findViewById(R.id.tv_date)).getText().toString());
        // The reward text comes from the count_of_candy string, with the amount passed as the
        // string "20".
        assertEquals(history.getString(R.string.count_of_candy, "20"), ((TextView) first.findViewById(R.id.tv_reward)).getText().toString());
    }

    @Test
    public void noHistoryShowsTheEmptyText() throws Exception {
        Activity history = openHistory();
        // With no completed campaigns, the empty text shows, and neither the spinner nor an error
        // toast does.
        waitFor("empty text", () -> shown(history, "tv_empty"));
        assertFalse(shown(history, "progress"));
        assertFalse(shown(history, "layout_toast"));
    }

    @Test
    public void aRefusedTokenIsShownAsAnAuthError() throws Exception {
        // the phone still holds a token the server no longer accepts
        JSONObject cached = CandyRun.cachedUser().put("token", "stale");
        CandyRun.cacheUser(cached);
        Activity store = CandyRun.openStore();
        // The store reports the refused token first, and the history screen opened from it must
        // report it too with server_auth_error, showing no spinner and no empty text.
        waitFor("auth error", () -> shown(store, "layout_toast")
                && text(store, "toast_tv").equals(store.getString(R.string.server_auth_error)));
        Activity history = AppStart.tap(store, "tv_my_candy");
        waitFor("auth error", () -> shown(history, "layout_toast")
                && text(history, "toast_tv").equals(history.getString(R.string.server_auth_error)));
        assertFalse(shown(history, "progress"));
        assertFalse(shown(history, "tv_empty"));
    }
}
