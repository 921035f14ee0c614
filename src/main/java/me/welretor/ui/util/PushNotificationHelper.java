package me.welretor.ui.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import me.welretor.R;
import me.welretor.api.impl.util.RouteHelper;
import me.welretor.db.tables.NotificationsTable;
import me.welretor.ui.onboarding.OnboardingFlowActivity;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Shows one push message. The payload is a JSON object: "title" (the app name when missing),
 * "body" (the text; a payload without it shows nothing) and "route" (the screen a tap opens).
 */
public class PushNotificationHelper {
    private static final String TAG = "PushNotificationHelper";
    private static final String CHANNEL_ID = "push";

    private final Context mContext;
    private String mTitle;
    private String mBody;
    private String mRoute;

    public PushNotificationHelper(Context context, String payloadJson) {
        mContext = context;
        try {
            JsonObject payload = JsonParser.parseString(payloadJson).getAsJsonObject();
            mTitle = text(payload, "title");
            mBody = text(payload, "body");
            mRoute = text(payload, "route");
        } catch (RuntimeException e) {
            DDLog.w(TAG, "Unreadable push payload: " + payloadJson);
        }
    }

    private static String text(JsonObject payload, String key) {
        return payload.has(key) && payload.get(key).isJsonPrimitive() ? payload.get(key).getAsString() : null;
    }

    public void showNotification() {
        if (StringUtils.isBlank(mBody)) {
            return;
        }
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mContext.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        int id = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        String title = StringUtils.isBlank(mTitle) ? mContext.getString(R.string.app_name) : mTitle;
        // Each push shown is kept for the event's notification list.
        ContentValues values = new ContentValues();
        values.put("notification_id", String.valueOf(id));
        values.put("title", title);
        values.put("message", mBody);
        values.put("url", mRoute);
        values.put("created", System.currentTimeMillis());
        mContext.getContentResolver().insert(NotificationsTable.CONTENT_URI, values);
        Intent intent = StringUtils.isBlank(mRoute) ? null : RouteHelper.getIntentFromRoute(mRoute, mContext, null);
        PendingIntent tap = PendingIntent.getActivity(mContext, id,
                intent != null ? intent : OnboardingFlowActivity.createIntent(mContext), PendingIntent.FLAG_UPDATE_CURRENT);
        manager.notify(id, new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(mBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(mBody))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());
    }
}
