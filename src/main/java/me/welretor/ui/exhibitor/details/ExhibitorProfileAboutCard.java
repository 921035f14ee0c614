/*
 * Shows the description as a plain row and the categories as labels, hiding the card when there is
 * neither. setData must run before setOnCategoryClickListener, which needs the labels view and the
 * data that setData creates.
 */
package me.welretor.ui.exhibitor.details;

import android.content.Context;
import android.util.AttributeSet;

import me.welretor.R;

/** The exhibitor's description and its category labels. */
public class ExhibitorProfileAboutCard extends DetailsCardView {
    private ExhibitorDetailsViewModel mData;
    private CategoryLabelsLayout mLabels;

    public ExhibitorProfileAboutCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(ExhibitorDetailsViewModel data) {
        mData = data;
        reset(R.string.about);
        if (data.description != null) {
            addRow(data.description, null, null);
        }
        mLabels = new CategoryLabelsLayout(getContext());
        addView(mLabels);
        // Labels are filled at once with no listener; a caller can attach one afterwards.
        setOnCategoryClickListener(null);
        // This overrides the visibility set by addRow, so categories alone keep the card shown.
        setVisibility(data.description == null && data.categories.isEmpty() ? GONE : VISIBLE);
    }

    public void setOnCategoryClickListener(CategoryLabelView.OnCategoryClickListener listener) {
        mLabels.setData(mData.categories, mData.itemId, listener);
    }
}
