/*
 * Pulls pending texts from a web service and sends them as SMS one at a time, reporting each
 * outcome back to the service. run fetches only when MainActivity.messages_not_send is zero.
 * GetMessages adds the fetched count and sends the first message, and each later message is sent
 * only after the previous report gets a valid-token reply. Sent and delivery broadcasts feed the
 * same report, and sendyn lets through only the first result per message. Progress and errors
 * reach the handler as messages with what codes 2, 1 and 0.
 */
package com.drarirex.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.drarirex.MainActivity;
import com.drarirex.R;
import com.drarirex.utils.PersistenceUtils;
import com.drarirex.utils.VolleyUtils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendMessageTask extends TimerTask {

	SmsManager manager = SmsManager.getDefault();
	/**
	 * Must be assigned before the task runs, because every response path posts to it.
	 */
	public Handler handler = null;
	
	private static final String EXTRA_TOKEN = "sendtoken";
	/**
	 * 130 random bits printed in base 32, at most 26 characters; every sent and delivery intent
	 * carries it, so these receivers ignore broadcasts with another token or none.
	 */
	private final String broadcastToken = new BigInteger(130, new SecureRandom()).toString(32);
	
	/**
	 * Index of the next message in messagelist to send; it is raised right after each SendMessage
	 * call.
	 */
	private int send_index = 0;
	JSONArray messagelist = null;
	
	/**
	 * Shared by the GetMessages and UpdateMessageStatus requests.
	 */
	Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			if (VolleyUtils.getSharedInstance().getMessage(error) != null) {
				Log.e("SendMessageTask", VolleyUtils.getSharedInstance().getMessage(error));
			}
			MainActivity.messages_not_send = 0; // the next run fetches the messages not reported again
		}
	};
	
	@Override
	public void run() {
		// A non-zero count means fetched messages still await their report, so the run does
		// nothing; e.g. 3 fetched and 1 reported leaves 2 and skips the fetch.
		if (MainActivity.messages_not_send == 0){
			MainActivity.countDownTimer.start();
			GetMessages();
		}
	}
	
	private void GetMessages(){
		try {
			JSONObject params = new JSONObject();
			// Credentials and company id come from persisted settings, with empty strings when
			// nothing is stored.
			params.put("token", PersistenceUtils.getSharedInstance().get("token", ""));
			params.put("tokensecret", PersistenceUtils.getSharedInstance().get("tokensecret", ""));
			params.put("ciaid", PersistenceUtils.getSharedInstance().get("ciaid", ""));
			Log.i("GetMessages", "ciaid: " + params.optString("ciaid"));
			
			Response.Listener<JSONObject> okListener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						// Only the string "1" counts as a valid token; anything else sends what 1
						// with a login prompt text.
						if ("1".equals(response.getString("validtoken"))) {
							messagelist = response.getJSONArray("messagelist");
							if (messagelist != null){
								MainActivity.messages = messagelist.length();
								MainActivity.messages_not_send += messagelist.length();
								Message msg = new Message();
								// what 2 tells the handler the counters changed.
								msg.what = 2;
								handler.sendMessage(msg);
								
								send_index = 0;
								// Starts the chain: with 3 messages, index 0 is sent and
								// send_index becomes 1; each successful report then sends 1 and 2,
								// and once send_index reaches 3 nothing more is sent.
								if (messagelist.length() > send_index){
									sendyn = false;
									failyn = false;
									
									message = messagelist.getJSONObject(send_index);
									SendMessage();
									send_index++;
								}
							}
						}else{
							Log.e("GetMessages" , "token is invalid");
							Message msg = new Message();
							msg.what = 1;
							msg.obj = "Token invalid, please login again.";
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						Log.e("GetMessages", e.toString());
					}
				}
			};
			
			// init runs before each request with MainActivity.act, which must already be set.
			VolleyUtils.getSharedInstance().init(MainActivity.act);
			VolleyUtils.getSharedInstance().requestService(MainActivity.act.getString(R.string.ws_url) + "GetMessages.json", params, okListener, errorListener);
		} catch (Exception e1) {
			Log.e("GetMessages", e1.toString());
		}
	}
	
	/**
	 * The message being sent now; receivers compare it with the one they captured to detect stale
	 * broadcasts.
	 */
	JSONObject message = null;
	// sendyn: the status of the current message has already been reported
	boolean sendyn = false;
	/**
	 * True when the current message's reported result is a failure; it goes into the status report
	 * and picks which counter rises on the reply.
	 */
	boolean failyn = false;
	
	private void SendMessage(){
		try {
			String phone = message.getString("phone");
			String content = message.getString("message");
			
			// Long content is split into parts that each fit one SMS, and every part is sent
			// separately with its own pair of receivers.
			ArrayList<String> list = manager.divideMessage(content);
			
			String SENT = "SMS_SENT";
			String DELIVERED = "SMS_DELIVERED";
			
			for (String text : list){
				// The intents are limited to this app's package, and the token lets the receivers
				// match only this task's broadcasts.
				Intent sentIntent = new Intent(SENT);
				sentIntent.setPackage(MainActivity.act.getPackageName());
				sentIntent.putExtra(EXTRA_TOKEN, broadcastToken);
				Intent deliveredIntent = new Intent(DELIVERED);
				deliveredIntent.setPackage(MainActivity.act.getPackageName());
				deliveredIntent.putExtra(EXTRA_TOKEN, broadcastToken);
				PendingIntent sentPI = PendingIntent.getBroadcast(MainActivity.act, 0, sentIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				PendingIntent deliveredPI = PendingIntent.getBroadcast(MainActivity.act, 0,
						deliveredIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				MainActivity.act.registerReceiver(new BroadcastReceiver() {
					JSONObject sending = message; // the message this receiver waits for
					@Override
					public void onReceive(Context context, Intent intent) {						
						try {
							String phone = message.getString("phone");
							String content = message.getString("message");
							
							// After the token check, a receiver whose message is no longer current
							// unregisters itself on its next broadcast.
							if (intent == null || !broadcastToken.equals(intent.getStringExtra(EXTRA_TOKEN))) return;
							if (sending != message) { context.unregisterReceiver(this); return; } // a later message is being sent
							
							Log.i("Send", phone + ":" + content + " " + getResultCode());
							
							// RESULT_OK reports success, and each listed error code reports
							// failure; other codes are ignored. sendyn is set before the report,
							// so later parts or the delivery broadcast report nothing more.
							switch (getResultCode()) {
							case Activity.RESULT_OK: // sent: the network may never return a delivery report
								if (sendyn == false){
									sendyn = true;
									
									try {
										Log.i("SendMessage", phone + ":" + content + " " + "success ");
										UpdateMessageStatus(message.getLong("idnumber"));
									} catch (Exception e) {
										Log.e("getIdnumber", e.toString());
									}
								}
								break;
							case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
								if (sendyn == false){
									failyn = true;
									sendyn = true;
									
									try {
										Log.i("SendMessage", phone + ":" + content + " " + "failed ");
										UpdateMessageStatus(message.getLong("idnumber"));
									} catch (Exception e) {
										Log.e("getIdnumber", e.toString());
									}
								}
								break;
							case SmsManager.RESULT_ERROR_NO_SERVICE:
								if (sendyn == false){
									failyn = true;
									sendyn = true;
									
									try {
										Log.i("SendMessage", phone + ":" + content + " " + "failed ");
										UpdateMessageStatus(message.getLong("idnumber"));
									} catch (Exception e) {
										Log.e("getIdnumber", e.toString());
									}
								}
								break;
							case SmsManager.RESULT_ERROR_NULL_PDU:
								if (sendyn == false){
									failyn = true;
									sendyn = true;
									
									try {
										Log.i("SendMessage", phone + ":" + content + " " + "failed ");
										UpdateMessageStatus(message.getLong("idnumber"));
									} catch (Exception e) {
										Log.e("getIdnumber", e.toString());
									}
								}
								break;
							case SmsManager.RESULT_ERROR_RADIO_OFF:
								if (sendyn == false){
									failyn = true;
									sendyn = true;
									
									try {
										Log.i("SendMessage", phone + ":" + content + " " + "failed ");
										UpdateMessageStatus(message.getLong("idnumber"));
									} catch (Exception e) {
										Log.e("getIdnumber", e.toString());
									}
								}
								break;
							}
						} catch (Exception e) {
						}
					}
				}, new IntentFilter(SENT));
				
				MainActivity.act.registerReceiver(new BroadcastReceiver() {
					JSONObject sending = message; // the message this receiver waits for
					@Override
					public void onReceive(Context context, Intent intent) {
						try {
							String phone = message.getString("phone");
							String content = message.getString("message");
							
							if (intent == null || !broadcastToken.equals(intent.getStringExtra(EXTRA_TOKEN))) return;
							if (sending != message) { context.unregisterReceiver(this); return; } // a later message is being sent
							
							Log.i("Receive", phone + ":" + content + " " + getResultCode());
							
							switch (getResultCode()) {
							case Activity.RESULT_OK:
								// A delivery success clears failyn; if nothing was reported yet,
								// the message is then reported as sent.
								failyn = false;
								if (sendyn == false){
									sendyn = true;
									
									try {
										Log.i("SendMessage", phone + ":" + content + " " + "success ");
										UpdateMessageStatus(message.getLong("idnumber"));
									} catch (Exception e) {
										Log.e("getIdnumber", e.toString());
									}									
								}
								break;
							// A cancelled delivery counts as a failure only when no result was
							// reported yet.
							case Activity.RESULT_CANCELED:
								if (sendyn == false){
									failyn = true;
									sendyn = true;
									
									try {
										Log.i("SendMessage", phone + ":" + content + " " + "failed ");
										UpdateMessageStatus(message.getLong("idnumber"));
									} catch (Exception e) {
										Log.e("getIdnumber", e.toString());
									}
								}
								break;
							}
						} catch (Exception e) {
						}
					}
				}, new IntentFilter(DELIVERED));
				
				// The receivers for this part are registered before it is sent.
				manager.sendTextMessage(phone, null, text, sentPI, deliveredPI);
				Log.i("SendMessage", phone + ":" + text);
			}
		} catch (Exception e) {
			Log.e("SendMessage", e.toString());
		}
	}
	
	/**
	 * Posts the outcome for one message id with the current failyn. The reply both updates the
	 * counters and starts the next message, which keeps sending strictly sequential.
	 */
	private void UpdateMessageStatus(long id){
		try {
			JSONObject params = new JSONObject();
			params.put("token", PersistenceUtils.getSharedInstance().get("token", ""));
			params.put("tokensecret", PersistenceUtils.getSharedInstance().get("tokensecret", ""));
			params.put("ciaid", PersistenceUtils.getSharedInstance().get("ciaid", ""));
			params.put("idnumber", id);
			params.put("failyn", failyn);
			Log.i("UpdateMessageStatus", "ciaid: " + params.optString("ciaid") + " idnumber: " + id + " failyn: " + failyn);
			
			Response.Listener<JSONObject> okListener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						if ("1".equals(response.getString("validtoken"))) {
							Log.e("UpdateMessageStatus", "1");
							// Guarded so the count stays at or above zero, e.g. when errorListener
							// reset it to 0 while a report was pending.
							if (MainActivity.messages_not_send > 0) MainActivity.messages_not_send--;
							if (failyn) MainActivity.messages_send_failed++; else  MainActivity.messages_send++;
							Message msg = new Message();
							msg.what = 2;
							handler.sendMessage(msg);
							
							// When send_index has passed the last message, the chain stops; once
							// the count is back at zero, the next run fetches again.
							if (messagelist.length() > send_index){
								sendyn = false;
								failyn = false;
								
								message = messagelist.getJSONObject(send_index);
								SendMessage();
								send_index++;
							}
						}else{
							// what 0 passes the service's message text to the handler; the chain
							// stops here and the pending count is not lowered.
							Log.e("UpdateMessageStatus" , response.getString("message"));
							Message msg = new Message();
							msg.what = 0;
							msg.obj = response.getString("message");
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						Log.e("UpdateMessageStatus", e.toString());
					}
				}
			};
			
			VolleyUtils.getSharedInstance().init(MainActivity.act);
			VolleyUtils.getSharedInstance().requestService(MainActivity.act.getString(R.string.ws_url) + "UpdateMessage.json", params, okListener, errorListener);
		} catch (Exception e1) {
			Log.e("UpdateMessageStatus", e1.toString());
		}
	}
}
