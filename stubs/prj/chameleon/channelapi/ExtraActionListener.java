// Stand-in for the chameleon channel framework: a small working replacement written from its callers, not the real framework.
package prj.chameleon.channelapi;

import android.app.Activity;

public interface ExtraActionListener {

    void onOpenShop(Activity activity);
}
