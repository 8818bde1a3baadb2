/*
 * Hosts the Cocos2d-x Lua game on Android and connects it to a channel SDK, ChannelInterface, for
 * login, logout, account switching, payment, exit and player-data upload. onCreate stores the
 * activity in the static Instance, starts the SDK and the push service, and caches the channel ID
 * and Wi-Fi address, and the lifecycle overrides pass each event on to the SDK. The static entry
 * points move work to the UI thread to call the SDK. SDK results become small JSON strings, which
 * go back to Lua on the GL thread through function handles stored by setCallBack or passed in per
 * call. The static methods that use the SDK or system services read Instance, so they depend on
 * onCreate having run first.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.cocos.CCPush;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

import prj.chameleon.channelapi.ChannelInterface;
import prj.chameleon.channelapi.ExtraActionListener;
import prj.chameleon.channelapi.IAccountActionListener;
import prj.chameleon.channelapi.IDispatcherCb;

/**
 * Single activity that owns both the GL view and the SDK session; its state is static so the
 * bridge methods can reach it without an object reference.
 */
public class AppActivity extends Cocos2dxActivity {
	
	/**
	 * Set in onCreate and never cleared here; the static bridge methods, SDK callbacks and dialogs
	 * all reach the activity through it.
	 */
	static AppActivity Instance = null;
	/**
	 * Lua function handles stored by setCallBack, 0 until then. loginCB receives login results,
	 * switchCB receives switchAccount results, chargeCB is shared by charge and buy, and logoutCB
	 * gets logout results plus the account-switch and logout notices raised during login. None of
	 * them is released here, so they can be called many times.
	 */
	static int loginCB 			=  0;
	static int switchCB         = 0;
	static int chargeCB         = 0;
	static int logoutCB         = 0;
	/**
	 * Stays "" until a successful login stores the SDK "uid"; realNameRegist passes it to the SDK
	 * as is.
	 */
	static String uid           = "";
	/**
	 * Filled once at the end of onCreate by getHostIpAddress and returned unchanged by
	 * getLocalIpAddress later.
	 */
	static String hostIPAdress = "0.0.0.0";
	/**
	 * Read from the SDK in onCreate; it is "0" only if that code never runs.
	 */
	static String channelID = "0";
	
    public String TAG = "AppActivity";
    
    /**
     * Implemented in the native game library; onCreate reads it to choose landscape or portrait.
     */
    private static native boolean nativeIsLandScape();
    
    /**
     * Also native; when true, onCreate demands a Wi-Fi or Ethernet connection before the game goes
     * on.
     */
    private static native boolean nativeIsDebug();
    
    /**
     * Order matters: super.onCreate builds the Cocos2d-x view, Instance is set before any SDK
     * callback can read it, and SDK init comes before the channel ID is read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Instance = this;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // The sensor variants still let the device flip between the two landscape, or the two
        // portrait, directions.
        if(nativeIsLandScape())
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        // Init reports back asynchronously. Only retCode 0 leads to initialization(); any other
        // code is logged and nothing further happens.
        ChannelInterface.init(this, true, new IDispatcherCb() {
    		@Override
    		public void onFinished(int retCode, JSONObject jsonObject) {
    			
    			Log.d(TAG, "init retCode:" + retCode);
    			Log.d(TAG, "init json: " + jsonObject);
    			
    			if(retCode == 0) {
    				Instance.initialization();
    			}
    			
    		}
    	});
        
        ChannelInterface.setExtraActionListener(new ExtraActionListener() {
			
			@Override
			public void onOpenShop(Activity activity) {
				
				Log.d(TAG, "test call openShop");
			}
		});
        
        // Read right after init is started, without waiting for its callback.
        channelID = ChannelInterface.getChannelID();
        Log.d(TAG, "channelID:" + channelID);
        
        if(nativeIsDebug()) {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    		// In debug builds the app needs Wi-Fi or Ethernet. The OK button opens the Wi-Fi
    		// settings and then ends the process. Cancel only closes the dialog, and the game
    		// keeps running without a connection.
    		if (!isNetworkConnected()) {
    			
    			AlertDialog.Builder builder = new AlertDialog.Builder(Instance);
    			builder.setTitle("Warning");
    			builder.setMessage("Please open WIFI for debuging...");
    			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

    				public void onClick(DialogInterface dialog, int which) {
    					startActivity(new Intent( Settings.ACTION_WIFI_SETTINGS));  
    					finish();
    					System.exit(0);
    				}
    			});
    			builder.setNegativeButton("Cancel", null);
    			builder.setCancelable(true);
    			builder.show();
    		}
                 	
        }
        hostIPAdress = getHostIpAddress();
        CCPush.init(getApplicationContext());
     }

    /**
     * Returns true only when the active network is Wi-Fi or Ethernet, so a mobile-data-only
     * connection counts as not connected. A null ConnectivityManager or no active network also
     * gives false.
     */
    private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
	        List<Integer> netWorkTypes = new ArrayList<Integer>();
	        netWorkTypes.add(ConnectivityManager.TYPE_WIFI);
	        try {
	            // TYPE_ETHERNET is read by reflection. Where the field is missing,
	            // NoSuchFieldException is ignored and only Wi-Fi counts; an access failure is
	            // rethrown unchecked.
	            Field f = ConnectivityManager.class.getDeclaredField("TYPE_ETHERNET");
	            Integer t = f.getInt(null);
	            netWorkTypes.add(t);
	        }
	        catch (NoSuchFieldException nsfe) {
	        }
	        catch (IllegalAccessException iae) {
	            throw new RuntimeException(iae);
	        }

	        if (netInfo != null && netWorkTypes.contains(netInfo.getType())) {
				return true;
			}
		}
		return false;
	}

    public  String getHostIpAddress(){   
        WifiManager wifiMgr = (WifiManager)super.getSystemService(WIFI_SERVICE);   
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();   
        int ipAddress = wifiInfo.getIpAddress();   
        return ((ipAddress & 0xff)+"."+(ipAddress>>>8 & 0xff)+"."   
               +(ipAddress>>>16 & 0xff)+"."+(ipAddress>>>24 & 0xff));    
    }
    
    /**
     * Returns the address cached in onCreate, so later network changes do not show up here.
     */
    public static String getLocalIpAddress() 
    {
    	return hostIPAdress;
    }
    
    public static String getChannelID() 
    {
    	return channelID;
    }
    
    public Cocos2dxGLSurfaceView onCreateView() {
    	// The six config values are the bit sizes for red, green, blue, alpha, depth and stencil,
    	// which here means 16-bit color with no alpha.
    	Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
    	// AppActivity should create OpenGL context with depth and stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
    	
    	return glSurfaceView;
    }

    /**
     * The SDK gets every activity result after the framework has handled it, so screens it starts
     * can report their results back to it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        
        ChannelInterface.onActivityResult(this, requestCode, resultCode, data);
    }
    
    /**
     * Lifecycle forwarding: for onPause, onStop and onDestroy the SDK is told before the super
     * call, while onStart, onRestart and onResume tell it after the super call.
     */
    @Override
    protected void onDestroy() {
    	Log.d(TAG, "onDestroy");
    	ChannelInterface.onDestroy(this);
    	super.onDestroy();
    }
	
	@Override
    protected void onRestart() {
        super.onRestart();
        ChannelInterface.onRestart(this);
    }
    
    @Override
    protected void onPause() {
    	ChannelInterface.onPause(this);
        super.onPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// The resume callback ignores its result code.
    	ChannelInterface.onResume(this, new IDispatcherCb() {
			
			@Override
			public void onFinished(int retCode, JSONObject jsonObject) {

			}
		});
    }
    
    @Override
    protected void onStop() {
    	ChannelInterface.onStop(this);
    	super.onStop();
    }
    
    /**
     * Back goes to gameExit and is consumed, so the activity never closes directly from Back.
     * Other keys return false from here.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

    	if (keyCode == KeyEvent.KEYCODE_BACK && Instance != null) {

    		gameExit();
    		return true;
		} 
    	return false;
	}
    
    /**
     * The four handles are assigned inside a runnable posted to the UI thread, which is the same
     * thread where the other bridge methods do their SDK work.
     */
    public static void setCallBack(final int loginCallback, final int switchCallback, final int chargeCallback, final int logoutCallback) {	
    	Instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loginCB = loginCallback;
				switchCB = switchCallback;
				chargeCB = chargeCallback;
				logoutCB = logoutCallback;
			}
		});
    }
  
    /**
     * Starts SDK login on the UI thread. The login callback sends {"result":"fail"} to loginCB for
     * any non-zero code. On success it sends result, uid, sid, cid, gid and uname. The account
     * listener sends {"result":"success"} to logoutCB both after an account switch and on logout.
     */
    public static void gameLogin() {
    	Instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ChannelInterface.login(Instance, new IDispatcherCb() {
					
					@Override
					public void onFinished(int retCode, final JSONObject data) {
						
						Log.d(Instance.TAG, "login finished, retCode=" + retCode);
						Log.d(Instance.TAG, "login finished, json: " + data);
						try {
							if (retCode != 0) {
								Log.d(Instance.TAG, "login fail");
								final JSONObject jsonObject = new JSONObject();
								jsonObject.put("result", "fail");
								// Lua handles are called on the GL thread, since the SDK callback
								// can arrive on another thread.
								Instance.runOnGLThread(new Runnable() {
		            				public void run() {
		            					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(loginCB, jsonObject.toString());
		            				}
		            			});
			                    
							} else {
								Log.d(Instance.TAG, "login SUCCESS");
								final JSONObject jsonObject = new JSONObject();
								jsonObject.put("result", "success");
								// A missing field is sent as "", any other value as its text.
								jsonObject.put("uid", data.optString("uid"));
								jsonObject.put("sid", data.optString("session_id"));
								jsonObject.put("cid", data.optString("channel"));
								// gid is the fixed text "8" whatever the SDK returns.
								jsonObject.put("gid", "8");
								jsonObject.put("uname", data.optString("user_name"));
								// Kept for realNameRegist; it is set only on success, so a failed
								// login leaves the old value.
								uid = data.optString("uid");
								Instance.runOnGLThread(new Runnable() {
									public void run() {
										Cocos2dxLuaJavaBridge.callLuaFunctionWithString(loginCB, jsonObject.toString());
									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Log.e(Instance.TAG, "parse login response exception");
						}catch(Exception e) {
							e.printStackTrace();
							Log.e(Instance.TAG, " login  exception");
						}
					}
				}, new IAccountActionListener() {
					@Override
					public void preAccountSwitch() {
						Log.d(Instance.TAG, "preAccountSwitch");
					}
					
					@Override
					public void afterAccountSwitch(int retCode, JSONObject jsonObject) {

						Log.d(Instance.TAG, "afterAccountSwitch");
						
						final JSONObject resultJson = new JSONObject();
	
						try {
							resultJson.put("result", "success");
						} catch (JSONException e) {
							e.printStackTrace();
						}
	
						Instance.runOnGLThread(new Runnable() {
							public void run() {
								Cocos2dxLuaJavaBridge.callLuaFunctionWithString(logoutCB, resultJson.toString());
							}
						});
					}
	
					@Override
					public void onAccountLogout() {
						
						Log.d(Instance.TAG, "onAccountLogout");
						
						final JSONObject resultJson = new JSONObject();
						
						try {
							resultJson.put("result", "success");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Instance.runOnGLThread(new Runnable() {
							public void run() {
								Cocos2dxLuaJavaBridge.callLuaFunctionWithString(logoutCB, resultJson.toString());
								Log.d(Instance.TAG, "onAccountLogout-----------------");
							}
						});
					}

					// Guest binding is only logged and Lua is not told.
					@Override
					public void onGuestBind(JSONObject jsonObject) {
						Log.d(Instance.TAG, "onGuestBind");
					}
				});
			}
		});	
    }

    /**
     * Passes the game server's login response string to the SDK, on the UI thread like the other
     * SDK calls.
     */
    public static void onLoginRsp(final String response) {
    	
    	Instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(Instance.TAG, "onLoginRsp" + response);
				ChannelInterface.onLoginRsp(response);
			}
		});
    }
   
   /**
    * Handles SDK exit codes. Code 25 is logged as the channel showing its own exit UI; then
    * "content" is read, and 33 or a missing value means keep playing while anything else ends the
    * game. Code 26 is logged as the game having to ask, so the dialog's continue button only
    * closes it and its quit button calls destroyGame. Any other code ends the game at once.
    */
   public static void gameExit() {
	   Instance.runOnUiThread(new Runnable() {
		
		@Override
		public void run() {
						
			ChannelInterface.exit(Instance, new IDispatcherCb() {
				
				@Override
				public void onFinished(int retCode, JSONObject data) {
					
					switch (retCode) {
					case 25:
						Log.d(Instance.TAG, "渠道有退出UI，游戏根据 content 的判断用户的选择");
				
						int result = data.optInt("content", 33);
						if(result == 33) {
							Log.i(Instance.TAG, "continue game");
						} else {
							Log.i(Instance.TAG, "quit game");
							Instance.destroyGame();
						}
						
						break;
					case 26:
						
						Log.d(Instance.TAG, "渠道没有退出UI，游戏需要提供退出界面");
						AlertDialog.Builder builder = new AlertDialog.Builder(Instance);
						builder.setPositiveButton("继续游戏", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						
						builder.setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();	
								Instance.destroyGame();
							}
						});
						
						builder.setMessage("确定要退出游戏吗?").create().show();
						
						break;

					default:
						Instance.destroyGame();
						break;
					}
				}
			});
		}
	});   
   }
   
   /**
    * The SDK is torn down first, then the activity finishes and System.exit(0) ends the process.
    */
   public void destroyGame() {
	   
	   ChannelInterface.onDestroy(this);
	   finish();
	   System.exit(0);
   }
	
   
    /**
     * Maps logout codes: 22 becomes success, 23 becomes fail, and 24, logged as the channel not
     * supporting logout, is also reported as success. Any other code leaves logoutCB uncalled.
     */
    public static void logout() {
    	Instance.runOnUiThread(new Runnable() {
  		
		@Override
  		public void run() {
			
			Log.d(Instance.TAG, "call logout");
			ChannelInterface.logout(Instance, new IDispatcherCb() {
				
				@Override
				public void onFinished(int retCode, JSONObject data) {
					
					switch(retCode) {
					case 22:
						Log.d(Instance.TAG, "channel logout success");
						final JSONObject resultJson = new JSONObject();

						try {
							resultJson.put("result", "success");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						Instance.runOnGLThread(new Runnable() {
							public void run() {
								Cocos2dxLuaJavaBridge.callLuaFunctionWithString(logoutCB, resultJson.toString());
							}
						});
						
						break;
					case 23:
						Log.d(Instance.TAG, "channel logout fail");
						final JSONObject failJson = new JSONObject();

						try {
							failJson.put("result", "fail");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						Instance.runOnGLThread(new Runnable() {
							public void run() {
								Cocos2dxLuaJavaBridge.callLuaFunctionWithString(logoutCB, failJson.toString());
							}
						});
						
						break;
					case 24:
						
						Log.d(Instance.TAG, "channel not support logout api");
						final JSONObject unsupportedJson = new JSONObject();

						try {
							unsupportedJson.put("result", "success");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						Instance.runOnGLThread(new Runnable() {
							public void run() {
								Cocos2dxLuaJavaBridge.callLuaFunctionWithString(logoutCB, unsupportedJson.toString());
							}
						});
						
						break;
					default:
						break;
					}
				}
			});
  		}
  	});
    }
    
    /**
     * Runs the full login flow again and reuses loginCB.
     */
    public static void reLogin() {
    	gameLogin();
    }
    
    /**
     * When the channel cannot switch accounts, this falls back to logout, so the result arrives on
     * logoutCB and not switchCB. Otherwise retCode 0 sends success to switchCB and any other code
     * sends fail.
     */
    public static void switchAccount() {
    	Instance.runOnUiThread(new Runnable() {
  		
		@Override
  		public void run() {
			if(!ChannelInterface.isSupportSwitchAccount()) {
				logout();
			} else {
				ChannelInterface.switchAccount(Instance, new IDispatcherCb() {
					
					@Override
					public void onFinished(int retCode, JSONObject jsonObject) {
						Log.d(Instance.TAG, "code=" + retCode + ", json=" + jsonObject);
						if(retCode == 0) {
							Log.d(Instance.TAG, "switch account ok");
							final JSONObject resultJson = new JSONObject();

							try {
								resultJson.put("result", "success");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							Instance.runOnGLThread(new Runnable() {
								public void run() {
									Cocos2dxLuaJavaBridge.callLuaFunctionWithString(switchCB, resultJson.toString());
								}
							});
						} else {
							Log.d(Instance.TAG, "switch account fail");
							final JSONObject resultJson = new JSONObject();

							try {
								resultJson.put("result", "fail");
							} catch (JSONException e) {
								e.printStackTrace();
							}

							Instance.runOnGLThread(new Runnable() {
								public void run() {
									Cocos2dxLuaJavaBridge.callLuaFunctionWithString(switchCB, resultJson.toString());
								}
							});
						}
					}
				});
			}
  		}
  	});
    }

	/**
	 * Runs only while the SDK reports a logged-in user; otherwise nothing is sent and chargeCB is
	 * never called. Each call creates a fresh random UUID as the order ID.
	 */
	public static void charge(final String roleID, final String roleName, 
			final String serverId, final String currencyName, final String payInfo,
			final int rate, final int realPayMoney, final boolean allowUserChange, final String callbackUrl) {
		
		Instance.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(ChannelInterface.isLogined()) {
					
					String organizationOrderID = UUID.randomUUID().toString();
					Log.d(Instance.TAG, "orderId: " + organizationOrderID);
					Log.d(Instance.TAG, "roleName: " + roleName);
					ChannelInterface.charge(Instance, organizationOrderID, roleID,  
							roleName, serverId, currencyName, payInfo, rate, 
							realPayMoney, allowUserChange, callbackUrl, new IDispatcherCb() {
						
						@Override
						public void onFinished(int retCode, JSONObject jsonObject) {
							Log.d(Instance.TAG, "buy return Code: " + retCode);
							Log.d(Instance.TAG, "buy json: " + jsonObject);
							if(retCode == 0) {

								Log.d(Instance.TAG, "charge SUCCESS");
								final JSONObject resultJson = new JSONObject();
								try {
									resultJson.put("result", "success");
								} catch (JSONException e) {
									e.printStackTrace();
								}

								Instance.runOnGLThread(new Runnable() {
									public void run() {
										Cocos2dxLuaJavaBridge.callLuaFunctionWithString(chargeCB, resultJson.toString());
									}
								});		
							} else {
								Log.d(Instance.TAG, "charge FAIL");
								final JSONObject resultJson = new JSONObject();
								try {
									resultJson.put("result", "fail");
								} catch (JSONException e) {
									e.printStackTrace();
								}

								Instance.runOnGLThread(new Runnable() {
									public void run() {
										Cocos2dxLuaJavaBridge.callLuaFunctionWithString(chargeCB, resultJson.toString());
									}
								});	
							}
						}
					});
				}
			}
		});
    }
	
    /**
     * Same flow as charge but for a product purchase. The result goes to the same chargeCB, so Lua
     * cannot tell from the handle which of the two finished.
     */
    public static void buy(final String roleID, final String roleName, 
    		final String serverId, final String productName, final String payInfo,
    		final int productCount, final int realPayMoney, final String productID,
    		final String callbackUrl) {
    
    	Instance.runOnUiThread(new Runnable() {

    		@Override
    		public void run() {		
    			if(ChannelInterface.isLogined()) {
    				String organizationOrderID = UUID.randomUUID().toString();
    				Log.i(Instance.TAG, String.valueOf(productID));
    				Log.i(Instance.TAG, payInfo);
    				Log.i(Instance.TAG, productName);
    				Log.i(Instance.TAG, String.valueOf(realPayMoney));
    				Log.i(Instance.TAG, callbackUrl);
    				ChannelInterface.buy(Instance, organizationOrderID, roleID,  
    						roleName, serverId, productName, productID, payInfo, productCount, 
    						realPayMoney, callbackUrl, new IDispatcherCb() {

    					@Override
    					public void onFinished(int retCode, JSONObject jsonObject) {
    						Log.d(Instance.TAG, "buy return Code: " + retCode);
    						Log.d(Instance.TAG, "buy json: " + jsonObject);
    						if(retCode == 0) {
        						
        						Log.i(Instance.TAG, " buy SUCCESS");
        						final JSONObject resultJson = new JSONObject();
        						try {
        							resultJson.put("result", "success");
        						} catch (JSONException e) {
        							e.printStackTrace();
        						}

        						Instance.runOnGLThread(new Runnable() {
        							public void run() {
        								Cocos2dxLuaJavaBridge.callLuaFunctionWithString(chargeCB, resultJson.toString());
        							}
        						});
        					} else {
        						Log.i(Instance.TAG, "buy FAIL");
        						final JSONObject resultJson = new JSONObject();
        						try {
        							resultJson.put("result", "fail");
        						} catch (JSONException e) {
        							e.printStackTrace();
        						}

        						Instance.runOnGLThread(new Runnable() {
        							public void run() {
        								Cocos2dxLuaJavaBridge.callLuaFunctionWithString(chargeCB, resultJson.toString());
        							}
        						});
        					}
    					}
    				});
    			}
    		}
    	});
    }
    
    /**
     * Tells the SDK that the given order was paid; no result returns to Lua.
     */
    public static void onChargeSuccess(final String orderID) {

    	Instance.runOnUiThread(new Runnable() {
    		
			@Override
    		public void run() {
				
				ChannelInterface.onChargeSuccess(orderID);
    		}
    	});
    }

    /**
     * Renames the game's fields to the SDK's keys, for example type to "action", golds to
     * "balance" and guild_name to "partyName". The ints are boxed as Integer in the map.
     */
    public static void uploadUserInfo(final int type, 		    		
    		final String server_id,
    		final String server_name,
    		final String role_id,
    		final String role_name,
    		final int level,
    		final int v_level,
    		final int golds,
    		final String guild_name) {

    	Instance.runOnUiThread(new Runnable() {     		
    		
			@Override
			public void run() {
				Log.d(Instance.TAG, "uploadUserInfo");
				Map<String, Object> extras = new HashMap<String, Object>();
				extras.put("action", type);
				extras.put("serverID", server_id);
				extras.put("serverName", server_name);
				extras.put("roleID", role_id);
				extras.put("roleName", role_name);
				extras.put("roleLevel", level);
				extras.put("vipLevel", v_level);
				extras.put("balance", golds);
				extras.put("partyName", guild_name);
			
				ChannelInterface.uploadUserData(Instance, extras);
			}
		});
    }
    
    /**
     * The handle is used once: it is released right after its one call. On success Lua gets the
     * SDK's JSON text. On failure it gets the plain string "fail", which is not JSON, and a toast
     * shows the code and payload.
     */
    public static void antiAddition(final int luaCallbackFunction) {
    	
    	Instance.runOnUiThread(new Runnable() {
    		
			@Override
    		public void run() {
				
				ChannelInterface.antiAddiction(Instance, new IDispatcherCb() {
					
					@Override
					public void onFinished(int retCode, final JSONObject jsonObject) {
						Log.d(Instance.TAG, "retCode=" + retCode + ", json=" + jsonObject);
						if (retCode == 0) {
							
							Instance.runOnGLThread(new Runnable() {
								public void run() {
									Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunction, jsonObject.toString());				
									Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);
								}
							});
						} else {
							
							Instance.runOnGLThread(new Runnable() {
								public void run() {
									
									Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunction, "fail");				
									Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);
								}
							});						
							Toast.makeText(Instance, "retCode="+retCode + ", json=" + jsonObject, Toast.LENGTH_LONG).show();
						}
					}
				});
    		}
    	});
    }
    
    /**
     * Same single-use handle pattern as antiAddition. It passes the uid saved by the last
     * successful login, which is "" if there has been none.
     */
    public static void realNameRegist(final int luaCallbackFunction){
    	
    	Instance.runOnUiThread(new Runnable() {
    		
			@Override
    		public void run() {
				
				ChannelInterface.realNameRegister(Instance, uid, new IDispatcherCb() {
					
					@Override
					public void onFinished(int retCode, final JSONObject jsonObject) {
						Log.d(Instance.TAG, "retCode=" + retCode + ", json=" + jsonObject);
						if (retCode == 0) {
							Instance.runOnGLThread(new Runnable() {
								public void run() {
									Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunction, jsonObject.toString());				
									Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);
								}
							});
						} else {
							Instance.runOnGLThread(new Runnable() {
								public void run() {
									
									Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunction, "fail");				
									Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);
								}
							});						
							Toast.makeText(Instance, "retCode="+retCode + ", json=" + jsonObject, Toast.LENGTH_LONG).show();
						}
					}
				});
    		}
    	});
    }
    
    //重启应用
    public static void restartApp() {
    	
    	// Restarts by scheduling this activity class 300 ms ahead with AlarmManager, then killing
    	// the current process. The alarm is held by the system, so it still fires after the
    	// process is gone.
    	Intent intent = new Intent(Instance, Instance.getClass());  
        AlarmManager mAm = (AlarmManager) Instance.getSystemService(Context.ALARM_SERVICE);  
        mAm.set(AlarmManager.RTC, System.currentTimeMillis()+300, PendingIntent.getActivity(Instance, 0, intent, 0));  
        android.os.Process.killProcess(android.os.Process.myPid());  
    };
    
    //打开浏览器
    public static void openUrl(String url)
    {
    	// Builds a VIEW intent aimed only at the com.android.browser package. It uses the same
    	// schedule-then-kill pattern, so opening the link also ends the game process.
    	Intent intent = new Intent();
	    intent.setAction("android.intent.action.VIEW");   
	    Uri content_url = Uri.parse(url);   
	    intent.setData(content_url);  
	    intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");
	    AlarmManager mAm = (AlarmManager) Instance.getSystemService(Context.ALARM_SERVICE);  
        mAm.set(AlarmManager.RTC, System.currentTimeMillis()+300, PendingIntent.getActivity(Instance, 0, intent, 0));  
        android.os.Process.killProcess(android.os.Process.myPid());  
    }
    
    public static void installApp(String strUrl)
    {
    	//调用安装包
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Turns the local file path into a file Uri with the APK MIME type so the package
        // installer opens it 300 ms after this process is killed.
        intent.setDataAndType(Uri.fromFile(new File(strUrl)), "application/vnd.android.package-archive");
        AlarmManager mAm = (AlarmManager) Instance.getSystemService(Context.ALARM_SERVICE);  
        mAm.set(AlarmManager.RTC, System.currentTimeMillis()+300, PendingIntent.getActivity(Instance, 0, intent, 0));  
        android.os.Process.killProcess(android.os.Process.myPid());  
    }
    
     /**
      * The SDK hears of onStart after the framework does.
      */
     @Override
    protected void onStart() {
    	super.onStart();
    	ChannelInterface.onStart(this);
     }
    
    /**
     * New intents delivered to the running activity are also passed to the SDK.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	ChannelInterface.onNewIntent(this, intent);
    }

    /**
     * Opens the channel's user center; the result is only logged and nothing is sent back to Lua.
     */
    public static void openUserCenter() {
				
    	Instance.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				ChannelInterface.openUserCenter(Instance, new IDispatcherCb() {
					
					@Override
					public void onFinished(int retCode, JSONObject data) {
						
						if (retCode == 0) {
							Log.i(Instance.TAG, "open user center success");
						} else {
							Log.w(Instance.TAG, "open user center fail");
						}
					}
				});	
			}
		});
	}

}
