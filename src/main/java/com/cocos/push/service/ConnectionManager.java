/*
 * Holds the single background transport thread and links it to MessageExecutor. connect starts or
 * reuses the thread, and sendMessage writes only when the connection and session state allow it.
 * Transport callbacks for received messages, success and failure become events for the executor.
 * With debug on, success and failure also broadcast a status of 1 or -1. stopTransThread closes
 * and clears the thread, so the next connect builds a new one.
 */
package com.cocos.push.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cocos.push.service.manager.Logger;
import com.cocos.push.service.manager.NetworkState;

import org.json.JSONObject;

/**
 * 网络连接管理
 */
public final class ConnectionManager {
	/**
	 * Null before the first connect and again after stopTransThread.
	 */
	private static TransThread transThread = null;
	
	/**
	 * Reuses a live thread. A thread that is not alive is started, and if start throws, for
	 * example on a thread that has already run, a new thread replaces it. The connect request then
	 * goes to whichever thread is current.
	 */
	public static void connect(String domain, int port){
		if (transThread == null) {
            Logger.debug("mCCTrans is null");
            transThread = new TransThread();
            transThread.start();
            transThread.connect( domain, port );
        } else {
        	Logger.debug("mCCTrans is not null. isAlive " + transThread.isAlive());
            if(!transThread.isAlive()) {
            	try {
            		transThread.start();
            	} catch (Exception e) {
            		Logger.debug("mCCTrans start exception. " + e.toString());
            		stopTransThread();
            		transThread = new TransThread();
                    transThread.start();
            	}
            }
            transThread.connect( domain, port );
        }
	}
	
	//发送SOCKET消息
	public static boolean sendMessage(PushPackage pack) {
		boolean result = true;
		int error = 0;
		if (pack == null) {
			Logger.debug( "send message pack = null" );
			result = false;
		}
		if ( result && !MessageExecutor.isConnected()) {
			Logger.debug( "send message error connect" );
			result = false;
		} 
		boolean init = false;
		if (result) {
			int msgId = pack.getMsgId();
			if (1001 == msgId) {
				init = true;
			} else if (1003 == msgId) {
				String data = pack.getData();
				if (!TextUtils.isEmpty(data)) {
					try {
						// Data that does not parse leaves init false, so the package then needs a
						// ready session.
						JSONObject object = new JSONObject(data);
						String action = object.optString("action");
						if ("register".equals(action)) {
							init = MessageExecutor.isReady();
						}
					} catch(Exception e) {
						
					}
				}
			} else if (1006 == msgId) {
				init = MessageExecutor.isReady();
			}
			if (!init && !MessageExecutor.isSessionReady()) {
				result = false;
				error = 20003;
				Logger.debug( "send message error connect, init:" + init );
			} else {
				Logger.verbose("writeBuffer: msgId=" + pack.getMsgId() + ", data=" + pack.getData());
				byte[] content = pack.toBytes();
				result = transThread.write(content);
				Logger.verbose("writeBuffer: ret=" + result);
			}
			if (!result) {
				Logger.debug("send message failed. msgid=" + pack.getMsgId() + ", err:" + error);
			}
		}
		return result;
	}
	
	//应用接收消息
	public static void onMessageReceived(PushPackage pack) {
		if (pack == null) {
			return;
		}
		// Handled later by MessageExecutor.onReceiveMessage through the event dispatcher.
		EventDispatcher.dispatch(new ServiceEvent(MessageExecutor.MSG_EXECUTE_MESSAGE_RECEIVED, 0, 0, pack));
		Logger.verbose("receive message: msgId=" + pack.getMsgId() + ", seq=" + pack.getSeq());
	}
	
	//连接成功，调用消息执行器
	public static void onConnectSucceed(){
		EventDispatcher.dispatch(new ServiceEvent(MessageExecutor.MSG_EXECUTE_MESSAGE_CONNECT_SUCC));
		Context context = CCPushService.appContext;
		Logger.info("cocos push connect succeed!");
		if (Logger.isDebug() && context != null) {
			Intent intent = new Intent("com.cocos.push.service.action.status");
			intent.putExtra("status", 1);
			context.sendBroadcast(intent);
		}
	}
	
	//连接失败，交予消息执行器处理
	public static void onConnectFailed() {
		EventDispatcher.dispatch(new ServiceEvent(MessageExecutor.MSG_EXECUTE_MESSAGE_CONNECT_FAILED));
		Context context = CCPushService.appContext;
		if (Logger.isDebug() && context != null) {
			Intent intent = new Intent("com.cocos.push.service.action.status");
			intent.putExtra("status", -1);
			context.sendBroadcast(intent);
		}
	}
	
	/**
	 * Restarts push while a network type is known, and resets push state otherwise.
	 */
	public static void onReconnect(){
		if ( NetworkState.getInstance().getNetworkType() != "none") {
			Logger.verbose("cocos push on reconnect " + NetworkState.getInstance().getNetworkType());
			PushMethod.initPush();
		} else {
			Logger.verbose("cocos push on close connect " + NetworkState.getInstance().getNetworkType() );
			PushMethod.resetState();
		}
	}
	
	public static void stopTransThread() {
		if (transThread != null) {
			transThread.close();
			transThread = null;
		}
	}
}
