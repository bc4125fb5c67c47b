package com.garreza.selfie.cameras20.s20camera.camera.s20;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.View;

import org.junit.Test;
import phone.MediaStoreHost;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The app's start, as a phone starts it: the manifest's Application, then its LAUNCHER activity, then each
 * activity that the one in front starts. Prints the activity in front and writes target/start-screen.png.
 * Arguments (system properties): -Dextra=key=value (a string extra on the launcher intent),
 * -Dtap=view_id_name (a view of the front activity tapped once the app has settled).
 * Not a test of its own: the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart {

    @Test
    public void start() throws Exception {
        String extra = System.getProperty("extra");
        Activity front = extra != null && extra.contains("=")
                ? launch(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1)) : launch();
        String tap = System.getProperty("tap");
        if (tap != null && !tap.isEmpty()) {
            front = tap(front, tap);
        }
        System.out.println("Front activity: " + front.getClass().getName());
        View root = front.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    /**
     * As a user starts the app on a phone that has a back and a front camera and a media store, and who allows
     * what the app asks:
     * the LAUNCHER activity with these string extras (key, value, ...), then each activity it opens.
     */
    public static Activity launch(String... extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        Shadows.shadowOf(app).grantPermissions(asked);
        // Native graphics set up their JNI constants on first use, and two threads doing that at once (Glide's and
        // the album's decoders) abort the JVM: set them up here, on the main thread, before any decoder runs.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        ContentProviderClient media = app.getContentResolver().acquireContentProviderClient("media");
        boolean hosted = media != null && media.getLocalContentProvider() instanceof MediaStoreHost;
        if (media != null) media.close();
        if (!hosted) {
            Robolectric.setupContentProvider(MediaStoreHost.class, "media");
        }
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        for (int i = 0; i + 1 < extras.length; i += 2) {
            launch.putExtra(extras[i], extras[i + 1]);
        }
        return follow(start(launch));
    }

    /** Taps the view of that id name in the front activity, then follows what it opens. */
    public static Activity tap(Activity front, String idName) throws Exception {
        int id = front.getResources().getIdentifier(idName, "id", front.getPackageName());
        View view = front.findViewById(id);
        if (view == null) throw new AssertionError("no view " + idName + " on " + front.getClass().getSimpleName());
        view.performClick();
        ShadowLooper.idleMainLooper();
        return follow(front);
    }

    public static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Starts, in turn, each activity of this app that the one in front asks for; returns the last one still open. */
    public static Activity follow(Activity front) throws ClassNotFoundException {
        for (int i = 0; i < 8; i++) {
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) next = Shadows.shadowOf(front).getNextStartedActivity();
            if (next == null || next.getComponent() == null
                    || !next.getComponent().getPackageName().equals(front.getPackageName())) {
                if (next != null) System.out.println("Started outside the app: " + next);
                break;
            }
            System.out.println("Started: " + next.getComponent().getClassName());
            front = start(next);
        }
        return front;
    }
}
