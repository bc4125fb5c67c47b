/*
 * Runs the home screen: it binds the shortcut buttons and their labels to a HomeListener, fills a
 * vertical list with items streamed from HomeAdLoader, and slots one feed ad into that list when
 * the ad placement is ready. Loading starts from onLayoutComplete, and showItems builds the
 * adapter once the stream completes. Ad insertion can be asked for before any list exists, either
 * from init or from an event bus subscription. The adPending flag holds that request until
 * showItems runs. The title frame holds either a curation child fragment or the offerwall store,
 * depending on CameraConfig.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.AdManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.TagMatcher;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.charge.OfferwallManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.home.item.AdItem;
import com.garreza.selfie.cameras20.s20camera.camera.s20.home.item.HomeItem;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.DownloadWithAdFragment;
import com.jpbrothers.base.ui.ScaleConstraintLayout;
import com.jpbrothers.base.ui.ScaleImageView;
import com.jpbrothers.base.util.EventBus;
import com.jpbrothers.base.util.FontUtils;
import com.jpbrothers.base.util.log.Logger;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import com.jpbrothers.base.ui.flexibleadapter.FlexibleAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Every user action is passed to the HomeListener as a callback; the fragment itself only decides
 * which callback to call and with which arguments.
 */
public class HomeUIFragment extends CandyFragment implements HomeScreen {

	public static String							TAG						= "HomeUIFragment";

	/**
	 * May stay null when neither newInstance nor onAttach supplies one, so every call through it
	 * is guarded.
	 */
	private HomeListener							listener;

	// Views
	private HomeScrollView							scrollView;
	private ConstraintLayout						mainLayout;
	private FrameLayout								titleFrame;
	private ScaleImageView							settingButton;
	private ConstraintLayout						mainButtonLayout;
	private ScaleImageView							galleryButton;
	private TextView								galleryText;
	private ScaleConstraintLayout					adButton;
	private ImageView								adImage;
	private ImageView								candyStoreNewImage;
	private LottieAnimationView						candyStoreAnimation;
	private TextView								adText;
	private ScaleImageView							filterButton;
	private TextView								filterText;
	private ScaleImageView							bodyButton;
	private TextView								bodyText;
	private ScaleImageView							beautyButton;
	private TextView								beautyText;
	private ScaleImageView							cameraButton;
	private TextView								cameraText;
	private RecyclerView							recyclerView;

	// recyclerView
	private FlexibleAdapter<HomeItem>				adapter;
	/**
	 * Built once and then cleared and refilled on each load, so findItemIndex sees only the latest
	 * load.
	 */
	private List<HomeItem>							items;

	//data
	private CompositeDisposable disposables = new CompositeDisposable();
	/**
	 * Used only when the camera is active, where it attaches the store UI to this fragment.
	 */
	private OfferwallManager candyChargeHelper = new OfferwallManager();


	// ad flag
	private boolean									adPending;

	/**
	 * The listener lives only in a field, so a fragment the system recreates starts without it;
	 * onAttach then falls back to the host activity.
	 */
	public static HomeUIFragment newInstance(HomeListener listener) {
		HomeUIFragment fragment = new HomeUIFragment();
		fragment.setListener(listener);
		return fragment;
	}

	public void setListener(HomeListener listener) {
		this.listener = listener;
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_home_ui;
	}

	/**
	 * Each icon and its text label register the same click handler, and onClickView maps both ids
	 * to one action, so tapping either does the same thing.
	 */
	@Override
	protected void findViews(View view) {
		scrollView = view.findViewById(R.id.main_scroll_view);
		mainLayout = view.findViewById(R.id.main_layout);
		titleFrame = view.findViewById(R.id.frame_title);
		settingButton = view.findViewById(R.id.btn_setting);
		settingButton.setOnClickListener(this);

		mainButtonLayout = view.findViewById(R.id.layout_main_button);
		galleryButton = view.findViewById(R.id.btn_gallery);
		galleryButton.setOnClickListener(this);
		galleryText = view.findViewById(R.id.tv_gallery);
		galleryText.setOnClickListener(this);
		galleryText.setTypeface(FontUtils.getTypeface(this.getContext()));

		filterButton = view.findViewById(R.id.btn_filter);
		filterButton.setOnClickListener(this);
		filterText = view.findViewById(R.id.tv_filter);
		filterText.setOnClickListener(this);
		filterText.setTypeface(FontUtils.getTypeface(this.getContext()));

		adButton = view.findViewById(R.id.btn_ad);
		adButton.setOnClickListener(this);
		adText = view.findViewById(R.id.tv_ad);
		adText.setOnClickListener(this);
		adText.setTypeface(FontUtils.getTypeface(this.getContext()));
		adImage = view.findViewById(R.id.iv_ad);

		// store flavour check: the "ldu" build shows settings in place of the ad button
		if ("playStore".equals("ldu")) {
			adImage.setImageResource(R.drawable.main_btn_setting_b);
			adText.setText(R.string.text_setting);
		}

		candyStoreAnimation = view.findViewById(R.id.iv_candy_store);
		candyStoreNewImage = view.findViewById(R.id.iv_candy_store_new);

		bodyButton = view.findViewById(R.id.btn_body);
		bodyButton.setOnClickListener(this);
		bodyText = view.findViewById(R.id.tv_body);
		bodyText.setOnClickListener(this);
		bodyText.setTypeface(FontUtils.getTypeface(this.getContext()));

		beautyButton = view.findViewById(R.id.btn_beauty);
		beautyButton.setOnClickListener(this);
		beautyText = view.findViewById(R.id.tv_beauty);
		beautyText.setOnClickListener(this);
		beautyText.setTypeface(FontUtils.getTypeface(this.getContext()));

		cameraButton = view.findViewById(R.id.btn_camera);
		cameraButton.setOnClickListener(this);

		cameraText = view.findViewById(R.id.tv_camera);
		cameraText.setOnClickListener(this);
		cameraText.setTypeface(FontUtils.getTypeface(this.getContext()));

		recyclerView = view.findViewById(R.id.recycler_view);
	}

	/**
	 * The event bus subscription goes into disposables and is cleared in onDestroy together with
	 * the list load.
	 */
	@Override
	protected void init() {

		//monitor ad availability
		disposables.add(EventBus.getInstance().subscribe(TagMatcher.class, this::onPlaceEvent));

		//initialize ad and upper curation
		if (AdManager.getInstance().isInitialized() && isFeedAdAvailable()) {
			// Runs only if the ad manager is ready and already has a feed view; otherwise the ad
			// waits for a matching place event.
			addAdItemIfReady();
		}
		setupTitleFragment();

		// With nested scrolling off, the list lays out inside the enclosing HomeScrollView and
		// scrolls with it rather than on its own.
		recyclerView.setNestedScrollingEnabled(false);
		LinearLayoutManager lLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(lLayoutManager);
	}

	/**
	 * Reacts only to the home feed placement; other tags are ignored.
	 */
	private void onPlaceEvent(TagMatcher tag) throws Exception {
		if (tag.matches("place_home_feed")) {
			addAdItemIfReady();
		}
	}

	private void setupTitleFragment() {
		// With the camera inactive the title frame shows the curation fragment; with it active the
		// ad image is swapped for the candy store animation and the store is attached instead.
		if (!CameraConfig.isCameraActive()) {
			adImage.setVisibility(View.VISIBLE);
			candyStoreNewImage.setVisibility(View.GONE);
			candyStoreAnimation.setVisibility(View.GONE);

			getChildFragmentManager()
					.beginTransaction()
					.replace(R.id.frame_title, HomeCurationFragment.newInstance(new HomeCurationFragment.HomeCurationListener() {
						@Override
						public void onItemSelected(String itemId) {
							// A filter download item leads to one of two paths: if the banner
							// filter flag is already saved, the result fires at once; otherwise
							// the download screen is shown first.
							if (itemId.equals("ITEM_FEATURE_FILTER_DOWNLOAD")) {
								if (getPref().getBoolean("isAvailableBannerFilter2", false)) {
									if (listener != null) {
										listener.onResult(false, 10004, null);
									}
								} else {
									DownloadWithAdFragment f = DownloadWithAdFragment.newFragment(R.drawable.filter_thumb_100_in02, "place_edit_abs_sticker_download");
									f.setDownloadCompleteListener(new AnimatorListenerAdapter() {
										@Override
										public void onAnimationEnd(Animator animation) {
											if (getPref() != null) {
												// Saving the flag here means a later tap on the same
												// item skips the download screen and goes straight
												// to the result.
												getPref().edit().putBoolean("isAvailableBannerFilter2", true).apply();
												if (getCurationFragment() != null) {
													getCurationFragment().close();
												}
											}
										}
									});
									// The result is sent only once the download fragment's removal
									// animation has finished.
									f.setRemoveFragmentListener(new AnimatorListenerAdapter() {
										@Override
										public void onAnimationEnd(Animator animation) {
											if (listener != null) {
												listener.onResult(false, 10004, null);
											}
										}
									});

									// Tagged with the class name so getDownloadFragment and
									// onBackPressed can find it again.
									getChildFragmentManager().beginTransaction().replace(R.id.ly_download, f, DownloadWithAdFragment.class.getSimpleName()).commitAllowingStateLoss();
								}
							} else if (itemId.equals("ITEM_EDIT_FILTER")) {
								if (listener != null) {
									listener.onFilterEditClick(null);
								}
							} else {
								// Any other curation id is treated as a beauty item and opened
								// with the flag true, unlike list taps, which pass false.
								if (listener != null) {
									listener.onBeautyEditClick(itemId, true);
								}
							}
						}

						@Override
						public void onClosed() {
							notifyCurationClosed();
						}
					}), HomeCurationFragment.class.getSimpleName())
					.commitNowAllowingStateLoss();

		} else {
			adImage.setVisibility(View.GONE);
			candyStoreNewImage.setVisibility(View.VISIBLE);
			candyStoreAnimation.setVisibility(View.VISIBLE);
			adText.setText(R.string.home_btn_candy_charge);
			candyChargeHelper.attachStoreFragment(this, getActivity());
		}
	}

	/**
	 * Finds the child by the same tag used in setupTitleFragment; returns null when the store
	 * branch ran instead.
	 */
	public HomeCurationFragment getCurationFragment() {
		return (HomeCurationFragment) getChildFragmentManager().findFragmentByTag(HomeCurationFragment.class.getSimpleName());
	}

	/**
	 * Streams items into the shared list and hands the full list to showItems only when the stream
	 * completes.
	 */
	private void loadItems() {

		// With no context the fragment is detached, so nothing is loaded.
		if (getContext() == null) {
			return;
		}

		new HomeAdLoader(getContext()).load(getContext())
				.subscribe(new Observer<HomeItem>() {
					@Override
					public void onSubscribe(Disposable d) {
						Logger.d("generateDataSet onSubscribe");
						// Resetting the list in onSubscribe, before any onNext, keeps a reload
						// from appending to the items of an earlier one.
						disposables.add(d);
						if (items == null) {
							items = new ArrayList<>();
						} else {
							items.clear();
						}
					}

					@Override
					public void onNext(HomeItem item) {
						Logger.d("generateDataSet onNext : " + item.getId());
						addHomeItem(item);
					}

					@Override
					public void onError(Throwable e) {
						// Errors are only logged; showItems is not called, so a failed load sets
						// no new adapter.
						Logger.e("generateDataSet onError : " + e.toString());
					}

					@Override
					public void onComplete() {
						Logger.d("generateDataSet onComplete");
						showItems(items);
					}

					private void addHomeItem(HomeItem item) {
						if (items != null) {
							items.add(item);
						}
					}

				});
	}

	/**
	 * A new adapter is created on every call, so any ad added to a previous adapter is not carried
	 * over.
	 */
	public void showItems(List<HomeItem> items) {
		adapter = new FlexibleAdapter<HomeItem>(items, (FlexibleAdapter.OnItemClickListener) this::onItemClick).setOnlyEntryAnimation(true);
		recyclerView.setAdapter(adapter);
		// Retries an ad insert that was requested before an adapter existed, and clears the flag
		// first so it is not retried twice.
		if (adPending) {
			adPending = false;
			addAdItemIfReady();
		}

		if (candyStoreAnimation != null && !candyStoreAnimation.isAnimating()) {
			candyStoreAnimation.playAnimation();
		}
	}

	/**
	 * Adds the feed ad at most once to the current adapter, or marks it pending when the list or
	 * adapter is not ready yet.
	 */
	private void addAdItemIfReady() {
		if (items != null) {
			// The stored index is shifted by one; with the default 0 the ad goes to position 1.
			int idx = getPref().getInt("pref_main_feed_ad_index", 0) + 1;
			// Pending only while the adapter is missing; once one exists, an index outside the
			// list drops the request instead of deferring it.
			adPending = adapter == null;
			if (adapter != null) {
				// The list must hold more items than the index: with idx 1, a list of 2 accepts
				// the ad at position 1, while a list of 1 gets none.
				if (idx >= 0 && adapter.getItemCount() > idx) {
					// only insert when no ad item is in the list yet
					if (adapter.getItemCountOfTypes(new Integer[]{Integer.valueOf(R.layout.home_item_ad)}) == 0) {
						AdItem item = new AdItem(null, "ITEM_MAIN_FEED_AD");
						adapter.addItem(idx, item);
					}
				}
			}
		} else {
			adPending = true;
		}
	}

	/**
	 * Back is consumed only to dismiss an open download fragment; otherwise false lets the caller
	 * handle it.
	 */
	@Override
	public boolean onBackPressed() {
		if (getDownloadFragment() != null) {
			getDownloadFragment().remove();
			return true;
		}
		return false;
	}

	@Override
	protected void onClickView(View v) {
		if (v == null) {
			return;
		}

		// Button and label ids share a case, so both send the same callback.
		switch (v.getId()) {
			case R.id.btn_setting:
				if (listener != null) {
					listener.onSettingClick();
				}
				break;
			case R.id.btn_gallery:
			case R.id.tv_gallery:
				if (listener != null) {
					listener.onGalleryClick();
				}
				break;
			case R.id.btn_filter:
			case R.id.tv_filter:
				if (listener != null) {
					listener.onFilterEditClick(null);
				}
				break;
			case R.id.btn_ad:
			case R.id.tv_ad:
				if (listener != null) {
					if ("playStore".equals("ldu")) {
						listener.onSettingClick();
					} else {
						listener.onAdClick();
					}
				}
				break;
			case R.id.btn_camera:
			case R.id.tv_camera:
				if (listener != null) {
					listener.onCameraClick(false);
				}
				break;
			case R.id.btn_body:
			case R.id.tv_body:
				if (listener != null) {
					listener.onBodyEditClick(null);
				}
				break;
			case R.id.btn_beauty:
			case R.id.tv_beauty:
				if (listener != null) {
					listener.onBeautyEditClick(null, false);
				}
				break;
			default:

				break;
		}
	}

	/**
	 * Returns true only when the tap was forwarded, so taps with no item or no listener are left
	 * unhandled.
	 */
	private boolean onItemClick(View view, int position) {

		// open item
		HomeItem item = adapter.getItem(position);
		if (item != null && listener != null) {
			listener.onBeautyEditClick(item.getId(), false);
			return true;
		}
		return false;
	}

	/**
	 * Shows the fragment at once, with no animation: the pre hook and then the post hook are
	 * called back to back.
	 */
	@Override
	protected void enterAnim(AnimatorListenerAdapter animatorListener) {
		onPreEnterAnim();
		onPostEnterAnim();
	}

	@Override
	protected void onLayoutComplete() {
		super.onLayoutComplete();
		// Loading waits for layout so the RecyclerView and its layout manager set in init are in
		// place when showItems attaches the adapter.
		loadItems();
	}

	private void notifyCurationClosed() {
		if (listener != null) {
			listener.onCurationClosed();
		}
	}

	/**
	 * An ad view existing for the home feed placement is taken to mean the ad can be shown.
	 */
	private boolean isFeedAdAvailable() {
		return AdManager.getInstance().getAdView(getContext(), "place_home_feed") != null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing disposes both the event bus subscription and any running load, so neither calls
		// back into a destroyed fragment.
		disposables.clear();
	}

	private DownloadWithAdFragment getDownloadFragment() {
		return (DownloadWithAdFragment) getChildFragmentManager().findFragmentByTag(DownloadWithAdFragment.class.getSimpleName());
	}

	/**
	 * Compares ids by position in the loaded list and returns -1 when the id is absent or nothing
	 * has loaded yet.
	 */
	@Override
	public int findItemIndex(String id) {
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).getId().equals(id)) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A listener set by newInstance takes priority; the activity is used only when none is set
		// and it implements HomeListener.
		if (listener == null
				&& getActivity() != null
				&& getActivity() instanceof HomeListener) {
			listener = (HomeListener) getActivity();
		}
	}
}
