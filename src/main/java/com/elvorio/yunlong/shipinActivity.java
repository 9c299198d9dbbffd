/*
 * Full-screen video player that takes a title and URL from the launching Intent, keeps the screen
 * awake while it runs, and closes itself when playback completes or the back control is used.
 * Playback starts in onStart. onPause saves the position and releases the player, and onResume
 * reopens the same URI and seeks back; mPositionWhenPaused carries the position between the two.
 * The playing flag ties these steps to the completion listener, so only a video that onStart began
 * can close the screen.
 */
package com.elvorio.yunlong;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.selrivo.StretchVideoView;

public class shipinActivity extends MyBaseActivity implements View.OnClickListener{
	LinearLayout headerLayout;
	RelativeLayout videoLayout;
	StretchVideoView video;
	String title,url;
	Uri uri=null;
	boolean bFlag=false;
	boolean playing=false;
	/**
	 * Milliseconds into the video saved by onPause; -1 means there is nothing to restore, so
	 * onResume leaves the player alone.
	 */
	private int mPositionWhenPaused=-1;
	PowerManager.WakeLock mWakeLock;
	
	@Override
protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_shipin);

        WindowManager.LayoutParams attrs = getWindow().getAttributes();  
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;  
        getWindow().setAttributes(attrs);  
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE); 
		// Held from here until onDestroy releases it; ON_AFTER_RELEASE keeps the screen lit a
		// little longer after the release.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "云龙易购");
	    mWakeLock.acquire();
	    
		headerLayout=(LinearLayout)findViewById(R.id.headerLayout);
		videoLayout=(RelativeLayout)findViewById(R.id.videoLayout);
		RelativeLayout btnBack=(RelativeLayout) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		waitingBox=(RelativeLayout)findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		
		Intent it=getIntent();
		title=it.getStringExtra("title");
		// A missing title extra falls back to the default label, but url has no fallback, so
		// Uri.parse below needs the url extra to be present.
		if(title==null)
			title="视频";
		url=it.getStringExtra("url");
		
		TextView tvTitle=(TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(title);
		tvTitle.setSelected(true);
		
		uri=Uri.parse(url);
		
	    video = (StretchVideoView)findViewById(R.id.videoView);
		video.setMediaController(new MediaController(this));
		video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
		    @Override
		    public boolean onError(MediaPlayer mp, int what, int extra) {
		        return false;
		    }
		});
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		    @Override
		    public void onCompletion(MediaPlayer mp) {
		    	// Finishes only when onStart marked playback as running, and clears the flag first
		    	// so a second completion does nothing.
		    	if(playing)
		    	{
		    		playing=false;
		        	shipinActivity.this.finish();
		    	}
		    }
		});
		video.requestFocus();
			
	}
	
public void onStart() {
        
        // Each start reloads the URI and plays; setting playing tells onPause that it must save a
        // position.
        video.setVideoURI(uri);
        video.start();
        playing=true;
        super.onStart();

    }

    public void onPause() {
        // 记住暂停时的播放位置，以便恢复时跳转
        if (playing) {
        	mPositionWhenPaused = video.getCurrentPosition();
            // stopPlayback releases the player, which is why onResume must set the URI again
            // before seeking.
            video.stopPlayback();
        } else {
            mPositionWhenPaused = -1;
        }
        super.onPause();
    }
    
    @Override
	public void onResume() {
		if (mPositionWhenPaused >= 0) {
			// onPause released the player: open the video again and play on from there
			video.setVideoURI(uri);
			video.seekTo(mPositionWhenPaused);
			video.start();
			mPositionWhenPaused = -1;
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		mWakeLock.release();
		super.onDestroy();
	}



@Override
public void onClick(View v) {
	switch(v.getId())
	{
	case R.id.btnBack:
		this.finish();
		break;
	}
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	boolean result=false;
	if(event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_BACK)
	{
		// Back finishes the screen at once and returns false; every other key goes to the base
		// class.
		this.finish();
	}
	else
	{
		result=super.onKeyDown(keyCode, event);
	}
	return result;
}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape hides the title bar to give the video the whole screen, and portrait brings it
		// back; any other orientation value leaves it as it is.
		if(newConfig.orientation ==  Configuration.ORIENTATION_LANDSCAPE){
			headerLayout.setVisibility(View.GONE);
        }else if(newConfig.orientation ==  Configuration.ORIENTATION_PORTRAIT){
        	headerLayout.setVisibility(View.VISIBLE);
        }
	}
	
}
