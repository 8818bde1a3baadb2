// Stand-in for the chameleon channel framework: a small working replacement written from its callers, not the real framework.
package prj.chameleon.channelapi;

import android.app.Activity;
import android.content.Intent;

import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * The game's single entry to the channel. At init it reads the channel config asset, makes the channel's SingleSDK
 * named there and hands every later call to it. It keeps whether a user is logged in.
 */
public class ChannelInterface {

    static final String CONFIG_ASSET = "channel_config.json";

    private static SingleSDKChannelAPI.SingleSDK sdk;
    private static ExtraActionListener extraActionListener;
    private static boolean logined;

    public static void init(Activity activity, boolean isDebug, IDispatcherCb cb) {
        try {
            InputStream in = activity.getAssets().open(CONFIG_ASSET);
            JSONObject cfg = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            in.close();
            sdk = (SingleSDKChannelAPI.SingleSDK) Class.forName(cfg.getString("class")).newInstance();
            sdk.mChannel = cfg.getString("channel");
            sdk.configJson = cfg;
        } catch (Exception e) {
            throw new RuntimeException("channel config " + CONFIG_ASSET + " unusable", e);
        }
        logined = false;
        sdk.initCfg();
        sdk.init(activity, isDebug, cb);
    }

    public static void setExtraActionListener(ExtraActionListener listener) {
        extraActionListener = listener;
    }

    public static String getChannelID() {
        return sdk.mChannel;
    }

    public static void login(Activity activity, final IDispatcherCb cb, final IAccountActionListener listener) {
        sdk.login(activity, new IDispatcherCb() {
            @Override
            public void onFinished(int retCode, JSONObject data) {
                if (retCode == 0) {
                    logined = true;
                }
                cb.onFinished(retCode, data);
            }
        }, new IAccountActionListener() {
            @Override
            public void preAccountSwitch() {
                listener.preAccountSwitch();
            }

            @Override
            public void afterAccountSwitch(int retCode, JSONObject data) {
                listener.afterAccountSwitch(retCode, data);
            }

            @Override
            public void onAccountLogout() {
                logined = false;
                listener.onAccountLogout();
            }

            @Override
            public void onGuestBind(JSONObject data) {
                listener.onGuestBind(data);
            }
        });
    }

    public static void onLoginRsp(String loginRsp) {
        sdk.onLoginRsp(loginRsp);
    }

    public static boolean isLogined() {
        return logined;
    }

    public static void logout(Activity activity, final IDispatcherCb cb) {
        sdk.logout(activity, new IDispatcherCb() {
            @Override
            public void onFinished(int retCode, JSONObject data) {
                // 22: 注销成功
                if (retCode == 22) {
                    logined = false;
                }
                cb.onFinished(retCode, data);
            }
        });
    }

    public static boolean isSupportSwitchAccount() {
        return sdk.isSupportSwitchAccount();
    }

    public static void switchAccount(Activity activity, IDispatcherCb cb) {
        sdk.switchAccount(activity, cb);
    }

    public static void exit(Activity activity, IDispatcherCb cb) {
        sdk.exit(activity, cb);
    }

    public static void charge(Activity activity, String orderId, String roleId, String roleName, String serverId,
                              String currencyName, String payInfo, int rate, int realPayMoney, boolean allowUserChange,
                              String notifyUrl, IDispatcherCb cb) {
        sdk.charge(activity, orderId, roleId, roleName, serverId, currencyName, payInfo, rate, realPayMoney,
                allowUserChange, notifyUrl, cb);
    }

    public static void buy(Activity activity, String orderId, String roleId, String roleName, String serverId,
                           String productName, String productID, String payInfo, int productCount, int realPayMoney,
                           String notifyUrl, IDispatcherCb cb) {
        sdk.buy(activity, orderId, roleId, roleName, serverId, productName, productID, payInfo, productCount,
                realPayMoney, notifyUrl, cb);
    }

    public static void onChargeSuccess(String orderId) {
        sdk.onChargeSuccess(orderId);
    }

    public static void uploadUserData(Activity activity, Map<String, Object> data) {
        sdk.uploadUserData(activity, new JSONObject(data));
    }

    public static void antiAddiction(Activity activity, IDispatcherCb cb) {
        sdk.antiAddiction(activity, cb);
    }

    public static void realNameRegister(Activity activity, String uid, IDispatcherCb cb) {
        sdk.realNameRegister(activity, uid, cb);
    }

    public static void openUserCenter(Activity activity, IDispatcherCb cb) {
        sdk.openUserCenter(activity, cb);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        sdk.onActivityResult(activity, requestCode, resultCode, data);
    }

    public static void onStart(Activity activity) {
        sdk.onStart(activity);
    }

    public static void onRestart(Activity activity) {
        sdk.onRestart(activity);
    }

    public static void onResume(Activity activity, IDispatcherCb cb) {
        sdk.onResume(activity, cb);
    }

    public static void onPause(Activity activity) {
        sdk.onPause(activity);
    }

    public static void onStop(Activity activity) {
        sdk.onStop(activity);
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        sdk.onNewIntent(activity, intent);
    }

    public static void onDestroy(Activity activity) {
        sdk.onDestroy(activity);
    }
}
