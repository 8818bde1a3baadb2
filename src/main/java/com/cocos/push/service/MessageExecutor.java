/*
 * Runs the push connection state machine as handler messages are delivered to handleMessage. Three
 * flags hold the state: isReady means connected with init done, and isSessionReady means connected
 * and registered. Connect-init picks a server, either a stored address or the head of a server
 * list that is refilled in retry rounds. Connect success sets connected and sends a heartbeat, and
 * failure stops the transport thread. Timer messages go to TimerManager.
 */
package com.cocos.push.service;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.cocos.push.service.manager.ImageLoader;
import com.cocos.push.service.manager.Logger;
import com.cocos.push.service.manager.NetworkState;
import com.cocos.push.service.model.ServerAddress;
import com.cocos.push.service.sync.ServerListFetcher;

import java.util.ArrayList;
import java.util.List;

//负责各个消息事件的执行器
public final class MessageExecutor {
	/**
	 * connected is set on connect success; initDone and registered are set through their setters.
	 * resetState clears all three.
	 */
	private static volatile boolean connected = false;
	private static volatile boolean initDone = false;
	private static volatile boolean registered = false;
	
	/**
	 * Candidate servers are consumed from the head. retryRound counts how many times the list has
	 * been emptied.
	 */
	private static volatile List<ServerAddress> serverList = null;
	private static volatile int retryRound = 0;
	/**
	 * Clearing the list and the round makes the next init reload servers from storage.
	 */
	static void clearServerList(){
		if (null != serverList) {
			serverList.clear();
		}
		retryRound = 0;
	}
	
	static void setInitDone() {
		initDone = true;
	}
	
	static void setRegistered() {
		registered = true;
	}
	
	static boolean isConnected() {
		return connected;
	}
	
	static void resetState() {
		registered = false;
		initDone = false;
		connected = false;
	}
	
	static boolean isReady() {
		return connected && initDone;
	}
	
	static boolean isSessionReady() {
		return connected && registered;
	}
	
	/**
	 * Each timer id goes to onAlarmMessage, and unknown ids are ignored.
	 */
	public static void handleMessage(Message msg) {
		Logger.debug("CCExecute.handle() message.what=" + msg.what);
		switch (msg.what) {
		case MSG_EXECUTE_MESSAGE_CONNECT_INIT:
			onInitConnect();
			break;
		case MSG_EXECUTE_MESSAGE_CONNECT_SUCC:
			onConnectSucc();
			break;
		case MSG_EXECUTE_MESSAGE_CONNECT_FAILED:
			onConnectFailed();
			break;
		case MSG_EXECUTE_MESSAGE_RECEIVED:
			onReceiveMessage((PushPackage) msg.obj);
			break;
		case MSG_EXECUTE_MESSAGE_HEARTBEAT:
			onHeartbeat((PushPackage) msg.obj);
			break;
		case MSG_EXECUTE_MESSAGE_CLIENT_MESSAGE:
			onClientMessage((PushPackage) msg.obj);
			break;
		case MSG_EXECUTE_MESSAGE_SEND_INIT:
			onSendInitMsg();
			break;
		case MSG_EXECUTE_TIMER_UPDATE_STATISTIC:
		case MSG_EXECUTE_TIMER_SYNC_LOG:
		case MSG_EXECUTE_TIMER_SYNC_APP:
		case MSG_EXECUTE_TIMER_SYNC_SERVER:
		case MSG_EXECUTE_TIMER_UPDATE_CACHE_FILE:
			onAlarmMessage(msg.what);
			break;
		default:
			break;
		}
	}
	
	private static void onInitConnect() {
		Logger.debug("execute on init");
		Context context =  CCPushService.appContext;
		// Without a network nothing happens, and a later network change starts push again.
		if (NetworkState.getInstance().getNetworkType() == "none") {
			return;
		}
		boolean connectimmediately = false;
		String address = ImageLoader.loadServerAddress(context);
		// A stored "host:port" is used directly. It is split at the first colon, and the rest must
		// be an integer, otherwise parseInt throws. For example, "push.example.com:9000" gives
		// host push.example.com and port 9000.
		if ( !TextUtils.isEmpty(address) && address.contains(":")) {
			String domain ;
			int port ;
			int index = address.indexOf( ":" );
			domain = address.substring(0, index );
			port = Integer.parseInt( address.substring( index+1 ) );
			connectimmediately = true;
			ConnectionManager.connect(domain, port);
		}
		ServerAddress sa = null;
		if ( !connectimmediately ) {
			// In round 0 the code uses the list in memory, or else loads it from storage. If that
			// is empty it fetches and loads again, and as a last resort uses a single built-in
			// address.
			if (retryRound == 0) {
				if (serverList == null || serverList.size() == 0 ) {
					serverList = ImageLoader.loadServerList(context);
					if (serverList == null || serverList.size() <= 0) {
						ServerListFetcher.getInstance(context).fetchServers();
						serverList = ImageLoader.loadServerList(context);
						// 如果没有从磁盘拿到，应该是磁盘没有缓存，此时使用默认server
						if (serverList == null || serverList.size() == 0) {
							serverList = new ArrayList<ServerAddress>();
							serverList.add( new ServerAddress("203.0.113.10", 8091));
						}
					}
				}
			} else { 
				// In later rounds an empty list is reloaded from storage. Round 1 alone triggers a
				// fetch first, and the built-in address is used if the list is still empty.
				if (serverList == null || serverList.size() == 0 ) {
					if (retryRound == 1) {
						ServerListFetcher.getInstance(context).fetchServers();
					} 
					
					serverList = ImageLoader.loadServerList(context);
					// 如果没有从磁盘拿到，应该是磁盘没有缓存，此时使用默认server
					if (serverList == null || serverList.size() <= 0) {
						serverList = new ArrayList<ServerAddress>();
						serverList.add( new ServerAddress("203.0.113.10", 8091));
					}
				} 
			}
			
			// Takes and removes the head, and advances the round once the list is empty. For
			// example, with [A, B] in round 0, the first init connects to A and the second to B,
			// which empties the list and sets round 1.
			if (serverList != null && serverList.size() > 0) {
				sa = serverList.get(0);
				serverList.remove(0);
				if (serverList.size() == 0) {
					retryRound++;
				}
				ConnectionManager.connect(sa.getHost(), sa.getPort());
			}
		}
	}
	
	private static void onConnectSucc() {
		Logger.debug("execute connect succ");
		// Set first, because sendMessage refuses every package while connected is false.
		connected = true;
		PushMethod.stopOldPushService(CCPushService.appContext);
		PushMethod.sendHeartbeat();
	}
	
	private static void onConnectFailed() {
		Logger.debug("execute connect failed");
		// Dropping the thread makes the next connect create a fresh one.
		ConnectionManager.stopTransThread();
		PushMethod.reportStatus(1);
	}
	
	private static void onReceiveMessage(PushPackage pack) {
		Logger.debug("execute receive message");
		PushMethod.handlePushPacket(pack);
	}
	
	private static void onHeartbeat(PushPackage pack) {
		Logger.debug("execute heartbeat");
		PushMethod.handlePushPacket(pack);
	}
	
	private static void onClientMessage(PushPackage pack) {
		Logger.debug("execute client message");
		ConnectionManager.sendMessage(pack);
	}
	
	private static void onSendInitMsg() {
		Logger.debug("execute send init msg");
		boolean sent = true;
		if ( NetworkState.getInstance().getNetworkType() != "none" ) {
			// Sends message 1001, which sendMessage accepts before registration. A failed send
			// reports status 4.
			PushPackage initMsg = new PushPackage(1001, PushMethod.buildJsonBody(1001, PushMethod.buildDeviceIdentity(CCPushService.appContext)));
			sent = ConnectionManager.sendMessage(initMsg);
			if (!sent) {
				PushMethod.reportStatus(4);
			}
		}
	}
	
	private static void onAlarmMessage(int what) {
		Logger.debug("execute timer " + what);
		// The timer type is the offset from the timer base. For example, SYNC_APP (102) gives type
		// 2.
		int timerType = what - MSG_EXECUTE_TIMER_BASE;
		TimerManager.getInstance(CCPushService.appContext).rescheduleAlarm(timerType);
	}

	/**
	 * Event ids 0, 2, 3, 4, 5, 7 and 8. onSocketDisconnect clears the queued ones from 0 through
	 * 7.
	 */
	protected static final int MSG_EXECUTE_MESSAGE_BASE = 0x00;
	protected static final int MSG_EXECUTE_MESSAGE_CONNECT_INIT = MSG_EXECUTE_MESSAGE_BASE + 0x00;
	protected static final int MSG_EXECUTE_MESSAGE_CONNECT_SUCC = MSG_EXECUTE_MESSAGE_BASE + 0x02;
	protected static final int MSG_EXECUTE_MESSAGE_CONNECT_FAILED = MSG_EXECUTE_MESSAGE_BASE + 0x03;
	protected static final int MSG_EXECUTE_MESSAGE_RECEIVED = MSG_EXECUTE_MESSAGE_BASE + 0x04;
	protected static final int MSG_EXECUTE_MESSAGE_HEARTBEAT = MSG_EXECUTE_MESSAGE_BASE + 0x05;
	protected static final int MSG_EXECUTE_MESSAGE_CLIENT_MESSAGE = MSG_EXECUTE_MESSAGE_BASE + 0x07;
	protected static final int MSG_EXECUTE_MESSAGE_SEND_INIT = MSG_EXECUTE_MESSAGE_BASE + 0x08;
	
	/**
	 * Timer ids run from 100 to 104, kept apart from the event ids so handleMessage can tell them
	 * apart.
	 */
	protected static final int MSG_EXECUTE_TIMER_BASE =0x64;
	protected static final int MSG_EXECUTE_TIMER_UPDATE_STATISTIC = MSG_EXECUTE_TIMER_BASE + 0x00;
	protected static final int MSG_EXECUTE_TIMER_SYNC_LOG = MSG_EXECUTE_TIMER_BASE + 0x01;
	protected static final int MSG_EXECUTE_TIMER_SYNC_APP = MSG_EXECUTE_TIMER_BASE + 0x02;
	protected static final int MSG_EXECUTE_TIMER_SYNC_SERVER = MSG_EXECUTE_TIMER_BASE + 0x03;
	protected static final int MSG_EXECUTE_TIMER_UPDATE_CACHE_FILE = MSG_EXECUTE_TIMER_BASE + 0x04;
}
