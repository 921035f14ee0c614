package me.welretor.ui.meetings;

import android.content.Context;
import android.content.Intent;

import me.welretor.activity.TabFragmentActivity;

/** A meeting (route MEETINGS with a meeting id); a navigation target. */
public class MeetingDetailsFragmentActivity extends TabFragmentActivity {
    public static Intent createIntent(Context context, String meetingId, boolean fromRoute) {
        return new Intent(context, MeetingDetailsFragmentActivity.class).putExtra("meeting_id", meetingId).putExtra("from_route", fromRoute);
    }
}
