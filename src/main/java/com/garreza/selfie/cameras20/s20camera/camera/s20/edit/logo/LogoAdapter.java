/*
 * Shows a selectable list in a RecyclerView: a "watermark off" row at adapter position 0, then one
 * row per date stamp from LogoManager at positions 1 to n. A click on a row's container goes to
 * the holder's listener, then to the adapter's internal selectListener, which records
 * selectedPosition, redraws the old and new rows and forwards the position to the external
 * SelectListener. bindItem reads selectedPosition, watermarkOff and scale when it draws each row,
 * so set these before rows are bound or refreshed. The stamp list is the same list object
 * LogoManager fills, so rebuilt stamps show up once rows are re-bound.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.logo;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.jpbrothers.base.ui.TextStampBuilder;
import com.jpbrothers.base.util.FontUtils;

import java.util.ArrayList;

public class LogoAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Same list object that LogoManager.getStamps returns. Entries stay null until LogoManager
     * builds them, which is why bindItem checks each one. Stamp i is shown at adapter position i +
     * 1.
     */
    private ArrayList<TextStampBuilder.Stamp> logoList;

    private SelectListener listener;

    private LogoManager logoManager;

    private boolean enabled;

    private final int viewTypeDate = 1;
    private final int viewTypeLogo = 2;
    private final int viewTypeWatermark = 3;

    /**
     * Adapter position of the highlighted row, or -1 when no row is selected. Position 0 is the
     * watermark-off row, so stamp index 2 is position 3.
     */
    private int selectedPosition = -1;

    /**
     * Picks which drawable row 0 shows. When true, row 0 shows a scaled image. When false, it
     * shows a text label with an icon.
     */
    private boolean watermarkOff = false;

    /**
     * Read only for row 0 when watermarkOff is true, and reduced by 0.2 there. The default of 1
     * gives a scale of 0.8.
     */
    private float scale = 1f;

    private boolean hideWatermark = false;

    private int initialIndex;

    private LogoListeners.Listener viewHolderListener = new LogoListeners.Listener() {};
    private FragmentLogo.LogoListener logoListener;

    /**
     * Every holder click ends here. The two rows are redrawn only when the selection actually
     * moves, but the external listener is called even when the same row is clicked again.
     */
    private SelectListener selectListener = new SelectListener() {
        @Override
        public void onItemSelected(final int position) {
            final int preItem = selectedPosition;
            selectedPosition = position;
            if (selectedPosition != preItem) {
                notifyItemChanged(preItem);
                notifyItemChanged(selectedPosition);
            }
            if (listener != null) {
                listener.onItemSelected(selectedPosition);
            }
        }
    };

    /**
     * hideWatermark keeps its default of false with this constructor.
     */
    public LogoAdapter(Context context, LogoManager logoManager) {
        this.context = context;
        this.logoManager = logoManager;
        this.logoList = this.logoManager.getStamps();
    }

    public LogoAdapter(Context context, LogoManager logoManager, boolean hideWatermark) {
        this.context = context;
        this.logoManager = logoManager;
        this.logoList = this.logoManager.getStamps();
        this.hideWatermark = hideWatermark;
    }

    public void setListener(SelectListener l) {
        listener = l;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Converts a stamp index to an adapter position by skipping row 0: index 2 becomes position 3,
     * and any negative index becomes 0, the watermark-off row. Only the field and the external
     * listener are updated here. Rows show the new highlight when they are next bound.
     */
    public void selectPosition(int position) {
        if (position > -1) {
            selectedPosition = position + 1; // watermark off position
        } else {
            selectedPosition = 0;
        }
        if (listener != null) {
            listener.onItemSelected(selectedPosition);
        }
    }

    public void setLogoListener(FragmentLogo.LogoListener logoListener) {
        this.logoListener = logoListener;
    }

    /**
     * viewType is not used: every row inflates the same layout and gets the shared selection
     * listener.
     */
    public LogoViewHolder createHolder(final ViewGroup parent,
                                       final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.line_date_logo, parent, false);
        LogoViewHolder holder = new LogoViewHolder(view);
        holder.setSelectListener(selectListener);
        holder.setHolderListener(viewHolderListener);
        return holder;
    }

    /**
     * Fills row 0 or a stamp row first, then applies the selection tint based on whatever drawable
     * the ImageView ends up holding.
     */
    public void bindItem(LogoViewHolder holder, int position) {
        if (position == 0) {
            // watermark off
            BitmapDrawable bmp = null;
            // The drawable is cast to BitmapDrawable, so both resources must decode to bitmaps.
            if (watermarkOff) {
                bmp = (BitmapDrawable) ResourcesCompat.getDrawable(context.getResources(), R.drawable.setting_watermark_off, null);
            } else {
                bmp = (BitmapDrawable) ResourcesCompat.getDrawable(context.getResources(), R.drawable.edit_btn_off, null);
            }
            if (bmp != null) {
                if (watermarkOff) {
                    holder.imageView.setImageDrawable(bmp);
                    holder.imageView.setScaleX(scale - 0.2f);
                    holder.imageView.setScaleY(scale - 0.2f);
                } else {
                    // Both branches set the same label colour. Only the icon differs: it is left
                    // unfiltered when selected and tinted with 0xFFC9C9C9 otherwise.
                    if (position == selectedPosition) {
                        bmp.clearColorFilter();
                        holder.label.setTextColor(0xFFC9C9C9);
                    } else {
                        bmp.setColorFilter(0xFFC9C9C9, PorterDuff.Mode.SRC_ATOP);
                        holder.label.setTextColor(0xFFC9C9C9);
                    }
                    holder.label.setVisibility(View.VISIBLE);
                    holder.label.setCompoundDrawablesWithIntrinsicBounds(null, bmp, null, null);
                    if (context != null) {
                        holder.label.setText(context.getString(R.string.watermark_off));
                    }
                    // In label mode the image is hidden and the label's top compound drawable
                    // carries the icon.
                    holder.imageView.setVisibility(View.GONE);
                }
            }
        } else {
            // Row positions map to stamp index position - 1, so position 3 reads logoList.get(2).
            // Rows whose stamp is missing or null keep whatever the recycled view already held.
            if (logoList != null && logoList.size() > position - 1) {
                if (logoList.get(position - 1) != null) {
                    TextStampBuilder.Stamp stamp = logoList.get(position - 1);

                    // 해상도 대응 //
                    ScreenLayoutManager.setViewSize((int) (stamp.getStampWidth()), (int) (stamp.getStampHeight()), holder.imageView);
                    // 해상도 대응 //

                    holder.imageView.setImageDrawable(stamp);
                    // Stamp rows are always drawn at 1.1 scale, independent of the scale field.
                    holder.imageView.setScaleX(1.1f);
                    holder.imageView.setScaleY(1.1f);
                }
            }
        }
        // A Stamp drawable is tinted directly and then invalidated so it redraws. Any other
        // drawable is tinted through the ImageView, which also clears the tint left over from a
        // recycled row.
        Drawable drawable = holder.imageView.getDrawable();
        if (drawable instanceof TextStampBuilder.Stamp) {
            if (position == selectedPosition) {
                drawable.setColorFilter(0xFF1ED8C5, PorterDuff.Mode.SRC_ATOP);
            } else {
                drawable.clearColorFilter();
            }
            drawable.invalidateSelf();
        } else {
            if (position == selectedPosition) {
                holder.imageView.setColorFilter(0xFF1ED8C5,
                        PorterDuff.Mode.SRC_ATOP);
            } else {
                holder.imageView.clearColorFilter();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((LogoViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // One extra row for the watermark-off entry. An empty stamp list still gives 1.
        return logoList.size() + 1;
    }

    public void setWatermarkOff(boolean watermarkOff) {
        this.watermarkOff = watermarkOff;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setInitialIndex(int initialIndex) {
        this.initialIndex = initialIndex;
    }

    /**
     * Row 0 is the watermark type, row 1 the date type and every later row the logo type.
     * onCreateViewHolder ignores the type, so all rows share one layout.
     */
    public int getItemViewType(int position) {
        int viewType = viewTypeLogo;
        if (position == 0) {
            viewType = viewTypeWatermark;
        } else if (position == 1) {
            viewType = viewTypeDate;
        }
        return viewType;
    }

    public static interface SelectListener {
        public void onItemSelected(int position);
    }

    /**
     * Row view holder that locates its views, sizes the row and sends clicks to the adapter's
     * selection listener.
     */
    public class LogoViewHolder extends RecyclerView.ViewHolder {

        private View container;
        private ImageView imageView;
        private TextView label;

        private SelectListener selectListener;

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectListener != null) {
                    selectListener.onItemSelected(getAdapterPosition());
                }
            }
        };

        public LogoViewHolder(View itemView) {
            super(itemView);

            // The row height is set from the screen height: (screenSize.y / 2 - heightOffset) /
            // 3.5. With a y of 1920 and an offset of 160, that is (960 - 160) / 3.5, truncated to
            // 228 pixels.
            container = itemView.findViewById(R.id.frame_container);

            // 해상도 대응 //
            ScreenLayoutManager.setViewHeight((int) ( ((CameraConfig.screenSize.y / 2) - CameraConfig.heightOffset) / 3.5f ), container);
            // 해상도 대응 //

            imageView = (ImageView) container.findViewById(R.id.img_logo);
            label = (TextView) container.findViewById(R.id.tv_logo);
            label.setGravity(Gravity.CENTER);

            Typeface tf = FontUtils.getDefaultTypeface(itemView.getContext());
            label.setTypeface(tf);

            // The whole container is the click target, so a tap anywhere in the row selects it.
            container.setOnClickListener(clickListener);
        }

        public void setSelectListener(SelectListener selectListener) {
            this.selectListener = selectListener;
        }

        /**
         * This assigns the enclosing adapter's viewHolderListener field, not a field of the
         * holder, so the value is shared by every holder.
         */
        public void setHolderListener(LogoListeners.Listener l) {
            viewHolderListener = l;
        }
    }
}
