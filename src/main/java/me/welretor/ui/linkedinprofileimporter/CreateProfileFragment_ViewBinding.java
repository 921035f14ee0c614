/*
 * Fills the fragment's view fields with views found by id in the inflated layout, and sends
 * LinkedIn button clicks to linkedinButtonOnClick. unbind undoes all of this. The constructor must
 * run before the fragment reads any bound field, and unbind can succeed only once per binding.
 */
package me.welretor.ui.linkedinprofileimporter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.welretor.R;
import me.welretor.views.CircularPersonView;

public class CreateProfileFragment_ViewBinding implements Unbinder {
  private CreateProfileFragment target;

  private View linkedinButtonView;

  @UiThread
  public CreateProfileFragment_ViewBinding(final CreateProfileFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.linkedin_button, "field 'mImportLinkedinButton' and method 'linkedinButtonOnClick'");
    target.mImportLinkedinButton = Utils.castView(view, R.id.linkedin_button, "field 'mImportLinkedinButton'", Button.class);
    // The button view is kept so that unbind can remove its click listener.
    linkedinButtonView = view;
    // ButterKnife's debouncing listener suppresses rapid repeated clicks, so a burst of taps
    // starts the flow once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.linkedinButtonOnClick();
      }
    });
    target.mLinkedInProfileImported = Utils.findRequiredViewAsType(source, R.id.linkedInProfileImported, "field 'mLinkedInProfileImported'", TextView.class);
    target.mFirstName = Utils.findRequiredViewAsType(source, R.id.first_name_editText, "field 'mFirstName'", TextView.class);
    target.mLastName = Utils.findRequiredViewAsType(source, R.id.last_name_editText, "field 'mLastName'", TextView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title_editText, "field 'mTitle'", TextView.class);
    target.mCompany = Utils.findRequiredViewAsType(source, R.id.company_editText, "field 'mCompany'", TextView.class);
    target.mLinkedin = Utils.findRequiredViewAsType(source, R.id.linkedin_switch, "field 'mLinkedin'", Switch.class);
    target.mProfilePhotoImageView = Utils.findRequiredViewAsType(source, R.id.profile_pic_view, "field 'mProfilePhotoImageView'", CircularPersonView.class);
    target.socialLayout = Utils.findRequiredViewAsType(source, R.id.social_layout, "field 'socialLayout'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CreateProfileFragment target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImportLinkedinButton = null;
    target.mLinkedInProfileImported = null;
    target.mFirstName = null;
    target.mLastName = null;
    target.mTitle = null;
    target.mCompany = null;
    target.mLinkedin = null;
    target.mProfilePhotoImageView = null;
    target.socialLayout = null;

    // Removing the listener and dropping the reference stops the view from calling back into the
    // fragment.
    linkedinButtonView.setOnClickListener(null);
    linkedinButtonView = null;
  }
}
