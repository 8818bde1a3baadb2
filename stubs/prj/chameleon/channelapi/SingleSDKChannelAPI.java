// Stand-in for the chameleon channel framework: a small working replacement written from its callers, not the real framework.
package prj.chameleon.channelapi;

import android.app.Activity;
import android.content.Intent;

import com.ijunhai.sdk.common.util.Log;

import org.json.JSONObject;

public class SingleSDKChannelAPI {

    /** 渠道不支持该功能时的应答 */
    public static final int NOT_SUPPORTED = -1;

    /**
     * One channel's SDK. ChannelInterface makes it from the channel config; a channel overrides what its SDK does,
     * the rest keeps the plain answers here.
     */
    public abstract static class SingleSDK {

        protected ChannelConfig config;
        protected UserInfo userInfo;
        protected String mChannel;
        JSONObject configJson;

        public void initCfg() {
            config = new ChannelConfig();
        }

        public JSONObject getConfigJson() {
            return configJson;
        }

        public boolean isOldVersionGame() {
            return false;
        }

        public abstract void init(Activity activity, boolean isDebug, IDispatcherCb cb);

        public abstract void login(Activity activity, IDispatcherCb cb, IAccountActionListener accountActionListener);

        public abstract void logout(Activity activity, IDispatcherCb cb);

        public abstract void exit(Activity activity, IDispatcherCb cb);

        public abstract void charge(Activity activity, String orderId, String roleId, String roleName, String serverId,
                                    String currencyName, String payInfo, int rate, int realPayMoney,
                                    boolean allowUserChange, String notifyUrl, IDispatcherCb cb);

        public abstract void buy(Activity activity, String orderId, String roleId, String roleName, String serverId,
                                 String productName, String productID, String payInfo, int productCount,
                                 int realPayMoney, String notifyUrl, IDispatcherCb cb);

        public void onLoginRsp(String loginRsp) {
            Log.d(mChannel + " onLoginRsp: " + loginRsp);
        }

        public void onChargeSuccess(String orderId) {
            Log.d(mChannel + " onChargeSuccess: " + orderId);
        }

        public void uploadUserData(Activity activity, JSONObject data) {
        }

        public boolean isSupportSwitchAccount() {
            return false;
        }

        public void switchAccount(Activity activity, IDispatcherCb cb) {
            cb.onFinished(NOT_SUPPORTED, null);
        }

        public void antiAddiction(Activity activity, IDispatcherCb cb) {
            cb.onFinished(NOT_SUPPORTED, null);
        }

        public void realNameRegister(Activity activity, String uid, IDispatcherCb cb) {
            cb.onFinished(NOT_SUPPORTED, null);
        }

        public void openUserCenter(Activity activity, IDispatcherCb cb) {
            cb.onFinished(NOT_SUPPORTED, null);
        }

        // 生命周期：渠道需要时覆盖
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        }

        public void onStart(Activity activity) {
        }

        public void onRestart(Activity activity) {
        }

        public void onResume(Activity activity, IDispatcherCb cb) {
        }

        public void onPause(Activity activity) {
        }

        public void onStop(Activity activity) {
        }

        public void onNewIntent(Activity activity, Intent intent) {
        }

        public void onDestroy(Activity activity) {
        }
    }
}
