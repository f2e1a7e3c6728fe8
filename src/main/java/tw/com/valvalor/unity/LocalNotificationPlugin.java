/*
 * Static entry points called from Unity that schedule one notification, cancel one, or cancel all,
 * each running on the current Unity activity's UI thread. Register sets an RTC_WAKEUP alarm whose
 * PendingIntent targets LocalNotificationAlarmReceiver with the id as request code, then records
 * the id in a JSON array in SharedPreferences. CancelAll reads that array to cancel each alarm and
 * then empties it. Cancel leaves its id in the array; CancelAll's null check covers ids with no
 * matching PendingIntent.
 */
package tw.com.valvalor.unity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LocalNotificationPlugin
{
	/**
	 * Name of the private SharedPreferences file holding the ids.
	 */
	private static final String REGISTERED_NOTIFICATIONS_STORE = 
		"tw.com.valvalor.unity.LocalNotificationPlugin.NOTIFICATIONS_STORE_KEY";
	/**
	 * Key whose value is a JSON array of ids, e.g. "[3,7]".
	 */
	private static final String REGISTERED_NOTIFICATIONS_KEY = "NOTIFICATIONS";
	
	public static void Register(final int id, final String title, final String body, final int afterSeconds)
	{
        final Activity activity = UnityPlayer.currentActivity;
        
        activity.runOnUiThread(new Runnable()
        {
        	@Override
			public void run()
        	{
        		Intent intent = new Intent(activity, LocalNotificationAlarmReceiver.class);
            	intent.putExtra(LocalNotificationAlarmReceiver.EXTRA_ID, id);
            	intent.putExtra(LocalNotificationAlarmReceiver.EXTRA_TITLE, title);
            	intent.putExtra(LocalNotificationAlarmReceiver.EXTRA_BODY, body);
        		
            	// Using id as request code keeps each id's PendingIntent distinct; registering the
            	// same id again updates its extras, and set then replaces the earlier alarm.
            	PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            	
            	Calendar time = Calendar.getInstance();
            	time.setTimeInMillis(System.currentTimeMillis());
            	
            	// e.g. afterSeconds 60 gives now plus 60000 ms; a zero or negative value yields a
            	// past time, which AlarmManager fires at once.
            	time.add(Calendar.SECOND, afterSeconds);
            	
            	AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            	alarmManager.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pendingIntent);
            	Log.i("Unity", "SuccessSet");
            	
            	// A storage failure is only printed; the alarm is already set at this point.
            	try
        		{
            		addRegisteredNotification(id);
                	Log.i("Unity", "SuccessRegister");
        		}
            	catch (Exception e) {e.printStackTrace();}
        	}
        });
	}

	public static void Cancel(final int id)
	{
        final Activity activity = UnityPlayer.currentActivity;
        
        activity.runOnUiThread(new Runnable()
        {
        	@Override
			public void run()
        	{
        		try
        		{
        			// The extras are not part of Intent matching, so a bare intent for the same
        			// receiver and request code finds Register's PendingIntent.
        			Intent intent = new Intent(activity, LocalNotificationAlarmReceiver.class);
            		
                	// FLAG_NO_CREATE returns null instead of creating a new PendingIntent when
                	// none matches.
                	PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_NO_CREATE);
                	
                	if (pendingIntent != null)
                	{
                		AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                		manager.cancel(pendingIntent);
                	}
        		}
        		catch (Exception e){e.printStackTrace();}
        	}
        });
	}
	
	public static void CancelAll()
	{
		final Activity activity = UnityPlayer.currentActivity;
        
        activity.runOnUiThread(new Runnable()
        {
        	@Override
			public void run()
        	{
        		try
        		{
        			Integer[] ids = getRegisteredNotifications();
        			
        			for (int id : ids)
        			{
        				Intent intent = new Intent(activity, LocalNotificationAlarmReceiver.class);
                		
                    	PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_NO_CREATE);
                    	
                    	if (pendingIntent != null)
                    	{
                    		AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                    		manager.cancel(pendingIntent);
                    	}
        			}
        			
        			// Clearing happens only after the loop; an exception earlier leaves the stored
        			// list as it was.
        			storeRegisteredNotifications(Arrays.asList(new Integer[0]));
                	Log.i("Unity", "SuccessCancelAll");
        		}
        		catch (Exception e){e.printStackTrace();}
        	}
        });
	}
	
	private static void addRegisteredNotification(int id) throws JSONException
	{
		// Copied into a LinkedList because the list from Arrays.asList is fixed-size and cannot be
		// added to.
		LinkedList<Integer> list = new LinkedList<Integer>(Arrays.asList(getRegisteredNotifications()));
		
		int index = list.indexOf(id);
		// Keeps the stored list free of duplicate ids.
		if (index >= 0) return; //如果已在清單中，則不處裡
		
		list.add(id);
		storeRegisteredNotifications(list);
	}
	
	private static Integer[] getRegisteredNotifications() throws JSONException
	{
		Activity activity = UnityPlayer.currentActivity;
		SharedPreferences prefs = activity.getSharedPreferences(REGISTERED_NOTIFICATIONS_STORE, Context.MODE_PRIVATE);
		
		// A missing key reads as "[]", giving an empty array; a stored value that is not a JSON
		// array throws JSONException.
		JSONArray array = new JSONArray(prefs.getString(REGISTERED_NOTIFICATIONS_KEY, "[]"));
		Integer[] ids = new Integer[array.length()];
		
		for (int i = 0, length = array.length(); i < length; i++)
		{
			ids[i] = array.getInt(i);
		}
		
		return ids;
	}
	
	private static void storeRegisteredNotifications(List<Integer> ids)
	{
		// Builds the JSON text from the list, e.g. [3, 7] becomes "[3,7]".
		JSONArray array = new JSONArray(ids);
		
		Activity activity = UnityPlayer.currentActivity;
		SharedPreferences.Editor editor = activity.getSharedPreferences(REGISTERED_NOTIFICATIONS_STORE, Context.MODE_PRIVATE).edit();
		
		editor.putString(REGISTERED_NOTIFICATIONS_KEY, array.toString());
		
		// commit writes synchronously on the UI thread the callers run on.
		editor.commit();
	}
}
