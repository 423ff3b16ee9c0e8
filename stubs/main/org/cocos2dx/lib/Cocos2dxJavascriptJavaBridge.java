// Stand-in for the Cocos engine's JavaScript bridge: no script engine runs here.
// Each script that the app hands the game is logged and kept, in order, for the example and the tests.
package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {

    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());

    public static void evalString(String script) {
        Log.i("Cocos2dxJavascriptJavaBridge", "evalString " + script);
        scripts.add(script);
    }
}
