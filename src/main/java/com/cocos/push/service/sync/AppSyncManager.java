/*
 * Uploads the locally stored game list together with device details to the push server, and
 * records each game's upload time once the server accepts it. syncApps returns at once, reporting
 * status 0, when there is no network; otherwise a new thread reads and parses the list with
 * parseAppList. When ImageLoader.hasAppListChanged returns true, the thread posts a type 2003 body
 * holding only the unique id and the app list; otherwise it posts a type 2002 body with the full
 * device profile. On ret_code 0, each AppInfo is time-stamped and passed to
 * ImageLoader.saveAppInfo and updateAppState. A non-zero code or a parse error reports status 0.
 */
package com.cocos.push.service.sync;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.cocos.push.service.CCPushService;
import com.cocos.push.service.PushMethod;
import com.cocos.push.service.model.AppInfo;
import com.cocos.push.service.model.DeviceInfo;
import com.cocos.push.service.model.HttpResult;
import com.cocos.push.service.manager.ImageLoader;
import com.cocos.push.service.manager.Logger;
import com.cocos.push.service.manager.NetworkState;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步应用管理者
 */
public final class AppSyncManager {

    /** 全局的上下文环境 */
    private Context context;

    /**
     * Shared instance; the Context from the first getInstance call is kept.
     */
    private static AppSyncManager sInstance;

    private AppSyncManager(final Context context) {
        super();
        this.context = context;
    }

    public static synchronized AppSyncManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppSyncManager(context);
        }
        return sInstance;
    }

    /**
     * 同步应用信息
     */
    public final void syncApps() {
        // 没有网络，则退出后续流程
        if (NetworkState.getInstance().getNetworkType() == "none") {
            // Without a network, status 0 is reported and no worker thread is started.
            PushMethod.reportStatus(0);
            return;
        }

        // 工作线程提交应用信息
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 读取本地保存的游戏列表
                final String appListJson = ImageLoader.loadAppListJson(context);
                // A null or empty list ends the thread without reporting any status.
                final ArrayList<AppInfo> appList = parseAppList(appListJson);
                if (appList == null || appList.size() == 0) {
                    return;
                }

                // 构建后台通讯体信息
                final String jsonData;

                // 判断游戏信息是否有改动
                if (ImageLoader.hasAppListChanged(context, appList)) {
                    // 游戏信息截取更新部分
                    DeviceInfo deviceInfo = new DeviceInfo();
                    // The partial body carries only the unique id, the SDK version and the app
                    // list.
                    deviceInfo.setUniqueId(PushMethod.getUniqueId(context));
                    deviceInfo.setSdkVersion("1.2.4");
                    deviceInfo.setAppList(appList);
                    jsonData = PushMethod.buildJsonBody(2003, // 局部刷新
                            deviceInfo);
                    Logger.logToFile("submitDeviceInfo...part");
                } else {
                    // 收集全局游戏信息
                    DeviceInfo deviceInfo = new DeviceInfo();
                    // The full body adds device identifiers, OS and kernel versions, screen,
                    // language, CPU, operator, network type and model.
                    deviceInfo.setDeviceId(PushMethod.getDeviceId(context));
                    deviceInfo.setUniqueId(PushMethod.getUniqueId(context));
                    deviceInfo.setSdkVersion("1.2.4");
                    deviceInfo.setOsVersion(PushMethod.getOsVersion());
                    deviceInfo.setKernelVersion(PushMethod.getKernelVersion());
                    deviceInfo.setImei(PushMethod.getDeviceImei(context));
                    deviceInfo.setImsi(PushMethod.getSubscriberId(context));
                    deviceInfo.setMacAddress(PushMethod.getMacAddress(context));
                    deviceInfo.setScreenSize(PushMethod.getScreenSize(context));
                    deviceInfo.setLanguage(PushMethod.getLanguage(context));
                    deviceInfo.setAndroidId(PushMethod.getAndroidId(context));
                    deviceInfo.setCpuInfo(PushMethod.getCpuInfo());
                    deviceInfo.setOperatorCode(PushMethod.getOperatorCode(context));
                    deviceInfo.setNetworkType(NetworkState.getInstance().getNetworkType());
                    deviceInfo.setAppVersion(PushMethod.getVersionName(context));
                    // Model string is brand and model joined by a hyphen.
                    deviceInfo.setDeviceModel(Build.BRAND + "-" + Build.MODEL);
                    deviceInfo.setAppList(appList);
                    jsonData = PushMethod.buildJsonBody(2002, // 全局刷新
                            deviceInfo);
                    Logger.logToFile("submitDeviceInfo...whole");
                }

                HttpResult httpResult = PushMethod.postText("https://push.intf.service.example/api/gather", jsonData);
                // A non-OK status or an empty response leaves local records unchanged and reports
                // nothing.
                if (httpResult.isHttpStatusOK()) {
                    String responseText = httpResult.getResponseText();
                    if (!TextUtils.isEmpty(responseText)) {
                        try {
                            JSONObject resultJson = new JSONObject(responseText);
                            // ret_code must be present and equal 0; getInt also accepts a numeric
                            // string such as "0".
                            if (resultJson.has("ret_code") &&
                                    resultJson.getInt("ret_code") == 0) {

                                // 保存本地应用信息
                                if (appList != null || appList.size() > 0) {
                                    for (int i = 0; i < appList.size(); i++) {
                                        AppInfo appInfo = appList.get(i);
                                        // Each entry gets its own current time, and is then saved
                                        // through CCPushService.appContext and updated through
                                        // this manager's context.
                                        if (appInfo != null) {
                                            // 保存提交成功的时间点
                                            appInfo.setTime(new Date().getTime());

                                            // 本地持久化
                                            ImageLoader.saveAppInfo(CCPushService.appContext, appInfo);

                                            ImageLoader.updateAppState(context, appInfo);
                                        }
                                    }
                                }
                            } else {
                                // 提交数据异常
                                PushMethod.reportStatus(0);
                            }
                        } catch (Exception e) {
                            // 上传信息服务器处理异常
                            PushMethod.reportStatus(0);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * 解析上传游戏列表字符串
     *
     * @param appsString
     * @return
     */
    public static ArrayList<AppInfo> parseAppList(String appsString) {
        // Returns null for empty input, a missing or empty applist, or any JSONException, so a
        // list that fails part-way is discarded entirely.
        if (!TextUtils.isEmpty(appsString)) {
            ArrayList<AppInfo> appList = new ArrayList<>();
            try {
                JSONObject json = new JSONObject(appsString);
                if (json.has("applist")) {
                    JSONArray jsonArray = (JSONArray) json.get("applist");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                            AppInfo appInfo = new AppInfo();
                            // Each field missing from the entry becomes "", so the getters of a
                            // parsed AppInfo do not return null for these five fields.
                            if (jsonObj.has("appid")) {
                                appInfo.setAppid(jsonObj.getString("appid"));
                            } else {
                                appInfo.setAppid("");
                            }
                            if (jsonObj.has("channel")) {
                                appInfo.setChannel(jsonObj.getString("channel"));
                            } else {
                                appInfo.setChannel("");
                            }
                            if (jsonObj.has("pkg")) {
                                appInfo.setPkg(jsonObj.getString("pkg"));
                            } else {
                                appInfo.setPkg("");
                            }
                            if (jsonObj.has("gamever")) {
                                appInfo.setGamever(jsonObj.getString("gamever"));
                            } else {
                                appInfo.setGamever("");
                            }
                            if (jsonObj.has("ver")) {
                                appInfo.setVer(jsonObj.getString("ver"));
                            } else {
                                appInfo.setVer("");
                            }
                            appList.add(appInfo);
                        }
                        // Returned only when applist had at least one element.
                        return appList;
                    }
                }
            } catch (JSONException e) {
            }
            return null;
        } else {
            return null;
        }
    }
}
