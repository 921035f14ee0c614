/*
 * Fills the card with one row per staff member, full name over job title. A tap records a
 * boothStaff metric with the user id, then opens that user's profile.
 */
package me.welretor.ui.exhibitor.boothstaff;

import android.content.Context;
import android.util.AttributeSet;

import java.util.List;

import me.welretor.R;
import me.welretor.model.User;
import me.welretor.ui.exhibitor.details.DetailsCardView;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;

/** The people staffing the exhibitor's booth; a tap opens the person's profile. */
public class BoothStaffCard extends DetailsCardView {

    public BoothStaffCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(List<User> boothStaff, String itemId, String viewTracker) {
        // reset clears earlier rows, so calling setup again does not duplicate staff; an empty
        // list leaves the card hidden.
        reset(R.string.booth_staff);
        for (User user : boothStaff) {
            addRow(user.getFirstName() + " " + user.getLastName(), user.getTitle(), v -> {
                trackTap(viewTracker, itemId, "boothStaff", user.getId());
                getContext().startActivity(ProfileDisplayFragmentActivity.createProfileActivityIntent(user.getId(), getContext()));
            });
        }
    }
}
