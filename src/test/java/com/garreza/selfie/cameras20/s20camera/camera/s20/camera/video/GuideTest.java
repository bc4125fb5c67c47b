package com.garreza.selfie.cameras20.s20camera.camera.s20.camera.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.fragment.FragmentGuide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/** The camera's first-run guide. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class GuideTest {

    @Test
    public void guideShowsOnFirstRunOnlyAndBackDismissesIt() throws Exception {
        FragmentActivity camera = VideoRun.open();
        VideoRun.answerFlipQuestion(camera);
        FragmentGuide guide = (FragmentGuide) VideoRun.guide(camera);
        assertNotNull("guide on the first run", guide);
        assertTrue(guide.isVisible());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.frame_guide).getVisibility());
        assertEquals(FragmentGuide.GuideState.CAMERA_SWITCH_FILTER, guide.getState());

        // back ends the first step; the guide fades in again with its second step
        camera.onBackPressed();
        VideoRun.idle(1500);
        assertTrue(guide.isVisible());
        assertEquals(FragmentGuide.GuideState.CAMERA_SHOW_FILTER, guide.getState());
        assertEquals(1f, guide.getView().getAlpha(), 0.01f);
        // a tap ends it
        camera.findViewById(R.id.btn_shot).performClick();
        VideoRun.idle(1500);
        assertNull("the guide is gone", VideoRun.guide(camera));
        assertEquals(View.GONE, camera.findViewById(R.id.frame_guide).getVisibility());
        assertFalse("the camera stays", camera.isFinishing());

        camera.finish();
        VideoRun.idle(500);
        FragmentActivity again = (FragmentActivity) AppStart.tap(AppStart.launch(), "btn_camera");
        VideoRun.idle(3000);
        VideoRun.answerFlipQuestion(again);
        assertNull("no guide on the next run", VideoRun.guide(again));
    }
}
