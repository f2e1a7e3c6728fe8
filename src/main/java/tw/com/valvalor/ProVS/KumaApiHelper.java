/*
 * Runs a device-keyed invitation scheme against an HTTP API. It creates or reuses this device's
 * invite code, submits a code typed in by the player, and polls how many invitees have completed,
 * reporting outcomes both in native dialogs and to the Unity object Menu_Friend. Every request
 * goes through RequestBase, which posts form fields to the endpoint stored by init, and identifies
 * the device with the value built by getUniqueId. Invite state is cached in the default
 * SharedPreferences under the KUMA_API_ keys. init must run before anything else, because every
 * method reads the static activity and endpoint.
 */
package tw.com.valvalor.ProVS;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import tw.com.valvalor.util.Crypto;
import tw.com.valvalor.util.Util;

public class KumaApiHelper {
    public static final String TAG = "KumaApiHelper";
    
    //本番用URL
    public static final String URL_MAIN = "REMOVED_URL";
    
    /**
     * Keys in the default SharedPreferences that keep invite state between launches: INVITE_CODE
     * holds this device's code, INVITE_ALREADY becomes true once a friend's code was accepted, and
     * INVITE_COUNT holds the last completed-invitee count sent to Unity.
     */
    public static final String SETTING_KEY_INVITE_USED = "KUMA_API_INVITE_USED"; //招待の使用
    public static final String SETTING_KEY_INVITE_ALREADY = "KUMA_API_INVITED_ALREADY"; //招待の使用有無
    public static final String SETTING_KEY_INVITE_CODE = "KUMA_API_INVITE_CODE"; //招待パスワード
    public static final String SETTING_KEY_INVITE_COUNT = "KUMA_API_INVITE_COUNT"; //招待完了者数
    public static final String SETTING_KEY_INVITE_LIMIT = "KUMA_API_INVITE_LIMIT"; //招待完了者数の上限
    
    /**
     * Target object and method names for UnityPlayer.UnitySendMessage; APP_ID is sent as app_id
     * with every request and also prefixes the value encrypted in getUniqueId.
     */
    public static final String UNITY_GAME_OBJECT = "Menu_Friend";
    public static final String UNITY_METHOD_INVITATION = "GetInvitationCode";
    public static final String APP_ID = "5";

    /**
     * Shared state set by init and the request methods: the activity supplies context, dialogs and
     * the UI thread; mEndpointURL is the base RequestBase appends controller/action to;
     * mInviteCode is the latest known code, which the mail button in ShowInviteCodeCreateDialog
     * reads.
     */
    private static StartActivity activity = null;
    private static String mEndpointURL;
    private static String mInviteCode;
    
    /**
     * Must be called before any other method here. The endpoint comes from the kuma_api_url string
     * resource and needs a trailing slash, since RequestBase appends "Invite/create" and similar
     * paths to it directly.
     */
    public static void init (StartActivity activity) {
        ApplicationInfo info = activity.getApplicationInfo();
        boolean debuggable = (0 != (info.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        
        mEndpointURL = activity.getString(R.string.kuma_api_url);
        
        KumaApiHelper.activity = activity;
    }

    /**
     * Returns this device's invite code and shows it in the share dialog. A cached code skips the
     * network entirely; otherwise it posts Invite/create and caches reward_key only when status is
     * true. Returns null, with no dialog, when the request fails, the body cannot be parsed, or
     * status is false. The POST blocks the calling thread.
     */
    public static String RequestInviteCreate() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

        //招待コードがすでに作成されているかチェック その場合はキャッシュを表示
        String code = pref.getString(SETTING_KEY_INVITE_CODE, "");
        if(code.equals("") == false) {
            mInviteCode = code;
            ShowInviteCodeCreateDialog(mInviteCode);
            return code;
        }

        List<NameValuePair> passing_parms = new ArrayList<NameValuePair>();
        passing_parms.add(new BasicNameValuePair("app_id", APP_ID));
        passing_parms.add(new BasicNameValuePair("user_key", getUniqueId()));

        try {
            String json = RequestBase("Invite", "create", passing_parms);
            Gson gson = new Gson();
            InviteCode ic = gson.fromJson(json, InviteCode.class);
            // A reply without status leaves the Boolean null, so unboxing it throws and the catch
            // below turns that into a null return like any other failure.
            if (ic != null && ic.status) {
                pref.edit().putString(SETTING_KEY_INVITE_CODE, ic.reward_key).commit();
                mInviteCode = ic.reward_key;
                
                //招待コードの作成ダイアログ表示し、メールで送信
                ShowInviteCodeCreateDialog(mInviteCode);
                return mInviteCode;
            }
        } catch(Exception e) {
            Util.dLog(TAG, e.toString());
        }
        return null;
    }

    /**
     * Only opens the dialog; the request itself starts when the player submits a non-empty code.
     */
    public static void StartInviteInput() {
        ShowInviteCodeInputDialog();
    }

    /**
     * Submits a friend's code as reward_key via Invite/input, first making sure this device has
     * its own code (created here without a dialog if missing). Returns true whenever the server
     * replied with parseable JSON, even if it rejected the code; false when a code was already
     * used on this device, creation threw, or the input request failed. It can block on two POSTs,
     * so ShowInviteCodeInputDialog runs it on a new thread.
     */
    public static boolean RequestInviteInput(String codeString) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

        // A device that already had a code accepted is stopped here without contacting the server.
        boolean inviteAlready = pref.getBoolean(SETTING_KEY_INVITE_ALREADY, false);
        //招待を使用済みかどうかチェック
        if(inviteAlready) {
            //使用済みの場合はエラーダイアログを表示
            ShowMessageDialog(activity.getString(R.string.invite_input_error_already), "OK");
            return false;
        }
        
        //招待コードを作成したかどうかチェック
        String code = pref.getString(SETTING_KEY_INVITE_CODE, "");
        if(code != "") {
            mInviteCode = code;
        }else {
            //未作成の場合は招待コードを作成
            List<NameValuePair> createParams = new ArrayList<NameValuePair>();
            createParams.add(new BasicNameValuePair("app_id", APP_ID));
            createParams.add(new BasicNameValuePair("user_key", getUniqueId()));

            try {
                String createJson = RequestBase("Invite", "create", createParams);
                Gson gson = new Gson();
                InviteCode ic = gson.fromJson(createJson, InviteCode.class);
                if (ic != null && ic.status) {
                    pref.edit().putString(SETTING_KEY_INVITE_CODE, ic.reward_key).commit();
                    mInviteCode = ic.reward_key;
                }
            } catch(Exception e) {
                Util.dLog(TAG, e.toString());
                return false;
            }
        }

        List<NameValuePair> inputParams = new ArrayList<NameValuePair>();
        inputParams.add(new BasicNameValuePair("app_id", APP_ID));
        inputParams.add(new BasicNameValuePair("user_key", getUniqueId()));
        // codeString is sent exactly as entered; the input dialog only ensures it is non-empty.
        inputParams.add(new BasicNameValuePair("reward_key", codeString));

        try {
            String json = RequestBase("Invite", "input", inputParams);
            Gson gson = new Gson();
            Reward re = gson.fromJson(json, Reward.class);
            // A null reply from an I/O or protocol failure skips both dialogs and returns false; a
            // non-200 status instead throws from RequestBase and lands in the catch below, which
            // shows the error dialog.
            if (re != null) {
                if (re.status) {
                    //成功の場合はアラートダイアログ表示
                    pref.edit().putBoolean(SETTING_KEY_INVITE_ALREADY, true).commit();
                    ShowMessageDialog(activity.getString(R.string.invite_complete), "OK");
                    //Unityに通知
                    UnitySendMessage("InvitationSucceed", "OK");
                } else {
                    //失敗の場合エラーダイアログ表示
                    ShowMessageDialog(activity.getString(R.string.invite_input_error), "OK");
                }
                return true;
            }
        } catch(Exception e) {
            ShowMessageDialog(activity.getString(R.string.invite_input_error), "OK");
            Util.dLog(TAG, e.toString());
        }
        return false;
    }

    /**
     * Builds the code-entry dialog on the UI thread, so it may be called from any thread. Cancel
     * just dismisses; Submit with empty text does nothing, otherwise the text goes to
     * RequestInviteInput on a new thread, whose return value is dropped because the outcome is
     * shown through its own dialogs.
     */
    public static void ShowInviteCodeInputDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EditText input = new EditText(activity);

                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle(R.string.invite_title);
                dialog.setMessage(R.string.invite_input_description);
                dialog.setView(input);
                dialog.setNegativeButton(R.string.dialog_button_cancel, null);

                dialog.setPositiveButton(R.string.invite_input_submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if(input.getText().toString().length() > 0) {
                            final String code = input.getText().toString();
                            //通信はUIスレッド外で行う
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    RequestInviteInput(code);
                                }
                            }).start();
                        }
                    }
                });
                dialog.create().show();
            }
        });
    }

    /**
     * Polls Invite/status and, when the server's reward_count exceeds the stored INVITE_COUNT,
     * stores the new count and sends it to Unity as InvitationOwnerSucceed. For example, stored 2
     * and server 3 stores 3 and sends "3"; a server value of 2 or 1 changes nothing, so each
     * increase is reported once. Every failure, including a non-200 status, is swallowed silently.
     */
    public static void CheckInviteOwnerStatus() {
        String uniqueId = getUniqueId();
        if (uniqueId == null){
            return;
        }
        String json = null;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        
        List<NameValuePair> passing_parms = new ArrayList<NameValuePair>();
        passing_parms.add(new BasicNameValuePair("app_id", APP_ID));
        passing_parms.add(new BasicNameValuePair("user_key", uniqueId));

        try {
            json = RequestBase("Invite", "status", passing_parms);
            Gson gson = new Gson();
            InviteOwnerStatus ow = gson.fromJson(json, InviteOwnerStatus.class);
            
            //友達登録の完了数が増えているかチェック
            if (ow != null && ow.status) {
                if(ow.reward_count > pref.getInt(SETTING_KEY_INVITE_COUNT, 0)) {
                    pref.edit().putInt(SETTING_KEY_INVITE_COUNT, ow.reward_count).commit();
                    //Unityに通知
                    UnitySendMessage("InvitationOwnerSucceed", ow.reward_count + "");
                }
            }
        }catch(Exception e){
        }
    }
    
    /**
     * Shows the code in a field made non-editable by the null key listener, with a button that
     * opens a send chooser prefilled with the invite_mail_title subject and invite_mail_body text.
     * The body is formatted from mInviteCode at click time rather than from the InviteCode
     * parameter, so invite_mail_body needs one placeholder, and the code shown is only the one
     * mailed while both values match.
     */
    public static void ShowInviteCodeCreateDialog(final String InviteCode) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EditText input = new EditText(activity);
                input.setText(InviteCode);
                input.setKeyListener(null);
                
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle(R.string.invite_title);
                dialog.setMessage(R.string.invite_description);
                dialog.setView(input);
                dialog.setNegativeButton(R.string.dialog_button_cancel, null);

                dialog.setPositiveButton(R.string.invite_mail_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent i = new Intent(android.content.Intent.ACTION_SEND);
                        i.setType("plain/text");
                        i.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.invite_mail_title));
                        i.putExtra(android.content.Intent.EXTRA_TEXT, String.format(activity.getString(R.string.invite_mail_body), mInviteCode));
                        activity.startActivity(Intent.createChooser(i, "Mail"));
                    }
                });
                dialog.create().show();
            }
        });
    }
    
    /**
     * Posts a dialog with one dismiss-only button to the UI thread; RequestInviteInput uses it
     * from its background thread.
     */
    public static void ShowMessageDialog(final String Message, final String PositiveButtonCaption) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle(R.string.invite_title);
                dialog.setMessage(Message);

                dialog.setPositiveButton(PositiveButtonCaption, null);
                dialog.create().show();
            }
        });
    }
    
    /**
     * Delivers to the Menu_Friend object; the callers here use the methods InvitationSucceed and
     * InvitationOwnerSucceed.
     */
    public static void UnitySendMessage(String MethodName, String Message) {
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, MethodName, Message);
    }
    
    /**
     * Builds the user_key sent with every request. It takes the first non-null of the telephony
     * device ID, SIM serial, subscriber ID and line-1 number, falling back to the value from
     * getDeviceIdFromUUID, then appends a fixed salt, passes the result through Crypto.encryptMD5
     * and encrypts it prefixed with APP_ID and a colon. Returns an empty string when there is no
     * telephony service or a Crypto call throws. The telephony getters require the phone-state
     * permission.
     */
    public static String getUniqueId() {
        String uniqueId = null;
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Returning here skips hashing entirely, so requests then carry an empty user_key.
        if (tm == null) return "";

        uniqueId = tm.getDeviceId();

        if (uniqueId == null) {
            uniqueId = tm.getSimSerialNumber();
        }
        if (uniqueId == null) {
            uniqueId = tm.getSubscriberId();
        }
        if (uniqueId == null) {
            uniqueId = tm.getLine1Number();
        }
        // The fallback is reached only when all four telephony sources return null; an empty
        // string from any of them is kept as is.
        if (uniqueId == null) {
            uniqueId = getDeviceIdFromUUID();
        }

        try {
            //ソルトを追加
            uniqueId += ":REMOVED_KEY";
            //MD5に変換
            uniqueId = Crypto.encryptMD5(uniqueId);
            //暗号化
            uniqueId = Crypto.encrypt(APP_ID + ":" + uniqueId);
        } catch (Exception e) {
            e.printStackTrace();
            uniqueId = "";
        }
        return uniqueId;
    }

    /**
     * デバイスID取得
     */
    private static String getDeviceIdFromUUID() {
        // Generates a random UUID followed by Crypto.getGuestSeed() once and stores it under
        // KUMA_API_DEVICE_ID_UUID, so later calls, and thus getUniqueId, return the same value
        // until app data is cleared.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        String deviceId = pref.getString("KUMA_API_DEVICE_ID_UUID", "");
        if (deviceId.length() == 0) {
            String seed = Crypto.getGuestSeed();
            deviceId = UUID.randomUUID().toString() + seed;
            // ゲストシードコードデータを保存
            pref.edit().putString("KUMA_API_DEVICE_ID_UUID", deviceId).commit();
        }
        return deviceId;
    }

    /**
     * APIにPostする
     * @param controllerName
     * @param actionName
     * @param params
     */
    public static String RequestBase(String controllerName, String actionName, List<NameValuePair> params) {
        // Posts params UTF-8 form-encoded to the base endpoint plus controller/action, e.g. base B
        // with Invite and create gives B + "Invite/create". Returns the UTF-8 body on 200 and null
        // on a protocol or I/O failure; 404 and any other status throw a RuntimeException to the
        // caller after the finally block has shut the client down. Each call creates and discards
        // its own client.
        String url = mEndpointURL + controllerName + "/" + actionName;

        String result = null;

        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);
        try {
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            HttpResponse response = client.execute(post);
            int status = response.getStatusLine().getStatusCode();
            switch (status) {
            case HttpStatus.SC_OK:
                result = EntityUtils.toString(response.getEntity(), "UTF-8");
                break;
            case HttpStatus.SC_NOT_FOUND:
                throw new RuntimeException("NoData");
            default:
                throw new RuntimeException("Error");
            }
        } catch (ClientProtocolException e) {
            result = null;
        } catch (IOException e) {
            result = null;
        } finally {
            client.getConnectionManager().shutdown();
        }
        return result;
    }

    /**
     * Gson targets for the JSON replies; field names must match the reply keys exactly, and
     * reward_key is the code cached under INVITE_CODE.
     */
    class InviteCode {
        /** ステータス */
        Boolean status;
        /** 紹介コード */
        String reward_key;
        /** エラーメッセージ */
        String message;
    }

    class Reward {
        /** ステータス */
        Boolean status;
        /** エラーメッセージ */
        String message;
    }

    /**
     * A missing reward_count parses as 0, which never exceeds the stored count, so no notification
     * is sent.
     */
    class InviteOwnerStatus {
        /** ステータス */
        Boolean status;
        /** 紹介完了数 */
        int reward_count;
        /** 紹介完了数の上限 */
        int reward_limit;
        /** エラーメッセージ */
        String message;
    }
    
    /**
     * Opens this app's own store page through the market: scheme; if nothing handles that scheme,
     * startActivity throws to the caller.
     */
    public static void GoGooglePlayMyself() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        activity.startActivity(intent);
    }
    
    /**
     * Any exception, such as a null url or no activity to handle it, is ignored, so the caller
     * gets no signal whether anything opened.
     */
    public static void OpenURL(String url) {
        try {
            Uri url_obj = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, url_obj);
            activity.startActivity(intent);
        }
        catch(Exception e) {
            // ignored
        }
    }
}
