/*
 * Keeps the push SDK's persistent state in three places: JSON strings in one SharedPreferences
 * file, Java-serialized lists in files under the app's files directory, and PNG icons. Each read
 * of a JSON key parses a fresh copy and each write replaces the whole key, so updates are a full
 * load, change and save, and the methods that write apps, app_infos and the two files are
 * synchronized on the class. The "apps" map ties the flow together: saveAppDetail stores each
 * package's record, savePendingPkg flags it registered, isPkgRegistered and loadRegisteredDetail
 * read the flag, and a change to a record clears it. Missing keys and unparsable JSON read back as
 * an empty object, and a missing or unreadable file reads back as null, which the list loaders
 * turn into an empty list.
 */
package com.cocos.push.service.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.cocos.push.service.PushPackage;
import com.cocos.push.service.dao.AppMsgCacheDao;
import com.cocos.push.service.model.AppDetail;
import com.cocos.push.service.model.AppInfo;
import com.cocos.push.service.model.AppMsg;
import com.cocos.push.service.model.LocalTimer;
import com.cocos.push.service.model.ServerAddress;
import com.cocos.push.service.model.StrategyConfig;
import com.cocos.push.service.model.TimeWindow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * 推送 SDK 的本地存储：设置和状态放在 SharedPreferences "cocos_push_store"（JSON 字符串），
 * 待发请求和本地定时序列化到 getAppDir()/joyCache/push 下的文件，图标放在 IconCache 给出的路径。
 */
public final class ImageLoader {

    /** 已收到的消息 id（内存中去重） */
    public static HashSet<String> receivedIds;

    private ImageLoader() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("cocos_push_store", Context.MODE_PRIVATE);
    }

    /**
     * Never null: a missing key parses the default "{}", and unparsable text also yields an empty
     * object.
     */
    private static JSONObject loadJson(Context context, String key) {
        try {
            return new JSONObject(prefs(context).getString(key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static boolean saveJson(Context context, String key, Object json) {
        // commit writes synchronously and returns whether the write succeeded.
        return prefs(context).edit().putString(key, json.toString()).commit();
    }

    /** 应用的 files 目录，同时保证 joyCache/push 目录存在 */
    public static String getAppDir(Context context) {
        // Every file helper goes through here, so the joyCache/push directory exists before any
        // read or write.
        String dir = context.getFilesDir().getAbsolutePath();
        new File(dir + "/joyCache/push").mkdirs();
        return dir;
    }

    // ---------------- 服务器 ----------------

    /** 指定的推送服务器 "host:port"（由启动方直接写入） */
    public static String loadServerAddress(Context context) {
        // Null when no address has been stored.
        return prefs(context).getString("server_address", null);
    }

    public static List<ServerAddress> loadServerList(Context context) {
        List<ServerAddress> list = new ArrayList<ServerAddress>();
        try {
            // Parsing stops at the first malformed entry and keeps those before it: with three
            // entries where the second lacks "port", only the first is returned.
            JSONArray array = new JSONArray(prefs(context).getString("server_list", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                list.add(new ServerAddress(item.getString("host"), item.getInt("port")));
            }
        } catch (JSONException e) {
        }
        return list;
    }

    public static boolean saveServerList(Context context, List<ServerAddress> serverList) {
        // Replaces the whole stored list; a JSONException aborts before anything is written.
        JSONArray array = new JSONArray();
        try {
            for (ServerAddress address : serverList) {
                array.put(new JSONObject().put("host", address.getHost()).put("port", address.getPort()));
            }
        } catch (JSONException e) {
            return false;
        }
        return saveJson(context, "server_list", array);
    }

    // ---------------- 连接策略 ----------------

    public static StrategyConfig getConfig(Context context) {
        JSONObject json = loadJson(context, "strategy");
        StrategyConfig config = new StrategyConfig();
        // optInt gives 0 for any missing field, so with nothing stored all three values are 0.
        config.setInterval(json.optInt("interval"));
        config.setTimeout(json.optInt("timeout"));
        config.setRetrys(json.optInt("retrys"));
        return config;
    }

    public static void saveStrategy(Context context, StrategyConfig config) {
        if (config == null) {
            // Passing null deletes the stored strategy, after which getConfig returns all zeros.
            prefs(context).edit().remove("strategy").commit();
            return;
        }
        try {
            saveJson(context, "strategy", new JSONObject().put("interval", config.getInterval())
                    .put("timeout", config.getTimeout()).put("retrys", config.getRetrys()));
        } catch (JSONException e) {
        }
    }

    // ---------------- 应用注册状态 ----------------
    // "apps": {pkg: {appid, pkg, gamever, channel, action, registered}}

    private static AppDetail toDetail(JSONObject json) {
        // The registered flag is not copied into AppDetail; it is only ever read from the JSON.
        AppDetail detail = new AppDetail();
        detail.setAppid(json.optString("appid", null));
        detail.setPkg(json.optString("pkg", null));
        detail.setGamever(json.optString("gamever", null));
        detail.setChannel(json.optString("channel", null));
        detail.setAction(json.optString("action", null));
        return detail;
    }

    /** 保存应用信息；与已存的不同时清除其已注册标记 */
    public static synchronized void saveAppDetail(Context context, AppDetail detail) {
        if (detail == null) {
            return;
        }
        JSONObject apps = loadJson(context, "apps");
        JSONObject old = apps.optJSONObject(detail.getPkg());
        // The record counts as unchanged only when appid, gamever, channel and action all match; a
        // record stored with action "login" no longer matches once startPush saves "register", so
        // it loses its registered flag.
        boolean same = old != null
                && TextUtils.equals(old.optString("appid", null), detail.getAppid())
                && TextUtils.equals(old.optString("gamever", null), detail.getGamever())
                && TextUtils.equals(old.optString("channel", null), detail.getChannel())
                && TextUtils.equals(old.optString("action", null), detail.getAction());
        try {
            // org.json drops keys given null values, so null fields read back as null through
            // optString(key, null) and still compare equal next time.
            apps.put(detail.getPkg(), new JSONObject().put("appid", detail.getAppid())
                    .put("pkg", detail.getPkg()).put("gamever", detail.getGamever())
                    .put("channel", detail.getChannel()).put("action", detail.getAction())
                    .put("registered", same && old.optBoolean("registered")));
        } catch (JSONException e) {
            return;
        }
        saveJson(context, "apps", apps);
    }

    public static AppDetail loadAppDetail(Context context, String pkg) {
        JSONObject json = loadJson(context, "apps").optJSONObject(pkg);
        return json == null ? null : toDetail(json);
    }

    /** 下一个尚未注册的应用，没有时返回 null */
    public static AppDetail loadRegisteredDetail(Context context) {
        // Returns the first entry, in key iteration order, whose registered flag is false or
        // absent.
        JSONObject apps = loadJson(context, "apps");
        Iterator<String> keys = apps.keys();
        while (keys.hasNext()) {
            JSONObject json = apps.optJSONObject(keys.next());
            if (json != null && !json.optBoolean("registered")) {
                return toDetail(json);
            }
        }
        return null;
    }

    /** 服务器确认注册后标记该应用已注册 */
    public static synchronized void savePendingPkg(Context context, String pkg) {
        JSONObject apps = loadJson(context, "apps");
        JSONObject json = apps.optJSONObject(pkg);
        // An unknown package leaves the store untouched.
        if (json != null) {
            try {
                json.put("registered", true);
            } catch (JSONException e) {
                return;
            }
            saveJson(context, "apps", apps);
        }
    }

    public static boolean isPkgRegistered(Context context, String pkg) {
        JSONObject json = loadJson(context, "apps").optJSONObject(pkg);
        // False for unknown packages and for records whose flag saveAppDetail cleared.
        return json != null && json.optBoolean("registered");
    }

    public static synchronized void removePkg(Context context, String pkg) {
        JSONObject apps = loadJson(context, "apps");
        // Only the apps entry is removed; app_infos, timers and the silent setting for the package
        // stay.
        apps.remove(pkg);
        saveJson(context, "apps", apps);
    }

    /** {"applist":[{appid, pkg, gamever, channel, ver}...]}，没有应用时返回 null */
    public static String loadAppListJson(Context context) {
        JSONObject apps = loadJson(context, "apps");
        if (apps.length() == 0) {
            return null;
        }
        JSONArray list = new JSONArray();
        Iterator<String> keys = apps.keys();
        try {
            while (keys.hasNext()) {
                // A value that is not a JSON object makes getJSONObject throw, so the whole result
                // becomes null; missing fields become empty strings.
                JSONObject json = apps.getJSONObject(keys.next());
                list.put(new JSONObject().put("appid", json.optString("appid"))
                        .put("pkg", json.optString("pkg")).put("gamever", json.optString("gamever"))
                        .put("channel", json.optString("channel")).put("ver", "1.2.4"));
            }
            return new JSONObject().put("applist", list).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    // "app_infos": {pkg: AppInfo.toJson()}，最近一次提交成功的应用信息

    public static synchronized void saveAppInfo(Context context, AppInfo appInfo) {
        JSONObject infos = loadJson(context, "app_infos");
        try {
            // Overwrites any earlier info for the same package.
            infos.put(appInfo.getPkg(), appInfo.toJson());
        } catch (JSONException e) {
            return;
        }
        saveJson(context, "app_infos", infos);
    }

    /** 之前提交过且列表中有新增或改动的应用时返回 true */
    public static boolean hasAppListChanged(Context context, ArrayList<AppInfo> appList) {
        JSONObject infos = loadJson(context, "app_infos");
        // With nothing stored yet this returns false, so a first submission never counts as
        // changed.
        if (infos.length() == 0) {
            return false;
        }
        // Only new or altered entries count; a package stored earlier but absent from appList does
        // not, so stored {a, b} against list {a, c} is true because c is new.
        for (AppInfo info : appList) {
            JSONObject old = infos.optJSONObject(info.getPkg());
            if (old == null
                    || !TextUtils.equals(old.optString("appid"), info.getAppid())
                    || !TextUtils.equals(old.optString("gamever"), info.getGamever())
                    || !TextUtils.equals(old.optString("channel"), info.getChannel())) {
                return true;
            }
        }
        return false;
    }

    /** 让已存的应用信息与提交的版本、渠道一致 */
    public static synchronized void updateAppState(Context context, AppInfo appInfo) {
        AppDetail detail = loadAppDetail(context, appInfo.getPkg());
        if (detail != null) {
            detail.setGamever(appInfo.getGamever());
            detail.setChannel(appInfo.getChannel());
            // saveAppDetail compares with the stored record, so a changed gamever or channel
            // clears the registered flag, while identical values keep it.
            saveAppDetail(context, detail);
        }
    }

    // ---------------- 文件（待发请求、本地定时） ----------------

    private static Object readObject(Context context, String name) {
        File file = new File(getAppDir(context) + "/joyCache/push/" + name);
        // A missing file, or one that fails to deserialize, gives null, which the list loaders
        // turn into an empty list.
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean writeObject(Context context, String name, Object object) {
        File file = new File(getAppDir(context) + "/joyCache/push/" + name);
        // Rewrites the whole file each time and reports failure as false.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(object);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public static synchronized ArrayList<PushPackage> loadPushPackages(Context context) {
        Object packages = readObject(context, "packages.dat");
        return packages == null ? new ArrayList<PushPackage>() : (ArrayList<PushPackage>) packages;
    }

    public static synchronized void savePushPackages(Context context, ArrayList<PushPackage> packages) {
        // Replaces the saved queue; the write result is not passed back.
        writeObject(context, "packages.dat", packages);
    }

    @SuppressWarnings("unchecked")
    public static synchronized ArrayList<LocalTimer> loadLocalTimers(Context context) {
        Object timers = readObject(context, "localtimers.dat");
        return timers == null ? new ArrayList<LocalTimer>() : (ArrayList<LocalTimer>) timers;
    }

    public static synchronized boolean saveLocalTimer(Context context, LocalTimer timer) {
        ArrayList<LocalTimer> timers = loadLocalTimers(context);
        // Appends without looking for an equal timer, so duplicates can be stored.
        timers.add(timer);
        return writeObject(context, "localtimers.dat", timers);
    }

    /** 时间、包名、参数、标题、内容均相同才视为同一定时 */
    public static synchronized void deleteLocalTimer(Context context, LocalTimer timer) {
        ArrayList<LocalTimer> timers = loadLocalTimers(context);
        for (int i = 0; i < timers.size(); i++) {
            LocalTimer t = timers.get(i);
            // Only the first matching timer is removed, so two identical entries need two calls; a
            // timer with a null package never matches.
            if (timer.getTriggerTime() == t.getTriggerTime()
                    && timer.getGamePkg() != null && timer.getGamePkg().equals(t.getGamePkg())
                    && TextUtils.equals(timer.getCustomParam(), t.getCustomParam())
                    && TextUtils.equals(timer.getTitle(), t.getTitle())
                    && TextUtils.equals(timer.getText(), t.getText())) {
                timers.remove(i);
                writeObject(context, "localtimers.dat", timers);
                return;
            }
        }
    }

    public static synchronized void deleteLocalTimers(Context context, String pkg) {
        ArrayList<LocalTimer> timers = loadLocalTimers(context);
        for (Iterator<LocalTimer> it = timers.iterator(); it.hasNext(); ) {
            // TextUtils.equals treats two nulls as equal, so a null pkg removes timers with no
            // package; the file is rewritten even when nothing matched.
            if (TextUtils.equals(pkg, it.next().getGamePkg())) {
                it.remove();
            }
        }
        writeObject(context, "localtimers.dat", timers);
    }

    // ---------------- 静默时间段 ----------------
    // "silent_" + pkg: "startHour,startMinute,endHour,endMinute"

    public static boolean saveTimeWindow(Context context, String pkg, int startHour, int startMinute, int endHour, int endMinute) {
        // A window from 22:30 to 07:00 is stored as "22,30,7,0".
        return prefs(context).edit().putString("silent_" + pkg,
                startHour + "," + startMinute + "," + endHour + "," + endMinute).commit();
    }

    public static boolean queryTimeWindow(Context context, String pkg) {
        // Checks only that a value is present, not that it parses.
        return prefs(context).contains("silent_" + pkg);
    }

    public static TimeWindow getTimeWindow(Context context, String pkg) {
        String value = prefs(context).getString("silent_" + pkg, null);
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",");
        // Fields are read back in the order saveTimeWindow wrote them.
        return new TimeWindow(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
    }

    // ---------------- 图标 ----------------

    public static Bitmap loadCachedIcon(Context context, String url) {
        return loadBitmap(context, url);
    }

    /** url 对应的缓存图标文件，不存在时返回 null */
    public static Bitmap loadBitmap(Context context, String url) {
        File file = new File(IconCache.getIconPath(context, url));
        // decodeFile returns null for a file it cannot decode, so callers must handle null even
        // when the file exists.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public static boolean saveIcon(Context context, Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality 100 is ignored; any exception, such as an unwritable
            // path, returns false.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return false;
        }
    }

    // ---------------- 应用消息缓存 ----------------

    public static boolean saveCachedMsg(Context context, AppMsg appMsg) {
        return AppMsgCacheDao.getInstance().saveAppMsg(context, appMsg);
    }
}
