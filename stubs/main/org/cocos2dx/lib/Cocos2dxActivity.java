// Stand-in for the Cocos engine's Cocos2dxActivity: the engine is not part of this project.
// A plain Activity whose GL thread is the UI thread.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    public void runOnGLThread(Runnable task) {
        runOnUiThread(task);
    }
}
