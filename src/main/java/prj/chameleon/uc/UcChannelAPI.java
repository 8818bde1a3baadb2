/*
 * Adapts the UC game SDK to the shared single-SDK channel interface, turning each UC callback
 * status code into a numeric result sent through an IDispatcherCb. initCfg fills config from the
 * channel JSON, and init then parses those values, so initCfg must run first. A successful login
 * creates userInfo with the UC session id, and uploadUserData later adds server and role fields to
 * that object before reporting them to UC. Login also creates and shows the float button, which
 * onDestroy removes.
 */
package prj.chameleon.uc;

import android.app.Activity;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCCallbackListenerNullException;
import cn.uc.gamesdk.UCFloatButtonCreateException;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.UCLogLevel;
import cn.uc.gamesdk.UCLoginFaceType;
import cn.uc.gamesdk.UCOrientation;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import com.ijunhai.sdk.common.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import prj.chameleon.channelapi.ChannelConfig;
import prj.chameleon.channelapi.IAccountActionListener;
import prj.chameleon.channelapi.IDispatcherCb;
import prj.chameleon.channelapi.JsonMaker;
import prj.chameleon.channelapi.SingleSDKChannelAPI;
import prj.chameleon.channelapi.UserInfo;

/**
 * UC渠道的sdk实现方式
 */
public class UcChannelAPI extends SingleSDKChannelAPI.SingleSDK {

    private static boolean isDebugMode = true;

    private IDispatcherCb logoutCallback;

    /**
     * Hands off to buy, using the currency name as both product name and product id and a product
     * count of 1.
     */
    @Override
    public void charge(Activity activity, String orderId, String roleId, String roleName, String serverId, String currencyName, String payInfo,
                       int rate, int realPayMoney, boolean allowUserChange, String notifyUrl, final IDispatcherCb cb) {
        buy(activity, orderId, roleId, roleName, serverId, currencyName, currencyName, payInfo, 1, 0, notifyUrl, cb);
    }

    @Override
    public void buy(Activity activity, String orderId, String roleId, String roleName, String serverId, String productName, String productID,
                    String payInfo, int productCount, int realPayMoney, String notifyUrl, final IDispatcherCb cb) {
        Log.i("uc buy");
        // realPayMoney is taken in hundredths, so 600 becomes an amount of 6.0. The order id fills
        // both the CP transaction number and the custom info field.
        PaymentInfo paymentInfo = new PaymentInfo();
        paymentInfo.setRoleId(roleId);
        paymentInfo.setRoleName(roleName);
        paymentInfo.setAmount(realPayMoney / 100.0f);
        paymentInfo.setNotifyUrl(notifyUrl);
        paymentInfo.setTransactionNumCP(orderId);
        paymentInfo.setCustomInfo(orderId);

        Log.i("uidInGame" + roleId
                + "\nuserNameInGame" + roleName
                + "\nrealPayMoney/100.0f" + realPayMoney / 100.0f
                + "\nnotifyUrl" + notifyUrl
                + "\norderId" + orderId
                + "\n");

        try {
            // The result arrives later through this listener, not as a return value of pay.
            UCGameSDK.defaultSDK().pay(activity, paymentInfo, new UCCallbackListener<OrderInfo>() {

                @Override
                public void callback(int statuscode, OrderInfo orderInfo) {
                    // These are separate ifs, but each status matches at most one of them: -10
                    // reports 11, 0 reports 0 and -500 reports 12. Any other status, such as a
                    // failed payment with a different code, never reaches cb.
                    if (statuscode == -10) {
                        Log.i("uc 支付失败，没有初始化");
                        cb.onFinished(11, null);
                    }
                    if (statuscode == 0) {
                        Log.i("uc buy success");
                        cb.onFinished(0, null);
                    }
                    if (statuscode == -500) {
                        Log.i("uc buy, user selects exit");
                        cb.onFinished(12, null);
                    }
                }
            });
        } catch (UCCallbackListenerNullException e) {
            e.printStackTrace();
            Log.i(e.getMessage());
            // A rejected listener reports 11, the same code as the uninitialized case above.
            cb.onFinished(11, null);
        }
    }

    /**
     * Runs super.initCfg first and then assigns a fresh ChannelConfig. The keys are read in order,
     * so if one is missing, getString or getBoolean throws, fields read earlier keep their values
     * and later ones stay unset. The exception is only logged, and no failure reaches the caller.
     */
    @Override
    public void initCfg() {
        super.initCfg();
        try {
            config = new ChannelConfig();

            JSONObject jsonObject = getConfigJson();
            config.cpID = jsonObject.getString("CPID");
            config.channelGameID = jsonObject.getString("CHANNEL_GAME_ID");
            config.appKey = jsonObject.getString("APP_KEY");
            config.landscape = jsonObject.getBoolean("LANDSCAPE");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("uc initCfg exception, error: " + e.getMessage());
        }
    }

    @Override
    public void init(final Activity activity, boolean isDebug, final IDispatcherCb cb) {
        Log.i("uc init");
        GameParamInfo gpi = new GameParamInfo();
        // parseInt runs outside the try, so a non-numeric or missing CPID or CHANNEL_GAME_ID
        // throws NumberFormatException to the caller and cb is never called.
        int iCpId = Integer.parseInt(config.cpID);
        gpi.setCpId(iCpId);
        int gameId = Integer.parseInt(config.channelGameID);
        gpi.setGameId(gameId);

        // The server id is fixed at 0 during init. The real zone is sent later by uploadUserData
        // through notifyZone.
        gpi.setServerId(0);
        Log.i("uc cpId: " + config.cpID);
        Log.i("uc gameID: " + config.channelGameID);

        try{
            // Orientation and the login UI mode are set before initSDK is called.
            if (config.landscape){
                UCGameSDK.defaultSDK().setOrientation(UCOrientation.LANDSCAPE);
            } else {
                UCGameSDK.defaultSDK().setOrientation(UCOrientation.PORTRAIT);
            }

            UCGameSDK.defaultSDK().setLoginUISwitch(UCLoginFaceType.USE_WIDGET);

            // The log level is always DEBUG here, whatever isDebug is.
            UCGameSDK.defaultSDK().initSDK(activity, UCLogLevel.DEBUG, false, gpi, new UCCallbackListener<String>() {
                @Override
                public void callback(int statusCode, String data) {
                    // 初始化回调，statusCode 为 0 表示成功
                    Log.i("uc init info: " + data);
                    // Every non-zero status reports 4. The -100 case logs and reports exactly what
                    // the default does.
                    switch (statusCode) {
                        case 0:
                            Log.i("uc init SUCCESS");
                            cb.onFinished(0, null);
                            break;
                        case -100:
                            Log.e("uc init FAIL");
                            cb.onFinished(4, null);
                            break;
                        default:
                            Log.e("uc init FAIL");
                            cb.onFinished(4, null);
                            break;
                    }
                }
            });
        }catch(UCCallbackListenerNullException e){
            e.printStackTrace();
            Log.e("uc init error: " + e.getMessage());
            cb.onFinished(4, null);
        }
    }

    @Override
    public void login(final Activity activity, final IDispatcherCb cb, final IAccountActionListener accountActionListener) {
        Log.i("uc login");
        try {
            // The status codes map to results in this switch: -600 (login screen closed) sends
            // nothing to cb, -10, -2 and any unknown code report 4, and 0 reports 0 with a login
            // response.
            UCGameSDK.defaultSDK().login(activity, new UCCallbackListener<String>() {
                @Override
                public void callback(int statusCode, String data) {
                    Log.i("uc login msg: " + data);
                    switch (statusCode) {
                        case -600:
                            Log.i("uc 登录界面关闭");
                            break;
                        case -10:
                            Log.w("没有初始化就进行登录调用，需要游戏调用SDK初始化方法");
                            cb.onFinished(4, null);
                            break;
                        case -2:
                            Log.d("uc login failed");
                            cb.onFinished(4, null);
                            break;
                        case 0:
                            Log.d("==== uc login success");
                            // The float button is created on the UI thread through runOnUiThread,
                            // so cb.onFinished below may run before the button appears. Errors
                            // while creating or showing the button are only printed, and login is
                            // still reported as successful.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // 悬浮按钮需先创建再显示，退出前销毁
                                        UCGameSDK.defaultSDK().createFloatButton(activity,new UCCallbackListener<String>() {

                                            @Override
                                            public void callback(int statuscode, String data) {
                                                Log.d("SelectServerActivity`floatButton Callback, statusCode == " + statuscode +"  data == "+data);
                                            }
                                        });
                                        UCGameSDK.defaultSDK().showFloatButton(activity, 100, 50, true);
                                    } catch (UCCallbackListenerNullException e) {
                                        e.printStackTrace();
                                    } catch (UCFloatButtonCreateException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            // userInfo is replaced on each successful login. Its uid stays empty,
                            // and the UC session id from getSid serves as the session token. The
                            // raw callback data goes into the login response as its last argument.
                            userInfo = new UserInfo();
                            userInfo.uid = "";
                            userInfo.sessionID = UCGameSDK.defaultSDK().getSid();
                            JSONObject extraJson = JsonMaker.makeLoginResponse(userInfo.uid, "", userInfo.sessionID, mChannel, false, data);
                            Log.d("uc login success, userInfo: "+userInfo);
                            cb.onFinished(0, extraJson);
                            break;
                        default:
                            Log.d("uc login failed, unknown status code");
                            cb.onFinished(4, null);
                            break;
                    }
                }
            });
        }catch(UCCallbackListenerNullException e){
            e.printStackTrace();
            cb.onFinished(4, null);
        }
    }

    @Override
    public void logout(Activity act, final IDispatcherCb cb) {
        Log.i("uc exit sdk");

        // There are two paths. The older path opens the UC exit dialog through exitSDK, while the
        // newer path calls the SDK logout.
        if (isOldVersionGame()) {
            UCGameSDK.defaultSDK().exitSDK(act, new UCCallbackListener<String>() {

                @Override
                public void callback(int statusCode, String data) {
                    // -703 (continue) sends content 33 and -702 (exit) sends content 32, both
                    // under code 30, with the raw data as extra. Any other status sends nothing,
                    // and a JSON failure reports -1.
                    if (-703 == statusCode) {
                        try {
                            JSONObject cbJSon = new JSONObject();
                            cbJSon.put("msg", "继续游戏");
                            cbJSon.put("content", 33);
                            cbJSon.put("extra", data);
                            cb.onFinished(30, cbJSon);
                        } catch (JSONException e) {
                            Log.w("uc logout error:  " + e.getMessage());
                            cb.onFinished(-1, null);
                        }

                    } else if ( -702 == statusCode) {
                        try {
                            JSONObject cbJSon = new JSONObject();
                            cbJSon.put("msg", "退出游戏");
                            cbJSon.put("content", 32);
                            cbJSon.put("extra", data);
                            cb.onFinished(30, cbJSon);
                        } catch (JSONException e) {
                            Log.i("uc logout error  " + e.getMessage());
                            cb.onFinished(-1, null);
                        }
                    }
                }
            });
        } else {

            try {
                // The listener is registered before logout() is called so that it receives the
                // result of this logout. Status 0 reports 22 and -10, -11 and -2 report 23. Other
                // codes are ignored.
                UCGameSDK.defaultSDK().setLogoutNotifyListener(new UCCallbackListener<String>() {
                    @Override
                    public void callback(int code, String msg)
                    {
                        switch(code)
                        {
                            case 0:
                                Log.i("UC logout success");
                                cb.onFinished(22, null);
                                break;
                            case -10:
                            case -11:
                            case -2:
                                Log.w("UC logout fail. msg: " +  msg);
                                cb.onFinished(23, null);
                                break;
                        }
                    }
                });
                UCGameSDK.defaultSDK().logout();
            } catch (UCCallbackListenerNullException e) {
                e.printStackTrace();
                Log.e("uc logout exception: " +  e.getMessage());
                // If the listener is rejected, logout() is never called and 23 is reported
                // straight away.
                cb.onFinished(23, null);
            }
        }
    }

    @Override
    public void exit(Activity activity, final IDispatcherCb cb) {
        Log.i("uc exit");
        // Every status reports code 25. For statuses other than -703 and -702 the JSON holds only
        // extra. If building the JSON throws, the error is logged and cb is never called.
        UCGameSDK.defaultSDK().exitSDK(activity, new UCCallbackListener<String>() {
            @Override
            public void callback(int statusCode, String data) {
                JSONObject cbJSon = new JSONObject();
                try {
                    if (-703 == statusCode) {
                        cbJSon.put("msg", "继续游戏");
                        cbJSon.put("content", 33);
                    } else if (-702 == statusCode) {
                        cbJSon.put("msg", "退出游戏");
                        cbJSon.put("content", 32);
                    }
                    cbJSon.put("extra", data);
                    cb.onFinished(25, cbJSon);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("uc exit, error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * 上传角色数据，进入服务器时把角色信息同步给UC
     */
    @Override
    public void uploadUserData(Activity context, JSONObject obj) {
        // 调用父类的实现
        super.uploadUserData(context, obj);

        try {
            Log.d("UC uploadUserData: " + obj.toString());

            // optInt gives 0 when action is absent, so only an explicit 1 counts as entering a
            // server, unless _id is "enterServer".
            int action = obj.optInt("action");

            // Data for any other action is passed to the superclass and logged, with nothing sent
            // to UC.
            if ("enterServer".equals(obj.optString("_id")) || (action == 1)) {
                // 进入服务器，保存角色信息
                userInfo.serverID = obj.optString("serverID", "1");
                // Each field falls back to a default when its key is missing, for example serverID
                // "1" and roleLevel 1, stored as the string "1". If login never succeeded,
                // userInfo may be null, and the resulting exception is caught and logged below.
                userInfo.serverName = obj.optString("serverName", "默认区服");
                userInfo.roleId = obj.optString("roleID", "1");
                userInfo.roleName = obj.optString("roleName", "role_name");
                userInfo.roleLevel = String.valueOf(obj.optInt("roleLevel", 1));

                // 将角色数据上传到UC的服务器
                UCGameSDK.defaultSDK().notifyZone(userInfo.serverID, userInfo.roleId, userInfo.roleName);

                // The same role data is also sent as extended data under "loginGameRole", with the
                // server fields renamed to zoneId and zoneName.
                JSONObject ucJSonData = new JSONObject();
                ucJSonData.put("roleId", userInfo.roleId);
                ucJSonData.put("roleName", userInfo.roleName);
                ucJSonData.put("roleLevel", userInfo.roleLevel);
                ucJSonData.put("zoneId", userInfo.serverID);
                ucJSonData.put("zoneName", userInfo.serverName);
                UCGameSDK.defaultSDK().submitExtendData("loginGameRole", ucJSonData);

                Log.d("uc extraData: " + ucJSonData.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("UC uploadUserData, error: " + e.getMessage());
        }
    }

    /**
     * Removes the float button that login creates and shows. The call is made whether or not a
     * login has happened.
     */
    @Override
    public void onDestroy(final Activity activity) {
        // destory before exit
        UCGameSDK.defaultSDK().destoryFloatButton(activity);
    }
}
