// Stand-in for the cocos2d-x engine activity: no native engine and no GL thread; it only makes and shows the game view.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    // 引擎初始化：创建游戏视图并显示
    public void initialization() {
        setContentView(onCreateView());
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    // No GL thread here: the runnable runs at once on the caller's thread.
    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
