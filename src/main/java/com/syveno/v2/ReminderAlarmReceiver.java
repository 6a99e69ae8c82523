/*
 * Posts a reminder notification when an alarm broadcast arrives; tapping it opens MainActivity
 * with the fromReminder extra set to true.
 */
package com.syveno.v2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class ReminderAlarmReceiver extends BroadcastReceiver {
    /**
     * A fixed id, so each new reminder replaces the previous notification instead of stacking.
     */
    private static final int NOTIFICATION_LOVETEST_ID = 9524;
    private static final int NOTIFICATION_LOVETEST_REQUEST_CODE = 9266;
	public static final String TEST_30_DAYS_EXTRA = "test30DaysExtra";

    @Override
    public void onReceive(Context context, Intent alarmIntent) {
    	Intent intent = new Intent(context, MainActivity.class);
    	intent.setAction(Intent.ACTION_MAIN);
    	intent.addCategory(Intent.CATEGORY_LAUNCHER);
    	intent.putExtra("fromReminder", true);
    	// Reorder-to-front brings an existing MainActivity forward instead of starting another
    	// one.
    	intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

    	PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_LOVETEST_REQUEST_CODE, intent, 0);
    	
    	// Only the presence of the extra matters, not its value; it selects the 30-day text over
    	// the retake text.
    	boolean test30days = alarmIntent.hasExtra(TEST_30_DAYS_EXTRA);
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
		        .setSmallIcon(R.drawable.ic_reminder_test)
		        .setContentTitle(context.getText(R.string.app_name))
		        .setContentText(test30days ? context.getString(R.string.test_30_days) : context.getString(R.string.retake_test_text));
    	mBuilder.setContentIntent(contentIntent);
    	mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
    	// Tapping the notification also dismisses it.
    	mBuilder.setAutoCancel(true);
		NotificationManager mNotificationManager =
		    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(NOTIFICATION_LOVETEST_ID, mBuilder.build());
    }
}
