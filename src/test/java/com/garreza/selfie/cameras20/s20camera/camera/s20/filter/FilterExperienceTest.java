/*
 * One Robolectric test walks from the home screen to settings, clicks the "experience" row and
 * checks that an activity was started for a result with the expected request code and class.
 * Robolectric only records that start, so the test launches the recorded intent itself and finds
 * the experience fragment by tag. It then scrolls the sample list to "Mono", taps it, and checks
 * the shown name and that a colour filter is set on the sample image. Finally it closes the screen
 * and hands a cancelled result back to home, so settings can be checked as still attached.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.filter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.setting.FragmentSetting;
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.setting.SettingItemHolder;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.FragmentFilterExperience;
import com.jpbrothers.base.ui.flexibleadapter.FlexibleAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

import static com.garreza.selfie.cameras20.s20camera.camera.s20.filter.FilterRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The filter experience screen, opened from the settings' "experience" row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class FilterExperienceTest {

    @Test
    public void opensFromSettingsTriesFiltersAndCloses() throws Exception {
        FragmentActivity home = (FragmentActivity) AppStart.tap(AppStart.launch(), "btn_setting");
        idle(5);
        FragmentSetting setting = (FragmentSetting) home.getSupportFragmentManager().findFragmentByTag(FragmentSetting.TAG);
        assertNotNull("settings shown", setting);
        RecyclerView rows = setting.getView().findViewById(R.id.lv_navigation);
        FlexibleAdapter adapter = (FlexibleAdapter) rows.getAdapter();
        int position = -1;
        // Polls up to 100 rounds (50 ms real sleep plus one looper step each), because the row
        // list may not be filled when the fragment first shows.
        for (int wait = 0; wait < 100 && position < 0; wait++) {
            Thread.sleep(50);
            idle(1);
          // The inner loop does not break, so with several "experience" rows the last index wins;
          // the outer loop stops once one is found.
          for (int i = 0; i < adapter.getItemCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof SettingItemHolder && "experience".equals(((SettingItemHolder) item).getSettingItem().getKey())) {
                position = i;
            }
          }
        }
        assertTrue("experience row", position >= 0);
        // Scrolling first is needed, because findViewHolderForAdapterPosition returns null for a
        // position that has no laid-out view.
        rows.scrollToPosition(position);
        idle(2);
        // Clicking the row's item view runs the same listener a finger tap would.
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(2);

        // Robolectric records activities started for a result instead of running them; this
        // returns the latest such request.
        ShadowActivity.IntentForResult asked = Shadows.shadowOf(home).getNextStartedActivityForResult();
        assertNotNull("experience screen asked for", asked);
        // The result comes back to home only under this exact request code.
        assertEquals(1002, asked.requestCode);
        assertEquals(FilterExActivity.class.getName(), asked.intent.getComponent().getClassName());

        FragmentActivity ex = (FragmentActivity) AppStart.start(asked.intent);
        FragmentFilterExperience screen = (FragmentFilterExperience) ex.getSupportFragmentManager().findFragmentByTag(FragmentFilterExperience.TAG);
        assertNotNull(screen);
        // The opened screen is expected to have written this flag to the app's preferences.
        assertTrue(prefs(ex).getBoolean("isFilterEx", false));

        // Trying Mono greys the sample and names it.
        RecyclerView list = screen.getView().findViewById(R.id.rv_experience);
        boolean tapped = false;
        // Only laid-out children are checked, so the list is scrolled 150 px at a time, at most 30
        // times (4500 px), until "Mono" shows.
        for (int step = 0; step < 30 && !tapped; step++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.tv_experience_item);
                if ("Mono".contentEquals(name.getText())) {
                    list.getChildAt(i).performClick();
                    tapped = true;
                    break;
                }
            }
            if (!tapped) {
                list.scrollBy(150, 0);
                idle(1);
            }
        }
        assertTrue("Mono in the list", tapped);
        idle(2);
        assertEquals("Mono", ((TextView) screen.getView().findViewById(R.id.tv_experience_name)).getText().toString());
        ImageView sample = screen.getView().findViewById(R.id.iv_experience);
        // A non-null colour filter shows that the sample image is tinted after the pick.
        assertNotNull(sample.getColorFilter());

        screen.getView().findViewById(R.id.btn_experience_close).performClick();
        idle(2);
        assertTrue("closed", ex.isFinishing());
        // Delivers the cancelled result to home as the system would after the screen finishes.
        Shadows.shadowOf(home).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        idle(2);
        // The settings fragment must still be attached after the result, with no screen in
        // between.
        assertTrue("back on settings", setting.isAdded());
    }
}
