/*
 * On finish, ignores the source and error message and shows a loading dialog for the start_app
 * placement in the stored activity.
 */
package com.jaltevex;

import android.app.Activity;
import android.util.Log;

final class StartListener
{
    final Activity activity;

    StartListener( Activity activity ) {
        this.activity = activity;
    }

    public void onFinish( final int source, final String errorMsg ) {
        Log.e( "vhs", "onFinish" );
        String placement = "start_app";
        Vhs.loadAndShowLoading( placement, activity );
    }
}
