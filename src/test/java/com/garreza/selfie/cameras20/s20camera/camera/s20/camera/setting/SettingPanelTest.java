/*
 * A Robolectric test that opens the settings panel from home and checks that its list holds a row
 * for each expected key, with its title text. It then closes the panel twice, first by a tap
 * outside the list and then by the hardware back, each time polling until the panel fragment is
 * gone.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera.setting;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The settings panel from the home screen: opened, built from res/xml/setting.xml, and closed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingPanelTest {

    @Before
    public void newProcess() throws Exception {
        // Clears the singletons and static flags that earlier tests may have set.
        SettingPanel.freshProcess();
    }

    @Test
    public void homeSettingsOpensTheRowsOfTheXmlAndClosesByOutsideTapAndBack() throws Exception {
        Activity home = AppStart.launch();
        FragmentSetting panel = SettingPanel.open(home, "btn_setting");
        assertEquals(R.id.frame_setting, ((View) panel.getView().getParent()).getId());
        assertEquals(View.VISIBLE, SettingPanel.rows(panel).getVisibility());
        for (String key : new String[]{"isStartPage", "isPicQuality", "imageSavePathVisible", "startActivity", "isAutoSave",
                "isSaveOrig", "isFlipLeft", "isGeoTag", "logo", "faq", "tell", "give", "email_to", "experience", "S20CAMERA"}) {
            // A value of -1 matches a row of that key whatever its option value.
            assertTrue("row " + key, SettingPanel.position(panel, key, -1) >= 0);
        }
        TextView title = SettingPanel.rowView(panel, "isFlipLeft", -1).findViewById(R.id.tv_setting_title);
        assertEquals(home.getString(R.string.setting_flip_left), title.getText().toString());

        // A tap outside the list (released on the dimmed background at the right) slides the panel out.
        long now = SystemClock.uptimeMillis();
        // The touch lands 5 px from the right edge and 5 px from the top, on the dimmed area
        // beside the list; both down and up are sent because the close is expected on release.
        panel.getView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, panel.getView().getWidth() - 5, 5, 0));
        panel.getView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, panel.getView().getWidth() - 5, 5, 0));
        SettingPanel.waitUntil("panel closed", () -> SettingPanel.find(home) == null);

        // Opened again, the hardware back closes it and leaves home open.
        SettingPanel.open(home, "btn_setting");
        // Back is expected to close only the panel, so home must not be finishing.
        home.onBackPressed();
        SettingPanel.waitUntil("panel closed by back", () -> SettingPanel.find(home) == null);
        assertTrue(!home.isFinishing());
    }
}
