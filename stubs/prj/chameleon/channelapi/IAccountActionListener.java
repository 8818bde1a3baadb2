// Stand-in for the chameleon channel framework: a small working replacement written from its callers, not the real framework.
package prj.chameleon.channelapi;

import org.json.JSONObject;

public interface IAccountActionListener {

    void preAccountSwitch();

    void afterAccountSwitch(int retCode, JSONObject data);

    void onAccountLogout();

    void onGuestBind(JSONObject data);
}
