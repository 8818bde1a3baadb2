/*
 * Fetches the list of push server addresses over HTTP and stores it. fetchServers builds a query
 * string from the device id, unique id, a fixed ver=1, the operator code and the network type, and
 * issues the GET synchronously on the calling thread. It parses the reply with parseServerList and
 * returns the result of ImageLoader.saveServerList for a non-empty list, or false otherwise.
 */
package com.cocos.push.service.sync;

import android.content.Context;
import android.text.TextUtils;

import com.cocos.push.service.PushMethod;
import com.cocos.push.service.model.HttpResult;
import com.cocos.push.service.model.ServerAddress;
import com.cocos.push.service.manager.ImageLoader;
import com.cocos.push.service.manager.NetworkState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务器列表获取者
 */
public final class ServerListFetcher {

    /** 全局的上下文环境 */
    private Context context;

    /**
     * Shared instance; the Context from the first getInstance call is kept.
     */
    private static ServerListFetcher sInstance;

    private ServerListFetcher(final Context context) {
        super();
        this.context = context;
    }

    public static synchronized ServerListFetcher getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ServerListFetcher(context);
        }
        return sInstance;
    }

    /**
     * 获取服务器地址
     *
     * @return 获取服务器地址是否成功
     */
    public final boolean fetchServers() {
        boolean fetchResult = false;

        // 构建请求参数
        StringBuilder param = new StringBuilder();
        // Parameters go in the order ckid, dvid, ver, sim, net, and the values are appended as
        // returned.
        param.append("?ckid=").append(PushMethod.getDeviceId(context)).
                append("&dvid=").append(PushMethod.getUniqueId(context)). // uid
                append("&ver=").append("1"). // ver
                append("&sim=").append(PushMethod.getOperatorCode(context)). // simcode
                append("&net=").append(NetworkState.getInstance().getNetworkType()); // 网络类型

        // 请求服务器
        HttpResult cchttpResult = PushMethod.httpGet("https://push.intf.service.example/api/push_intf" + param.toString());
        // A non-OK status returns false and leaves the stored list untouched.
        if (cchttpResult.isHttpStatusOK()) {

            // 解析服务器返回的JSON列表字符串
            List<ServerAddress> serverList = parseServerList(cchttpResult.getResponseText());
            // A null or empty parse result keeps the previously stored list.
            if (serverList != null && serverList.size() > 0) {

                // 请求到最新的列表，刷新数据库纪录
                fetchResult = ImageLoader.saveServerList(context, serverList);
            }
        }
        return fetchResult;
    }

    /**
     * 解析推送服务器列表字符串
     *
     * @param srcString
     * @return
     */
    private static List<ServerAddress> parseServerList(final String srcString) {
        // Returns null for empty input, a missing ret_code or one that does not read as "0", a
        // missing or empty list, or any exception before the loop; getString also turns a numeric
        // 0 into "0".
        if (!TextUtils.isEmpty(srcString)) {
            JSONArray jsonArray;
            List<ServerAddress> serverAddressList;
            try {
                // 解析json串
                JSONObject json = new JSONObject(srcString);
                if (!json.has("ret_code")) {
                    return null;
                }
                if (!"0".equals(json.getString("ret_code"))) {
                    return null;
                }
                if (!json.has("list")) {
                    return null;
                }
                jsonArray = (JSONArray) json.get("list");
                if (jsonArray == null) {
                    return null;
                }
                if (jsonArray.length() <= 0) {
                    return null;
                }

                // Created inside the first try so the loop below can fill it only after the header
                // checks pass.
                serverAddressList = new ArrayList<>();
            } catch (Exception e) {
                return null;
            }

            ServerAddress serverAddress;
            JSONObject jsonObj;
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObj = (JSONObject) jsonArray.get(i);
                    // Entries lacking IP or Port are skipped rather than failing the whole parse.
                    if (!jsonObj.has("IP") || !jsonObj.has("Port")) {
                        continue;
                    }
                    // getInt accepts a numeric string port as well as a number.
                    serverAddress = new ServerAddress(jsonObj.getString("IP"), jsonObj.getInt("Port"));
                    serverAddressList.add(serverAddress);
                }
            } catch (Exception e) {
                // 解析中途出错，返回已解析的部分
                return serverAddressList;
            }
            // The result can be an empty list when every entry was skipped; fetchServers treats
            // that as a failure.
            return serverAddressList;
        } else {
            return null;
        }
    }
}
