/*
 * Drives the sticker editing panel: a horizontal pack strip, a five-column sticker grid, an
 * opacity slider, and a lock overlay for packs whose app is not installed. It sits on top of an
 * inherited base that supplies the sticker view, preferences, asset stickers and panel listener.
 * Creation starts an asynchronous load of the default packs; when they arrive, the strip is
 * refilled and the grid is pointed at either the selected pack or the asset stickers. Strip clicks
 * show assets, fill the grid with a pack, or raise the lock, while grid clicks add a sticker and
 * fold the grid away. Back and close requests take away one open layer at a time before the base
 * class gets them.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.sticker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.jpbrothers.android.sticker.base.StickerFragment;
import com.jpbrothers.android.sticker.manager.StickerManager;
import com.jpbrothers.android.sticker.model.StickerPack;
import com.jpbrothers.base.ui.NumberSeekbar;
import com.jpbrothers.base.ui.ScaleImageView;
import com.jpbrothers.base.ui.StartPointSeekBar;
import com.jpbrothers.base.util.FontUtils;
import com.jpbrothers.base.util.log.Logger;

import java.util.ArrayList;

/**
 * Holds only view references and UI state; the stickers themselves live in the inherited
 * stickerView, which the slider and the add methods act on.
 */
public class FragmentSticker
    extends StickerFragment {

  public static final String TAG = FragmentSticker.class.getSimpleName();

  /**
   * True while the lock overlay is fading in or out; selectPack ignores pack clicks during that
   * window, and each fade's end listener resets it.
   */
  private boolean       isLockAnimating     = false;
  /**
   * Set once the one-shot layout listener in showStickerPanel has placed the switch button, so
   * later shows of the grid register no further listener.
   */
  private boolean       listenerAdded       = false;
  private NumberSeekbar alphaBar;
  private ConstraintLayout stickerLayout;
  private ConstraintLayout lockLayout;
  private RecyclerView stickerRecycler;
  private RecyclerView packRecycler;

  private ImageView lockIcon;
  private TextView  lockText;

  private View softkeyView;
  private View shadowView;
  private ScaleImageView switchCamButton;

  private StickerPackAdapter packAdapter;
  private StickerAdapter stickerAdapter;
  private AssetStickerAdapter assetAdapter;
  private ScreenLayoutManager screenLayoutManager;
  private SharedPreferences.Editor prefsEditor;
  /**
   * Pack strip layout: a single horizontal, non-reversed row.
   */
  private RecyclerView.LayoutManager packLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false) {
  };
  /**
   * Sticker grid layout with five stickers per row.
   */
  private RecyclerView.LayoutManager stickerLayoutManager = new GridLayoutManager(getActivity(), 5) {
  };
  /**
   * Default packs; null until StickerManager reports completion, and refreshStickerList treats
   * null or empty as nothing to show.
   */
  private ArrayList<StickerPack> stickerList;
  private int     enterOffset;
  private int     exitOffset;
  /**
   * Guards the soft-key spacer resize in adjustLockSizes; nothing in this class sets it to false.
   */
  private boolean softkeyAdjustable = true;
  private boolean whiteTheme        = true;
  private SwitchCamListener switchListener;
  /**
   * Picks what refreshStickerList shows once the defaults load: the selected default pack when
   * true, otherwise asset stickers when there are any.
   */
  private boolean           selectFirstItem = false;

  /**
   * Stores both flags on the instance rather than in arguments; onSaveInstanceState writes them
   * and onCreate and onActivityCreated read them back after recreation.
   */
  public static FragmentSticker newInstance(boolean whiteTheme, boolean selectFirstItem) {
    FragmentSticker fragment = new FragmentSticker();
    fragment.setWhiteTheme(whiteTheme);
    fragment.setSelectFirstItem(selectFirstItem);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The flag is restored before initialize starts the pack load, because the load's completion
    // callback reads it through refreshStickerList.
    if (savedInstanceState != null) {
      selectFirstItem = savedInstanceState.getBoolean("selectFirstItem", false);
    }
    initialize();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The theme is restored only in onActivityCreated, after onCreateView has built the views that
    // applyTheme recolours.
    outState.putBoolean("isWhite", whiteTheme);
    outState.putBoolean("selectFirstItem", selectFirstItem);
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if (savedInstanceState != null) {
      whiteTheme = savedInstanceState.getBoolean("isWhite", true);
      applyTheme(whiteTheme);
    }
  }

  @Override
  @Nullable
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
      Bundle savedInstanceState) {
    // initViews runs right away and attaches the adapters, so initialize (from onCreate) must
    // already have built them.
    View view = inflater.inflate(R.layout.fragment_sticker, container, false);
    initViews(view);
    return view;
  }

  @Override
  protected void initialize() {
    super.initialize();
    prefsEditor = prefs.edit();

    // stickerList is still null at this point; onDefaultComplete later gives the strip the loaded
    // packs through setPacks.
    packAdapter = new StickerPackAdapter(stickerList, assetStickers);
    packAdapter.setOnPackClickListener(new StickerPackAdapter.OnPackClickListener() {
      @Override
      public void onDefaultPackClick(int position) {
        // Position 0 shows the asset stickers; any other default position only moves the
        // highlight.
        if (position == 0) {
          showAssetStickers();
        }

        if (packAdapter != null) {
          packAdapter.setSelectedPosition(position);
        }
      }

      @Override
      public void onStickerClick(StickerPack item, int position) {
        // Fills the grid with this pack's stickers, then highlights the clicked strip position.
        applyStickerSelection(item);
        if (packAdapter != null) {
          packAdapter.setSelectedPosition(position);
        }
      }

      @Override
      public void onPackClick(String packName, int position) {
        // Named packs go through selectPack, which raises the lock when the named package is not
        // installed.
        selectPack(packName);
        if (packAdapter != null) {
          packAdapter.setSelectedPosition(position);
        }
      }
    });

    stickerAdapter = new StickerAdapter();
    // Both grid adapters send a path click to addAssetSticker and a package/name click to
    // addPackageSticker, so the grid acts the same whichever adapter is attached.
    stickerAdapter.setOnStickerClickListener(new StickerAdapter.OnStickerClickListener() {

      @Override
      public void onStickerPathClick(String filePath) {
        addAssetSticker(filePath);
      }

      @Override
      public void onAssetStickerClick(String packageName, String name) {
        addPackageSticker(packageName, name);
      }
    });

    assetAdapter = new AssetStickerAdapter();
    assetAdapter.setOnAssetClickListener(new AssetStickerAdapter.OnAssetClickListener() {
      @Override
      public void onStickerPathClick(String filePath) {
        addAssetSticker(filePath);
      }

      @Override
      public void onAssetStickerClick(String packageName, String name) {
        addPackageSticker(packageName, name);
      }
    });

    screenLayoutManager = ScreenLayoutManager.getInstance(getActivity());

    // The int cast covers both width terms before layoutOffsetX is added; with width 1080 and
    // offset 0: 648 + 180.036 = 828.036, giving enterOffset 828 and exitOffset 180.
    enterOffset = ((int) (CameraConfig.screenSize.x * 0.6F + CameraConfig.screenSize.x * 0.1667F)) + CameraConfig.layoutOffsetX;
    exitOffset = ((int) (CameraConfig.screenSize.x * 0.1667F)) + CameraConfig.layoutOffsetX;

    // On success, the packs are stored, refreshStickerList picks what the grid shows, and the same
    // list is handed to the pack strip.
    StickerManager.loadDefaults(getContext(), new StickerManager.OnLoadListener() {
      @Override
      public void onDefaultComplete() {
        Logger.error("robin onDefaultComplete");
        stickerList = StickerManager.getDefaultStickers();
        refreshStickerList();
        packAdapter.setPacks(stickerList);
        packAdapter.notifyDataSetChanged();
      }

      @Override
      public void onDefaultError(String message) {
        // On failure nothing but logging happens, so stickerList keeps its earlier value.
        Logger.error("robin onDefaultError");
        Logger.error("robin sticker error : " + message);
      }
    });

  }

  @Override
  protected void initViews(View view) {
    super.initViews(view);

    softkeyView = view.findViewById(R.id.dummy_softkey);
    toastView = (TextView) view.findViewById(R.id.tv_toast);
    // The toast strip is made as tall as the configured horizontal layout padding.
    toastView.getLayoutParams().height = (int) CameraConfig.layoutPaddingX;
    toastView.setBackgroundColor(Color.parseColor("#ff4444"));

    stickerLayout = (ConstraintLayout) view.findViewById(R.id.ly_sticker);
    shadowView = stickerLayout.findViewById(R.id.view_shadow);
    packRecycler = (RecyclerView) stickerLayout.findViewById(R.id.rv_package_list);
    packRecycler.setLayoutManager(packLayoutManager);
    packRecycler.setAdapter(packAdapter);

    stickerRecycler = (RecyclerView) stickerLayout.findViewById(R.id.rv_sticker_list);
    stickerRecycler.setLayoutManager(stickerLayoutManager);
    stickerRecycler.setAdapter(stickerAdapter);

    alphaBar = (NumberSeekbar) stickerLayout.findViewById(R.id.sb_alpha);
    // The slider works in percent, with 100 meaning fully opaque; onProgressChanged scales it to
    // the 0–255 alpha range.
    alphaBar.setValue(100);
    alphaBar.setTypeface(FontUtils.getTypeface(getContext()));
    alphaBar.setFontSize(40);
    alphaBar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.draw_sb_thumb));
    // This second setFontSize call replaces the fixed 40 set above with a screen-scaled 11.
    alphaBar.setFontSize(screenLayoutManager.scaleFloat(11));
    alphaBar.setSuffix("%");
    alphaBar.setMagnetic(false);
    alphaBar.setRangeColor(Color.WHITE);
    alphaBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(StartPointSeekBar startSeekBar, double factor) {
        if (stickerView != null) {
          // Percent to alpha: a factor of 50 gives 50 * 255 / 100 = 127.5, which is truncated to
          // 127.
          stickerView.setAlphaImage((int) (factor * 255 / 100));
        }
      }

      @Override
      public void onStartTrackingTouch(StartPointSeekBar startSeekBar) {

      }

      @Override
      public void onStopTrackingTouch(StartPointSeekBar startSeekBar) {

      }
    });

    lockLayout = (ConstraintLayout) stickerLayout.findViewById(R.id.ly_lock);
    lockText = (TextView) lockLayout.findViewById(R.id.tv_lock);
    lockIcon = (ImageView) lockLayout.findViewById(R.id.iv_lock);

    switchCamButton = (ScaleImageView) stickerLayout.findViewById(R.id.btn_switch_cam);
    // The switch button starts hidden and follows the grid in showStickerPanel; this fragment
    // listens for its clicks, and onClickView reacts to its id.
    switchCamButton.setVisibility(View.GONE);
    switchCamButton.setOnClickListener(this);

    prefs.getInt("newBeautyLevel", 3);
  }

  /**
   * Sizes the lock views from the screen width; with a width of 1080, the text height is 0.3 * 648
   * = 194 and the icon height is 642.6 truncated to 642, while the spacer matches layoutOffsetX.
   */
  private void adjustLockSizes() {
    if (softkeyView != null && softkeyAdjustable) {
      softkeyView.getLayoutParams().height = CameraConfig.layoutOffsetX;
    }

    if (lockText != null) {
      lockText.getLayoutParams().height = (int) (0.3f * (CameraConfig.screenSize.x * 0.6F));
    }

    if (lockIcon != null) {
      lockIcon.getLayoutParams().height = (int) (CameraConfig.screenSize.x * 0.595F);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Runs after onCreateView's initViews, so the view fields are set when the sizes are applied.
    adjustLockSizes();
  }

  /**
   * With selectFirstItem set, the grid shows the pack at StickerManager's selected index.
   * Otherwise asset stickers win and strip position 0 is highlighted, with the pack logic used
   * only when there are no assets. Each path opens the grid if hidden and swaps its adapter only
   * when it differs.
   */
  private void refreshStickerList() {
    Logger.debug("robin set first item : " + selectFirstItem);
    if (selectFirstItem) {
      if (stickerAdapter != null && stickerRecycler != null) {
        if (stickerList != null && stickerList.size() > 0) {
          if (!isStickerListVisible()) {
            showStickerPanel(true);
          }
          if (stickerRecycler.getAdapter() != stickerAdapter) {
            stickerRecycler.setAdapter(stickerAdapter);
          }

          // A negative selected index falls back to the first pack; index 2 with an adapter offset
          // of 1 highlights strip position 3.
          int selectedIndex = StickerManager.getSelectedIndex();
          if (StickerManager.getSelectedIndex() < 0) {
            selectedIndex = 0;
          }
          stickerAdapter.setSticker(stickerList.get(selectedIndex));
          stickerAdapter.notifyDataSetChanged();

          if (packAdapter != null) {
            // Pack indexes are shifted by the adapter's offset to get the strip position.
            packAdapter.setSelectedPosition(selectedIndex + packAdapter.getOffset());
            packAdapter.notifyDataSetChanged();
          }
        }
      }
    } else {
      if (assetStickers != null && assetStickers.size() > 0) {
        if (assetAdapter != null && stickerRecycler != null) {
          if (!isStickerListVisible()) {
            showStickerPanel(true);
          }
          if (stickerRecycler.getAdapter() != assetAdapter) {
            stickerRecycler.setAdapter(assetAdapter);
          }

          assetAdapter.setAssets(assetStickers);
          assetAdapter.notifyDataSetChanged();

          if (packAdapter != null) {
            packAdapter.setSelectedPosition(0);
            packAdapter.notifyDataSetChanged();
          }
        }
      } else {
        if (stickerAdapter != null && stickerRecycler != null) {
          if (stickerList != null && stickerList.size() > 0) {
            if (!isStickerListVisible()) {
              showStickerPanel(true);
            }

            if (stickerRecycler.getAdapter() != stickerAdapter) {
              stickerRecycler.setAdapter(stickerAdapter);
            }

            int selectedIndex = StickerManager.getSelectedIndex();
            if (StickerManager.getSelectedIndex() < 0) {
              selectedIndex = 0;
            }
            stickerAdapter.setSticker(stickerList.get(selectedIndex));
            stickerAdapter.notifyDataSetChanged();

            if (packAdapter != null) {
              packAdapter.setSelectedPosition(selectedIndex + packAdapter.getOffset());
              packAdapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }

  @Override
  protected void onShowPanel() {
    super.onShowPanel();
    if (stickerLayout != null) {
      applyTheme(whiteTheme);
      stickerLayout.setTranslationY(enterOffset);
      // setListener(null) keeps a listener left by hideWithAnimation on this view's animator from
      // firing during the slide-in.
      stickerLayout.animate().translationY(0).setDuration(300).setListener(null).start();
    }
  }

  @Override
  protected void onAlphaButtonClick() {
    super.onAlphaButtonClick();
    if (alphaBar != null) {
      if (isStickerListVisible()) {
        showStickerPanel(false);
      }
      if (isLockVisible()) {
        setLockVisible(false);
      }
      setAlphaBarVisible(!isAlphaBarVisible());
    }
  }

  @Override
  protected void onStickerSelected() {
    super.onStickerSelected();
    if (alphaBar != null) {
      // Inverse of the slider mapping: a current alpha of 127 gives 127 / 255 * 100 = 49.8, shown
      // as 49.
      alphaBar.setValue((int) ((stickerView.getCurAlpha() / 255f) * 100));
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    boolean unlocked = false;
    if (requestCode == 8773) {
      unlocked = isPackageInstalled(getActivity(), "com.jpbrothers.android.sticker.pack1");
    } else if (requestCode == 8774) {
      unlocked = isPackageInstalled(getActivity(), "com.jpbrothers.android.sticker.pack2");
    } else if (requestCode == 8775) {
      unlocked = isPackageInstalled(getActivity(), "com.jpbrothers.android.sticker.pack3");
    }

    if (unlocked) {
      if (packAdapter != null) {
        packAdapter.setSelectedPosition(-1);
      }
      if (isLockVisible()) {
        setLockVisible(false);
      }
    }
  }

  @Override
  public boolean onBackPressed() {
    if (isLockVisible()) {
      setLockVisible(false);
      return true;
    } else if (isStickerListVisible()) {
      showStickerPanel(false);
      return true;
    } else if (isAlphaBarVisible()) {
      alphaBar.setVisibility(View.GONE);
      return true;
    } else {
      return super.onBackPressed();
    }
  }

  /**
   * Points the grid at the asset adapter with the current asset list, opens the grid, and drops
   * the lock; it does nothing if the asset adapter was never built.
   */
  private void showAssetStickers() {
    if (assetAdapter == null) {
      return;
    }

    if (stickerRecycler != null) {
      if (stickerRecycler.getAdapter() != assetAdapter) {
        stickerRecycler.setAdapter(assetAdapter);
      }
    }

    assetAdapter.setAssets(assetStickers);
    assetAdapter.notifyDataSetChanged();

    if (!isStickerListVisible()) {
      showStickerPanel(true);
    }
    if (isLockVisible()) {
      setLockVisible(false);
    }
  }

  /**
   * Hides the slider and the lock, then shows this pack in the grid; scrollToPosition(0) starts
   * the new pack at its first sticker rather than at the previous scroll offset.
   */
  private void applyStickerSelection(StickerPack item) {
    if (stickerAdapter == null) {
      return;
    }

    if (isAlphaBarVisible()) {
      setAlphaBarVisible(false);
    }
    if (isLockVisible()) {
      setLockVisible(false);
    }

    if (stickerRecycler != null) {
      if (stickerRecycler.getAdapter() != stickerAdapter) {
        stickerRecycler.setAdapter(stickerAdapter);
      }
      stickerRecycler.scrollToPosition(0);
    }

    stickerAdapter.setSticker(item);
    stickerAdapter.notifyDataSetChanged();

    if (!isStickerListVisible()) {
      showStickerPanel(true);
    }
  }

  /**
   * Empty names and clicks during a lock fade are ignored. The grid always closes; the lock with
   * this pack's preview is raised only when its app is not installed.
   */
  private void selectPack(String packName) {
    if (packName == null || packName.isEmpty() || isLockAnimating) {
      return;
    }
    if (isStickerListVisible()) {
      showStickerPanel(false);
    }

    if (!isPackageInstalled(getActivity(), packName)) {
      bindUnlockButton(packName);
      if (!isLockVisible()) {
        setLockVisible(true);
      }
    }
  }

  @Override
  protected boolean addAssetSticker(String item) {
    if (!super.addAssetSticker(item)) {
      Resources res = getResources();
      int resId = getStickerResId(getActivity(), item);
      Bitmap transIcon = BitmapFactory.decodeResource(res, resId);
      addStickerBitmap(transIcon, item);
      showStickerPanel(false);
      return true;
    } else {
      return false;
    }
  }

  @Override
  protected void onStickerUpdated() {
    super.onStickerUpdated();
  }

  @Override
  protected boolean addPackageSticker(String packageName, String item) {
    if (!super.addPackageSticker(packageName, item)) {
      try {
        Resources resources = getActivity().getPackageManager().getResourcesForApplication(packageName);
        int id = resources.getIdentifier(item, "drawable", packageName);
        Bitmap transIcon = BitmapFactory.decodeResource(resources, id);
        addPackageStickerBitmap(transIcon, packageName, item);
        showStickerPanel(false);
      } catch (PackageManager.NameNotFoundException e) {
        Logger.error("robin sticker click ex itme e : " + e);
        e.printStackTrace();
      }
    }

    return false;
  }

  @Override
  protected void onStickerListUpdated() {
    super.onStickerListUpdated();
    if (packAdapter != null) {
      packAdapter.notifyDataSetChanged();
    }
  }

  @Override
  protected void onPackItemChanged(int position) {
    // The base passes a pack index; with an adapter offset of 1, pack 0 redraws strip item 1.
    super.onPackItemChanged(position);
    if (packAdapter != null) {
      packAdapter.notifyItemChanged(position + packAdapter.getOffset());
    }
  }

  @Override
  protected void scrollPackListTo(int position) {
    // The position is handed to the strip unchanged, without the adapter offset.
    super.scrollPackListTo(position);
    if (packRecycler != null) {
      packRecycler.smoothScrollToPosition(position);
    }
  }

  @Override
  protected void clearPanels() {
    super.clearPanels();
    if (isAlphaBarVisible()) {
      setAlphaBarVisible(false);
    }
    if (isStickerListVisible()) {
      showStickerPanel(false);
    }
    if (hasSelectedSticker() && stickerView != null) {
      stickerView.clearSelection();
    }
    if (isLockVisible()) {
      setLockVisible(false);
    }

    if (packAdapter != null) {
      packAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Showing sets the views VISIBLE at once. Hiding leaves them VISIBLE until the 300 ms fade ends,
   * so isStickerListVisible stays true during that time. Hiding also clears the strip highlight at
   * once.
   */
  public void showStickerPanel(boolean isShow) {
    if (stickerRecycler == null || shadowView == null) {
      return;
    }
    stickerRecycler.clearAnimation();
    shadowView.clearAnimation();
    if (isShow) {
      shadowView.setVisibility(View.VISIBLE);
      // setListener(null) stops a hide listener, which sets the view GONE, from staying attached
      // to this fade-in.
      shadowView.animate().alpha(1.0F).setDuration(400).setListener(null).start();

      stickerRecycler.setVisibility(View.VISIBLE);
      // The button's bottom margin depends on the grid's height, which is known only after layout,
      // so a global layout listener waits for it.
      if (!listenerAdded) {
        stickerRecycler.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                // Place the switch button just above the sticker list once its height is known
                if (switchCamButton != null) {
                  ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)
                      switchCamButton.getLayoutParams();
                  lp.rightMargin = screenLayoutManager.scaleInt(15);
                  // If the grid is 400 px tall and scaleInt(12) returns 18, the button sits 418 px
                  // above the bottom.
                  lp.bottomMargin = stickerRecycler.getHeight() + screenLayoutManager.scaleInt(12);
                  switchCamButton.setLayoutParams(lp);
                }

                listenerAdded = true;
                // The non-deprecated removal method exists from API 16; older releases need the
                // older spelling.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                  stickerRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                  stickerRecycler.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
              }
            });
      }
      stickerRecycler.animate().alpha(1.0F).setDuration(300).setListener(null).start();
      if (switchCamButton != null) {
        // Only a GONE button is faded in, so repeated shows do not restart its fade.
        if (switchCamButton.getVisibility() == View.GONE) {
          switchCamButton.setVisibility(View.VISIBLE);
          switchCamButton.animate().alpha(1.0F).setDuration(300).setListener(null).start();
        }
      }
    } else {
      shadowView.animate().alpha(0.0F).setDuration(300).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          super.onAnimationEnd(animation);
          shadowView.setVisibility(View.GONE);
        }
      }).start();

      stickerRecycler.animate().alpha(0.0F).setDuration(300).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          super.onAnimationEnd(animation);
          stickerRecycler.setVisibility(View.GONE);
        }
      }).start();
      if (switchCamButton != null) {
        if (switchCamButton.getVisibility() == View.VISIBLE) {
          switchCamButton.animate().alpha(0.0F).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
              super.onAnimationEnd(animation);
              switchCamButton.setVisibility(View.GONE);
            }
          }).start();
        }
      }

      if (packAdapter != null) {
        packAdapter.setSelectedPosition(-1);
      }
    }
  }

  /**
   * The preview image and digit come from the last character of the pack name; other endings leave
   * the digit empty and the image unchanged. The digit replaces every "?" in the download text.
   * Tapping the text opens the store page if the pack is still missing, and otherwise closes the
   * lock.
   */
  private void bindUnlockButton(final String packName) {
    String number = "";
    if (packName.endsWith("1")) {
      number = "1";
      if (lockIcon != null) {
        lockIcon.setImageResource(R.drawable.img_pack1_ex);
      }
    } else if (packName.endsWith("2")) {
      number = "2";
      if (lockIcon != null) {
        lockIcon.setImageResource(R.drawable.img_pack2_ex);
      }
    } else if (packName.endsWith("3")) {
      number = "3";
      if (lockIcon != null) {
        lockIcon.setImageResource(R.drawable.img_pack3_ex);
      }
    }

    if (lockText != null) {
      String temp = getActivity().getResources().getString(R.string.sticker_download).replace("?", number);
      lockText.setText(temp);
      lockText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (!isPackageInstalled(getActivity(), packName)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packName));
            if (packName.endsWith("1")) {
              // These request codes are the ones onActivityResult checks to re-test the
              // installation.
              startActivityForResult(intent, 8773);
            } else if (packName.endsWith("2")) {
              startActivityForResult(intent, 8774);
            } else if (packName.endsWith("3")) {
              startActivityForResult(intent, 8775);
            }
          } else {
            if (isLockVisible()) {
              setLockVisible(false);
            }
          }
        }
      });
    }
  }

  /**
   * Both directions set VISIBLE and a starting alpha explicitly, so a fade starts from a known
   * state even mid-animation. Hiding sets GONE only when its fade ends, so isLockVisible stays
   * true meanwhile. Hiding also clears the strip highlight immediately.
   */
  private void setLockVisible(boolean isVisible) {
    if (isVisible) {
      if (lockLayout != null) {
        isLockAnimating = true;
        lockLayout.setVisibility(View.VISIBLE);
        lockLayout.setAlpha(0f);
        lockLayout.clearAnimation();
        lockLayout.animate().alpha(1.0F).setDuration(300).setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            isLockAnimating = false;
          }
        }).start();
      }
    } else {
      if (lockLayout != null) {
        isLockAnimating = true;
        lockLayout.setVisibility(View.VISIBLE);
        lockLayout.setAlpha(1f);
        lockLayout.clearAnimation();
        lockLayout.animate().alpha(0.0F).setDuration(300).setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            if (lockLayout != null) {
              lockLayout.setVisibility(View.GONE);
            }
            isLockAnimating = false;
          }
        }).start();
      }

      if (packAdapter != null) {
        packAdapter.setSelectedPosition(-1);
      }
    }
  }

  @Override
  public boolean onCloseRequest() {
    if (isAlphaBarVisible()) {
      setAlphaBarVisible(false);
      return true;
    } else if (isLockVisible()) {
      setLockVisible(false);
      return true;
    } else if (isStickerListVisible()) {
      showStickerPanel(false);
      return true;
    } else {
      return super.onCloseRequest();
    }
  }

  /**
   * Has no null check; every caller here either checks alphaBar itself or hides it only after
   * isAlphaBarVisible returned true.
   */
  private void setAlphaBarVisible(boolean isVisible) {
    if (isVisible) {
      alphaBar.setVisibility(View.VISIBLE);
    } else {
      alphaBar.setVisibility(View.GONE);
    }
  }

  /**
   * These checks read the view's visibility, so a layer that is fading out still counts as
   * visible.
   */
  public boolean isStickerListVisible() {
    return (stickerRecycler != null && stickerRecycler.getVisibility() == View.VISIBLE);
  }

  public boolean isLockVisible() {
    return (lockLayout != null && lockLayout.getVisibility() == View.VISIBLE);
  }

  public boolean isAlphaBarVisible() {
    return (alphaBar != null && alphaBar.getVisibility() == View.VISIBLE);
  }

  /**
   * topView is inherited and never set in this class.
   */
  public boolean isTopViewVisible() {
    return (topView != null && topView.getVisibility() == View.VISIBLE);
  }

  @Override
  public void hideWithAnimation() {
    if (stickerLayout != null) {
      stickerLayout.animate().translationY(exitOffset).setDuration(300).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationCancel(Animator animation) {
          super.onAnimationCancel(animation);
          finishAnimation(animation);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          super.onAnimationEnd(animation);
          finishAnimation(animation);
        }

        @Override
        public void onAnimationStart(Animator animation) {
          super.onAnimationStart(animation);
          if (stickerView != null) {
            stickerView.hideControls();
          }
          if (panelListener != null) {
            panelListener.onHideAnimationStart();
          }
        }

        private void finishAnimation(Animator animation) {
          if (panelListener != null) {
            panelListener.onHideAnimationEnd();
          }
          animation.removeAllListeners();
        }
      }).start();

    }
    super.hideWithAnimation();
  }

  @Override
  public void hidePanel() {
    if (stickerLayout != null) {
      stickerLayout.animate().translationY(exitOffset).setDuration(300).start();
      if (panelListener != null) {
        panelListener.onHidden();
      }
    }
    super.hidePanel();
  }

  /**
   * Only stores the flag; it takes effect at the next applyTheme, which onShowPanel calls.
   */
  public void setWhiteTheme(boolean isWhiteTheme) {
    this.whiteTheme = isWhiteTheme;
  }

  private void setSelectFirstItem(boolean select) {
    selectFirstItem = select;
  }

  /**
   * A white theme gets grey slider colours and translucent light backgrounds; otherwise the slider
   * is white on translucent black. Only strip item 0 is redrawn, for the theme flag passed to the
   * pack adapter.
   */
  public void applyTheme(boolean isWhiteTheme) {
    if (isWhiteTheme) {
      applyAlphaBarColors(false);
      if (packAdapter != null) {
        packAdapter.setWhiteTheme(true);
        packAdapter.notifyItemChanged(0);
      }
      if (softkeyView != null) {
        softkeyView.setBackgroundColor(0x80ffffff);
      }
      if (packRecycler != null) {
        packRecycler.setBackgroundColor(0x80ffffff);
      }
      if (stickerRecycler != null) {
        stickerRecycler.setBackgroundColor(0x70dfdfdf);
      }
    } else {
      applyAlphaBarColors(true);
      if (packAdapter != null) {
        packAdapter.setWhiteTheme(false);
        packAdapter.notifyItemChanged(0);
      }
      if (softkeyView != null) {
        softkeyView.setBackgroundColor(0x80000000);
      }
      if (packRecycler != null) {
        packRecycler.setBackgroundColor(0x80000000);
      }
      if (stickerRecycler != null) {
        stickerRecycler.setBackgroundColor(0x70000000);
      }
    }
  }

  /**
   * When dark is true, the range turns white and the thumb and peek lose any tint. Otherwise both
   * are tinted grey with SRC_ATOP, which keeps their shape and replaces their colour. invalidate
   * redraws the bar with the new tint.
   */
  private void applyAlphaBarColors(boolean dark) {
    if (alphaBar != null) {
      Drawable thumb = alphaBar.getThumb();
      Drawable peek = alphaBar.getPeekDrawable();

      if (dark) {
        alphaBar.setBackgroundColor(0x77ffffff);
        alphaBar.setRangeColor(0xffffffff);
        if (thumb != null) {
          thumb.clearColorFilter();
        }
        if (peek != null) {
          peek.clearColorFilter();
        }
      } else {
        alphaBar.setBackgroundColor(0x4d454545);
        alphaBar.setRangeColor(0xff454545);
        if (thumb != null) {
          thumb.setColorFilter(0xff454545, PorterDuff.Mode.SRC_ATOP);
        }
        if (peek != null) {
          peek.setColorFilter(0xff454545, PorterDuff.Mode.SRC_ATOP);
        }
      }
      alphaBar.invalidate();
    }
  }

  @Override
  protected void onClickView(View v) {
    super.onClickView(v);
    if (v.getId() == R.id.btn_switch_cam) {
      if (switchListener != null) {
        switchListener.onSwitchCam();
      }
    }
  }

  /// / ---------- external interface ---------- ///

  public void showFragment() {
    // Uses the parent fragment's child manager when nested and the activity's manager otherwise,
    // committing synchronously. Any exception, such as a commit after state was saved, is only
    // printed.
    try {
      if (getParentFragment() != null) {
        getParentFragment().getChildFragmentManager()
            .beginTransaction()
            .show(this)
            .commitNow();
      } else {
        getActivity().getSupportFragmentManager()
            .beginTransaction()
            .show(this)
            .commitNow();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void hideFragment() {
    // Same manager choice and synchronous commit as showFragment, but hides the fragment.
    try {
      if (getParentFragment() != null) {
        getParentFragment().getChildFragmentManager()
            .beginTransaction()
            .hide(this)
            .commitNow();
      } else {
        getActivity().getSupportFragmentManager()
            .beginTransaction()
            .hide(this)
            .commitNow();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * One listener is held; a later call replaces it, and null makes the switch button do nothing
   * beyond the base click handling.
   */
  public void setSwitchCamListener(SwitchCamListener listener) {
    switchListener = listener;
  }

  /**
   * Receives taps on the camera switch button shown beside the sticker grid.
   */
  public interface SwitchCamListener {

    void onSwitchCam();
  }
}
