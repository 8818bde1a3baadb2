// Stand-in for the cocos2d-x Lua bridge: there is no Lua, so each call is logged (tag "LuaBridge") for a run to read.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {

    private static final String TAG = "LuaBridge";

    public static int callLuaFunctionWithString(int functionId, String value) {
        Log.i(TAG, "call " + functionId + " " + value);
        // Always 0 here, unlike the engine's bridge, which returns the Lua function's result.
        return 0;
    }

    public static int releaseLuaFunction(int functionId) {
        Log.i(TAG, "release " + functionId);
        return 0;
    }
}
