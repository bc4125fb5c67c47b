package com.garreza.selfie.cameras20.s20camera.camera.s20.filter;

import android.content.Context;
import android.graphics.ColorMatrix;

import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.CameraEvents;
import com.jpbrothers.android.engine.filter.EngineFilter;
import com.jpbrothers.android.engine.filter.Filter;
import com.jpbrothers.android.engine.filter.FilterGroup;
import com.jpbrothers.android.filter.FilterInfo;
import com.jpbrothers.android.filter.FilterPackLoader;
import com.jpbrothers.base.util.AssetUtil;
import com.jpbrothers.base.util.EventBus;

import io.reactivex.disposables.Disposable;

/**
 * Builds the preview filter chain of the camera: the chosen pack filter at its strength, then the
 * beauty, exposure, bling (cykik) and vignette settings, which the built chain reads at each
 * render. Each settings change is reported to the change callback so the camera renders its filter
 * again. The engine created last is the current one (FilterEngineProvider, Manager).
 */
public class FilterEngine {

    private final Runnable onChanged;
    private Context context;

    private float beautyLevel = 0f;
    /** Position of the exposure bar, 0..100; 50 (the middle) for none. */
    private int exposure = 50;
    private int vignette = -1;
    /** Level of the bling (cykik) bar, 0..100; 0 for none. */
    private int cykik = 0;
    /** Strength of the pack filter, 0..100; -1 uses the pack's own default. */
    private int intensity = -1;

    private static FilterEngine current;
    /** The bling (cykik) bar's level comes as an AspectRatio event; the last inited engine hears it. */
    private static Disposable cykikEvents;

    private FilterEngine(Runnable onChanged) {
        this.onChanged = onChanged;
    }

    /** Reads the seven filter packs from their bundled JSON assets, once per process. */
    public static void loadPacks(Context context) {
        if (!FilterPackLoader.INSTANCE.isLoaded()) {
            FilterPackLoader.INSTANCE.load(context,
                    AssetUtil.readAsset(context, "filter_pack_premium.json"),
                    AssetUtil.readAsset(context, "filter_pack_selfie.json"),
                    AssetUtil.readAsset(context, "filter_pack_basic.json"),
                    AssetUtil.readAsset(context, "filter_pack_yummy.json"),
                    AssetUtil.readAsset(context, "filter_pack_bluehawaii.json"),
                    AssetUtil.readAsset(context, "filter_pack_limitededition.json"),
                    AssetUtil.readAsset(context, "filter_pack_newyork.json"));
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /** A new engine, which becomes the current one. */
        public static FilterEngine create(Runnable onChanged) {
            FilterEngine engine = new FilterEngine(onChanged);
            synchronized (FilterEngine.class) {
                current = engine;
            }
            return engine;
        }
    }

    public static final class FilterEngineProvider {
        private FilterEngineProvider() {
        }

        /** The current engine, or null before the camera created one or after release. */
        public static FilterEngine getEngine() {
            synchronized (FilterEngine.class) {
                return current;
            }
        }
    }

    public static final class Manager {
        private static final Manager INSTANCE = new Manager();

        private Manager() {
        }

        public static Manager getInstance() {
            return INSTANCE;
        }

        /** Drops the current engine. */
        public void release() {
            synchronized (FilterEngine.class) {
                current = null;
                if (cykikEvents != null) {
                    cykikEvents.dispose();
                    cykikEvents = null;
                }
            }
        }
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        synchronized (FilterEngine.class) {
            if (cykikEvents != null) {
                cykikEvents.dispose();
            }
            cykikEvents = EventBus.getInstance().subscribe(CameraEvents.AspectRatio.class, event -> {
                cykik = (int) event.getRatio();
                notifyChanged();
            });
        }
    }

    /** level 0..1. */
    public void setBeautyLevel(float level) {
        beautyLevel = Math.max(0f, Math.min(1f, level));
        notifyChanged();
    }

    /** Position of the exposure bar, 0..100, 50 for none. */
    public void setExposure(int step) {
        exposure = step;
        notifyChanged();
    }

    /** 0 turns the vignette on, -1 off. */
    public void setVignette(int value) {
        vignette = value;
        notifyChanged();
    }

    /** Strength of the pack filter, 0..100. */
    public void setIntensity(int value) {
        intensity = Math.max(0, Math.min(100, value));
        notifyChanged();
    }

    /**
     * The chain for the pack filter with this id (none when the id is unknown), at the strength set
     * by setIntensity or else the given default, followed by beauty, exposure, bling and vignette.
     */
    public FilterGroup buildFilter(Context context, int type, String name, int id, int defaultIntensity, int option, boolean preview) {
        FilterGroup group = new FilterGroup();
        FilterInfo info = FilterPackLoader.INSTANCE.findFilter(id);
        if (info != null) {
            int strength = intensity >= 0 ? intensity : defaultIntensity;
            group.addFilter(info.createFilter(strength / 100f));
        }
        // The adjustments follow this engine's settings at each render, so a slider change
        // reaches the filter the camera already holds.
        group.addFilter(new EngineFilter() {
            @Override
            public ColorMatrix getColorMatrix() {
                return adjustments().getColorMatrix();
            }
        });
        return group;
    }

    private Filter adjustments() {
        Filter filter = new Filter();
        if (beautyLevel > 0f) {
            // Beauty brightens and softens the colours a little.
            filter = filter.then(Filter.brightness(beautyLevel * 0.06f).then(Filter.saturation(1f - beautyLevel * 0.1f)));
        }
        if (exposure != 50) {
            filter = filter.then(Filter.exposure((exposure - 50) / 50f));
        }
        if (cykik > 0) {
            // Bling makes the highlights sparkle: more contrast and a little more light.
            float k = Math.min(100, cykik) / 100f;
            filter = filter.then(Filter.contrast(1f + k * 0.3f).then(Filter.brightness(k * 0.04f)));
        }
        if (vignette == 0) {
            filter = filter.then(Filter.brightness(-0.04f));
        }
        return filter;
    }

    private void notifyChanged() {
        if (onChanged != null) {
            onChanged.run();
        }
    }
}
