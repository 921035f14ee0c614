/*
 * Loads the badge page through UrlFragment, taking the address from the "ARGS" argument instead of
 * "url".
 */
package me.welretor.ui.attendeebadge;

import me.welretor.ui.UrlFragment;

/** The attendee's digital badge: the badge page ("ARGS") shown in the app. */
public class AttendeeBadgeFragment extends UrlFragment {

    @Override
    protected String getUrl() {
        return getArguments().getString("ARGS");
    }
}
