package com.garreza.selfie.cameras20.s20camera.camera.s20.gallery;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import phone.MediaStoreHost;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumProbeTest {
    @Test
    public void probe() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Robolectric.setupContentProvider(MediaStoreHost.class, "media");
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < 4; i++) {
            File f = new File(dir, "photo" + i + ".jpg");
            Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.rgb(200, 60 * i, 40));
            try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 95, out); }
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
            v.put(MediaStore.Images.Media.TITLE, "photo" + i);
            v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            v.put(MediaStore.Images.Media.SIZE, f.length());
            v.put(MediaStore.Images.Media.DATE_MODIFIED, now - i * 40L * 86400);
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        }
        Activity home = AppStart.launch();
        Activity album = AppStart.tap(home, "btn_gallery");
        System.out.println("FRONT2 " + album);
        for (int i = 0; i < 100; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
        for (Fragment fr : ((FragmentActivity) album).getSupportFragmentManager().getFragments()) System.out.println("FRAG " + fr);
        RecyclerView rv = album.findViewById(album.getResources().getIdentifier("recycler_view", "id", album.getPackageName()));
        System.out.println("RV " + rv + " count " + (rv == null || rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount()) + " children " + (rv == null ? -1 : rv.getChildCount()));
        ActivityAlbum a = (ActivityAlbum) album;
        for (Object o : a.items) System.out.println("ITEM " + o);
    }
}
