// Stand-in for the maker's base library (not available): reads text files from the app's assets.
package com.jpbrothers.base.util;

import android.content.Context;

import com.jpbrothers.base.util.log.Logger;

import java.io.IOException;
import java.io.InputStream;

import kotlin.io.ByteStreamsKt;

public final class AssetUtil {

    private AssetUtil() {
    }

    /** The whole asset as UTF-8 text, or null when it is missing or cannot be read. */
    public static String readAsset(Context context, String fileName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            return new String(ByteStreamsKt.readBytes(in), "UTF-8");
        } catch (IOException e) {
            Logger.e("readAsset failed : " + fileName + " / " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static String readAssetFile(Context context, String fileName) {
        return readAsset(context, fileName);
    }

    /** True when the app's assets can be listed and hold at least one entry. */
    public static boolean isAvailable(Context context) {
        try {
            String[] names = context.getAssets().list("");
            return names != null && names.length > 0;
        } catch (IOException e) {
            return false;
        }
    }
}
