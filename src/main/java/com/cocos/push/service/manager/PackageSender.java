/*
 * Delivers messages cached for a package while its app was not running. It loads them from the
 * cache DAO, rebuilds each as a PushMessage and broadcasts it to that package, then deletes the
 * whole batch from the cache.
 */
package com.cocos.push.service.manager;

import android.content.Context;
import android.text.TextUtils;

import com.cocos.push.service.PushMethod;
import com.cocos.push.service.dao.AppMsgCacheDao;
import com.cocos.push.service.model.AppMsg;
import com.cocos.push.service.model.PushMessage;

import java.util.ArrayList;

/**
 * 应用启动时，把应用未运行期间缓存的透传消息发给它
 */
public final class PackageSender {

    private Context context;

    private static PackageSender sInstance;

    private PackageSender(final Context context) {
        this.context = context;
    }

    /**
     * The singleton keeps the Context from the first call; contexts passed on later calls are
     * ignored.
     */
    public static synchronized PackageSender getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PackageSender(context);
        }
        return sInstance;
    }

    public void sendPackage(final String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        ArrayList<AppMsg> appMsgs = AppMsgCacheDao.getInstance().getAppMsgs(context, pkg);
        if (appMsgs == null || appMsgs.size() == 0) {
            return;
        }
        for (AppMsg appMsg : appMsgs) {
            PushMessage msg = new PushMessage();
            msg.setAppid(appMsg.getAppId());
            msg.setPkg(appMsg.getPkg());
            msg.setMsgid(appMsg.getMsgId());
            // Setting appMsg makes getType report appmsg for these messages whenever the cached
            // text is non-empty.
            msg.setAppMsg(appMsg.getAppMsg());
            PushMethod.sendResultBroadcast(context, "com.cocos.push.service.action.MESSAGE", 2, 0, 1006,
                    PushMethod.buildResponse(1006, msg), pkg);
        }
        // Deletion runs after the loop, so a batch is removed only once each of its messages has
        // been broadcast.
        AppMsgCacheDao.getInstance().deleteAppMsgs(context, appMsgs);
        Logger.debug("PackageSender.sendPackage cached app msgs sent: " + appMsgs.size() + ", pkg=" + pkg);
    }
}
