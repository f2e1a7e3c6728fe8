/*
 * Wraps login display and event tracking for the game. ShowLogin delegates to the activity, and
 * each tracking method builds an EventClass for the application context and the given id, then
 * calls LogEvent_Tracking with the fixed gameId and an event number from 1 to 5 unique to that
 * method. init must store the activity first, since every method dereferences it.
 */
package tw.com.valvalor.ProVS;

import com.uilogin.wasabiilogin.EventClass;

public class WasabiiPlugin 
{
	public static StartActivity activity = null;
	/**
	 * Passed as the first argument of every LogEvent_Tracking call.
	 */
	public static int gameId = 78;

	public static void init( StartActivity startactivity ) 
	{
		activity = startactivity;
	}
	
	public static void ShowLogin()
	{
		activity.showWasabiiLogin();		
	}

	//trackBoot 
	//referrer:文字列（導入経路）TOP,HELP,OTHERS
	public static void CayEventTrackBoot(String referrer)
	{
		// Boot tracking has no user id, so EventClass gets an empty one.
		EventClass ev = new EventClass(activity.getApplicationContext(),"");
		ev.LogEvent_Tracking(gameId, 1, 0, referrer, 0, "" ,"");
	}

	//trackLogin 
	//userID:文字列（いずれIDも実装）　referrer:文字列（導入経路）TOP,HELP,OTHERS
	public static void CayEventTrackLogin(String AppId,String referrer)
	{
		EventClass ev = new EventClass(activity.getApplicationContext(),AppId);
		ev.LogEvent_Tracking(gameId, 2, 0, referrer, 0, "" ,"");
	}

	//trackRegistration 
	//userID:文字列（いずれIDも実装）　count:Int（実績値）　
	public static void CayEventTrackRegistration(String AppId,int count )
	{
		EventClass ev = new EventClass(activity.getApplicationContext(),AppId);
		ev.LogEvent_Tracking(gameId, 3, count, "", 0, "" ,"");
	}

	//trackTutorialComplete
	//userID:文字列（いずれIDも実装）　step:Int（実績値）　
	public static void CayEventTrackTutorialComplete(String AppId,  int step)
	{
		EventClass ev = new EventClass(activity.getApplicationContext(),AppId);
		ev.LogEvent_Tracking(gameId, 4, step, "", 0, "" ,"");
	}

	//trackPurchase
	//userID:文字列（いずれIDも実装）　store:Int（実績値）　currency:文字列　amount:Int（実績値）　product:文字列　transaction:文字列
	public static void CayEventTrackPurchase(String AppId,  int store, String currency, int amount, String product,  String transaction)
	{
		EventClass ev = new EventClass(activity.getApplicationContext(),AppId);
		ev.LogEvent_Tracking(gameId, 5, store, currency, amount, product ,transaction);
	}
}
