// Stand-in for the maker's base library (not available): EU consent screen with an agree button.
package com.jpbrothers.base.eugdpr;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jpbrothers.android.engine.R;

/**
 * Shows getTitle() over an explanation and the btn_agree button (layout base_fragment_eugdpr).
 * Agreeing records the consent and then passes the click to the listener set with
 * setClickListener; the listener decides when the screen goes (detachFragment).
 */
public abstract class EUGDPRFragment extends Fragment {

    private View.OnClickListener clickListener;

    protected abstract String getTitle();

    /** Called once the views exist, before the screen is shown. */
    protected abstract void onSetup();

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.base_fragment_eugdpr, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView title = view.findViewById(R.id.tv_eu_title);
        if (title != null) {
            title.setText(getTitle());
        }
        view.findViewById(R.id.btn_agree).setOnClickListener(v -> {
            EugdprManager.setConsent(v.getContext(), true);
            if (clickListener != null) {
                clickListener.onClick(v);
            } else if (getActivity() instanceof View.OnClickListener) {
                // A recreated fragment has lost its listener; the host activity takes the click.
                ((View.OnClickListener) getActivity()).onClick(v);
            }
        });
        onSetup();
    }

    /** Removes this screen from its fragment manager. */
    public void detachFragment() {
        if (getFragmentManager() != null && isAdded()) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
