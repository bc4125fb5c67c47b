/*
 * Base activity that inflates a subclass's layout and then runs its initViews and initData hooks
 * in that order. It adds slide transitions to every activity start and finish, and shows
 * toast-style messages in an optional layout_toast view. showToast builds an RxJava Completable
 * that fills in the toast text and background and then starts a fade animation. While one toast is
 * showing, later ones wait in a concurrent queue, and each finished animation starts the next. An
 * event bus subscription for application status events is held from onStart to onStop.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.View;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.jpbrothers.base.JPActivity;
import com.jpbrothers.base.JPApplication;
import com.jpbrothers.base.util.EventBus;
import com.jpbrothers.base.util.log.Logger;
import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class AppActivity extends JPActivity {

	private ConstraintLayout toastLayout;
	private ConcurrentLinkedQueue<Completable> pendingToasts;
	private boolean toastShowing;
	private CompositeDisposable disposables = new CompositeDisposable();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view is set before initViews so that subclass views and toastLayout exist
		// when the hooks look them up.
		setContentView(getLayoutId());
		initViews();
		initData();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Null when the layout has no layout_toast, in which case showToast only logs and returns.
		toastLayout = findViewById(R.id.layout_toast);
	}

	@LayoutRes
	protected abstract int getLayoutId();

	protected abstract void initViews();

	protected abstract void initData();

	/**
	 * Looks up a fragment using its class's simple name as the tag. Returns null when no fragment
	 * has that tag or the one found is another class, since the failed cast is caught.
	 */
	protected <T extends CandyFragment> T findFragment(Class<T> fragmentClass) {
		T result = null;
		try {
			result = fragmentClass
					.cast(getSupportFragmentManager().findFragmentByTag(fragmentClass.getSimpleName()));
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public void finish() {
		super.finish();
		// overridePendingTransition is called right after finish or start so its animations apply
		// to that transition.
		overridePendingTransition(R.anim.act_slide_out, R.anim.act_slide_out_exit);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.act_slide_in, R.anim.act_slide_exit);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.act_slide_in, R.anim.act_slide_exit);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		super.startActivityForResult(intent, requestCode, options);
		overridePendingTransition(R.anim.act_slide_in, R.anim.act_slide_exit);
	}

	@Override
	public void startActivity(Intent intent, Bundle options) {
		super.startActivity(intent, options);
		overridePendingTransition(R.anim.act_slide_in, R.anim.act_slide_exit);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Added to the composite so that clear in onStop disposes it; each onStart adds a fresh
		// subscription.
		disposables.add(
				EventBus.getInstance()
						.subscribe(JPApplication.AppStatus.class, new Consumer() {
							@Override
							public void accept(Object o) throws Exception {
								event((JPApplication.AppStatus) o);
							}

							public void event(JPApplication.AppStatus event) throws Exception {
							}
						}));
	}

	@Override
	protected void onStop() {
		// clear disposes the subscriptions but keeps the composite usable for the next onStart.
		disposables.clear();
		super.onStop();
	}

	public void showToast(boolean error, String message) {
		if (toastLayout == null) {
			Logger.e("showToast error, need include toast layout");
			return;
		}
		if (pendingToasts == null) {
			pendingToasts = new ConcurrentLinkedQueue<>();
		}
		// Toasts are shown one at a time; later ones wait in the queue
		if (!toastShowing) {
			// The flag is set before subscribing so that any showToast call made while this toast
			// starts goes to the queue.
			toastShowing = true;
			createToastCompletable(error, message).subscribe();
		} else {
			// The queued Completable is cold, so nothing is shown until onAnimationEnd polls it
			// and subscribes.
			pendingToasts.offer(createToastCompletable(error, message));
		}
	}

	private Completable createToastCompletable(boolean error, String message) {
		return Completable.create(new CompletableOnSubscribe() {
			@Override
			public void subscribe(CompletableEmitter emitter) throws Exception {
				toastShowing = true;
				// A GONE view is switched to INVISIBLE so it takes part in layout before the
				// posted animation makes it visible.
				if (toastLayout.getVisibility() == View.GONE) {
					toastLayout.setVisibility(View.INVISIBLE);
				}
				View bg = toastLayout.findViewById(R.id.toast_background);
				if (bg != null) {
					bg.setBackgroundResource(error ? R.drawable.toast_error : R.drawable.toast_info);
				}
				TextView tv = toastLayout.findViewById(R.id.toast_tv);
				if (tv != null) {
					tv.setText(message);
				}
				// Posting delays the animation until after the text and background changes have
				// been laid out.
				toastLayout.post(() -> {
					animate();
				});
			}


			private void animate() {
				if (toastLayout == null) {
					return;
				}
				toastLayout.setVisibility(View.VISIBLE);
				ConstraintSet constraintSet = new ConstraintSet();
				// Fades in from the current alpha, so a view already at 1 shows no fade-in. A full
				// cycle is 250 ms in, 1500 ms held and 250 ms out, about 2 seconds per toast.
				ValueAnimator fadeIn = ValueAnimator.ofFloat(toastLayout.getAlpha(), 1f);
				fadeIn.setDuration(250);
				fadeIn.addUpdateListener((ValueAnimator animation) -> fadeIn(constraintSet, animation));

				ValueAnimator fadeOut = ValueAnimator.ofFloat(1f, 0f);
				fadeOut.setDuration(250);
				fadeOut.setStartDelay(1500);
				fadeOut.addUpdateListener((ValueAnimator animation) -> fadeOut(constraintSet, animation));

				AnimatorSet set = new AnimatorSet();
				set.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						// The flag is cleared first and claimed again only if a queued toast
						// exists, so the next showToast either starts at once or queues.
						toastShowing = false;
						if (pendingToasts != null && !pendingToasts.isEmpty()) {
							toastShowing = true;
							pendingToasts.poll().subscribe();
						}
					}
				});
				set.playSequentially(fadeIn, fadeOut);
				set.start();
			}

			private void fadeOut(ConstraintSet constraintSet, ValueAnimator fadeIn) {
				// Each frame clones a ConstraintSet from the parent, sets the alpha and applies it
				// back, so the parent's constraint state carries the animated value. Frames are
				// skipped when the parent is not a ConstraintLayout.
				if (toastLayout == null || toastLayout.getParent() == null || !(toastLayout.getParent() instanceof ConstraintLayout)) {
					return;
				}
				float value = (Float) fadeIn.getAnimatedValue();
				constraintSet.clone((ConstraintLayout) toastLayout.getParent());
				constraintSet.setAlpha(toastLayout.getId(), value);
				constraintSet.applyTo((ConstraintLayout) toastLayout.getParent());

			}

			private void fadeIn(ConstraintSet constraintSet, ValueAnimator fadeIn) {
				if (toastLayout == null || toastLayout.getParent() == null || !(toastLayout.getParent() instanceof ConstraintLayout)) {
					return;
				}
				float value = (Float) fadeIn.getAnimatedValue();
				constraintSet.clone((ConstraintLayout) toastLayout.getParent());
				constraintSet.setAlpha(toastLayout.getId(), value);
				constraintSet.applyTo((ConstraintLayout) toastLayout.getParent());
			}

		}).subscribeOn(AndroidSchedulers.mainThread());
	}


}
