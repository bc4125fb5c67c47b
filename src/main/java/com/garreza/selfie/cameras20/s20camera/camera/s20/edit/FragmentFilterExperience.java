/*
 * Tints a sample picture with whichever filter the filter manager has selected, and shows the
 * manager's filters as a clickable horizontal strip. init builds the manager with a callback that
 * sends both select and preview events to apply. apply rebuilds the color matrix, sets the name
 * label and redraws the strip. Buttons and back are passed on to the listener. A returning store
 * result reloads the manager and reselects the returned filter if it is now unlocked.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.CandyFilter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.CandyFilterManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.CandyFilterManagerFactory;

import java.util.List;

/**
 * Try-out of the camera filters on a sample picture: the filter strip's filters in a row, the chosen one
 * applied to the picture at its strength. A locked filter opens the store (request 1003); a pack bought
 * there becomes usable when the store returns. Skip, done and close (and back) end the screen through the
 * listener. Arguments: "navFunction" (the entry that opened it), "isFirstUse" (shows the guide line).
 */
public class FragmentFilterExperience extends CandyFragment {

    public static final String TAG = "FragmentFilterExperience";

    /**
     * Receives the screen's outcome: skip and done each fire their own event and then onClose,
     * while close and back fire onClose alone.
     */
    public interface ExperienceListener {
        void onSkip();

        void onComplete();

        void onClose();
    }

    /**
     * Null until setListener is called; while it is null, button clicks are ignored and back is
     * not consumed.
     */
    private ExperienceListener listener;
    private CandyFilterManager filterManager;
    private ImageView sampleView;
    private TextView nameView;
    private RecyclerView filterList;
    private ExperienceAdapter adapter;

    public static FragmentFilterExperience newInstance() {
        return new FragmentFilterExperience();
    }

    public void setListener(ExperienceListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_filter_experience;
    }

    @Override
    protected void findViews(View root) {
        sampleView = root.findViewById(R.id.iv_experience);
        nameView = root.findViewById(R.id.tv_experience_name);
        filterList = root.findViewById(R.id.rv_experience);
        root.findViewById(R.id.btn_experience_skip).setOnClickListener(this);
        root.findViewById(R.id.btn_experience_done).setOnClickListener(this);
        root.findViewById(R.id.btn_experience_close).setOnClickListener(this);
    }

    @Override
    protected void init() {
        Bundle args = getArguments();
        // Missing arguments and a missing key both count as not first use, which hides the guide
        // line.
        boolean firstUse = args != null && args.getBoolean("isFirstUse", false);
        root.findViewById(R.id.tv_experience_guide).setVisibility(firstUse ? View.VISIBLE : View.GONE);

        // Selection and preview events repaint the sample the same way, and state-change events
        // are ignored.
        filterManager = CandyFilterManagerFactory.Companion.create(getActivity(), new CandyFilterManager.FilterCallback() {
            @Override
            public void onFilterSelected(CandyFilter filter, int position) {
                apply(filter);
            }

            @Override
            public void onFilterPreview(CandyFilter filter, int position) {
                apply(filter);
            }

            @Override
            public void onFilterStateChanged(int position, boolean is43) {
            }
        }, -1);

        adapter = new ExperienceAdapter();
        filterList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        filterList.setAdapter(adapter);
        // Shows the manager's current selection at once, so the sample is tinted before any click;
        // with nothing selected, no color filter is set here.
        if (filterManager.getSelectedFilter() != null) {
            apply(filterManager.getSelectedFilter());
        }
    }

    /**
     * Strength is divided by 100, so a strength of 75 reaches createFilter as 0.75f; the resulting
     * color matrix tints the image view without changing its bitmap.
     */
    private void apply(CandyFilter filter) {
        // Ignores filter events that arrive before findViews has set the views.
        if (sampleView == null) {
            return;
        }
        sampleView.setColorFilter(new ColorMatrixColorFilter(
                filter.getInfo().createFilter(filter.getStrength() / 100f).getColorMatrix()));
        // An empty sub-name shows the name alone; otherwise the name and sub-name are combined
        // through the filter_setting_name format string.
        nameView.setText(filter.getSubName().isEmpty() ? filter.getName()
                : getString(R.string.filter_setting_name, filter.getName(), filter.getSubName()));
        // Redraws every row so the selected highlight follows the new filter.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onClickView(View v) {
        if (listener == null) {
            return;
        }
        int id = v.getId();
        // Skip and done report their outcome before closing, so the listener sees onClose last in
        // every case.
        if (id == R.id.btn_experience_skip) {
            listener.onSkip();
            listener.onClose();
        } else if (id == R.id.btn_experience_done) {
            listener.onComplete();
            listener.onClose();
        } else if (id == R.id.btn_experience_close) {
            listener.onClose();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only when a listener is there to close the screen; returning false
        // leaves it to the caller.
        if (listener != null) {
            listener.onClose();
            return true;
        }
        return false;
    }

    /**
     * Back from the store (request 1003, result 2002 with "filterId"): the owned packs are read again and
     * the chosen filter is tried.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored, as is a result that arrives before init has built the
        // manager.
        if (requestCode != 1003 || filterManager == null) {
            return;
        }
        // Reloads first so that lock states reflect a purchase before the search below.
        filterManager.reload();
        // With no data or no extra, the id is -1, and nothing is selected unless some filter has
        // that id.
        int filterId = data != null ? data.getIntExtra("filterId", -1) : -1;
        List<CandyFilter> list = filterManager.getList();
        for (int i = 0; i < list.size(); i++) {
            // A matching filter that is still locked is passed over, which leaves the previous
            // selection in place.
            if (list.get(i).getId() == filterId && !list.get(i).isLocked()) {
                filterManager.selectFilter(i);
                break;
            }
        }
        // Refreshes the strip even when nothing was selected, because the reload may have changed
        // which filters show as locked.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the manager's list on every call instead of copying it, so the row count and rows
     * follow the manager after a reload.
     */
    private class ExperienceAdapter extends RecyclerView.Adapter<ExperienceAdapter.Holder> {

        class Holder extends RecyclerView.ViewHolder {
            final TextView name;

            Holder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.tv_experience_item);
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter_experience, parent, false));
        }

        @Override
        public void onBindViewHolder(final Holder holder, int position) {
            CandyFilter filter = filterManager.getList().get(position);
            holder.name.setText(filter.getName());
            // getColorHex must return a string that Color.parseColor accepts, such as "#RRGGBB";
            // any other value makes binding throw.
            holder.name.setBackgroundColor(Color.parseColor(filter.getColorHex()));
            // Locked filters are dimmed to 40% opacity.
            holder.name.setAlpha(filter.isLocked() ? 0.4f : 1f);
            // Compares by reference, so only the exact object the manager reports as selected is
            // highlighted.
            holder.itemView.setSelected(filter == filterManager.getSelectedFilter());
            holder.itemView.setOnClickListener(v -> {
                // Reads the position at click time because rows may have shifted since binding;
                // the click is dropped for NO_POSITION, or once the fragment is detached and
                // getActivity returns null.
                int index = holder.getAdapterPosition();
                if (index != RecyclerView.NO_POSITION && getActivity() instanceof Activity) {
                    filterManager.selectFilter(index);
                    // Redraws all rows so that both the old and the new highlight update.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return filterManager.getList().size();
        }
    }
}
