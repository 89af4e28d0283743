package com.ralrerix;

import android.view.View;

import com.unity3d.player.UnityPlayerActivity;

public class ImmersiveActivity extends UnityPlayerActivity{
	
	// Keeps the game full screen: the bars come back on a swipe and hide again by themselves.
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}
}
