/*
 * Dialog for adding or editing a lead's note. createInstance puts the whole Lead into the
 * arguments under LEAD_ID, and onCreateDialog reads it back and fills in any existing note. The
 * title is chosen by whether the current note is blank. Submit records a metric, passes the text
 * to the optional callback, saves the trimmed note marked unsynced through
 * LeadContentProviderAction, and dismisses. Cancel only records a metric.
 */
package me.welretor.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.model.Lead;
import me.welretor.ui.LeadDetailsFragment;
import me.welretor.util.offline.LeadContentProviderAction;

import org.apache.commons.lang3.repacked.StringUtils;

@SuppressLint("ValidFragment")
public class NoteDialogFragment extends DialogFragment {

  public static final String FRAGMENT_TAG = "NoteDialogFragment";

  /**
   * Argument key under which createInstance stores the serialized Lead itself.
   */
  public static final String LEAD_ID = "lead_id";

  public interface NoteDialogCallback {

    void noteSubmitted(String note);
    void onDialogClosed();

  }

  public static NoteDialogFragment createInstance(Lead lead) {
    NoteDialogFragment noteDialogFragment = new NoteDialogFragment();
    Bundle args = new Bundle();
    args.putSerializable(LEAD_ID, lead);
    noteDialogFragment.setArguments(args);
    return noteDialogFragment;
  }

  private NoteDialogCallback mCallback;

  private Activity mActivity;

  private EditText mNoteEditText;

  private AlertDialog mDialog;

  private Lead mLead;

  public NoteDialogFragment(){}

  public NoteDialogCallback getCallback() {
    return mCallback;
  }

  public void setCallback(NoteDialogCallback callback) {
    this.mCallback = callback;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    mActivity = getActivity();
    mLead = (Lead)getArguments().getSerializable(LEAD_ID);
    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    builder
        .setTitle(createDialogTitle(mLead))
        .setPositiveButton(R.string.submit, (dialog, id) -> {
          trackLeadNoteSubmitButton();
          // The callback gets the raw text while the lead stores the trimmed text: input "  hi "
          // reaches noteSubmitted as "  hi " but is saved as "hi".
          String note = mNoteEditText.getText().toString();
          // The callback is not restored when the fragment is recreated
          if (mCallback != null) {
            mCallback.noteSubmitted(note);
          }
          mLead.setNotes(note.trim());
          // Marking the lead unsynced flags the local edit as not yet synced before the content
          // provider update runs.
          mLead.setSynced(false);
          LeadContentProviderAction updateNote = new LeadContentProviderAction(mActivity.getApplication(),
              LeadContentProviderAction.LeadContentProviderActionOperations.UPDATE_NOTES_ONLY);
          updateNote.execute(mLead);
          mDialog.dismiss();
        })
        .setNegativeButton(R.string.cancel, (dialog, id) -> trackCancelAddLeadNoteButton());

    LayoutInflater inflater = mActivity.getLayoutInflater();
    // No parent is passed because the AlertDialog supplies its own container through setView.
    View dialogLayout = inflater.inflate(R.layout.note_dialog, null);

    builder.setView(dialogLayout);

    // Assigned before create so the field exists by the time the submit handler reads it.
    mNoteEditText = dialogLayout.findViewById(R.id.rating_dialog_comment);

    // The check is isNotEmpty while the title uses isBlank, so a note of only spaces is filled in
    // under the "add note" title.
    if(StringUtils.isNotEmpty(mLead.getNotes())){
      mNoteEditText.setText(mLead.getNotes());
      // Puts the cursor at the end of the existing note so typing appends to it.
      mNoteEditText.setSelection(mNoteEditText.getText().length());
    }

    mDialog = builder.create();

    return mDialog;
  }

  @StringRes
  private int createDialogTitle(Lead lead){
    return StringUtils.isBlank(lead.getNotes()) ? R.string.add_note : R.string.edit_note;
  }

  private void trackLeadNoteSubmitButton() {
    MetricBuilder builder = MetricBuilder.create()
        .setMetricType("action")
        .addMetadata("View", "leadTimeline")
        .setIdentifier("submitLeadNoteButton");
    // The shared helper from LeadDetailsFragment adds lead-specific metadata before the metric is
    // tracked; cancel below does the same.
    LeadDetailsFragment.addTargetIdAndMetadataToMetric(builder, mLead).track();
  }

  private void trackCancelAddLeadNoteButton() {
    MetricBuilder builder = MetricBuilder.create()
        .setMetricType("action")
        .addMetadata("View", "leadTimeline")
        .setIdentifier("cancelAddLeadNoteButton");
    LeadDetailsFragment.addTargetIdAndMetadataToMetric(builder, mLead).track();
  }
}
