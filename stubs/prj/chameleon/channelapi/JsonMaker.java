// Stand-in for the chameleon channel framework: a small working replacement written from its callers, not the real framework.
package prj.chameleon.channelapi;

import com.ijunhai.sdk.common.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMaker {

    // 登录结果，交给游戏去服务器验证
    public static JSONObject makeLoginResponse(String uid, String userName, String sessionId, String channel,
                                               boolean isGuest, String extra) {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
            json.put("user_name", userName);
            json.put("session_id", sessionId);
            json.put("channel", channel);
            json.put("guest", isGuest);
            json.put("extra", extra);
        } catch (JSONException e) {
            Log.e("makeLoginResponse error: " + e.getMessage());
        }
        return json;
    }
}
