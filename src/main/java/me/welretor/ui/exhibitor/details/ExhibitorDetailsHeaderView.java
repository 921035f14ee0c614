/*
 * Inflates the header layout into this view and fills it from the view model: the icon gets the
 * image URL and name, and the name and booth lines get their text.
 */
package me.welretor.ui.exhibitor.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.views.RoundedRectInitialsImageView;

import org.apache.commons.lang3.repacked.StringUtils;

/** The exhibitor's logo (or initials), name and booth. */
public class ExhibitorDetailsHeaderView extends LinearLayout {

    public ExhibitorDetailsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.exhibitor_details_header, this);
    }

    public void setData(ExhibitorDetailsViewModel data) {
        ((RoundedRectInitialsImageView) findViewById(R.id.exhibitor_header_icon)).setData(data.imageUrl, data.name);
        ((TextView) findViewById(R.id.exhibitor_header_name)).setText(data.name);
        TextView booth = findViewById(R.id.exhibitor_header_booth);
        // A blank booth hides the line; the text is still formatted, so a null boothIdentifier
        // ends up only in a hidden view.
        booth.setVisibility(StringUtils.isBlank(data.boothIdentifier) ? GONE : VISIBLE);
        booth.setText(getContext().getString(R.string.booth_name_holder, data.boothIdentifier));
    }
}
