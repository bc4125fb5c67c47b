/*
 * Sticker-editing panel built on a base sticker fragment. It loads the default sticker packs into
 * a horizontal pack strip, and fills a four-column grid with either the local asset stickers or
 * the stickers of the chosen pack. Picking a grid item decodes a bitmap, from this app's resources
 * or from another installed package's resources, and passes it to the base class, then hides the
 * grid. A pack whose package is not installed shows a lock overlay whose text opens a store page;
 * the activity result rechecks installation. The grid, alpha seekbar and lock overlay are
 * sub-panels that back and close requests dismiss one layer at a time, while the whole panel
 * slides in and out by Y translation.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.sticker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.jpbrothers.android.sticker.base.StickerFragment;
import com.jpbrothers.android.sticker.manager.StickerManager;
import com.jpbrothers.android.sticker.model.StickerPack;
import com.jpbrothers.base.ui.NumberSeekbar;
import com.jpbrothers.base.ui.StartPointSeekBar;
import com.jpbrothers.base.util.FontUtils;
import com.jpbrothers.base.util.log.Logger;

/**
 * Several fields used here (stickerView, assetStickers, toastView, contentLayout, panelListener)
 * are inherited from StickerFragment and are read without being assigned in this class.
 */
public class FragmentStickerEdit extends StickerFragment {

	private View dummySoftkey;

	private ConstraintLayout stickerLayout;
	private RecyclerView packList;
	private RecyclerView stickerList;
	private View shadowView;
	private NumberSeekbar alphaSeekbar;

	private ConstraintLayout lockLayout;
	private TextView lockText;
	private ImageView lockIcon;

	/**
	 * Set true for the 300 ms lock fade in either direction and reset in the animation end
	 * listener; handlePackageClick drops pack clicks while it is set.
	 */
	private boolean lockAnimating = false;

	private StickerPackAdapter packAdapter;
	private StickerAdapter stickerAdapter;
	private AssetStickerAdapter localStickerAdapter;
	/**
	 * Filled once in initialize from StickerManager.getDefaultStickers, and the same list object
	 * is handed to packAdapter.
	 */
	private java.util.ArrayList<StickerPack> stickerPackages;

	/**
	 * Y translation the panel slides in from in onShowPanel, and the hide target when the grid is
	 * visible. For a screen width of 1080, a packListHeight of 150 and a softKeyHeight of 120 it
	 * is 648 + 150 + 120 = 918 px.
	 */
	private int hiddenOffsetY;
	private int shownOffsetY;

	private ScreenLayoutManager displayHelper;

	private RecyclerView.LayoutManager packLayoutManager = new LinearLayoutManager(
			getActivity(), RecyclerView.HORIZONTAL, false) {
	};
	private RecyclerView.LayoutManager stickerLayoutManager = new GridLayoutManager(
			getActivity(), 4) {
	};

	/**
	 * initialize runs here, before onCreateView, so every adapter exists by the time initViews
	 * attaches them to the lists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
							 @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sticker, container,
				false);
		initViews(view);
		return view;
	}

	@Override
	protected void initialize() {
		super.initialize();
		// Loading completes through the listener; on success all three adapters are refreshed, so
		// the strip and whichever grid adapter is attached show the loaded packs.
		StickerManager.loadDefaults(getContext(),
				new StickerManager.OnLoadListener() {
					@Override
					public void onDefaultComplete() {
						packAdapter.notifyDataSetChanged();
						stickerAdapter.notifyDataSetChanged();
						localStickerAdapter.notifyDataSetChanged();
					}

					@Override
					public void onDefaultError(String error) {
						Logger.e("mira sticker error : "
								+ error);
					}
				});

		stickerPackages = StickerManager.getDefaultStickers();
		packAdapter = new StickerPackAdapter(stickerPackages, assetStickers);
		// The local tab sits as a header ahead of the packages. Package index i is adapter
		// position getOffset() + i, as used in onViewCreated and onPackItemChanged.
		packAdapter.setShowLocalTab(true);
		packAdapter
				.setOnPackClickListener(new StickerPackAdapter.OnPackClickListener() {
					// Each branch handles one kind of strip item (the local tab, a bundled pack,
					// an external package pack) and also marks the clicked adapter position as
					// selected.
					@Override
					public void onDefaultPackClick(int pos) {
						showLocalStickers();
						if (packAdapter != null) {
							packAdapter.setSelectedPosition(pos);
						}
					}

					@Override
					public void onStickerClick(StickerPack sticker,
							int pos) {
						showSticker(sticker);
						if (packAdapter != null) {
							packAdapter.setSelectedPosition(pos);
						}
					}

					@Override
					public void onPackClick(String packageName,
							int pos) {
						handlePackageClick(packageName);
						if (packAdapter != null) {
							packAdapter.setSelectedPosition(pos);
						}
					}
				});

		stickerAdapter = new StickerAdapter();
		// Both grid adapters route clicks to the same two methods: a package plus item name goes
		// to addPackageSticker, and a single name goes to addAssetSticker.
		stickerAdapter
				.setOnStickerClickListener(new StickerAdapter.OnStickerClickListener() {
					@Override
					public void onAssetStickerClick(String pkg,
							String itemName) {
						FragmentStickerEdit.this.addPackageSticker(pkg,
								itemName);
					}

					@Override
					public void onStickerPathClick(String parent) {
						FragmentStickerEdit.this.addAssetSticker(parent);
					}
				});

		localStickerAdapter = new AssetStickerAdapter();
		localStickerAdapter
				.setOnAssetClickListener(new AssetStickerAdapter.OnAssetClickListener() {
					@Override
					public void onAssetStickerClick(String  pkg, String itemName) {
						FragmentStickerEdit.this.addPackageSticker(pkg, itemName);
					}

					@Override
					public void onStickerPathClick(String fileName) {
						FragmentStickerEdit.this.addAssetSticker(fileName);
					}
				});

		displayHelper = ScreenLayoutManager.getInstance(getActivity());
		// Multiplying by 0.6 of the screen width matches the lock icon and lock text sizing in
		// adjustLayoutSizes; the int cast truncates toward zero.
		hiddenOffsetY = (int) (CameraConfig.screenSize.x * 0.6f + CameraConfig.packListHeight + CameraConfig.softKeyHeight);
		// Used by hideWithAnimation() when the sticker list is not visible.
		shownOffsetY = (int) (CameraConfig.packListHeight + CameraConfig.softKeyHeight);
	}

	@Override
	protected void initViews(View root) {
		super.initViews(root);
		dummySoftkey = root.findViewById(R.id.dummy_softkey);
		toastView = (TextView) root.findViewById(R.id.tv_toast);
		// Toast height comes from CameraConfig instead of the layout file.
		toastView.getLayoutParams().height = (int) CameraConfig.toastHeight;

		stickerLayout = (ConstraintLayout) root.findViewById(R.id.ly_sticker);
		shadowView = stickerLayout.findViewById(R.id.view_shadow);

		packList = (RecyclerView) stickerLayout.findViewById(R.id.rv_package_list);
		packList.setLayoutManager(packLayoutManager);
		packList.setAdapter(packAdapter);

		stickerList = (RecyclerView) stickerLayout.findViewById(R.id.rv_sticker_list);
		stickerList.setLayoutManager(stickerLayoutManager);
		// The grid starts with stickerAdapter; onViewCreated and showLocalStickers swap in
		// localStickerAdapter when local stickers are shown.
		stickerList.setAdapter(stickerAdapter);

		alphaSeekbar = (NumberSeekbar) stickerLayout.findViewById(R.id.sb_alpha);
		// The seekbar works in percent, so 100 means fully opaque.
		alphaSeekbar.setValue(100.f);
		alphaSeekbar.setTypeface(FontUtils.getTypeface(getContext()));
		alphaSeekbar.setFontSize(40.f);
		alphaSeekbar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.draw_sb_thumb));
		// This later call replaces the font size of 40 set above with the screen-scaled size for
		// 11.
		alphaSeekbar.setFontSize(displayHelper.getScaledSize(11.f));
		alphaSeekbar.setSuffix("%");
		alphaSeekbar.setMagnetic(false);
		alphaSeekbar.setRangeColor(Color.WHITE);
		alphaSeekbar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(StartPointSeekBar seekBar,
					double progress) {
				if (stickerView != null) {
					// percent value mapped to 0..255 alpha
					stickerView
							.setAlphaImage((int) (255 * progress / 100));
				}
			}

			@Override
			public void onStartTrackingTouch(StartPointSeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(StartPointSeekBar seekBar) {
			}
		});

		lockLayout = (ConstraintLayout) stickerLayout.findViewById(R.id.ly_lock);
		lockText = (TextView) lockLayout.findViewById(R.id.tv_lock);
		lockIcon = (ImageView) lockLayout.findViewById(R.id.iv_lock);
	}

	/**
	 * Sizes the panel from CameraConfig once the views exist. For a 1080 px wide screen the lock
	 * text gets 1080 * 0.6 * 0.3 = 194 px of height and the lock icon gets 1080 * 0.595 = 642 px.
	 */
	private void adjustLayoutSizes() {

		if (dummySoftkey != null) {
			// The dummy soft-key view is collapsed; the pack list reserves that space through its
			// bottom margins instead.
			dummySoftkey.getLayoutParams().height = 0;
		}

		if (packList != null) {
			ConstraintLayout.LayoutParams param = ((ConstraintLayout.LayoutParams) packList
					.getLayoutParams());
			// Clearing the ratio lets the fixed pixel height below apply instead of a ratio from
			// the layout, and goneBottomMargin keeps the same margin when the view it is
			// constrained to is gone.
			param.dimensionRatio = null;
			param.height = (int) CameraConfig.packListHeight;
			param.bottomMargin = CameraConfig.softKeyHeight;
			param.goneBottomMargin = CameraConfig.softKeyHeight;
			packList.setLayoutParams(param);
			packList.setBackgroundColor(0xffffffff);
		}
		if (stickerList != null) {
			stickerList.setBackgroundColor(0x70DFDFDF);
		}

		if (lockText != null) {
			lockText.getLayoutParams().height = (int) (CameraConfig.screenSize.x
					* 0.6f * 0.3f);
		}

		if (lockIcon != null) {
			lockIcon.getLayoutParams().height = (int) (CameraConfig.screenSize.x
					* 0.595f);
		}
	}

	/**
	 * Picks the initial grid. If there are local asset stickers, the local adapter is shown and
	 * strip position 0 (the local tab) is selected. Otherwise the pack at
	 * StickerManager.getSelectedIndex() is shown; a negative index such as -1 falls back to pack
	 * 0, which sits at strip position getOffset() + 0.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		adjustLayoutSizes();

		if (assetStickers != null && assetStickers.size() > 0) {
			if (localStickerAdapter != null && stickerList != null) {
				if (!isStickerListVisible()) {
					setStickerListVisible(true);
				}

				RecyclerView.Adapter adapter = stickerList.getAdapter();
				if (adapter != localStickerAdapter) {
					stickerList.setAdapter(localStickerAdapter);
				}

				localStickerAdapter.setAssets(assetStickers);
				localStickerAdapter.notifyDataSetChanged();
				if (packAdapter != null) {
					packAdapter.setSelectedPosition(0);
					packAdapter.notifyDataSetChanged();
				}
			}
		} else if (stickerAdapter != null && stickerList != null) {
			// With no local stickers and no packs the method returns here, which also skips the
			// content slide-in below.
			if (stickerPackages == null || stickerPackages.size() <= 0)
				return;
			if (!isStickerListVisible()) {
				setStickerListVisible(true);
			}
			RecyclerView.Adapter adapter = stickerList.getAdapter();
			if (adapter != stickerAdapter) {
				stickerList.setAdapter(stickerAdapter);
			}
			int defalutStickerPos = StickerManager.getSelectedIndex();
			if (StickerManager.getSelectedIndex() < 0) {
				defalutStickerPos = 0;
			}
			stickerAdapter.setSticker(stickerPackages
					.get(defalutStickerPos));
			stickerAdapter.notifyDataSetChanged();
			if (packAdapter != null) {
				packAdapter.setSelectedPosition(packAdapter.getOffset()
						+ defalutStickerPos);
				packAdapter.notifyDataSetChanged();
			}
		}

		// The content starts one screen height below its resting place and slides up to 0 over 200
		// ms.
		if (contentLayout != null) {
			contentLayout.setTranslationY(CameraConfig.screenSize.y);
			contentLayout.animate().translationY(0).setDuration(200).start();
		}
	}

	/**
	 * The request codes 8773, 8774 and 8775 pair with the packages ending in 1, 2 and 3, as
	 * started from the lock text in updateLockView. The result code is ignored and installation is
	 * checked again instead. Once the package is installed, the strip selection is cleared and the
	 * lock overlay is hidden.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		boolean verified = false;
		if (requestCode == 8773) {
			if (isPackageInstalled(getActivity(),
					"com.jpbrothers.android.sticker.pack1")) {
				verified = true;
			}
		} else if (requestCode == 8774) {
			if (isPackageInstalled(getActivity(),
					"com.jpbrothers.android.sticker.pack2")) {
				verified = true;
			}
		} else if (requestCode == 8775) {
			if (isPackageInstalled(getActivity(),
					"com.jpbrothers.android.sticker.pack3")) {
				verified = true;
			}
		}
		if (verified) {
			if (packAdapter != null) {
				packAdapter.setSelectedPosition(-1);
			}
			if (isLockVisible()) {
				setLockVisible(false);
			}
		}
	}

	/**
	 * Switches the bottom area to the alpha seekbar by first hiding the grid and the lock overlay.
	 */
	@Override
	protected void onAlphaButtonClick() {
		super.onAlphaButtonClick();
		if (alphaSeekbar != null) {
			if (isStickerListVisible()) {
				setStickerListVisible(false);
			}
			if (isLockVisible()) {
				setLockVisible(false);
			}
			setSeekbarVisible(true);
		}
	}

	/**
	 * Syncs the seekbar to the selected sticker's alpha, the reverse of the seekbar listener's
	 * mapping: an alpha of 128 gives 128 / 255 * 100 = 50.19, which is cast to 50.
	 */
	@Override
	protected void onStickerSelected() {
		super.onStickerSelected();
		if (alphaSeekbar != null) {
			alphaSeekbar
					.setValue((int) ((stickerView.getCurAlpha() / 255f) * 100));
		}
	}

	/**
	 * Closes one layer per press, in this order: lock, grid, seekbar, then the whole panel. It
	 * returns false only when none of these is visible and the fragment itself is not visible,
	 * leaving the press to the caller.
	 */
	@Override
	public boolean onBackPressed() {
		if (isLockVisible()) {
			setLockVisible(false);
		} else if (isStickerListVisible()) {
			setStickerListVisible(false);
		} else if (isSeekbarVisible()) {
			alphaSeekbar.setVisibility(View.GONE);
		} else if (isVisible()) {
			hideWithAnimation();
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Attaches the local adapter only when needed and reloads it with the current assetStickers
	 * before the grid is shown.
	 */
	private void showLocalStickers() {
		if (localStickerAdapter == null) {
			return;
		}

		if (stickerList != null) {
			RecyclerView.Adapter adapter = stickerList.getAdapter();
			if (adapter != localStickerAdapter) {
				stickerList.setAdapter(localStickerAdapter);
			}
		}

		localStickerAdapter.setAssets(assetStickers);
		localStickerAdapter.notifyDataSetChanged();

		if (!isStickerListVisible()) {
			setStickerListVisible(true);
		}
		if (isLockVisible()) {
			setLockVisible(false);
		}
	}

	/**
	 * Hides the seekbar and lock, points the grid at stickerAdapter, loads the given pack into it
	 * and then makes sure the grid is visible.
	 */
	private void showSticker(final StickerPack sticker) {
		if (stickerAdapter == null) {
			return;
		}

		if (isSeekbarVisible()) {
			setSeekbarVisible(false);
		}
		if (isLockVisible()) {
			setLockVisible(false);
		}

		if (stickerList != null) {
			RecyclerView.Adapter adapter = stickerList.getAdapter();
			if (adapter != stickerAdapter) {
				stickerList.setAdapter(stickerAdapter);
			}
		}
		stickerAdapter.setSticker(sticker);
		stickerAdapter.notifyDataSetChanged();

		if (!isStickerListVisible()) {
			setStickerListVisible(true);
		}
	}

	/**
	 * Ignores null or empty names and clicks made during a lock fade. The grid is always hidden;
	 * the lock overlay is shown only when the package is not installed, so an installed package
	 * leaves both hidden.
	 */
	private void handlePackageClick(final String packageName) {
		if (packageName == null || packageName.isEmpty()) {
			return;
		}

		if (lockAnimating) {
			return;
		}

		if (isStickerListVisible()) {
			setStickerListVisible(false);
		}

		if (!isPackageInstalled(getActivity(), packageName)) {
			updateLockView(packageName);
			if (!isLockVisible()) {
				setLockVisible(true);
			}
		}
	}

	/**
	 * Falls back to this app's own drawables only when the base class returns false. In that case
	 * it adds the decoded bitmap, hides the grid and returns true; when the base class handles the
	 * name it returns false.
	 */
	@Override
	protected boolean addAssetSticker(String arg1) {
		if (!super.addAssetSticker(arg1)) {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					getStickerResId(getActivity(), arg1));
			addStickerBitmap(bitmap, arg1);
			setStickerListVisible(false);
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected boolean addPackageSticker(String arg1, String arg2) {
		// The method returns false on every path, including after a sticker is added.
		if (!super.addPackageSticker(arg1, arg2)) {
			try {
				// getResourcesForApplication throws NameNotFoundException when the package is
				// absent; the sticker drawable is then looked up by name in that package's
				// resources.
				Resources resources = getActivity()
						.getPackageManager().getResourcesForApplication(
								arg1);
				Bitmap localBitmap = BitmapFactory.decodeResource(
						resources, resources.getIdentifier(arg2,
								"drawable", arg1));
				addPackageStickerBitmap(localBitmap, arg1, arg2);
				setStickerListVisible(false);
			} catch (PackageManager.NameNotFoundException e) {
				Logger.e("mira sticker click ex itme e : "
						+ e);
				e.printStackTrace();
			}
		} else {
			return false;
		}
		return false;
	}

	@Override
	protected void onShowPanel() {
		super.onShowPanel();
		if (stickerLayout != null) {
			stickerLayout.setTranslationY(hiddenOffsetY);
			stickerLayout.animate().translationY(0).setDuration(300).setListener(null).start();
		}
	}

	@Override
	protected void onStickerListUpdated() {
		super.onStickerListUpdated();
		if (packAdapter != null) {
			packAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPackItemChanged(int pos) {
		super.onPackItemChanged(pos);
		if (packAdapter != null) {
			packAdapter.notifyItemChanged(pos
					+ packAdapter.getOffset());
		}
	}

	@Override
	protected void scrollPackListTo(int pos) {
		super.scrollPackListTo(pos);
		if (packList != null) {
			packList.smoothScrollToPosition(pos);
		}
	}

	@Override
	protected void clearPanels() {
		super.clearPanels();

		if (isSeekbarVisible()) {
			setSeekbarVisible(false);
		}
		if (isStickerListVisible()) {
			setStickerListVisible(false);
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
	 * Fades the grid and its shadow over 200 ms. When hiding, GONE is set only in the end
	 * listener, so isStickerListVisible keeps returning true during the fade-out.
	 * setListener(null) on show stops an earlier hide listener from being reused. Hiding also
	 * clears the strip selection.
	 */
	private void setStickerListVisible(boolean visible) {
		if (stickerList == null || shadowView == null) {
			return;
		}
		stickerList.clearAnimation();
		shadowView.clearAnimation();
		if (visible) {
			shadowView.setVisibility(View.VISIBLE);
			shadowView.animate().alpha(1).setDuration(200).setListener(null)
					.start();
			stickerList.setVisibility(View.VISIBLE);
			stickerList.animate().alpha(1).setDuration(200).setListener(null)
					.start();
		} else {
			shadowView.animate().alpha(0).setDuration(200)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							shadowView.setVisibility(View.GONE);
						}
					}).start();
			stickerList.animate().alpha(0).setDuration(200)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							stickerList.setVisibility(View.GONE);
						}
					}).start();
			if (packAdapter != null) {
				packAdapter.setSelectedPosition(-1);
			}
		}
	}

	/**
	 * The last character of the package name picks the preview image and the number put in place
	 * of "?" in the download string. Any other ending leaves the number empty and the icon
	 * unchanged.
	 */
	private void updateLockView(final String packageName) {
		String packNum = "";
		if (packageName.endsWith("1")) {
			packNum = "1";
			if (lockIcon != null) {
				lockIcon.setImageResource(R.drawable.img_pack1_ex);
			}
		} else if (packageName.endsWith("2")) {
			packNum = "2";
			if (lockIcon != null) {
				lockIcon.setImageResource(R.drawable.img_pack2_ex);
			}
		} else if (packageName.endsWith("3")) {
			packNum = "3";
			if (lockIcon != null) {
				lockIcon.setImageResource(R.drawable.img_pack3_ex);
			}
		}
		if (lockText != null) {
			String lockMsg = getActivity().getResources().getString(
					R.string.sticker_download);
			lockMsg = lockMsg.replace("?", packNum);
			lockText.setText(lockMsg);
			// Installation is checked again when the text is clicked. A missing package opens a
			// store details page for it, with the request code matching its suffix; other suffixes
			// start nothing. An installed package just closes the lock.
			lockText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isPackageInstalled(getActivity(), packageName)) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id="
								+ packageName));
						if (packageName.endsWith("1")) {
							startActivityForResult(intent, 8773);
						} else if (packageName.endsWith("2")) {
							startActivityForResult(intent, 8774);
						} else if (packageName.endsWith("3")) {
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

	private boolean hasStickerEdit() {
		if (stickerView != null) {
			return stickerView.hasSelection();
		}
		return false;
	}

	private void clearStickerEdit() {
		if (stickerView != null) {
			stickerView.clearSelection();
		}
	}

	/**
	 * Like onBackPressed, it closes one layer per call, but it checks sticker selection first,
	 * then the seekbar, lock and grid, and otherwise hides the panel. It returns true on every
	 * path.
	 */
	@Override
	public boolean onCloseRequest() {
		if (hasStickerEdit()) {
			clearStickerEdit();
		} else if (isSeekbarVisible()) {
			setSeekbarVisible(false);
		} else if (isLockVisible()) {
			setLockVisible(false);
		} else if (isStickerListVisible()) {
			setStickerListVisible(false);
		} else {
			hideWithAnimation();
		}
		return true;
	}

	private void setSeekbarVisible(boolean visible) {
		if (visible) {
			// No null check, so alphaSeekbar must already be bound by initViews.
			alphaSeekbar.setVisibility(View.VISIBLE);
		} else {
			alphaSeekbar.setVisibility(View.GONE);
		}
	}

	/**
	 * Both directions start from a VISIBLE layout with a fixed starting alpha and fade over 300 ms
	 * while lockAnimating is held. On hide, GONE is applied only at the end, so isLockVisible
	 * stays true during the fade-out, and the strip selection is cleared.
	 */
	private void setLockVisible(boolean visible) {
		if (visible) {
			if (lockLayout != null) {
				lockAnimating = true;
				lockLayout.setVisibility(View.VISIBLE);
				lockLayout.setAlpha(0f);
				lockLayout.clearAnimation();
				lockLayout.animate().alpha(1f).setDuration(300)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								lockAnimating = false;
							}
						}).start();
			}
		} else {
			if (lockLayout != null) {
				lockAnimating = true;
				lockLayout.setVisibility(View.VISIBLE);
				lockLayout.setAlpha(1f);
				lockLayout.clearAnimation();
				lockLayout.animate().alpha(0f).setDuration(300)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								if (lockLayout != null) {
									lockLayout.setVisibility(View.GONE);
								}
								lockAnimating = false;
							}
						}).start();
			}
			if (packAdapter != null) {
				packAdapter.setSelectedPosition(-1);
			}
		}
	}

	/**
	 * These three checks read only View visibility, so a panel that is still fading out counts as
	 * visible.
	 */
	public boolean isStickerListVisible() {
		return (stickerList != null && stickerList.getVisibility() == View.VISIBLE);
	}

	public boolean isSeekbarVisible() {
		return (alphaSeekbar != null && alphaSeekbar.getVisibility() == View.VISIBLE);
	}

	public boolean isLockVisible() {
		return (lockLayout != null && lockLayout.getVisibility() == View.VISIBLE);
	}

	/**
	 * The panel slides by hiddenOffsetY when the grid is visible and by shownOffsetY otherwise.
	 * Sticker controls are hidden and the listener is told when the slide starts.
	 * super.hideWithAnimation runs right after the animation starts and does not wait for it to
	 * finish.
	 */
	@Override
	public void hideWithAnimation() {
		if (stickerLayout != null) {
			stickerLayout
					.animate()
					.translationY(
							isStickerListVisible() ? hiddenOffsetY
									: shownOffsetY)
					.setDuration(300)
					.setListener(new AnimatorListenerAdapter() {
						// Called from both cancel and end, so the panel listener learns that
						// hiding is finished either way.
						private void finishAnimation(Animator animation) {
							if (panelListener != null) {
								panelListener.onHideAnimationEnd();
							}
							animation.removeAllListeners();
						}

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
					}).start();
		}
		super.hideWithAnimation();
	}
}
