/*
 * Launch screen that decides where the user goes next. When MyUtil.isStartNewVersion reports a new
 * version it shows a welcome pager. Otherwise it logs in automatically with the stored phone and
 * password, through the server when online and against the local database when not, and shows the
 * login and agreement buttons when that fails or no credentials exist. On a normal launch it also
 * copies the bundled database out of assets, starts the push SDK and schedules a repeating alarm.
 * isStartNewVersion steers both the layout and copyDB, and myglobal.user carries the credentials
 * that handler and gotoDBLogin replace after a successful login.
 */
package com.elvorio.yunlong;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.yunlong.items.Macro;
import com.elvorio.yunlong.items.UserItem;
import com.igexin.sdk.PushManager;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.selrivo.GalleryNavigator;
import org.selrivo.MyGlobal;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.boot.AlarmReceiver;
import org.selrivo.db.DBUtil;

public class splashActivity extends MyBaseActivity implements View.OnClickListener {
	Context mContext;
	MyGlobal myglobal=null;
	GalleryNavigator navi=null;
	boolean flag=false;
	boolean isFinish=false;
	ViewPager pagerWelcome;
	AdpWelcome adpWelcome;
	CheckBox cbagree=null;
	/**
	 * Result of MyUtil.isStartNewVersion: 0 takes the normal splash and auto-login path, and any
	 * other value shows the welcome pager and makes copyDB overwrite the database.
	 */
	int isStartNewVersion = 0;
	boolean isClickedStart = false;
	
	MyBroadcastReceiver myReceiver;
	/**
	 * Four welcome pages. The third carries the start button and reaching the fourth ends the
	 * tour, so the navigator shows only three dots.
	 */
	final int[] welcome_ids = {R.drawable.bg_welcome1, R.drawable.bg_welcome2, R.drawable.bg_welcome3, R.drawable.bg_welcome4};
	
	int call_type=0;			//0:正常启动

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_splash);
	    
	    myglobal=(MyGlobal) getApplicationContext();
	    mContext=this;
	    MyUtil.loadLoginInfo(this);
		
		call_type=getIntent().getIntExtra("call_type", 0);
		// installTime is written only when it is empty, so it records the first launch and later
		// launches keep that value.
		String installTime=MyUtil.getStringPreferences(mContext, "installTime");
		if(MyUtil.isEmpty(installTime))
		{
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
	        Date curDate = new Date(System.currentTimeMillis());
	        installTime = formatter.format(curDate);
	        MyUtil.putStringPreferences(mContext, "installTime", installTime);
		}
		if(call_type==0)
		{
			//判断是否启动新版本
			isStartNewVersion = MyUtil.isStartNewVersion(mContext);
			if( isStartNewVersion == 0)
			{
				adjustMark();
				findViewById(R.id.pagerWelcome).setVisibility(View.GONE);
				findViewById(R.id.navi).setVisibility(View.GONE);
				findViewById(R.id.llSplash).setVisibility(View.VISIBLE);
			}
			else
			{
				pagerWelcome=(ViewPager)findViewById(R.id.pagerWelcome);
				navi=(GalleryNavigator)findViewById(R.id.navi);
				
				adpWelcome=new AdpWelcome(mContext);
				pagerWelcome.setAdapter(adpWelcome);
				pagerWelcome.setOnPageChangeListener(new pageListener());
				pagerWelcome.setVisibility(View.VISIBLE);
				navi.setVisibility(View.VISIBLE);
				// One dot fewer than there are pages, because the last page never shows as a
				// position: onPageSelected leaves for the login screen there.
				navi.setSize(welcome_ids.length - 1);
				navi.setSPACING(MyUtil.convertDipToPixels(mContext, 10));
				navi.setRADIUS(MyUtil.convertDipToPixels(mContext, 6));
				findViewById(R.id.llSplash).setVisibility(View.GONE);
			}
			// Runs after isStartNewVersion is set, because copyDB reads it to decide whether to
			// overwrite the bundled database.
			copyDB();
					
			 // SDK初始化，第三方程序启动时，都要进行SDK初始化工作
	        PushManager.getInstance().initialize(this.getApplicationContext());
	        if(isStartNewVersion == 0 )
	        {
				// Without a stored phone or password there is nothing to log in with, so the login
				// buttons appear after a 2 s splash.
				if(MyUtil.isEmpty(myglobal.user.getUserPhone()) || MyUtil.isEmpty(myglobal.user.getUserPassword()))
				{
					Handler hand=new Handler();
					hand.postDelayed(new Runnable() {
			        	@Override
			        	public void run() {
			        		gotoLogin();
			        	}
			        }, 2000);
				}
				else
				{
					// With a connection the stored credentials go to the server and the reply
					// arrives in handler; offline, gotoDBLogin checks them against the local
					// database.
					if(MyUtil.canConnect(mContext, false)) {
						MyHttpConnection con=new MyHttpConnection();
						RequestParams params=new RequestParams();
						params.put("phone", myglobal.user.getUserPhone());
						params.put("pass", myglobal.user.getUserPassword());
						params.put("installId", MyUtil.readSecurePrefer(mContext, Macro.KEY_WSY_GETUI_CID));
						params.put("platformId", MyHttpConnection.platformId);
						con.post(this, MyHttpConnection.loginUser, params, handler);
					} else {
						gotoDBLogin();
					}
				}
	        }
	        
	        // Also runs on the welcome path, so the alarm is scheduled on every normal launch.
	        startDaemonAlarmService();	
		}
		else
		{
			
			// Any nonzero call_type skips the version check, the database copy, push setup and
			// auto-login, and shows the login buttons right away.
			adjustMark();

			gotoLogin();
		}
		
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(Macro.LoginSuccess);
		myReceiver = new MyBroadcastReceiver();
		// Registered on every path, so a LoginSuccess broadcast can close the splash; onDestroy
		// removes it.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter);
	}
	
	/***
	 * 让mark图片根据分辨率自动调整位置及大小
	 */
	void adjustMark()
	{
		ImageView ivMark=(ImageView)findViewById(R.id.ivMark);
		
		// Width is 36% of the screen and height keeps the 270:189 ratio. On a 1080x1920 screen,
		// w=388, h=388*189/270=271 after integer division, and top=384.
		int w=(int)(myglobal.SCR_WIDTH*0.36);
		int h=w*189/270;
		int top=(int)(myglobal.SCR_HEIGHT*0.2);	
		RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)ivMark.getLayoutParams();
		params.width=w;
		params.height=h;
		params.topMargin=top;
		ivMark.setLayoutParams(params);
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result=false;
		if(event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_BACK)
		{
			// Two back presses within 3 s quit. The first press shows a toast and sets isFinish,
			// and a delayed task clears it after 3000 ms.
			if(isFinish)
				finish();
			else
			{
				Toast.makeText(mContext, "再按一次退出"+this.getResources().getString(R.string.app_name), Toast.LENGTH_SHORT).show();
				isFinish=true;
		        Handler hand=new Handler();
		        hand.postDelayed(new Runnable() {
		        	public void run() {
		        		isFinish=false;
		        	}
		        }, 3000);
			}
		}
		else
		{
			result=super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/*****************************************************************
	 * 转至主菜单页面
	 */
	void goMainActivity() 
	{
        Intent it=new Intent(this, MainActivity.class);
        startActivity(it);
        finish();
	}

	/*****************************************************************
	 * 转至登录页面
	 */
	void gotoLogin()
	{
		// Hides the welcome pager, so this works both from the plain splash and from the end of
		// the welcome tour.
		findViewById(R.id.pagerWelcome).setVisibility(View.GONE);
		findViewById(R.id.navi).setVisibility(View.GONE);
		findViewById(R.id.llSplash).setVisibility(View.VISIBLE);
		
		LinearLayout llButtonGroup=(LinearLayout)findViewById(R.id.llButtonGroup);
		llButtonGroup.setVisibility(View.VISIBLE);
		// The bottom margin is 16% of the screen width, e.g. 172 px on a 1080 px wide screen.
		int margin=(int)(myglobal.SCR_WIDTH*0.16);
		RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)llButtonGroup.getLayoutParams();
		params.bottomMargin=margin;
		llButtonGroup.setLayoutParams(params);
		LinearLayout llCheckBox=(LinearLayout)findViewById(R.id.llCheckBox);
		llCheckBox.setVisibility(View.VISIBLE);
		
		cbagree=(CheckBox)findViewById(R.id.cbAgreement);
		cbagree.setChecked(false);
		findViewById(R.id.txAgreement).setOnClickListener(this);
		
		Button btnRegister=(Button)findViewById(R.id.btnRegister);
		btnRegister.setVisibility(View.GONE);
		findViewById(R.id.btnLogin).setOnClickListener(this);
	}
	
	/*****************************************************************
	 * 从本地数据库登录，自动跳转
	 */
	void gotoDBLogin()
	{
		// Looks up the stored phone and password in the local database. A match replaces
		// myglobal.user, saves it and opens the main screen after 1.5 s; otherwise the login
		// buttons appear after 1.5 s.
		UserItem userItem=DBUtil.getUserInfo(mContext, myglobal.user.getUserPhone(), myglobal.user.getUserPassword());
		if(userItem!=null)
		{
			myglobal.user=userItem;
			MyUtil.saveUserInfo(mContext);
			Handler hand=new Handler();
			hand.postDelayed(new Runnable() {
	        	public void run() {
	        		goMainActivity();
	        	}
	        }, 1500);
		}
		else
		{
			Handler hand=new Handler();
			hand.postDelayed(new Runnable() {
	        	public void run() {
	        		gotoLogin();
	        	}
	        }, 1500);
		}
	}
	

	@SuppressLint("HandlerLeak") 
public Handler handler= new Handler() {
    	//重写
        public void handleMessage(Message msg) 
        {
        	int type=msg.getData().getInt("type");
            int state=msg.getData().getInt("state");
    		String response=msg.getData().getString("content");
            
            JSONObject jsContentObj = null;
        	
			if(mContext==null) return;
			
			// state: 1 网络错误, 2 内容错误, 0 成功
			if(state!=1)
		    {
				// Any state other than 1 (network error) is worked out again from the body: it
				// stays 2 (content error) unless the body parses as a JSON object, and then
				// becomes 0.
				state=2;
	             try {
				    jsContentObj=JSON.parseObject(response);
					if(jsContentObj!=null) state=0;
				} catch (Exception e) {}
					
		    }

			switch (type) {
			case MyHttpConnection.loginUser:
				if(state==1)
				{
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					// A network failure still lets in a user whose credentials match the local
					// database.
					gotoDBLogin();
				}
    			else if(state==2)
    			{
    				Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
    				gotoLogin();
    			}
    			else if(state==0)
    			{
    				// A result of "1" means success: the userInfo object updates myglobal.user,
    				// which is saved through MyUtil.saveUserInfo and DBUtil.updateUser before the
    				// main screen opens 1.5 s later. Any other result shows the server's msg and
    				// the login buttons.
    				String result = jsContentObj.getString("result");
    				if(result != null && result.equals("1"))
    				{
						myglobal.user.setPropertys(jsContentObj.getJSONObject("userInfo"));
						MyUtil.saveUserInfo(mContext);
						
						DBUtil.updateUser(mContext, myglobal.user, true);
						
						Handler hand=new Handler();
						hand.postDelayed(new Runnable() {
				        	public void run() {
				        		goMainActivity();
				        	}
				        }, 1500);
    				}
    				else
    				{
    					String message = jsContentObj.getString("msg");
    					Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    					gotoLogin();
    				}
    			}
				break;
    		
			}
    	};
    };
    
	@Override
	public void onClick(View v) {
		Intent it;
		String linkPath;
		switch(v.getId())
		{
		case R.id.btnLogin:
			// Login opens only once the agreement box, unchecked by gotoLogin, is ticked;
			// otherwise a toast asks for it.
			if(cbagree.isChecked())
			{
				it=new Intent(mContext, loginActivity.class);
				startActivity(it);
			}
			else
			{
				Toast.makeText(getApplicationContext(), "请先阅读并勾选同意该用户协议", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btnRegister:
			if(cbagree.isChecked())
			{
				it=new Intent(mContext, registerActivity1.class);
				startActivity(it);
			}
			else
			{
				Toast.makeText(getApplicationContext(), "请先阅读并勾选同意该用户协议", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.txAgreement:
			it=new Intent(mContext, webviewActivity.class);
			// The agreement page is loaded from the server's resource URL inside webviewActivity.
			linkPath = MyHttpConnection.server_resource_url + "app_agreement.html";
			it.putExtra("page_url", linkPath);
			startActivity(it);
			break;
		case R.id.tvWelcomeStart: // 欢迎页的开始按钮
    		// Records the current version before leaving the welcome tour, the same step
    		// onPageSelected takes on the last page.
    		MyUtil.saveCurrentVersion(mContext);
			gotoLogin();
			break;
		}
	}
	
	/**
	 * Builds pages on demand from welcome_ids, inflating lyt_welcome for each one and showing the
	 * start section only on the second-to-last page (index 2 of 4).
	 */
	public class AdpWelcome extends PagerAdapter
	{
		Context ctx;
		public AdpWelcome(Context context) {
			ctx=context;
		}
		@Override
		public int getCount() {
			return welcome_ids.length;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = LayoutInflater.from(ctx);
	        View welcomeView = inflater.inflate(R.layout.lyt_welcome, null);
	        ImageView ivWelcome = (ImageView) welcomeView.findViewById(R.id.ivMain);
	        ivWelcome.setImageResource(welcome_ids[position]);

	        if(position == welcome_ids.length-2)
	        {
	        	welcomeView.findViewById(R.id.secStart).setVisibility(View.VISIBLE);
	        	welcomeView.findViewById(R.id.tvWelcomeStart).setOnClickListener(splashActivity.this);
	        }
	        else
	        {
	        	welcomeView.findViewById(R.id.secStart).setVisibility(View.GONE);
	        }
			container.addView(welcomeView);
			return welcomeView;
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the inflated view itself, so matching by equality is enough.
			return view.equals(object);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			container.removeView((View) view);
		}
		
	}
	
	private class pageListener implements ViewPager.OnPageChangeListener {
		//The method defined by the OnPageChangeListener interface to be called when the state of the current screen changes
		public void onPageScrollStateChanged(int arg0) {
		}

		//This method will be invoked when the current screen is scrolled
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		//This method will be invoked when a new screen is selected
		public void onPageSelected(int position) {
			// Swiping onto the last page (index 3) ends the tour just as the start button does;
			// earlier pages only move the navigator dot.
			if(position == welcome_ids.length -1)
			{
	    		MyUtil.saveCurrentVersion(mContext);
	    		gotoLogin();
	    		
			}
			else
			{
		        navi.setPosition(position);
		        navi.invalidate();
			}
		}
	}
	
	public void copyDB() {
		String p = getFilesDir().getAbsolutePath();
		// Dropping the last five characters removes the trailing "files" name from the files
		// directory path, so the databases directory is created beside it before the copy.
		File dir1 = new File(p.substring(0,p.length()-5) + "/databases/");
		if(!dir1.exists())
			dir1.mkdirs();
		
		AssetManager assetManager = getResources().getAssets();
		
		File outfile = getDatabasePath(Macro.DB_NAME);
		// Copies when a new version starts or no database exists yet, so an update replaces the
		// old file with the bundled one.
		if(isStartNewVersion != 0 || !outfile.exists())
		{
			try {
				InputStream is = assetManager.open(Macro.ASSETS_NAME, AssetManager.ACCESS_BUFFER);
				is.available();
				outfile.createNewFile();
				FileOutputStream fo = new FileOutputStream(outfile);
				// Uses a 100 KB buffer. read returns -1 at the end of the stream, and each chunk
				// writes only the bytes actually read.
				int len = 1024 * 100;
				byte[] tempdata = new byte[len];
				while (true) {
					len = is.read(tempdata, 0, len);
					if (len == -1) {
						break;
					}
					fo.write(tempdata, 0, len);
				}
				is.close();
				fo.close();
			} catch (IOException e) {
				e.printStackTrace();
				// A failed copy deletes the partial file, so the next launch finds it missing and
				// copies again.
				outfile.delete();
			}					
		}
	}
	
	
	void startDaemonAlarmService()
	{
        //启动闹铃，定时触发AlarmReceiver
        Intent it=new Intent(mContext,AlarmReceiver.class);
        it.setAction("com.elvorio.wsy.alarm.action");
        // Request code 0 and the same action give an equal PendingIntent on each launch, and
        // setRepeating replaces an alarm for an equal PendingIntent rather than adding another.
        PendingIntent sender=PendingIntent.getBroadcast(mContext, 0, it, 0);
        long firstime=SystemClock.elapsedRealtime();
        firstime +=10*1000;
        AlarmManager am=(AlarmManager)this.getSystemService(ALARM_SERVICE);
        int PERIOD=10000;
        // Fires first 10 s from now on the elapsed-realtime clock, waking the device, and then
        // every 10000 ms.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, PERIOD, sender);
    }
	

	@Override
	protected void onDestroy() {
		//取消广播监听
	    if(myReceiver!=null)
	    {
	        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myReceiver); 
	    }
	    
		super.onDestroy();
	}
	
	//自定义广播接收器
    public class MyBroadcastReceiver extends BroadcastReceiver
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		//判断接到的是否是我们想要的广播
    		if(intent!=null && intent.getAction()!=null){
    			// Only Macro.LoginSuccess closes the splash; other actions and null intents are
    			// ignored.
    			if(intent.getAction().equals(Macro.LoginSuccess))
    			{
    				//接受到登录成功后，关闭当前页面
    				splashActivity.this.finish();
    			}
    		}

    	}
    }

}
