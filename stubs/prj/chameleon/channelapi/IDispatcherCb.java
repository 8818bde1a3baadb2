// Stand-in for the chameleon channel framework: a small working replacement written from its callers, not the real framework.
package prj.chameleon.channelapi;

import org.json.JSONObject;

public interface IDispatcherCb {

    void onFinished(int retCode, JSONObject data);
}
