/*
 * Lists each file by name with no subtitle; a tap records a collateral metric and opens the file's
 * URL with an ACTION_VIEW Intent.
 */
package me.welretor.ui.exhibitor.collateral;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;

import java.util.List;

import me.welretor.R;
import me.welretor.ui.exhibitor.details.DetailsCardView;
import me.welretor.ui.exhibitor.details.ExhibitorDetailsViewModel;

/** The exhibitor's files; a tap opens the file's URL. */
public class CollateralCard extends DetailsCardView {

    public CollateralCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(List<ExhibitorDetailsViewModel.Collateral> collateral, String itemId, String exhibitorUID, String viewTracker) {
        reset(R.string.collateral);
        for (ExhibitorDetailsViewModel.Collateral file : collateral) {
            addRow(file.name, null, v -> {
                trackTap(viewTracker, itemId, "collateral", exhibitorUID + "/" + file.url);
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(file.url)));
            });
        }
    }
}
