// Stand-in for the maker's sticker library (not available): one sticker pack (an installable pack app).
package com.jpbrothers.android.sticker.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A pack lives in its own app. While that app is not installed the pack has no stickers and is
 * shown locked; once installed, its stickers are the names of its sticker drawables.
 */
public class StickerPack {

    private final String packageName;
    private final String name;
    private final boolean installed;
    private final List<String> stickers;

    public StickerPack(String packageName, String name, boolean installed, List<String> stickers) {
        this.packageName = packageName;
        this.name = name;
        this.installed = installed;
        this.stickers = stickers != null ? new ArrayList<>(stickers) : new ArrayList<String>();
    }

    public String getPackageName() {
        return packageName;
    }

    public String getName() {
        return name;
    }

    public boolean isInstalled() {
        return installed;
    }

    /** Drawable names inside the pack app. */
    public List<String> getStickers() {
        return Collections.unmodifiableList(stickers);
    }
}
