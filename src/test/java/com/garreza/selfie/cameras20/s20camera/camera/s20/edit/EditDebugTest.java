package com.garreza.selfie.cameras20.s20camera.camera.s20.edit;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.garreza.selfie.cameras20.s20camera.camera.s20.edit.EditorTest.*;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditDebugTest {
    @Test
    public void tilt() throws Exception {
        FragmentActivity album = openEditor(quarters());
        org.robolectric.shadows.ShadowLog.stream = System.out;
        System.out.println("DBG tapping");
        tap(album, "btn_menu_tilt");
        System.out.println("DBG tool " + tool(album) + " view " + (tool(album) == null ? null : tool(album).getView()));
        View root = tool(album) == null ? null : tool(album).getView();
        if (root != null) System.out.println("DBG sb " + root.findViewById(id(album, "sb_value")) + " tv " + root.findViewById(id(album, "layout_tilt_view")));
    }

    @Test
    public void mosaic() throws Exception {
        FragmentActivity album = openEditor(stripes());
        tap(album, "btn_menu_mosaic");
        View mosaic = view(album, "layout_mosaic");
        System.out.println("DBG mosaic " + mosaic + " " + mosaic.getWidth() + "x" + mosaic.getHeight());
        float cx = mosaic.getWidth() / 2f, cy = mosaic.getHeight() / 2f;
        touch(mosaic, MotionEvent.ACTION_DOWN, cx - 20, cy);
        touch(mosaic, MotionEvent.ACTION_MOVE, cx + 20, cy);
        touch(mosaic, MotionEvent.ACTION_UP, cx + 20, cy);
        settle();
        Bitmap saved = applyAndSave(album);
        StringBuilder sb = new StringBuilder();
        for (int y = 0; y < H; y += 10) {
            sb.append("\nDBG y" + y + ": ");
            for (int x = 180; x < 220; x++) sb.append(Color.green(saved.getPixel(x, y)) > 128 ? '#' : '.');
        }
        System.out.println(sb);
    }
}
