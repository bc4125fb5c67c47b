// Stand-in for the maker's base library (not available): Application that reports foreground/background changes.
package com.jpbrothers.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.jpbrothers.base.util.EventBus;

/**
 * Counts started activities through the activity lifecycle callbacks. The first start while no
 * activity was started reports FOREGROUND, the last stop reports BACKGROUND, each with the
 * activity that caused it. A configuration change (rotation) reports neither. Each change is also
 * posted on the EventBus as the AppStatus value.
 */
public class JPApplication extends Application {

    public enum AppStatus {
        FOREGROUND,
        BACKGROUND
    }

    private int startedCount = 0;
    private AppStatus state = AppStatus.BACKGROUND;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedCount++;
                if (startedCount == 1 && state != AppStatus.FOREGROUND) {
                    changeStatus(AppStatus.FOREGROUND, activity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (startedCount > 0) {
                    startedCount--;
                }
                if (startedCount == 0 && !activity.isChangingConfigurations()) {
                    changeStatus(AppStatus.BACKGROUND, activity);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private void changeStatus(AppStatus status, Activity activity) {
        state = status;
        onAppStatusChanged(status, activity);
        EventBus.getInstance().post(status);
    }

    /** The current status: FOREGROUND while any activity of the app is started. */
    public AppStatus getState() {
        return state;
    }

    /** Called on the main thread each time the status changes. */
    protected void onAppStatusChanged(AppStatus status, Activity activity) {
    }
}
