// Stand-in for the maker's sticker library (not available): sticker settings.
package com.jpbrothers.android.sticker.config;

public class StickerConfig {

    /**
     * Address of the sticker-pack list server, from the app's stored settings. The stand-in lists
     * the packs installed on the device and does not contact it.
     */
    public static String serverUrl = "";

    /** The sticker-pack apps offered as packs, in strip order. */
    public static String[] packPackages = {
            "com.jpbrothers.android.sticker.pack1",
            "com.jpbrothers.android.sticker.pack2",
            "com.jpbrothers.android.sticker.pack3"
    };

    /** The app's own stickers are its drawables named stickerPrefix + 1, 2, 3 ... */
    public static String stickerPrefix = "sticker_";

    /** A pack app's stickers are its drawables named packStickerPrefix + 1, 2, 3 ... */
    public static String packStickerPrefix = "pack_sticker_";
}
