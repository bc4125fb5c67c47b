// Stand-in for the maker's sticker library (not available): lists the sticker packs.
package com.jpbrothers.android.sticker.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.jpbrothers.android.sticker.config.StickerConfig;
import com.jpbrothers.android.sticker.model.StickerPack;

import java.util.ArrayList;
import java.util.List;

public class StickerManager {

    public interface OnLoadListener {
        void onDefaultComplete();

        void onDefaultError(String message);
    }

    private static final int MAX_STICKERS = 200;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final ArrayList<StickerPack> defaultStickers = new ArrayList<>();
    private static int selectedIndex = -1;

    /**
     * Lists the packs of StickerConfig.packPackages, checking which pack apps are installed, and
     * reports on the main thread after the call returns. The list getDefaultStickers returns is
     * refilled in place.
     */
    public static void loadDefaults(Context context, final OnLoadListener listener) {
        final Context appContext = context.getApplicationContext();
        handler.post(() -> {
            try {
                ArrayList<StickerPack> packs = new ArrayList<>();
                int firstInstalled = -1;
                for (String packageName : StickerConfig.packPackages) {
                    List<String> stickers = listPackStickers(appContext, packageName);
                    boolean installed = stickers != null;
                    if (installed && firstInstalled < 0) {
                        firstInstalled = packs.size();
                    }
                    packs.add(new StickerPack(packageName, packName(packageName), installed, stickers));
                }
                // the same list object is refilled, so holders of it see the new packs
                defaultStickers.clear();
                defaultStickers.addAll(packs);
                selectedIndex = firstInstalled;
                if (listener != null) {
                    listener.onDefaultComplete();
                }
            } catch (RuntimeException e) {
                if (listener != null) {
                    listener.onDefaultError(String.valueOf(e.getMessage()));
                }
            }
        });
    }

    public static ArrayList<StickerPack> getDefaultStickers() {
        return defaultStickers;
    }

    /** The pack to open first: the first installed one, -1 when none is. */
    public static int getSelectedIndex() {
        return selectedIndex;
    }

    public static void release() {
        defaultStickers.clear();
        selectedIndex = -1;
    }

    /** null when the pack app is not installed. */
    private static List<String> listPackStickers(Context context, String packageName) {
        Resources resources;
        try {
            resources = context.getPackageManager().getResourcesForApplication(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (int i = 1; i <= MAX_STICKERS; i++) {
            String name = StickerConfig.packStickerPrefix + i;
            if (resources.getIdentifier(name, "drawable", packageName) == 0) {
                break;
            }
            names.add(name);
        }
        return names;
    }

    private static String packName(String packageName) {
        int dot = packageName.lastIndexOf('.');
        return dot >= 0 ? packageName.substring(dot + 1) : packageName;
    }
}
