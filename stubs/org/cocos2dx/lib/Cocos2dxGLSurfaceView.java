// Stand-in for the cocos2d-x GL view: a plain View, nothing is drawn.
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    // No EGL here: the requested buffer sizes are not used.
    public void setEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
    }
}
