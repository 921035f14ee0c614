/*
 * Full-screen dialog that cannot be cancelled and hosts a FabProgressIndicatorView bound by
 * ButterKnife. Callers push progress, a brand colour and an animation-complete listener. Progress
 * and colour are dropped unless the fragment is added and the view is bound. The listener is
 * stored and handed to the view in onCreateView. onStart stretches the window, starts the
 * animation and notifies the visibility listener; onStop clears both listeners, so they must be
 * set again before the next start.
 */
package me.welretor.ui.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import me.welretor.R;
import me.welretor.progressindicatorfab.FabProgressIndicatorView;

/**
 * DialogFragment which displays the Fab progress indicator in a full-screen, non-cancelable dialog.
 */
public class EventPickerDialogFragment extends DialogFragment {

  /**
   * Overload that also passes a drawable and true to the view; mCurrentProgress changes only when
   * the call reaches the view.
   */
  public void setProgress(float total, @DrawableRes int drawableRes) {
    if (isAdded() && mFabProgressIndicatorView != null) {
      mFabProgressIndicatorView.setProgress(total, drawableRes, true);
      mCurrentProgress = total;
    }
  }

  /**
   * The colour is not stored, so a call made before the view is bound is lost.
   */
  public void setBrandColor(int color) {
    if (isAdded() && mFabProgressIndicatorView != null) {
      mFabProgressIndicatorView.setBrandColor(color);
    }
  }

  /**
   * Stored even before the view exists; onCreateView then hands the saved listener to the freshly
   * bound view.
   */
  public void setAnimationCompletedListener(FabProgressIndicatorView.AnimationCompleteListener animationCompleteListener) {
    mAnimationCompleteListener = animationCompleteListener;
    if (mFabProgressIndicatorView != null) {
      mFabProgressIndicatorView.setAllAnimationCompletedListerner(mAnimationCompleteListener);
    }
  }

  public interface EventPickerDialogVisibilityListener {
    void onEventPickerDialogVisible();
  }
  /**
   * Bound in onCreateView and null until then, which is why the setters check it.
   */
  @BindView(R.id.event_picker_progress) FabProgressIndicatorView mFabProgressIndicatorView;
  private float mCurrentProgress;
  private EventPickerDialogVisibilityListener mEventPickerDialogVisibilityListener;

  private FabProgressIndicatorView.AnimationCompleteListener mAnimationCompleteListener;

  public EventPickerDialogFragment() {
    // Required empty public constructor
  }

  public void setProgress(float total) {
    if (isAdded() && mFabProgressIndicatorView != null) {
      mFabProgressIndicatorView.setProgress(total);
      mCurrentProgress = total;
    }
  }

  public void setEventPickerDialogVisibilityListener(EventPickerDialogVisibilityListener eventPickerDialogVisibilityListener) {
    mEventPickerDialogVisibilityListener = eventPickerDialogVisibilityListener;
  }

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // STYLE_NO_TITLE removes the dialog's title bar so the layout fills the window.
    setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
  }

  @Override public void onStart() {
    super.onStart();
    Dialog dialog = getDialog();
    // getDialog is null when the fragment is not shown as a dialog; then no layout, animation or
    // visibility callback happens.
    if (dialog != null) {
      int width = ViewGroup.LayoutParams.MATCH_PARENT;
      int height = ViewGroup.LayoutParams.MATCH_PARENT;
      // MATCH_PARENT in both directions makes the dialog window full screen.
      dialog.getWindow().setLayout(width, height);
      mFabProgressIndicatorView.setDotAnimationThreshold(80);
      mFabProgressIndicatorView.startAnimation();
      // Fires on every start that has a dialog, but after onStop has cleared it only a newly set
      // listener hears it.
      if (mEventPickerDialogVisibilityListener != null) {
        mEventPickerDialogVisibilityListener.onEventPickerDialogVisible();
      }
    }
  }

  @Override public void onStop() {
    super.onStop();
    // Clearing both listeners means the fragment keeps no caller references after it stops.
    mEventPickerDialogVisibilityListener = null;
    mAnimationCompleteListener = null;
  }

  @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.event_picker_dialog, container, false);
    ButterKnife.bind(this, view);
    // A transparent window background leaves only the inflated layout visible.
    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    getDialog().setCanceledOnTouchOutside(false);

    mFabProgressIndicatorView.setAllAnimationCompletedListerner(mAnimationCompleteListener);
    // Together with setCanceledOnTouchOutside(false), neither the back key nor an outside tap can
    // dismiss the dialog; closing it is up to the code that showed it.
    setCancelable(false);
    return view;
  }
}
