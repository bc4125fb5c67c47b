/*
 * Callbacks for a loading placement: a load or an error both close the shared Vhs.progressDialog,
 * while a dismissal does nothing.
 */
package com.jaltevex;

final class LoadingListener
{
    public void onDismissed( final String placementId ) {
        // Nothing
    }

    public void onLoaded( final String placementId ) {
        // Any exception, such as the dialog field still being null, is printed and swallowed so it
        // does not reach the caller.
        try {
            Vhs.progressDialog.dismiss();
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    public void onError( final String placementId, final String errorMessage ) {
        try {
            Vhs.progressDialog.dismiss();
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
    }
}
