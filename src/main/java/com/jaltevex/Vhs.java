package com.jaltevex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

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

        // No ad network is attached: the placement counts as loaded on the next main-loop turn,
        // and its listener dismisses the dialog.
        final LoadingListener loadingListener = new LoadingListener();
        new Handler( Looper.getMainLooper() ).post( () -> loadingListener.onLoaded( placementId ) );
    }
}
