/*
 * Gives the exhibitor cards a shared shape: subclasses call reset with a title, then addRow for
 * each entry, and trackTap from row listeners. Visibility follows the rows: the card starts
 * hidden, reset hides it again, and the first addRow shows it. A card whose data yields no row
 * therefore never appears with a bare title.
 */
package me.welretor.ui.exhibitor.details;

import android.content.Context;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;

import org.apache.commons.lang3.repacked.StringUtils;

/** A titled card of tappable rows on the exhibitor details screen; hidden while it has no row. */
public class DetailsCardView extends LinearLayout {

    public DetailsCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setVisibility(GONE);
    }

    /** Removes the rows and puts the title on top. */
    protected void reset(@StringRes int title) {
        removeAllViews();
        setVisibility(GONE);
        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        addView(titleView);
    }

    /** Adds a row; a blank subtitle is left out and a null listener makes the row plain text. */
    protected View addRow(CharSequence text, CharSequence subtitle, OnClickListener listener) {
        // Inflating with this as parent but attachToRoot false gives the row LinearLayout params
        // from its XML; addView below then attaches it.
        View row = LayoutInflater.from(getContext()).inflate(R.layout.details_card_row, this, false);
        ((TextView) row.findViewById(R.id.details_row_text)).setText(text);
        TextView subtitleView = row.findViewById(R.id.details_row_subtitle);
        subtitleView.setText(subtitle);
        // Blank covers null, empty and whitespace-only subtitles.
        subtitleView.setVisibility(StringUtils.isBlank(subtitle) ? GONE : VISIBLE);
        if (listener != null) {
            row.setOnClickListener(listener);
        }
        addView(row);
        // Any row, even a plain one with no listener, makes the card visible.
        setVisibility(VISIBLE);
        return row;
    }

    /** The tap metric of a card row. */
    protected static void trackTap(String viewTracker, String itemId, String type, String value) {
        // Each tap metric is an action under the card's viewTracker identifier, with ItemId, Type
        // and Value metadata.
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier(viewTracker)
                .addMetadata("ItemId", itemId)
                .addMetadata("Type", type)
                .addMetadata("Value", value)
                .track();
    }
}
