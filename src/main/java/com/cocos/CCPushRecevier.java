/*
 * Converts broadcasts from the push service into calls on abstract callbacks that a subclass
 * implements. onReceive first reads the send_flag, error_code, msg_id and package_body extras. A
 * MESSAGE_V2 broadcast is handed to PushMethod.handlePushMessage only when its app id matches this
 * app's. Otherwise send_flag 1 reads fields straight from the JSON body for commands 1003 to 1005,
 * and send_flag 2 parses the body into model objects for a wider set of command ids. The app id is
 * cached in a field the first time it is needed.
 */
package com.cocos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cocos.push.service.PushMethod;
import com.cocos.push.service.manager.Logger;
import com.cocos.push.service.model.AliasMessage;
import com.cocos.push.service.model.CommandMessage;
import com.cocos.push.service.model.ImReceiveMessage;
import com.cocos.push.service.model.ImSendResult;
import com.cocos.push.service.model.PushMessage;
import com.cocos.push.service.model.TagsMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CCPushRecevier extends BroadcastReceiver {
	/**
	 * Stays null until the first MESSAGE_V2 broadcast reaches this instance, then holds the id
	 * returned by getAppIdOrEmpty.
	 */
	private String appid = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
        String currentPackage = PushMethod.getPackageName(context);
        
		// Each missing extra defaults to -1, and a send_flag of -1 matches neither branch below,
		// so such a broadcast only gets logged.
		int sendFlag  = intent.getIntExtra("send_flag", -1);
		int retCode   = intent.getIntExtra("error_code", -1);
		int cmdId     = intent.getIntExtra("msg_id", -1);
		String data   = intent.getStringExtra("package_body");
		Logger.info("sendFlag:"+sendFlag+", retCode:"+retCode+", msgId="+cmdId);
		
		// Calling equalsIgnoreCase on the literal means a broadcast without an action compares
		// false instead of throwing.
		if("com.cocos.push.service.action.MESSAGE_V2".equalsIgnoreCase(intent.getAction())){
			if(appid == null){
				appid = PushMethod.getAppIdOrEmpty(context);
			}
			// 1006 is the same id that the send_flag 2 branch uses for push messages.
			PushMessage message = (PushMessage) PushMethod.parseResponse(1006, data);
			String msgId = null;
			String appIdRecev = null;
			
			if(message != null){
				appIdRecev = message.getAppid();
				msgId = message.getMsgid();
				// A message for another app id is dropped, compared without regard to case. A body
				// that does not parse into a message also ends at the return below, with no
				// callback.
				if(appIdRecev != null && appIdRecev.equalsIgnoreCase(appid)){
					message.setPkg(currentPackage);
					String compatibleMsg = "";
					try {
						// The raw JSON is re-serialized with a "pkg" field for this package. If
						// the body is not valid JSON, the message is dropped even though
						// parseResponse returned one.
						compatibleMsg = setPkg(data, currentPackage);
					} catch (JSONException e) {
						return;
					}
					PushMethod.handlePushMessage(context, message, cmdId, compatibleMsg);
				}else{
					return;
				}
			}
			return;
		}
		
		// On this path retcode comes from the error_code extra, and the fields come from the JSON
		// body itself.
		if (sendFlag == 1) {
			switch(cmdId){
				case 1003: {
					if (!TextUtils.isEmpty(data)) {
						try {
				        	JSONObject result = new JSONObject(data);
				        	if (result.has("action")) {
				        		// If "action" is not a string, the cast throws and the empty catch
				        		// below swallows it, so no callback runs.
				        		String action = (String) result.get("action");
				        		if("login".equals(action)) {
				        			onStartPush(context, retCode);
				        		}
				        		else if("logout".equals(action)) {
				        			onStopPush(context, retCode);
				        		}
				        		else if("register".equals(action)) {
				        			// not show call back msg
				        		}
				        	}
				        }catch(Exception e) {

				        }
					}
					break;
				}
				case 1004: {
					if (!TextUtils.isEmpty(data)) {
			            try {
			            	JSONObject result = new JSONObject(data);
			            	if (result.has("cmd")) {
			        			String command = (String) result.get("cmd");
			        			// Every element of "tags" is passed as a valid tag and the invalid
			        			// list is null. For example, {"cmd":"set","tags":["a","b"]}
			        			// becomes onSetTags(context, retCode, null, [a, b]), while any
			        			// other cmd value is ignored.
			        			ArrayList<String> validTags = new ArrayList<String>();
			            		JSONArray msgValidTags = result.optJSONArray("tags");
			            		if(msgValidTags != null && msgValidTags.length() > 0){
			            			for(int i = 0; i < msgValidTags.length(); i++){
			            				String item = msgValidTags.getString(i);
			            				validTags.add(item);
			            			}
			            		}
			            		if("set".equals(command)) {
			            			onSetTags(context, retCode, null, validTags);
		            			}else if("del".equals(command)) {
		            				onDelTags(context, retCode, null, validTags);
		            			}
			        		}
			            }catch(Exception e) {

			            }
					}
					break;
				}
				case 1005: {
					if (!TextUtils.isEmpty(data)) {
						try{
			            	JSONObject result = new JSONObject(data);
			            	if (result.has("alias")) {
			        			String msgAlias = (String) result.get("alias");
			            	
			            		// An empty alias means the account was removed, so {"alias":""}
			            		// reaches onDelAccount. A body without an "alias" key triggers
			            		// neither callback.
			            		if(!TextUtils.isEmpty(msgAlias)){
			            			onSetAccount(context, retCode, msgAlias);
			            		}else{
			            			onDelAccount(context, retCode);
			            		}
			        		}
			            }catch(Exception e) {

			            }
					}
					break;
				}
				default										: {
					break;
				}
			}
		}
		else if (sendFlag == 2) {
			// On this path the body is parsed by PushMethod.parseResponse, and the result codes
			// come from the parsed message rather than the error_code extra.
			switch(cmdId){
				case 601: {
					String param = intent.getStringExtra("notify_custom_param");
					// The timer's custom parameter comes from its own extra, not from
					// package_body.
					onLocalTimer(context, param);
				}
				break;
				case 1003: {
					CommandMessage message = (CommandMessage) PushMethod.parseResponse(cmdId, data);
					if(message != null){
						String action = message.getAction();
	        			if("login".equals(action)) {
	        				onStartPush(context, message.getRetCode());
	        			}
	        			else if("logout".equals(action)) {
	        				onStopPush(context, message.getRetCode());
	        			}
					}
				   break;
				}
				case 1004: {
					TagsMessage message = (TagsMessage) PushMethod.parseResponse(cmdId, data);
					if(message != null){
						int code = message.getRetCode();
						// Any failed tag forces the code to 0 whatever the service reported. For
						// example, a reported code of 5 with one failed tag is passed on as 0
						// together with both lists.
						if(message.getFailedTags() != null && message.getFailedTags().size() > 0){
							code = 0;
						}
						if("set".equals(message.getCmd())){
							onSetTags(context, code, message.getFailedTags(), message.getSucceedTags());
						}else if("del".equals(message.getCmd())){
							onDelTags(context, code, message.getFailedTags(), message.getSucceedTags());
						}
					}
					
				   break;
				}
				case 1005: {
					AliasMessage message = (AliasMessage) PushMethod.parseResponse(cmdId, data);
					if(message != null){
						String alias = message.getAlias();
						if(!TextUtils.isEmpty(alias)){
							onSetAccount(context, message.getRetCode(), message.getAlias());
						}else{
							onDelAccount(context, message.getRetCode());
						}
					}
					break;
				}			
				// Unlike the MESSAGE_V2 path, no app id check is made here, and only the app
				// message string is passed on.
				case 1006: {
					PushMessage message = (PushMessage) PushMethod.parseResponse(cmdId, data);
					if(message != null){
						onMessage(context, message.getAppMsg());
					}
					break;
				}
				case 610: {
					// Command 610 bodies are parsed with type id 1007.
					ImSendResult finalResult = (ImSendResult) PushMethod.parseResponse(1007, data);
					if(finalResult != null){
						int retcode = finalResult.getRetCode();
						String reason = finalResult.getRetMsg();
						// Only 0 and 10004 pass through unchanged. For example, a retcode of 503
						// is logged and reported as 20001 with the reason "inner exception".
						if(retcode != 0 && retcode != 10004){
							Logger.error("inner error:"+retcode+", "+reason);
							retcode = 20001;
							reason = "inner exception";
						}
						onSendImMessage(context, finalResult.getContext(), retcode, reason);
					}
					break;
				}
				case 611: {
					ImReceiveMessage message = (ImReceiveMessage) PushMethod.parseResponse(611, data);
					if(message != null){
						PushMethod pushMessage = message.getPayload();
						if(pushMessage != null){
    		        		// Nothing is reported when either the parsed message or its payload is
    		        		// null.
    		        		onReceiveImMessage(context, pushMessage.getSender(), pushMessage.getMsgContent());
    		        	}
					}
					break;
				}
				default: {
				}
			}
		}
	}	
	
	/**
	 * putOpt skips a null value, so a null package leaves any existing "pkg" field as it is.
	 * Invalid JSON throws to the caller.
	 */
	private static String setPkg(String data, String currentPackage) throws JSONException{
		JSONObject params = new JSONObject(data);
		params.putOpt("pkg", currentPackage);
		return params.toString();
	}
	
	/**
	 * Each callback below is called synchronously from onReceive. retcode is the error_code extra
	 * on the send_flag 1 path and the parsed message's code on the send_flag 2 path.
	 */
	public abstract void onStartPush(Context context, int retcode);
	
	public abstract void onStopPush(Context context, int retcode);
	
	public abstract void onMessage(Context context, String data);
	
	/**
	 * invalidTags is null on the send_flag 1 path and the service's failed-tag list on the
	 * send_flag 2 path.
	 */
	public abstract void onSetTags(Context context,  int retcode, List<String> invalidTags, List<String> validTags);
	
	public abstract void onDelTags(Context context,  int retcode, List<String> invalidTags, List<String> validTags);
	
	public abstract void onSetAccount(Context context,  int retcode, String account);
	
	public abstract void onDelAccount(Context context,  int retcode);
	
	public abstract void onReceiveImMessage(Context context, String msgFrom, String msg);
	
	/**
	 * to receives the context value carried by the parsed send result.
	 */
	public abstract void onSendImMessage(Context context, String to, int retcode, String reason);
	
	public abstract void onLocalTimer(Context context, String param);
}
