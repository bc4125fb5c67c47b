/*
 * Application class that prepares shared configuration at process start and reports activity
 * lifecycle changes. It installs MultiDex first. On creation it fills CameraConfig with an app
 * code, a Korea flag and a debug flag, then initializes SettingsManager and sets the logger's
 * debug mode from that flag. For each status change it logs, sends an analytics event and posts a
 * StatusEvent on the event bus.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.base;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDex;

import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.loader.SettingsManager;
import com.jpbrothers.base.JPApplication;
import com.jpbrothers.base.analytics.Analytics;
import com.jpbrothers.base.util.EventBus;
import com.jpbrothers.base.util.log.Logger;
import com.squareup.leakcanary.LeakCanary;

public class CandyApplication extends JPApplication {

	public class StatusEvent {
		private final AppStatus status;

		public StatusEvent(AppStatus status) {
			this.status = status;
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex is installed in attachBaseContext, before onCreate, so classes in secondary dex
		// files can load during startup.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The LeakCanary analyzer runs in its own process, and returning here skips app setup for
		// that process.
		if (LeakCanary.isInAnalyzerProcess(this)) {
			return;
		}
		LeakCanary.install(this);

		initLocaleAndDebug();
		SettingsManager.init();
		Logger.setDebug(CameraConfig.isDebug);
	}


	private void initLocaleAndDebug() {

		CameraConfig.appCode = "s_lumera";
		// The Korea flag follows only the locale's country code, so ko_KR or en_KR give true while
		// a bare ko gives false.
		if (getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("KR")) {
			CameraConfig.isKorea = true;
		} else {
			CameraConfig.isKorea = false;
		}

		try {
			ApplicationInfo applicationInfo = getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo;
			final int flags = applicationInfo.flags;
			// Debug is true only when the installed package is marked debuggable, and it falls
			// back to false if the package lookup fails.
			CameraConfig.isDebug = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (PackageManager.NameNotFoundException e) {
			CameraConfig.isDebug = false;
		}
	}

	@Override
	protected void onAppStatusChanged(AppStatus status, Activity activity) {
		// Logging and analytics failures are caught so that the StatusEvent below is still posted.
		try {
			Logger.f(activity.getClass().getSimpleName() + " / AppStatus : " + status.name());
			Analytics.getInstance(activity).sendEvent("Acitivty_" + status.toString(),
					"Application",
					activity.getLocalClassName(),
					status.toString()
			);
		} catch (Exception e) {
			Logger.e("sendFirebaseAnalytics error");
		}
		EventBus.getInstance().post(new StatusEvent(status));
	}

}
