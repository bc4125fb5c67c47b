/*
 * Builds the share row in two steps: it asks the package manager which activities accept an
 * ACTION_SEND of any image type, then walks a fixed preference order of package names and keeps
 * the installed ones. The result is stored in shareItems and read back through getShareItems until
 * reset or the next load replaces it. defaultSmsPackage is filled as a side effect of loading, so
 * it stays empty until loadShareTargets has run on a device that reports one.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.loader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Telephony;

import com.garreza.selfie.cameras20.s20camera.camera.s20.model.IconItem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import io.reactivex.Observable;

/**
 * Finds the installed apps that take a shared image and keeps the known ones, in a fixed order,
 * followed by a "..." item that opens the system chooser. Each item's label is the package name.
 */
public class ShareTargetManager {

    /**
     * At most this many app items come before "...".
     */
    private static final int MAX_APPS = 4;

    /**
     * Preference order for the row; names earlier in the order take the limited slots first.
     */
    private static final String[] KNOWN_PACKAGES = {
            "com.instagram.android",
            "com.facebook.katana",
            "com.whatsapp",
            "com.facebook.orca",
            "com.twitter.android",
            "jp.naver.line.android",
            "com.pinterest",
            "com.tumblr",
            "com.tencent.mm",
            "com.tencent.minihd.qq",
            "com.google.android.apps.plus",
    };

    private static final String[] KOREAN_PACKAGES = {
            "com.kakao.talk",
            "com.kakao.story",
    };

    private static ShareTargetManager instance;

    /**
     * Only reassigned, never changed in place, by loadShareTargets and reset, so a list a caller
     * already holds is not altered by them.
     */
    private ArrayList<IconItem> shareItems = new ArrayList<>();
    private String defaultSmsPackage = "";

    public static synchronized ShareTargetManager getInstance() {
        if (instance == null) {
            instance = new ShareTargetManager();
        }
        return instance;
    }

    public ArrayList<IconItem> getShareItems() {
        return shareItems;
    }

    public String getDefaultSmsPackage() {
        return defaultSmsPackage;
    }

    public void reset() {
        shareItems = new ArrayList<>();
    }

    /**
     * Emits the share list once; Korean apps come first when isKorea is set.
     */
    public Observable<ArrayList<IconItem>> loadShareTargets(final Context context, final boolean isKorea) {
        // fromCallable defers the package query until subscription, so it runs on whatever
        // scheduler the caller subscribes on; the stored list is replaced before the new one is
        // emitted.
        return Observable.fromCallable(() -> {
            ArrayList<IconItem> items = findTargets(context, isKorea);
            shareItems = items;
            return items;
        });
    }

    private ArrayList<IconItem> findTargets(Context context, boolean isKorea) {
        // A set, so an app with several share activities is counted once.
        LinkedHashSet<String> installed = new LinkedHashSet<>();
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        if (list != null) {
            for (ResolveInfo info : list) {
                if (info.activityInfo != null) {
                    installed.add(info.activityInfo.packageName);
                }
            }
        }

        // The default SMS lookup exists only from KitKat on; on older versions defaultSmsPackage
        // keeps its previous value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String sms = Telephony.Sms.getDefaultSmsPackage(context);
            defaultSmsPackage = sms != null ? sms : "";
        }

        ArrayList<String> order = new ArrayList<>();
        if (isKorea) {
            for (String p : KOREAN_PACKAGES) order.add(p);
        }
        for (String p : KNOWN_PACKAGES) order.add(p);
        if (!isKorea) {
            for (String p : KOREAN_PACKAGES) order.add(p);
        }
        // The default SMS app, when one is known, is tried after all the listed packages.
        if (defaultSmsPackage.length() > 0) {
            order.add(defaultSmsPackage);
        }

        ArrayList<IconItem> items = new ArrayList<>();
        for (String p : order) {
            // Stops once MAX_APPS apps are found. For example, with isKorea false and five listed
            // apps installed, only the first four in order are kept, and the finished list has
            // five items counting "...".
            if (items.size() >= MAX_APPS) {
                break;
            }
            if (installed.contains(p)) {
                IconItem item = new IconItem();
                item.setLabel(p);
                items.add(item);
            }
        }
        // The chooser item is added even when no app matched, so the list always holds at least
        // this one item.
        IconItem more = new IconItem();
        more.setLabel("...");
        items.add(more);
        return items;
    }
}
