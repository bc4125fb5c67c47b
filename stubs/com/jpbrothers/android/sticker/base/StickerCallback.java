// Stand-in for the maker's sticker library (not available): what the sticker panel tells its host.
package com.jpbrothers.android.sticker.base;

/**
 * Override what is needed; every method does nothing here.
 */
public class StickerCallback {

    /** The stickers are kept and the panel is done. */
    public void onApply() {
    }

    /** The panel is closed without keeping the stickers. */
    public void onClose() {
    }

    public void onHideAnimationStart() {
    }

    public void onHideAnimationEnd() {
    }

    /** The panel was put away (recording started), the stickers stay. */
    public void onHidden() {
    }
}
