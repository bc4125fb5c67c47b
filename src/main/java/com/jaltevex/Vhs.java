package com.jaltevex;

import android.app.Activity;
import android.app.ProgressDialog;

public class Vhs
{
    /**
     * Set by loadAndShowLoading and dismissed by LoadingListener; null until the first call.
     */
    public static ProgressDialog progressDialog;

    public static void start( final Activity activity ) {
        // Nothing
    }

    public static void loadAndShowLoading( final String placementId, final Activity activity ) {

        progressDialog = ProgressDialog.show(activity, null, null);
        progressDialog.setCancelable( true );
    }
}
