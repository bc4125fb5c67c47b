package com.garreza.selfie.cameras20.s20camera.camera.s20.filter;

import android.content.Context;

/**
 * Builds the camera's filter manager from the loaded filter packs.
 */
public class CandyFilterManagerFactory {

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

        /**
         * preselect is a filter id to start with, or -1 for the last used filter.
         */
        public CandyFilterManager create(Context context, CandyFilterManager.FilterCallback callback, int preselect) {
            return new CandyFilterManager(context, callback, preselect);
        }
    }
}
