// Stand-in for Google Play services tasks (not available): a task that is already complete.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
