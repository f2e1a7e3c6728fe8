/*
 * Handles the alarm broadcast set up by LocalNotificationPlugin.Register and posts a notification
 * built from its id, title and body extras. Tapping the notification opens a VIEW intent for a
 * fixed URI and dismisses it. On devices before Lollipop it also adds a large icon, shrunk to the
 * system's size, and a ticker.
 */
package tw.com.valvalor.unity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import tw.com.valvalor.ProVS.R;

public class LocalNotificationAlarmReceiver extends BroadcastReceiver
{
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_BODY = "body";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A missing id extra falls back to 0.
		int id = intent.getIntExtra(EXTRA_ID, 0);
		String title = intent.getStringExtra(EXTRA_TITLE);
		String body = intent.getStringExtra(EXTRA_BODY);
		
		// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares this one
		// PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse("REMOVED")), PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setContentTitle(title)
			.setContentText(body)
			.setSmallIcon(R.drawable.ic_notification0)
			.setContentIntent(contentIntent)
			.setDefaults(Notification.DEFAULT_SOUND)
			.setAutoCancel(true);

		//舊版本的LargeIcon問題
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_large);
	        int largeWidth = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
	        int largeHeight = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
	        
			// Only shrinks, never enlarges; scaling to both width and height can change the aspect
			// ratio.
			if (icon.getWidth() > largeWidth || icon.getHeight() > largeHeight)
	        {
	        	//如果過大，則使其適應調整
	        	icon = Bitmap.createScaledBitmap(icon, largeWidth, largeHeight, true);
	        }
	        
	        builder.setLargeIcon(icon)
	        	.setTicker(title);
		}
		
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifying with an id that is already showing replaces that notification rather than
		// adding another.
		manager.notify(id, builder.build());		
		Log.i("Unity", "SuccessReceive");
	}

}
