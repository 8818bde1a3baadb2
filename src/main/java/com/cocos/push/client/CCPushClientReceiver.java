/*
 * Handles push-service housekeeping broadcasts, and shows notifications and handles their clicks.
 * UPDATE restarts the service in this package or relays a timer code to MainThreadHandler.
 * AUTOCHECK and BOOT_COMPLETED start the service when getServicePackage finds none. SHOW builds a
 * notification whose tap intent is a CANCEL broadcast addressed to this package, carrying the
 * message's ids as extras. CANCEL removes that notification and forwards those extras to the push
 * service with command 3. SHOW and CANCEL therefore form a round trip through the PendingIntent.
 */
package com.cocos.push.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.cocos.push.service.MainThreadHandler;
import com.cocos.push.service.PushMethod;
import com.cocos.push.service.manager.ImageLoader;
import com.cocos.push.service.manager.Logger;

import java.lang.reflect.Field;

@SuppressWarnings("deprecation")
public class CCPushClientReceiver extends BroadcastReceiver {

	@SuppressWarnings("unchecked")
	@Override
	public void onReceive(Context context, Intent intent) {
		// Every action except UPDATE and AUTOCHECK is logged here. UPDATE is logged only in its
		// restart branch.
		if (intent != null
				&& !TextUtils.equals("com.cocos.push.service.action.AUTOCHECK",
						intent.getAction())
				&& !TextUtils.equals("com.cocos.push.service.action.UPDATE",
						intent.getAction())) {
			Logger.debug("ClientReceiver onReceive "
				   + intent.getAction() + ", " + "Package="
				   + context.getPackageName());
		}

		if ("com.cocos.push.service.action.UPDATE".equals(intent.getAction())) {
			boolean serverVersionNew = intent.getBooleanExtra(
					"is_push_version_new", false);
			
			// The service is stopped and then started by the "cocos.push.service" action scoped to
			// this package, which restarts it on the newer SDK.
			if (serverVersionNew) {
				Logger.debug("ClientReceiver onReceive "
						   + intent.getAction() + ", " + "Package="
						   + context.getPackageName());
				Logger.info("Current app sdk version is new. restart srvice. " + context.getPackageName());
				context.stopService(new Intent("cocos.push.service").setPackage(context.getPackageName()));
				Intent serviceIntent = new Intent("cocos.push.service");
				serviceIntent.setPackage(context.getPackageName());
				context.startService(serviceIntent);
			} else {
				int timerCode = intent.getIntExtra(
						"timerCode", -1);
				// -1 means the broadcast carried no timer code. Any other value becomes the what
				// of an empty message sent to MainThreadHandler.
				if (timerCode != -1) {
					MainThreadHandler.getInstance().sendEmptyMessage(
							timerCode);
				}
			}
		} else if ("com.cocos.push.service.action.AUTOCHECK".equals(intent.getAction()) ||
				"android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
			String serviceName = PushMethod
					.getServicePackage(context, "com.cocos.push.service.CCPushService");
			// The service is started from buildServiceIntent only when getServicePackage returns
			// null for the service class.
			if (serviceName == null) {
				Logger.debug("broadcast restart Service 17124");
				context.startService(PushMethod.buildServiceIntent(context));
			}
		}
		else if("com.cocos.push.service.action.notification.CANCEL".equals(intent.getAction())) {

			Logger.debug("ClientReceiver onReceive Action=com.cocos.push.service.action.notification.CANCEL begain.");
			
			try {
				// -1 means no specific id, and in that case cancelAll clears every notification
				// this app posted.
				int notificationId = -1;
				if (intent.hasExtra("notificationId")) {
					notificationId = intent.getIntExtra("notificationId", -1);
				}
				
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				if (notificationId != -1) {
					notificationManager.cancel(notificationId);
				} else {
					notificationManager.cancelAll();
				}
			} catch (Exception e) {

			}
			
			Intent serviceIntent = new Intent();
			serviceIntent.setAction("cocos.push.service");
			String pkg = PushMethod
					.getServicePackage(context, "com.cocos.push.service.CCPushService");
			// The intent goes to the package that getServicePackage reports hosting the service,
			// or to this app when it reports none.
			serviceIntent.setPackage(pkg == null ? context.getPackageName() : pkg);
			// Each extra below is copied only if the tap intent carries it. The keys are the
			// camelCase ones that the SHOW branch puts on cancelIntent.
			if (intent.hasExtra("notifyOnClickOpenUrl")) {
				serviceIntent.putExtra("notifyOnClickOpenUrl",
						intent.getStringExtra("notifyOnClickOpenUrl"));
			}
			if (intent.hasExtra("notifyOnClickConfirm")) {
				serviceIntent.putExtra("notifyOnClickConfirm",
						intent.getBooleanExtra("notifyOnClickConfirm", false));
			}
			if (intent.hasExtra("package")) {
				serviceIntent.putExtra("package",
						intent.getStringExtra("package"));
			}
			if (intent.hasExtra("appId")) {
				serviceIntent.putExtra("appId",
						intent.getStringExtra("appId"));
			}
			if (intent.hasExtra("msgId")) {
				serviceIntent.putExtra("msgId",
						intent.getStringExtra("msgId"));
			}
			if (intent.hasExtra("customParam")) {
				serviceIntent.putExtra("customParam",
						intent.getStringExtra("customParam"));
			}
			if (intent.hasExtra("isLocalTimer")) {
				serviceIntent.putExtra("isLocalTimer",
						intent.getBooleanExtra("isLocalTimer", false));
			}
			if(intent.hasExtra("notificationId")) {
				serviceIntent.putExtra("notificationId",
						intent.getIntExtra("notificationId", 0));
			}
			// Command 3 matches the value the SHOW branch already puts on the tap intent.
			serviceIntent.putExtra("command", 3);
			Logger.debug("ClientReceiver onReceive Action=com.cocos.push.service.action.notification.CANCEL end.");
			if(intent.hasExtra("params")) {
				serviceIntent.putExtra("params",
						intent.getStringExtra("params"));
			}
			if(intent.hasExtra("open_app")) {
				serviceIntent.putExtra("open_app",
						intent.getStringExtra("open_app"));
			}
			context.startService(serviceIntent);
		} else if ("com.cocos.push.service.action.notification.SHOW".equals(intent.getAction())) {
			String notifyTitle = intent.getStringExtra("notify_title");
			String notifyText = intent.getStringExtra("notify_text");
			String notifyPackage = intent.getStringExtra("package");
			
			// A local timer notification carries a custom parameter in place of an app id and
			// message id. The two id fields stay null for it, and the custom parameter stays null
			// otherwise.
			boolean isLocalTimerEvent = intent.getBooleanExtra("is_local_timer", false);
			
			String notifyAppid = null;
			String notifyMsgid = null;
			String notifyCustomParam = null;
			String notifyOnClickOpenUrl = intent.getStringExtra("notify_on_click_open_url");
			// Confirmation before opening a URL defaults to true when the extra is absent.
			boolean notifyOnClickConfirm = intent.getBooleanExtra("notify_on_click_confirm", true);
			
			boolean notifyCustomAlert = intent.getBooleanExtra("notify_custom_alert", false); //自定义通知提示音/震动
			boolean notifyAlertSound = intent.getBooleanExtra("notify_alert_sound", true); // 通知栏提示音
			boolean notifyAlertVibrate = intent.getBooleanExtra("notify_alert_vibrate", true); // 通知栏震动
			boolean notifyAlertDelete = intent.getBooleanExtra("notify_alert_delete", true); // 通知栏提示音清除
						
			if (isLocalTimerEvent) {
				notifyCustomParam = intent.getStringExtra("notify_custom_param");
			} else {
				notifyAppid = intent.getStringExtra("notify_Appid");
				notifyMsgid = intent.getStringExtra("notify_Msgid");
			}
			
			String notifyCustomIconUrl = null;
			if (intent.hasExtra("notifyCustomIconUrl")) {
				notifyCustomIconUrl = intent.getStringExtra("notifyCustomIconUrl");
			}
			Logger.debug("Receive push broadcast. "
					   + "notifyTitle=" + notifyTitle
					   + ", current app notifyText= " + notifyText
					   + ", current app notifyAppid= " + notifyAppid
					   + ", current app notifyMsgid= " + notifyMsgid
					   );

			boolean recycle = true;    // 定义标志
			ApplicationInfo info = null;
			 PackageManager packageManager = context.getPackageManager();  
			  
		        try {   
		            // The target package's metadata provides the small icon. If the package is not
		            // installed, info stays null and no notification is shown.
		            info = packageManager.getApplicationInfo(notifyPackage,   
		                    PackageManager.GET_META_DATA);   
		          
		        } catch (PackageManager.NameNotFoundException e) {   
		        	Logger.debug("exception CCPushClientReceiver.getApplicationInfo" + e.getMessage() );
		        }  
		      
	        
	        if (info != null) {
				// Math.random() is below 1, so the id lies in 0 to Integer.MAX_VALUE - 1; for
				// example, 0.5 gives 1073741823. It serves as both the notification id and the
				// PendingIntent request code, so each notification gets its own PendingIntent.
				int notificationId = (int)(Math.random() * (Integer.MAX_VALUE));
	
				// The click comes back to this receiver's CANCEL branch, which cancels this
				// notificationId and forwards the extras to the service.
				Intent cancelIntent = new Intent("com.cocos.push.service.action.notification.CANCEL");
				cancelIntent.setPackage(context.getPackageName());
				cancelIntent.putExtra("command", 3);
				cancelIntent.putExtra("package", notifyPackage);
				cancelIntent.putExtra("appId", notifyAppid);
				cancelIntent.putExtra("msgId", notifyMsgid);
				cancelIntent.putExtra("customParam", notifyCustomParam);
				cancelIntent.putExtra("isLocalTimer", isLocalTimerEvent);
				cancelIntent.putExtra("notificationId", notificationId);
				cancelIntent.putExtra("params", intent.getStringExtra("notify_custom_params"));
				cancelIntent.putExtra("open_app", intent.getStringExtra("notify_open_app"));
				// The URL extras are added only for a non-empty URL, so the CANCEL branch forwards
				// them only in that case.
				if (!TextUtils.isEmpty(notifyOnClickOpenUrl)) {
					cancelIntent.putExtra("notifyOnClickOpenUrl", notifyOnClickOpenUrl);
					cancelIntent.putExtra("notifyOnClickConfirm", notifyOnClickConfirm);
				}
	
				// FLAG_UPDATE_CURRENT replaces the extras if a request code repeats, so a
				// collision makes the older notification's tap carry the newer message's data.
				PendingIntent contentIntent = PendingIntent.getBroadcast(context,
						notificationId, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
				Notification notification = new Notification.Builder(context).setWhen(System.currentTimeMillis())
							.setSmallIcon(info.icon)
							.setContentTitle(notifyTitle)
							.setContentText(notifyText)
							.setContentIntent(contentIntent)
							.build();
				// Local timer notifications always use every default and clear on tap. Push
				// notifications follow the custom alert flags; for example, custom alert on, sound
				// off and vibrate on adds DEFAULT_VIBRATE and sets sound to null.
				if(!isLocalTimerEvent) {
					if(notifyCustomAlert) {
						if(notifyAlertSound) {
							notification.defaults |= Notification.DEFAULT_SOUND;
						} else {
							notification.sound = null;
						}
						if(notifyAlertVibrate) {
							notification.defaults |= Notification.DEFAULT_VIBRATE;
						} else {
							notification.vibrate = null;
						}
					} else {
						// This assignment replaces the defaults instead of adding to them.
						notification.defaults = Notification.DEFAULT_ALL;
					}
					if(notifyAlertDelete) {
						// Assigning flags discards any flag the builder set.
						notification.flags = Notification.FLAG_AUTO_CANCEL;
					} else {
						notification.flags = Notification.FLAG_NO_CLEAR;
					}
				} else {
					notification.defaults = Notification.DEFAULT_ALL;
					notification.flags = Notification.FLAG_AUTO_CANCEL;
				}
				int iconId = 0;
				// 通过反射取系统通知布局中图标控件的id
				try {
		            // The id of the icon view in the platform's notification layout is looked up
		            // by reflection. If the lookup fails, iconId stays 0.
		            Class clazz = Class.forName("com.android.internal.R$id");
		            
		            Field field = clazz.getField("icon");
		            field.setAccessible(true);
		            iconId = field.getInt(null);
				} catch (Exception e) {
					Logger.debug("exception Class.forName(R.$id)" + e.getMessage() );
				}
				
		        Bitmap bmIcon = null;
		        if(!TextUtils.isEmpty(notifyCustomIconUrl)) {
		        	bmIcon = ImageLoader.loadBitmap(context, notifyCustomIconUrl);
		        }
		        // If there is no custom icon URL or the image fails to load, the target app's icon
		        // is used as the bitmap.
		        if(bmIcon == null) {
		        	bmIcon = PushMethod.getAppIcon(context, notifyPackage);
		        }
				Logger.debug("ClientReceiver show notification. notificationId=" + notificationId + ", notifyCustomIconUrl=" + notifyCustomIconUrl);
				// The large icon is swapped only when a bitmap exists and the notification has a
				// content view.
				if(bmIcon != null && notification.contentView != null) {
					notification.contentView.setImageViewBitmap(iconId, bmIcon);
				}
				// The bitmap is recycled after notify on success, or in the catch on failure. A
				// null bitmap makes recycle throw, and the empty catches swallow that.
				try {
					NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.notify(notificationId, notification); //推动通知栏显示
				} catch (Exception e) {
					try {
						// Clearing the flag stops the finally block from recycling the same bitmap
						// a second time.
						recycle = false;
						bmIcon.recycle(); //释放资源
					} catch (Exception e1) {

					}
				}finally {
					if (recycle) {
						try {
							bmIcon.recycle(); //释放资源
	        	        } catch (Exception e) {

	        	        }
					}
				}
	        }
		}
	}
}
