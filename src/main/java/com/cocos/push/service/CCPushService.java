/*
 * Runs as a long-lived foreground service that keeps the push connection alive and carries out
 * commands that apps send through start intents. onCreate stores the application context and
 * registers a connectivity receiver that restarts or resets push when the network changes. It then
 * restores cached outgoing packages, starts a connection if there is a network, loads local
 * timers, goes to the foreground and arms a repeating alarm. onStartCommand switches on the
 * "command" extra to handle app registration, outgoing client messages, notification clicks, local
 * timers and silent time. Outgoing packages sit in a static list that is saved after each change,
 * resent by sendNextCachePackage and dropped by seq in removeCachePackage.
 */
package com.cocos.push.service;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.WindowManager;

import com.cocos.CCPush;
import com.cocos.push.service.model.LocalTimer;
import com.cocos.push.service.manager.ImageLoader;
import com.cocos.push.service.manager.LocalTimerManager;
import com.cocos.push.service.manager.Logger;
import com.cocos.push.service.manager.NetworkState;
import com.cocos.push.service.manager.PackageSender;
import com.cocos.push.service.manager.ScheduledNotifier;
import com.cocos.push.service.sync.AppSyncManager;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Push Service
 */
public class CCPushService extends Service {
	
	/**
	 * Set in onCreate and read statically by ConnectionManager and MessageExecutor.
	 * ConnectionManager checks it for null before broadcasting status.
	 */
	public static volatile Context appContext = null;
	private ConnectivityManager connectivityManager; 
	private NetworkInfo networkInfo;
	/**
	 * Outgoing packages waiting to be sent. The list is restored from storage in onCreate and
	 * saved again after every add or removal. It stays null until something is loaded or the first
	 * package is cached.
	 */
	private static volatile ArrayList<PushPackage> cachePackages = null;
	/**
	 * Last sequence number handed out. onCreate raises it to the highest seq among the restored
	 * packages, so new numbers follow them. For example, restored seqs 3 and 7 give cacheSeq 7,
	 * and the next nextSeq returns 8.
	 */
	private static volatile int cacheSeq = 0;
	
	/**
	 * Increments first and then returns, so with no restored cache the first call returns 1. The
	 * class lock keeps concurrent callers from receiving the same number.
	 */
	public static synchronized int nextSeq() {
		cacheSeq++;
		return cacheSeq;
	}
	
	//发送缓存的消息包
	public static synchronized void sendNextCachePackage() {
		// Acts only while the session is ready, meaning connected and registered. It dispatches
		// the last element, the most recently added one, as a client-message event. The list is
		// not changed here; the package stays cached until removeCachePackage drops it by seq.
		if (cachePackages != null && cachePackages.size() > 0 && MessageExecutor.isSessionReady()) {
			Logger.debug("PushService.sendNextCachePackage cache size=" + cachePackages.size());
			PushPackage pack = cachePackages.get(cachePackages.size()-1);
			EventDispatcher.dispatch(new ServiceEvent(MessageExecutor.MSG_EXECUTE_MESSAGE_CLIENT_MESSAGE, 0, 0, pack));
		}
	}
	
	/**
	 * Acts only when NetworkState reports a change. An available network restarts push, and
	 * anything else resets the push state.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive( final Context context, final Intent intent ) {
            String action = intent.getAction();

            if( action.equals( ConnectivityManager.CONNECTIVITY_ACTION) ) {
            	// Re-reads the active network on each broadcast, because the value kept from
            	// onCreate may be stale.
            	connectivityManager = ( ConnectivityManager )getSystemService( Context.CONNECTIVITY_SERVICE );
            	networkInfo = connectivityManager.getActiveNetworkInfo();
            	boolean bChanged = NetworkState.getInstance().onNetworkChanged(networkInfo);
            	if (bChanged) {
            		if (networkInfo != null && networkInfo.isAvailable()) {
            			PushMethod.initPush();
            			Logger.info("network status connect. try to connect");
            		} else {
            			PushMethod.resetState();
            			Logger.info("network status disconnect.");
            		}
            	}
            }
        }
    };
	
	@Override
	public void onCreate() {
		//初始化Logger的判读模式
		CCPush.setDebugMode(false);
		appContext = getApplicationContext();
		this.connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		this.networkInfo = this.connectivityManager.getActiveNetworkInfo();
		// Records the starting network in NetworkState before the receiver is registered. Its type
		// also decides below whether a connection starts now.
		NetworkState.getInstance().onNetworkChanged(networkInfo);
		IntentFilter filter = new IntentFilter();
        filter.addAction( ConnectivityManager.CONNECTIVITY_ACTION); 
        registerReceiver( connectivityReceiver, filter );
        
        // Restores the persisted outgoing packages, then lifts cacheSeq past the largest seq found
        // so new sequence numbers stay unique.
        cachePackages = ImageLoader.loadPushPackages(this);
        if (cachePackages != null && cachePackages.size() > 0) {
			for (int i=0; i<cachePackages.size(); i++) {
				PushPackage pack = cachePackages.get(i);
				if (cacheSeq < pack.getSeq()) {
					cacheSeq = pack.getSeq();
				}
			}
		}
        
        // Starts a connection only when a network is known. Otherwise the connectivity receiver
        // starts push later, once a network becomes available.
        if (NetworkState.getInstance().getNetworkType() != "none") {
        	Logger.debug("start connect");
        	EventDispatcher.dispatch(new ServiceEvent(MessageExecutor.MSG_EXECUTE_MESSAGE_CONNECT_INIT));
        }
        LocalTimerManager.getInstance(getApplicationContext()).loadCachedTimers();
        
		// The application icon is used for the foreground notification. If the lookup fails,
		// iconId stays 0 and the failure is only logged.
		PackageManager pm = getPackageManager(); 
		ApplicationInfo info;
		int iconId = 0;
		try {
			info = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			iconId = info.icon ;
		} catch (Exception e) {
			Logger.error("set for ground failed");
		} 
		// Tapping the ongoing notification starts this service again with the intent built by
		// PushMethod.buildServiceIntent.
		Notification notification = new Notification.Builder(this).setSmallIcon(iconId)
			.setTicker("wf update service is running").setWhen(System.currentTimeMillis())
			.setContentTitle("WF Update Service").setContentText("wf update service is running！")
			.setContentIntent(PendingIntent.getService(this , 0, PushMethod.buildServiceIntent(getApplicationContext()), 0 )).build();
		startForeground( 1, notification);
		Logger.debug("set forground");
		AlarmManager aMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Any alarm already set for the same PendingIntent is cancelled before it is armed again.
		// Trigger time 0 lies in the past, so the first broadcast fires at once and then repeats
		// every 10 000 ms.
		PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.cocos.push.service.action.AUTOCHECK"), PendingIntent.FLAG_UPDATE_CURRENT);
		aMgr.cancel(pIntent);
		aMgr.setRepeating(AlarmManager.RTC_WAKEUP, 0, 10 * 1000, pIntent);// 10s
		super.onCreate();
	}
	
	//主要功能入口，外部消息处理总入口
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent. There is no command to run, so the service just
		// asks to stay sticky.
		if (null == intent) {
			return START_STICKY;
		}
		Logger.setDebug(intent.getBooleanExtra("debug", false));
		// A missing extra gives -1, which falls through to default and does nothing.
		int command = intent.getIntExtra("command", -1);
		String appPackage;
		switch (command) {
		// Command 0 is an app announcing itself. If the app's pushVer is above 17124, such as
		// 17200, an UPDATE broadcast goes to that package and the command stops there. A value of
		// 17124 or below goes on to app sync, registration and sendPackage.
		case 0 :
			appPackage =  intent.getStringExtra("apppackage");
			int pushVer = intent.getIntExtra("pushversion", 0);
			if (appPackage != null && appPackage.length() != 0) {
				Logger.debug("CCPushService.onStartCommand sdkVer in app=" + pushVer + ", sdkVer in service=17124");
				if (pushVer >= 0 && pushVer > 17124) {
					//通知app进行sdk更新
					Intent updateIntent = new Intent();
					updateIntent.setAction("com.cocos.push.service.action.UPDATE");
					updateIntent.setPackage(appPackage);
					updateIntent.putExtra("is_push_version_new", true);
					sendBroadcast(updateIntent);
					break;
				}
			}
			
			//更新App集合
			AppSyncManager.getInstance(appContext).syncApps();
			
			// Registers the app right away only when the session is already up.
			if (MessageExecutor.isSessionReady()) {
				PushMethod.registerApp(appContext);
			} 
		
			PackageSender.getInstance(getApplicationContext()).sendPackage(appPackage);
			break;
		// Command 1 carries an outgoing message as the "package" extra. It gets a fresh seq, and
		// any message id other than 1007 is cached and persisted first. For ids 1003, 1004 and
		// 1005, a cached package with the same id and equal data is removed and the new one is
		// appended, so duplicates collapse into the newest. Other ids are always appended.
		case 1:
			Bundle data = intent.getExtras();
			PushPackage pack = null;
			if (data != null) {
				pack = (PushPackage) (data.get("package"));
			}
			if (pack == null || pack.getData() == null) {
				Logger.error("CCPushService.onStartCommand() case COMMAND_CLIENT_MESSAGE. pack == null || pack.getDataInfo()==null");
				break;
			}
			
			// The seq is assigned before caching so that removeCachePackage can later match this
			// package.
			pack.setSeq(nextSeq());
			if (pack.getMsgId() != 1007) {
				synchronized (this) {
					if (cachePackages != null) {
						int found = -1;
						for (int i=0; i<cachePackages.size(); i++) {
							PushPackage packCache = cachePackages.get(i);
							if (packCache == null) {
								continue;
							}
							if (pack.getMsgId() == 1003 || pack.getMsgId() == 1004 || pack.getMsgId() == 1005) {
								if (pack.getMsgId() == packCache.getMsgId() && pack.getData().equals(packCache.getData())) {
									found = i;
									break;
								}
							}
						}
						if (found != -1) {
							cachePackages.remove(found);
							cachePackages.add(pack);
						} else {
							cachePackages.add(pack);
						}
					} else {
						cachePackages = new ArrayList<PushPackage>();
						cachePackages.add(pack);
					}
					ImageLoader.savePushPackages(this, cachePackages);
				}
			}
			// Sent at once only when the session is ready. Otherwise it waits in the cache for
			// sendNextCachePackage.
			if ( MessageExecutor.isSessionReady()) {
				EventDispatcher.dispatch(new ServiceEvent(MessageExecutor.MSG_EXECUTE_MESSAGE_CLIENT_MESSAGE, 0, 0, pack));
			}
			break;
		// Command 3 is a notification click. It cancels the notification, then either launches the
		// target app or opens a URL.
		case 3:
			boolean isLocalTimer = intent.getBooleanExtra("isLocalTimer", false);
			int notificationId = intent.getIntExtra("notificationId", 0);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(notificationId);
			Logger.debug("CCPushService.onStartCommand COMMAND_NOTIFICATION_ONCLICK. cancel notification " + notificationId);
			String openURL = null;
			boolean confirm = true;
			String customParam = null;
			// Local-timer clicks carry customParam and never a URL, so they always take the
			// app-launch branch. For them, confirm keeps its default of true.
			if (isLocalTimer) {
				customParam = intent.getStringExtra("customParam");
			} else {
				openURL = intent.getStringExtra("notifyOnClickOpenUrl");
				confirm = intent.getBooleanExtra("notifyOnClickConfirm", true);
			}
			String msgId = intent.getStringExtra("msgId");
			try {
				String targetPack = intent.getStringExtra("package");
				if (TextUtils.isEmpty(openURL)) {
					String cls = intent.getStringExtra("open_app");//startup class name
					String params = intent.getStringExtra("params");
					Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
					notificationIntent.setAction(System.currentTimeMillis() + "");//为了让intent每次都不一样，保证每次的唯一性
					notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					notificationIntent.putExtra("customParam", customParam);
					// Empty or invalid params are replaced by an empty JSON object. For example,
					// "abc" becomes "{}", while valid JSON passes through unchanged.
					if (TextUtils.isEmpty(params)) {
						params = new JSONObject().toString();
					} else {
						try {
							new JSONObject(params);
						} catch(Exception e) {
							params = new JSONObject().toString();
						}
					}
					
					notificationIntent.putExtra("params", params);
					// With no class name, the target package's launcher activity is started. With
					// a class name, that class is tried first and the launcher is used if it is
					// not found.
					if (TextUtils.isEmpty(cls)) {
						notificationIntent.setComponent(new ComponentName(targetPack,
								PushMethod.getLauncherActivity(appContext, targetPack)));
						startActivity(notificationIntent);
					} else {
						notificationIntent.setClassName(targetPack, cls);
						try {
							startActivity(notificationIntent);
						} catch(ActivityNotFoundException e) {
							notificationIntent.setComponent(new ComponentName(targetPack,
									PushMethod.getLauncherActivity(appContext, targetPack)));
							startActivity(notificationIntent);
						}
					}
					
					// Click feedback is sent only for server pushes, with true and the class name.
					if (!isLocalTimer) {
						PushMethod.sendClickFeedback(this, msgId, true, cls);
					}
				} else {
					openURL = openURL.trim();
					if (openURL.indexOf("http://") != 0 && openURL.indexOf("https://") != 0) {
						openURL = "http://" + openURL;
					}
					// Feedback is sent before any page opens, with false and the final URL.
					PushMethod.sendClickFeedback(this, msgId, false, openURL);
					// The dialog texts are looked up by resource name in this package. Allow opens
					// the URL and refuse only dismisses. If building or showing the dialog throws,
					// the URL is opened directly instead.
					if (confirm) {
						try {
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setMessage(
									getResources().getString(
									getResources().getIdentifier("cc_permit_open_url", "string", getPackageName())));
						  	// Final copies are made so the anonymous click listener can capture
						  	// them.
						  	final String url = openURL;
							final CCPushService service = this;
							builder.setPositiveButton(getResources().getString(
									getResources().getIdentifier("cc_permit", "string", getPackageName())), 
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											try {
												Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
												notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												service.startActivity(notificationIntent);
											} catch (Exception e) {
											}
											dialog.dismiss();
										}
									});
							builder.setNegativeButton(getResources().getString(
									getResources().getIdentifier("cc_refuse", "string", getPackageName())),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
							final AlertDialog dialog = builder.create();
							// A service has no activity window, so the dialog needs a system-alert
							// window type before it can be shown.
							dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
							dialog.show();
						} catch (Exception e) {
							Logger.error("service open dialog exception. " + e.toString());
							try {
								Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(openURL));
								notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(notificationIntent);
							} catch (Exception e2) {
								
							}
						}
					 } else {
						// Without confirmation the URL opens straight away, and any failure is
						// ignored.
						try {
							Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(openURL));
							it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(it);
						} catch (Exception e) {
						}
					 }
				}
			} catch (Exception e) {
				Logger.error("service open app exception. " + e.toString());
			}
			break;
		// Command 4 builds a local timer from the extras and schedules it. The time defaults to 0,
		// and "timeoutAvailable" is stored as the repeat flag.
		case 4:
			LocalTimer timer = new LocalTimer();
			timer.setGamePkg(intent.getStringExtra("package"));
			timer.setRepeat(intent.getBooleanExtra("timeoutAvailable", false));
			timer.setTriggerTime(intent.getLongExtra("time", 0L));
			timer.setCustomParam(intent.getStringExtra("customParam"));
			timer.setTitle(intent.getStringExtra("notifyTitle"));
			timer.setText(intent.getStringExtra("notifyText"));
			LocalTimerManager.getInstance(getApplicationContext()).schedule(timer);
			break;
		// Command 5 cancels timers. Type 1 cancels the one timer described by the extras, and type
		// 2 removes every timer of the package. Any other type, or a missing "package" extra, does
		// nothing.
		case 5:
			int cancelType = 0; //1.单个，2.按应用
			if (intent.hasExtra("localTimerCancelType")) {
				cancelType = intent.getIntExtra("localTimerCancelType", 0);
			}
			if (intent.hasExtra("package")) {
				String pkg = intent.getStringExtra("package");
				if (cancelType == 1) {
					LocalTimer timerToCancel = new LocalTimer();
					timerToCancel.setGamePkg(pkg);
					timerToCancel.setTriggerTime(intent.getLongExtra("time", 0L));
					timerToCancel.setCustomParam(intent.getStringExtra("customParam"));
					timerToCancel.setTitle(intent.getStringExtra("notifyTitle"));
					timerToCancel.setText(intent.getStringExtra("notifyText"));
					LocalTimerManager.getInstance(getApplicationContext()).cancel(timerToCancel);
					break;
				} else if (cancelType == 2) {
					LocalTimerManager.getInstance(getApplicationContext()).removeByPackage(pkg);
				}
			}
			break;
		// Command 6 handles silent time. Type 1 schedules it from the first four ints of
		// "silentTime", so that array must hold at least four values. Type 2 queries the current
		// status.
		case 6:
			int operateType = intent.getIntExtra("silentTimeOperateType", -1);
			String pkg = intent.getStringExtra("package");
			if (operateType == 1) {
				int silentTime[] = intent.getIntArrayExtra("silentTime");
				ScheduledNotifier.getInstance(getApplicationContext()).scheduleNotification(pkg, silentTime[0], silentTime[1], silentTime[2], silentTime[3]);
			} else if (operateType == 2) {
				ScheduledNotifier.getInstance(getApplicationContext()).queryStatus(pkg);
			}
			break;
		default:
			break;
		}
		// START_STICKY has the system recreate the service after it is killed, and the null intent
		// that follows is handled at the top.
		return START_STICKY;
	}
	
	/**
	 * Removes queued handler messages with what from 0 through 7, which covers connect, receive,
	 * heartbeat and client-message events. SEND_INIT (8) and the timer messages (100 and up) stay
	 * queued. The connection flags are then cleared.
	 */
	public static void onSocketDisconnect(){
		Logger.debug("CCPushService :push service.onSocketDisConnect.");
		Handler handler = MainThreadHandler.getHandler();
		for (int i=MessageExecutor.MSG_EXECUTE_MESSAGE_CONNECT_INIT; i<=MessageExecutor.MSG_EXECUTE_MESSAGE_CLIENT_MESSAGE; i++) {
			handler.removeMessages(i);
		}
		MessageExecutor.resetState();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused, so apps can reach the service only through start intents.
		return null;
	}

	@Override
	public void onDestroy() {
		// Resets push, unregisters the receiver (ignoring an unregister failure), releases the
		// main-thread handler, then kills this process.
		Logger.verbose("cocos push service onDestroy");
		PushMethod.resetState();
		try {
			unregisterReceiver(connectivityReceiver);
		} catch (Exception e) {
		}
		MainThreadHandler.release();
		android.os.Process.killProcess(android.os.Process.myPid()); 
		super.onDestroy();
	}
	
	/**
	 * Removes the first cached package whose seq matches and saves the list again. It does nothing
	 * when the cache is null or empty, or when no seq matches.
	 */
	public static synchronized void removeCachePackage(int seq) {
		Logger.debug("PushService.removeCachePackage() seq=" + seq);
		if (cachePackages == null || cachePackages.size() <= 0) {
			return;
		}
		for (int i=0; i<cachePackages.size(); i++) {
			PushPackage pack = cachePackages.get(i);
			Logger.debug("PushService.removeCachePackage() pack.getSeq()=" + pack.getSeq());
			if (pack.getSeq() == seq) {
				cachePackages.remove(i);
				ImageLoader.savePushPackages(appContext, cachePackages);
				break;
			}
		}
	}
}
