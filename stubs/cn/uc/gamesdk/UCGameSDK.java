// Stand-in for the UC game SDK (sign-in and billing service): not the real SDK, only enough for the project code to run.
// Every answer comes at once, on the caller's thread.
package cn.uc.gamesdk;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

public class UCGameSDK {

    private static final String TAG = "UCGameSDK";
    private static final String SID = "uc-stand-in-sid";
    private static final UCGameSDK sdk = new UCGameSDK();

    private UCOrientation orientation;
    private UCLoginFaceType loginFaceType;
    private UCCallbackListener<String> logoutListener;
    private String sid;
    // 下一次 login / pay / exitSDK 的应答，只供测试设置，用过即恢复默认
    private int loginAnswer = 0;
    private int payAnswer = -500;
    private int exitAnswer = -703;

    // 最近一次 notifyZone / submitExtendData 收到的内容
    public String[] zone;
    public String extendDataType;
    public JSONObject extendData;

    public static UCGameSDK defaultSDK() {
        return sdk;
    }

    /** For tests only: the status the next login answers (0 success, -2 failed). */
    public void setLoginAnswer(int statusCode) {
        loginAnswer = statusCode;
    }

    /** For tests only: the status the next pay answers (0 paid, -500 user left, -10 not initialised). */
    public void setPayAnswer(int statusCode) {
        payAnswer = statusCode;
    }

    /** For tests only: the status the next exitSDK answers (-703 continue, -702 quit). */
    public void setExitAnswer(int statusCode) {
        exitAnswer = statusCode;
    }

    public void setOrientation(UCOrientation orientation) {
        this.orientation = orientation;
    }

    public void setLoginUISwitch(UCLoginFaceType loginFaceType) {
        this.loginFaceType = loginFaceType;
    }

    public void initSDK(Activity activity, UCLogLevel logLevel, boolean debug, GameParamInfo gpi,
                        UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
        Log.i(TAG, "initSDK " + gpi + ", " + orientation + ", " + loginFaceType);
        listener.callback(0, "init success");
    }

    public void login(Activity activity, UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
        int code = loginAnswer;
        loginAnswer = 0;
        if (code == 0) {
            sid = SID;
        }
        Log.i(TAG, "login -> " + code + ", sid=" + sid);
        listener.callback(code, code == 0 ? "login success" : "login failed");
    }

    public String getSid() {
        return sid;
    }

    public void setLogoutNotifyListener(UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
        logoutListener = listener;
    }

    public void logout() {
        sid = null;
        Log.i(TAG, "logout");
        logoutListener.callback(0, "logout success");
    }

    public void pay(Activity activity, PaymentInfo paymentInfo, UCCallbackListener<OrderInfo> listener)
            throws UCCallbackListenerNullException {
        int code = payAnswer;
        payAnswer = -500;
        Log.i(TAG, "pay " + paymentInfo + " -> " + code);
        listener.callback(code, code == 0 ? new OrderInfo() : null);
    }

    public void exitSDK(Activity activity, UCCallbackListener<String> listener) {
        int code = exitAnswer;
        exitAnswer = -703;
        Log.i(TAG, "exitSDK -> " + code);
        listener.callback(code, code == -702 ? "exit game" : "continue game");
    }

    public void notifyZone(String zoneName, String roleId, String roleName) {
        zone = new String[] {zoneName, roleId, roleName};
        Log.i(TAG, "notifyZone " + zoneName + ", " + roleId + ", " + roleName);
    }

    public void submitExtendData(String type, JSONObject data) {
        extendDataType = type;
        extendData = data;
        Log.i(TAG, "submitExtendData " + type + " " + data);
    }

    public void createFloatButton(Activity activity, UCCallbackListener<String> listener)
            throws UCCallbackListenerNullException, UCFloatButtonCreateException {
        Log.i(TAG, "createFloatButton");
    }

    public void showFloatButton(Activity activity, double x, double y, boolean visible)
            throws UCCallbackListenerNullException, UCFloatButtonCreateException {
        Log.i(TAG, "showFloatButton " + x + "," + y + " " + visible);
    }

    public void destoryFloatButton(Activity activity) {
        Log.i(TAG, "destoryFloatButton");
    }
}
