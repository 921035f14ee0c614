package me.welretor.ui.phone;

import me.welretor.activity.TabFragmentActivity;

/** The event's photo feed (route PHOTOFEED); a navigation target. */
public class PhotoFeedFragmentActivity extends TabFragmentActivity {
}
