/*
 * Drives the candy store against the per-test loopback server that CandyCase starts in the KR
 * locale. The tests cover listing packs with prices and owned marks, using an owned pack to open
 * the camera, buying with enough or too few candies, a purchase the server refuses, and recreation
 * with a detail open. storeWith, confirm and onServer share the uid-to-token rule "tok-" + uid
 * that CandyRun.signedIn also uses. Balances and owned packs are checked both on the server and,
 * where it matters, in the copy cached on the phone.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.store;

import static com.garreza.selfie.cameras20.s20camera.camera.s20.store.CandyRun.shown;
import static com.garreza.selfie.cameras20.s20camera.camera.s20.store.CandyRun.text;
import static com.garreza.selfie.cameras20.s20camera.camera.s20.store.CandyRun.openStore;
import static com.garreza.selfie.cameras20.s20camera.camera.s20.store.CandyRun.row;
import static com.garreza.selfie.cameras20.s20camera.camera.s20.store.CandyRun.tapAction;
import static com.garreza.selfie.cameras20.s20camera.camera.s20.store.CandyRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.CameraActivity;
import com.garreza.selfie.cameras20.s20camera.camera.s20.charge.OfferwallManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The candy store, reached from home's candy-store button (KR locale), against the loopback candy server. */
public class StoreTest extends CandyCase {

    /** A signed-in user (terms agreed, owning packs) who earned candies, in the store once it shows that balance. */
    private Activity storeWith(String uid, int candies, int... packs) throws Exception {
        // The cached user starts with a balance of 0, so waiting until the store shows the earned
        // amount proves it read the server's balance.
        run.signedIn(uid, true, packs);
        run.server.testCompleteCampaign(uid, "c1", "Quiz", candies, 1700000000000L);
        Activity store = openStore();
        waitFor("balance", () -> text(store, "tv_my_candy").equals(String.valueOf(candies)));
        return store;
    }

    /** Taps the action of the pack at pos and confirms the question of that title. */
    private static void confirm(Activity store, int pos, String title) throws Exception {
        tapAction(store, pos);
        // The question's title shows which path the store chose, buying or offering a charge,
        // before OK is pressed.
        assertEquals(title, text(store, "tv_title"));
        CandyRun.view(store, "btn_ok").performClick();
    }

    /** The user as the server holds it. */
    private JSONObject onServer(String uid) throws Exception {
        // The reply wraps the user in data, and its reward field is the candy balance the tests
        // compare.
        return run.user(uid, "tok-" + uid).getJSONObject("data");
    }

    @Test
    public void listsThePacksWithTheServersBalanceAndTheOwnedPacks() throws Exception {
        Activity store = storeWith("u1", 35, 7);

        // Three packs are listed. Pack 7 is owned, so its row at position 2 shows the downloaded
        // mark in place of a price, while Blue Hawaii at position 0 shows a price of 30.
        assertEquals(3, ((RecyclerView) store.findViewById(R.id.rv_filter)).getAdapter().getItemCount());
        View blueHawaii = row(store, 0);
        assertEquals("Blue Hawaii", ((android.widget.TextView) blueHawaii.findViewById(R.id.tv_pack_name)).getText().toString());
        assertEquals(store.getString(R.string.filter_store_item_price, 30), ((android.widget.TextView) blueHawaii.findViewById(R.id.tv_price)).getText().toString());
        assertEquals(View.GONE, blueHawaii.findViewById(R.id.layout_downloaded).getVisibility());
        assertEquals(View.VISIBLE, row(store, 2).findViewById(R.id.layout_downloaded).getVisibility());
        assertEquals(View.GONE, row(store, 2).findViewById(R.id.tv_price).getVisibility());
    }

    @Test
    public void choosingAnOwnedPackReturnsItsFirstFilterAndHomeOpensTheCameraWithIt() throws Exception {
        run.signedIn("u2", true, 7);
        Activity home = AppStart.launch();
        Activity store = AppStart.tap(home, "iv_candy_store");
        ShadowActivity.IntentForResult opened = Shadows.shadowOf(home).getNextStartedActivityForResult();
        // Home opens the store for result, so the store's answer comes back to home.
        assertEquals(OfferwallManager.REQUEST_STORE, opened.requestCode);

        row(store, 2).findViewById(R.id.layout_item).performClick();
        CandyRun.idle(400);
        assertFalse(text(store, "tv_detail_filters").isEmpty());
        // For an owned pack, the detail lists its filters and the action reads use rather than
        // buy.
        assertEquals(store.getString(R.string.filter_detail_use), text(store, "btn_detail_action"));
        CandyRun.view(store, "btn_detail_action").performClick();

        assertTrue(store.isFinishing());
        ShadowActivity shadow = Shadows.shadowOf(store);
        assertEquals(2002, shadow.getResultCode());
        // Using the pack finishes the store with result code 2002 and filterId 701.
        assertEquals(701, shadow.getResultIntent().getIntExtra("filterId", -1));

        // Handing that result back to home makes it start CameraActivity with the same filter in
        // manualFilter.
        Shadows.shadowOf(home).receiveResult(opened.intent, shadow.getResultCode(), shadow.getResultIntent());
        Intent camera = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(701, camera.getIntExtra("manualFilter", -1));
    }

    @Test
    public void buyingWithEnoughCandiesAddsThePack() throws Exception {
        Activity store = storeWith("u3", 35);

        // Blue Hawaii costs 30, so with 35 candies the buy question shows. Afterwards the server
        // holds 35 - 30 = 5 candies and pack key 5, the cache lists the same pack, and the row
        // turns downloaded.
        confirm(store, 0, store.getString(R.string.filter_detail_buy_title, "Blue Hawaii"));

        waitFor("pack bought", () -> shown(store, "btn_detail_action")
                && text(store, "btn_detail_action").equals(store.getString(R.string.filter_detail_use)));
        JSONObject server = onServer("u3");
        assertEquals(5, server.getInt("reward"));
        assertEquals(5, server.getJSONArray("filters").getJSONObject(0).getInt("key"));
        assertEquals(5, CandyRun.cachedUser().getJSONArray("filters").getJSONObject(0).getInt("key"));
        assertEquals(View.VISIBLE, row(store, 0).findViewById(R.id.layout_downloaded).getVisibility());
    }

    @Test
    public void buyingWithTooFewCandiesIsRefusedAndOnlyOffersTheOfferwall() throws Exception {
        Activity store = storeWith("u4", 35);

        // The pack at position 1 costs 50, more than 35, so the store asks about charging instead
        // of buying. The server keeps 35 candies and no packs, and the button still offers buying
        // for 50.
        confirm(store, 1, store.getString(R.string.filter_detail_charge_title));
        CandyRun.idle(400);

        JSONObject server = onServer("u4");
        assertEquals(35, server.getInt("reward"));
        assertEquals(0, server.getJSONArray("filters").length());
        assertEquals(store.getString(R.string.filter_detail_buy, 50), text(store, "btn_detail_action"));
    }

    @Test
    public void theServerRefusesAPurchaseTheBalanceShownNoLongerCovers() throws Exception {
        Activity store = storeWith("u5", 80);
        // spent elsewhere meanwhile: 80 - 50 leaves 30, short of New York's 40
        assertEquals(0, run.call("POST", "users/u5/packs", new JSONObject().put("packId", 6), "tok-u5").getInt("code"));

        // The store still shows 80, so it asks to buy. The server refuses and the store switches
        // to the charge question, which leaves the server at 30 candies with only the one pack
        // bought directly.
        confirm(store, 2, store.getString(R.string.filter_detail_buy_title, "New York"));

        waitFor("charge offered", () -> shown(store, "tv_title")
                && text(store, "tv_title").equals(store.getString(R.string.filter_detail_charge_title)));
        JSONObject server = onServer("u5");
        assertEquals(30, server.getInt("reward"));
        assertEquals(1, server.getJSONArray("filters").length());
    }

    /** Turning the phone with a pack's detail open shows the list again; no detail comes back without its pack. */
    @Test
    public void turningThePhoneWithADetailOpenShowsTheList() throws Exception {
        run.signedIn("u6", true);
        // A controller built from the opened store's intent allows recreate, which puts the
        // activity through what a rotation does.
        ActivityController<StoreActivity> store = Robolectric.buildActivity(StoreActivity.class, openStore().getIntent()).setup();
        row(store.get(), 0).findViewById(R.id.layout_item).performClick();
        CandyRun.idle(400);
        assertTrue(shown(store.get(), "btn_detail_action"));

        store.recreate();
        CandyRun.idle(400);
        // After recreation no detail is shown, and the list still starts with Blue Hawaii.
        assertFalse(shown(store.get(), "btn_detail_action"));
        assertEquals("Blue Hawaii", ((android.widget.TextView) row(store.get(), 0).findViewById(R.id.tv_pack_name)).getText().toString());
    }
}
