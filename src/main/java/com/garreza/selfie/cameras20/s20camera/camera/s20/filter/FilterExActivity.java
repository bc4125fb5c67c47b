/*
 * Hosts a FragmentFilterExperience as the activity's only content, after loading the filter packs
 * and setting "isFilterEx" in the shared preferences. The fragment is found again by its TAG
 * whenever needed. Back presses and results for request 1003 go to the fragment first, and its
 * onClose callback removes it and finishes the activity.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.filter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyActivity;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.FragmentFilterExperience;

public class FilterExActivity extends CandyActivity {

    public static String filterExTag = "tag_filter_ex";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_ex);

        FilterEngine.loadPacks(this);

        // Written on every creation. apply() stores the value asynchronously.
        prefs.edit().putBoolean("isFilterEx", true).apply();

        FragmentFilterExperience filterEx = FragmentFilterExperience.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString("navFunction", "filter_experience_sight");
        bundle.putBoolean("isFirstUse", true);
        filterEx.setArguments(bundle);
        filterEx.setListener(new FragmentFilterExperience.ExperienceListener() {

            // Skip and complete events do nothing here; only onClose ends the activity.
            @Override
            public void onSkip() {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onClose() {
                if (getFilterExperienceFragment() != null) {
                    // commitNow removes the fragment synchronously, before finish() runs.
                    getSupportFragmentManager().beginTransaction().remove(getFilterExperienceFragment()).commitNow();
                }
                finish();
            }
        });
        // The synchronous commit means a lookup by TAG finds the fragment as soon as onCreate
        // returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_filter_edit, filterEx, FragmentFilterExperience.TAG).commitNowAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // A true result means the fragment consumed the press, so the activity's default Back
        // handling is skipped.
        if (getFilterExperienceFragment() != null && getFilterExperienceFragment().onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    private FragmentFilterExperience getFilterExperienceFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FragmentFilterExperience.TAG);
        // The instanceof check returns null when no fragment, or a fragment of another type, holds
        // that tag.
        if (fragment != null && fragment instanceof FragmentFilterExperience) {
            return (FragmentFilterExperience) fragment;
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1003 is forwarded, and only while the fragment is attached.
        if (requestCode == 1003 && getFilterExperienceFragment() != null) {
            getFilterExperienceFragment().onActivityResult(requestCode, resultCode, data);
        }
    }
}
