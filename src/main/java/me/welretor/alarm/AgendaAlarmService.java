/*
 * Keeps one alarm for each bookmarked session that is still to come, in step with the bookmarks.
 * Work arrives through enqueueWork and runs on JobIntentService's background thread. CREATE
 * cancels every alarm listed under KEY_SCHEDULED, schedules the favorites' sessions and saves
 * their ids there again. A fired alarm reaches AlarmReceiver, which re-enqueues the same intent,
 * and showReminder builds the notification from the alarm's extras.
 */
package me.welretor.alarm;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.welretor.R;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.db.dao.DataBaseHelper;
import me.welretor.db.tables.ItemTable;
import me.welretor.util.DDLog;

/**
 * Session reminders: "CREATE" schedules an alarm shortly before each bookmarked session that is
 * still to come (replacing the earlier set), "CANCEL" removes them all. When an alarm goes off,
 * the reminder is posted as a notification.
 */
public class AgendaAlarmService extends JobIntentService {
    static final String ACTION_CREATE = "CREATE";
    static final String ACTION_CANCEL = "CANCEL";
    static final String ACTION_NOTIFY = "NOTIFY";
    /**
     * Ten minutes (600,000 ms): a session starting at 14:00 gets its alarm at 13:50.
     */
    static final long REMINDER_LEAD_MS = 10 * 60 * 1000L;
    private static final String EXTRA_ITEM_ID = "item_id";
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_START = "start";
    private static final String EXTRA_LOCATION = "location";
    private static final String PREFS = "agenda_alarms";
    private static final String KEY_SCHEDULED = "scheduled";
    private static final String CHANNEL_ID = "agenda";

    public static Intent createIntent(Context context, String action) {
        return new Intent(context, AgendaAlarmService.class).setAction(action);
    }

    /**
     * Every action uses the same job id, so JobIntentService handles them one after another, never
     * concurrently.
     */
    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, AgendaAlarmService.class, R.id.job_id_agenda_alarm_service, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String action = intent.getAction();
        // CREATE rebuilds from scratch: cancelling first drops alarms of sessions that are no
        // longer bookmarked. An action matching none of the three does nothing.
        if (ACTION_CREATE.equals(action)) {
            cancelAll();
            scheduleBookmarkedSessions();
        } else if (ACTION_CANCEL.equals(action)) {
            cancelAll();
        } else if (ACTION_NOTIFY.equals(action)) {
            showReminder(intent);
        }
    }

    private void scheduleBookmarkedSessions() {
        Collection<String> favorites = UserContextCacheImpl.getInstance().getFavoriteItemIds();
        // No favorites means nothing to query; cancelAll has already removed every alarm and the
        // stored set.
        if (favorites.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        List<String> args = new ArrayList<>(favorites);
        // The time threshold is the last bind argument, after all the ids, matching the final
        // placeholder.
        args.add(String.valueOf(now + REMINDER_LEAD_MS));
        // Three favorites give "IN (?,?,?) AND start_time > ?" with four arguments. A session must
        // start later than now plus the lead, so at 13:55 a 14:00 session is skipped because its
        // 13:50 alarm time has passed.
        String sql = "SELECT id, name, start_time, location FROM " + ItemTable.TABLE_NAME
                + " WHERE id IN (" + TextUtils.join(",", Collections.nCopies(favorites.size(), "?")) + ")"
                + " AND start_time > ?";
        Set<String> scheduled = new HashSet<>();
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        try (Cursor cursor = DataBaseHelper.getInstance(this).getReadableDatabase()
                .rawQuery(sql, args.toArray(new String[0]))) {
            // Columns are read by position, in the SELECT's order: id, name, start_time, location.
            while (cursor.moveToNext()) {
                String itemId = cursor.getString(0);
                Intent alarm = alarmIntent(this, itemId)
                        .putExtra(EXTRA_NAME, cursor.getString(1))
                        .putExtra(EXTRA_START, cursor.getLong(2))
                        .putExtra(EXTRA_LOCATION, cursor.getString(3));
                // RTC_WAKEUP takes a wall-clock time in ms and wakes the device. Setting the same
                // PendingIntent again replaces that session's earlier alarm.
                alarmManager.set(AlarmManager.RTC_WAKEUP, cursor.getLong(2) - REMINDER_LEAD_MS, pendingIntent(alarm));
                scheduled.add(itemId);
            }
        } catch (RuntimeException e) {
            // The ids scheduled before the failure are still saved below, so a later cancelAll can
            // reach their alarms.
            DDLog.e("Could not schedule the session reminders", e);
        }
        // apply writes in the background, but the next prefs() read already sees the new set.
        prefs().edit().putStringSet(KEY_SCHEDULED, scheduled).apply();
        DDLog.d("Session reminders scheduled: " + scheduled.size());
    }

    private void cancelAll() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The rebuilt intent carries only the id. PendingIntent matching ignores extras and
        // compares action, data and component, so it still finds each alarm.
        for (String itemId : prefs().getStringSet(KEY_SCHEDULED, Collections.<String>emptySet())) {
            alarmManager.cancel(pendingIntent(alarmIntent(this, itemId)));
        }
        prefs().edit().remove(KEY_SCHEDULED).apply();
    }

    private void showReminder(Intent intent) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists keeps the user's settings for it, so this may
            // run on every reminder.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.agenda_reminder_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Short time in the device's locale and time zone, e.g. "14:00" or "2:00 PM".
        String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(intent.getLongExtra(EXTRA_START, 0)));
        String location = intent.getStringExtra(EXTRA_LOCATION);
        // A null or empty location picks the text without it.
        String text = TextUtils.isEmpty(location) ? getString(R.string.agenda_reminder_text, time)
                : getString(R.string.agenda_reminder_text_location, time, location);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(intent.getStringExtra(EXTRA_NAME))
                .setContentText(text)
                .setAutoCancel(true);
        // The item id's hash is the notification id, so a second reminder for the same session
        // replaces the first. A missing id hashes the text "null".
        manager.notify(String.valueOf(intent.getStringExtra(EXTRA_ITEM_ID)).hashCode(), builder.build());
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /** One alarm per session: the item id in the data makes the PendingIntents distinct. */
    private static Intent alarmIntent(Context context, String itemId) {
        // Uri.encode keeps every character of the id inside one path segment, so each id gives its
        // own data URI.
        return new Intent(context, AlarmReceiver.class).setAction(ACTION_NOTIFY)
                .setData(Uri.parse("agenda://item/" + Uri.encode(itemId)))
                .putExtra(EXTRA_ITEM_ID, itemId);
    }

    private PendingIntent pendingIntent(Intent alarm) {
        // UPDATE_CURRENT keeps a matching PendingIntent but swaps in the new extras, so
        // rescheduling refreshes the name, start and location. Request code 0 is shared by all
        // alarms; only the data URI tells them apart.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the intent is immutable, so whoever fires it cannot fill in or change
            // it.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(this, 0, alarm, flags);
    }

    /** Receives a reminder alarm and hands it to the service, which posts the notification. */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The copy keeps action NOTIFY, the data URI and all extras; only the target class
            // changes, so onHandleWork routes it to showReminder.
            Intent work = new Intent(intent).setClass(context, AgendaAlarmService.class);
            enqueueWork(context, work);
        }
    }
}
