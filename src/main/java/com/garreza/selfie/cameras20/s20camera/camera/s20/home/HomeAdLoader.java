package com.garreza.selfie.cameras20.s20camera.camera.s20.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.AdEntry;
import com.garreza.selfie.cameras20.s20camera.camera.s20.home.item.HomeItem;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Supplies the ad placement config, the home feed and the stored home settings.
 */
public class HomeAdLoader {

    /** Ad type codes: -1 none, 0 fallback, 6 banner, 7 native, 8 interstitial. */
    public static final int TYPE_NONE = -1;
    public static final int TYPE_NATIVE = 7;
    public static final int TYPE_INTERSTITIAL = 8;

    /** Placements shown inside a screen get a native ad; the others are full-screen. */
    private static final Map<String, Integer> PLACE_TYPES = new HashMap<>();

    static {
        PLACE_TYPES.put("place_home_top", TYPE_NATIVE);
        PLACE_TYPES.put("place_album_line", TYPE_NATIVE);
        PLACE_TYPES.put("place_home_menu", TYPE_NATIVE);
        PLACE_TYPES.put("place_save", TYPE_NATIVE);
        PLACE_TYPES.put("place_share", TYPE_NATIVE);
        PLACE_TYPES.put("place_save_done", TYPE_NATIVE);
        PLACE_TYPES.put("place_home_feed", TYPE_NATIVE);
        PLACE_TYPES.put("place_shot_landing", TYPE_NATIVE);
        PLACE_TYPES.put("place_home_ad", TYPE_INTERSTITIAL);
        PLACE_TYPES.put("place_finish", TYPE_INTERSTITIAL);
        PLACE_TYPES.put("place_edit_abs_sticker_download", TYPE_INTERSTITIAL);
        PLACE_TYPES.put("place_shot_btn", TYPE_INTERSTITIAL);
    }

    private final Context context;

    public HomeAdLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * One AdEntry per known placement, on the caller's thread: id, type code and unit id (label).
     * Unknown placements get type -1.
     */
    public Observable<AdEntry> load(Context context, String... placeIds) {
        return Observable.create(emitter -> {
            if (placeIds != null) {
                for (String place : placeIds) {
                    Integer type = PLACE_TYPES.get(place);
                    emitter.onNext(new AdEntry(place, type != null ? type : TYPE_NONE, "unit_" + place));
                }
            }
            emitter.onComplete();
        });
    }

    /**
     * The home feed: one item per editor feature, in ItemIds order. The filter entries live in the
     * curation header and are left out.
     */
    public Observable<HomeItem> load(Context context) {
        return Observable.create(emitter -> {
            for (String id : ItemIds.FEATURES.keySet()) {
                if (!id.startsWith("ITEM_")) {
                    emitter.onNext(new HomeItem(id, id));
                }
            }
            emitter.onComplete();
        });
    }

    /**
     * Stores and emits the inverse of the passed "show result" flag (pref "isPreviewPicture2").
     */
    public Single<Boolean> changeShowResult(boolean showResult, SharedPreferences prefs) {
        return Single.<Boolean>create(emitter -> {
            boolean changed = !showResult;
            if (prefs != null) {
                prefs.edit().putBoolean("isPreviewPicture2", changed).apply();
            }
            emitter.onSuccess(changed);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /** Stores and emits the "start at camera" flag (pref "isStartAtCamera"). */
    public Single<Boolean> changeStartActivity(boolean startAtCamera, SharedPreferences prefs) {
        return Single.<Boolean>create(emitter -> {
            if (prefs != null) {
                prefs.edit().putBoolean("isStartAtCamera", startAtCamera).apply();
            }
            emitter.onSuccess(startAtCamera);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /** A mail about advertising, with the app name in the subject; the user fills in the address. */
    public Single<Intent> createAdvertisementMailIntent() {
        return Single.fromCallable(() -> {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
            intent.putExtra(Intent.EXTRA_SUBJECT, "[" + context.getString(R.string.app_name) + "] " + context.getString(R.string.advertisement_mail_subject));
            return intent;
        });
    }
}
