package com.garreza.selfie.cameras20.s20camera.camera.s20.store;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.auth.AuthApi;
import com.garreza.selfie.cameras20.s20camera.camera.s20.auth.UserSession;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import candyserver.CandyServer;

/** Shared by the store and auth tests: the candy server on loopback, a user on it, and waiting for replies. */
public final class CandyRun {

    public final CandyServer server;
    public final String url;

    private CandyRun() throws Exception {
        server = new CandyServer(CandyServer.pricesFromStoreItems(
                new String(Files.readAllBytes(Paths.get("../src/main/assets/store_item.json")), StandardCharsets.UTF_8)));
        url = server.start(0);
        System.setProperty("candy.api.url", url);
        reset();
    }

    public static CandyRun start() throws Exception {
        return new CandyRun();
    }

    public void stop() throws Exception {
        server.stop();
        System.clearProperty("candy.api.url");
        reset();
    }

    /** Statics that outlive one test's application: the signed-in user and the api client bound to the old app. */
    public static void reset() throws Exception {
        if (UserSession.Companion.getInstance() != null) {
            UserSession.Companion.getInstance().clearInstance();
        }
        Field instance = AuthApi.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Signs a user up on the server (as the app does) and returns the reply's data. */
    public JSONObject signUpOnServer(String uid, String token) throws Exception {
        return call("POST", "users", new JSONObject().put("uid", uid).put("token", token).put("name", "Kim").put("email", "kim@example.com"), token)
                .getJSONObject("data");
    }

    /** A user signed up on the server, with the terms agreed or not, cached on the phone with these packs and a stale balance of 0. */
    public void signedIn(String uid, boolean terms, int... packs) throws Exception {
        JSONObject user = signUpOnServer(uid, "tok-" + uid);
        call("POST", "users/" + uid + "/terms", new JSONObject().put("terms", terms), "tok-" + uid);
        cacheUser(user.put("terms", terms).put("filters", packs(packs)));
    }

    /** The user as the server holds it. */
    public JSONObject user(String uid, String token) throws Exception {
        return call("GET", "users/" + uid, null, token);
    }

    /** The user cached on the phone, as the app stores it after sign-up. */
    public static void cacheUser(JSONObject data) {
        RuntimeEnvironment.getApplication().getSharedPreferences(CameraConfig.prefName, Context.MODE_PRIVATE)
                .edit().putString("offerwall_user", data.toString()).commit();
    }

    public static JSONObject cachedUser() throws Exception {
        String saved = RuntimeEnvironment.getApplication().getSharedPreferences(CameraConfig.prefName, Context.MODE_PRIVATE)
                .getString("offerwall_user", null);
        return saved == null ? null : new JSONObject(saved);
    }

    public JSONObject call(String method, String path, JSONObject body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("X-User-Token", token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    /** Runs the main looper (server replies are posted to it) until the condition holds, for at most 10 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Lets animations and toasts run. */
    public static void idle(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static View view(Activity a, String idName) {
        return a.findViewById(a.getResources().getIdentifier(idName, "id", a.getPackageName()));
    }

    public static String text(Activity a, String idName) {
        return ((TextView) view(a, idName)).getText().toString();
    }

    public static boolean shown(Activity a, String idName) {
        View v = view(a, idName);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    public static JSONArray packs(int... ids) throws Exception {
        JSONArray a = new JSONArray();
        for (int id : ids) a.put(new JSONObject().put("key", id));
        return a;
    }

    public static Activity openStore() throws Exception {
        Activity store = AppStart.tap(AppStart.launch(), "iv_candy_store");
        if (!(store instanceof StoreActivity)) throw new AssertionError("store not shown: " + store);
        return store;
    }

    public static View row(Activity store, int position) throws Exception {
        RecyclerView list = store.findViewById(R.id.rv_filter);
        waitFor("pack rows", () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps a pack, then the detail's action button. */
    public static void tapAction(Activity store, int position) throws Exception {
        row(store, position).findViewById(R.id.layout_item).performClick();
        CandyRun.idle(400);
        View action = store.findViewById(R.id.btn_detail_action);
        if (action == null) throw new AssertionError("no detail shown");
        action.performClick();
        CandyRun.idle(400);
    }

}
