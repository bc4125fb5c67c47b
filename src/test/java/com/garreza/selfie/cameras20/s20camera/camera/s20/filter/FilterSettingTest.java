/*
 * Robolectric tests of the filter setting panel opened from the camera's filter-setting button.
 * The panel's list shows a header row followed by filter rows, each with a checkbox for whether
 * the filter is shown. OK must write the hidden filters to the "filter_hidden" preference and drop
 * them from the strip, which the test checks again after a fresh start of the camera activity.
 * Cancel and back must write nothing and drop the unsaved checkbox change. The panel is found by
 * tag in the UI fragment's child fragment manager.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.filter;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.garreza.selfie.cameras20.s20camera.camera.s20.filter.FilterRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The filter setting panel, opened from the camera's filter-setting button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class FilterSettingTest {

    /** OK stores the changed entries: the filter leaves the strip, also after the camera opens again. */
    @Test
    public void okStoresChangedEntries() throws Exception {
        FragmentActivity cam = openCamera();
        RecyclerView list = openSettings(cam);
        // The rows are read by child index, so these checks depend on the header and Luxe being
        // the first two laid-out children.
        assertEquals("Premium", ((TextView) list.getChildAt(0).findViewById(R.id.tv_setting_header)).getText().toString());
        assertEquals("Luxe", name(list.getChildAt(1)));
        list.getChildAt(1).performClick();
        idle(1);
        // Clicking a row shows that filter's name in the panel's name field.
        assertEquals("Luxe", ((TextView) settings(cam).getView().findViewById(R.id.tv_filter_name)).getText().toString());
        CheckBox shown = list.getChildAt(1).findViewById(R.id.cb_setting_shown);
        assertTrue(shown.isChecked());
        // Unchecking Luxe marks it as hidden, but nothing is stored until OK.
        shown.performClick();
        settings(cam).getView().findViewById(R.id.btn_ok).performClick();
        idle(3);
        assertNull("panel closed", settings(cam));
        // The stored value must equal this exact string.
        assertEquals("101", prefs(cam).getString("filter_hidden", ""));
        // row scans the whole strip and returns null, so Luxe no longer shows.
        assertNull(row(openStrip(cam), "Luxe"));

        // A copy of the current intent is made before finishing, so the new activity starts with
        // the same extras.
        Intent again = new Intent(cam.getIntent());
        cam.finish();
        // settle answers the flip question again if it shows on the new start.
        FragmentActivity second = settle(AppStart.start(again));
        closeGuides(second);
        assertNull(row(openStrip(second), "Luxe"));
        // Velvet is still found, so the missing Luxe row means it is hidden, not that the strip
        // failed to fill.
        assertNotNull(row(second.findViewById(R.id.rv_filter), "Velvet"));
    }

    /** Cancel and back leave every entry as it was. */
    @Test
    public void cancelAndBackLeaveEntries() throws Exception {
        FragmentActivity cam = openCamera();
        RecyclerView list = openSettings(cam);
        list.getChildAt(2).findViewById(R.id.cb_setting_shown).performClick();
        settings(cam).getView().findViewById(R.id.btn_cancel).performClick();
        idle(3);
        assertNull(settings(cam));
        // getString returns the default when the key is missing, so this also passes if cancel
        // wrote nothing at all.
        assertEquals("", prefs(cam).getString("filter_hidden", ""));

        // The panel is built again on each open, so its list has to be fetched afresh.
        list = openSettings(cam);
        CheckBox velvet = list.getChildAt(2).findViewById(R.id.cb_setting_shown);
        // The reopened panel must show Velvet checked again, meaning the cancelled toggle was
        // dropped.
        assertTrue("cancelled change not kept", velvet.isChecked());
        velvet.performClick();
        // Back must close only the panel; the later settings(cam) and strip checks run on the same
        // activity.
        cam.onBackPressed();
        idle(3);
        assertNull(settings(cam));
        assertEquals("", prefs(cam).getString("filter_hidden", ""));
        assertNotNull(row(openStrip(cam), "Velvet"));
    }

    private static Fragment settings(FragmentActivity cam) {
        return ui(cam).getChildFragmentManager().findFragmentByTag("FilterSettingFragment");
    }

    private static RecyclerView openSettings(FragmentActivity cam) throws Exception {
        // Guides are closed first, because a tap while a guide shows only closes the guide and
        // would not reach the setting button.
        closeGuides(cam);
        AppStart.tap(cam, "btn_filter_setting");
        idle(3);
        assertNotNull("setting panel", settings(cam));
        return settings(cam).getView().findViewById(R.id.rv_filter_setting);
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.tv_setting_name)).getText().toString();
    }
}
