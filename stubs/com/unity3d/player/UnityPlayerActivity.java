// Stand-in for Unity's player activity: the Unity engine is not rebuilt here, and this plain
// activity only lets the plug-in's code compile and run.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity{
}
