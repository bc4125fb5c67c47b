package com.garreza.selfie.cameras20.s20camera.camera.s20.charge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.auth.UserSession;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.jpbrothers.base.util.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gateway to the candy economy: the filter store (request 1003, result 2002 + filterId), sign-up
 * and terms (request 1004), the local user and the offerwall. The offerwall SDK is not available:
 * its calls only log and grant nothing.
 */
public class OfferwallManager {

    public static final int REQUEST_STORE = 1003;
    public static final int REQUEST_ACCOUNT = 1004;

    private static final String PACKAGE = "com.garreza.selfie.cameras20.s20camera.camera.s20";

    private static boolean sessionStarted = false;

    public void onAppStart(Context context) {
        sessionStarted = true;
        // the signed-in user cached by an earlier run
        getLocalUser(context);
        Logger.d("Offerwall", "onAppStart");
    }

    public void onAppStop(Context context) {
        sessionStarted = false;
        Logger.d("Offerwall", "onAppStop");
    }

    /** The offerwall SDK is absent, so it is always disabled. */
    public boolean isEdisonDisabled(Context context) {
        return true;
    }

    /** Stand-in for the offerwall screen: logs the request and grants nothing. */
    public void openOfferwall(Context context) {
        Logger.d("Offerwall", "openOfferwall (offerwall not available, session " + sessionStarted + ")");
    }

    /** Drops the stored and in-memory user. */
    public void signOut(Context context) {
        UserSession session = UserSession.Companion.getInstance();
        if (session != null) {
            session.signOut(context);
        } else {
            context.getSharedPreferences(CameraConfig.prefName, Context.MODE_PRIVATE)
                    .edit().putString("offerwall_user", null).apply();
        }
    }

    /**
     * Once the fragment's view exists, its candy store button (iv_candy_store) opens the store
     * from the given activity.
     */
    public void attachStoreFragment(final Fragment fragment, final Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                View root = fragment.getView();
                if (root == null || activity == null) {
                    return;
                }
                View storeButton = root.findViewById(R.id.iv_candy_store);
                if (storeButton != null) {
                    storeButton.setOnClickListener(v -> openStore(activity));
                }
            }
        });
    }

    public void openStore(Activity activity) {
        activity.startActivityForResult(new Intent().setClassName(activity, PACKAGE + ".store.StoreActivity"), REQUEST_STORE);
    }

    public void openTerms(Activity activity) {
        activity.startActivityForResult(new Intent().setClassName(activity, PACKAGE + ".auth.TermsActivity")
                .putExtra("requestCode", REQUEST_ACCOUNT), REQUEST_ACCOUNT);
    }

    public void openSignUp(Activity activity) {
        activity.startActivityForResult(new Intent().setClassName(activity, PACKAGE + ".auth.SignUpActivity")
                .putExtra("requestCode", REQUEST_ACCOUNT), REQUEST_ACCOUNT);
    }

    /**
     * The signed-in user, restored from pref "offerwall_user" when needed; null when nobody has
     * signed in.
     */
    public UserSession getLocalUser(Context context) {
        UserSession session = UserSession.Companion.getInstance();
        if (session != null) {
            return session;
        }
        SharedPreferences prefs = context.getSharedPreferences(CameraConfig.prefName, Context.MODE_PRIVATE);
        String stored = prefs.getString("offerwall_user", null);
        if (stored == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(stored);
            return UserSession.Companion.login(json.getString("uid"), json.optString("token", null),
                    json.optString("name"), json.optString("email"), json.optInt("gender"),
                    json.optInt("year"), json.optInt("reward"), json.optBoolean("terms"),
                    json.optJSONArray("filters") != null ? json.optJSONArray("filters") : new JSONArray());
        } catch (Exception e) {
            Logger.e("getLocalUser : " + e);
            return null;
        }
    }
}
