package me.welretor.ui.meetings;

import me.welretor.activity.TabFragmentActivity;

/** The user's meetings (route MEETINGS); a navigation target. */
public class MeetingTabActivity extends TabFragmentActivity {
}
