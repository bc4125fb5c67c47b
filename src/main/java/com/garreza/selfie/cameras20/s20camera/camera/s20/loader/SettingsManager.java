package com.garreza.selfie.cameras20.s20camera.camera.s20.loader;

/**
 * Process-wide settings holder, created once from the Application. The settings themselves live in
 * CameraConfig and the shared prefs; reload counts the refresh requests handled so far.
 */
public class SettingsManager {

    private static SettingsManager instance;

    private int reloadCount = 0;

    public static synchronized void init() {
        if (instance == null) {
            instance = new SettingsManager();
        }
    }

    public static synchronized SettingsManager getInstance() {
        init();
        return instance;
    }

    public synchronized void reload() {
        reloadCount++;
    }

    public synchronized int getReloadCount() {
        return reloadCount;
    }
}
