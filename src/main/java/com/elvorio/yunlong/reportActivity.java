/*
 * Lets the user report another user: they pick one of five categories, may add text, and submit.
 * Each category row's click calls changeCheckState, which records the chosen index and moves the
 * checkmark to it. The OK button posts the report for the friendIdx passed in the launching
 * intent, then shows the waiting view. The handler receives the server reply, hides the waiting
 * view and shows a toast. On success it returns RESULT_OK and closes the screen.
 */
package com.elvorio.yunlong;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.yunlong.items.Macro;
import com.loopj.android.http.RequestParams;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;

public class reportActivity extends MyBaseActivity {

	/**
	 * Parallel to strReport: index i holds the checkmark view and the label for category i, and
	 * reportType indexes both arrays.
	 */
	int[] ivReportId=new int[]{R.id.ivReportType1,R.id.ivReportType2,R.id.ivReportType3,R.id.ivReportType4,R.id.ivReportType5};
	String[] strReport=new String[]{"色情低俗","广告骚扰","政治敏感","欺诈骗钱","违法（暴力恐怖、违禁品等）"};
	int reportType=0;
	/**
	 * Read from the launching intent's extras; it stays 0 when the extra is absent.
	 */
	long friendIdx=0;
	EditText etContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		
		friendIdx=getIntent().getLongExtra("friendIdx", 0);
		
		initView();
	}
	
	void initView(){
		waitingBox=(RelativeLayout)findViewById(R.id.section_progress);
		// Brought to front so it covers the form while shown, but it starts hidden until a request
		// is sent.
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		((TextView)findViewById(R.id.tvTitle)).setText("投诉");
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.loOption).setVisibility(View.VISIBLE);
		findViewById(R.id.ivIconRight).setVisibility(View.GONE);
		findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.tvRight)).setText("投诉须知");
		
		findViewById(R.id.loOption).setOnClickListener(this);
		findViewById(R.id.llReportType1).setOnClickListener(this);
		findViewById(R.id.llReportType2).setOnClickListener(this);
		findViewById(R.id.llReportType3).setOnClickListener(this);
		findViewById(R.id.llReportType4).setOnClickListener(this);
		findViewById(R.id.llReportType5).setOnClickListener(this);
		findViewById(R.id.btnOK).setOnClickListener(this);
		
		etContent=(EditText)findViewById(R.id.etContent);
		
		// Selects the first category at start so that reportType and the visible checkmark agree
		// before any tap.
		changeCheckState(0);
	}
	
	public void onClick(View v) {
		Intent it;
		MyHttpConnection con;
		RequestParams params;
		switch (v.getId())
		{
			case R.id.btnBack:
				finish();
				break;
			case R.id.btnOK:
				String strReason=etContent.getText().toString();
				// The selected reason's label is always posted: alone for blank or whitespace-only
				// text, else ahead of the text.
				if(strReason.trim().length()==0){
					// Example: with category index 1 and text "abc", the posted content is the
					// second label, a full-width colon, then "abc".
					strReason=strReport[reportType];
				}else{
					strReason=strReport[reportType]+"："+strReason;
				}
				con=new MyHttpConnection();
				params = new RequestParams();
				params.put("userToken", myglobal.user.getUserToken());
				params.put("installId", MyUtil.readSecurePrefer(mContext, Macro.KEY_WSY_GETUI_CID));
				params.put("friendIdx", String.valueOf(friendIdx));
				params.put("content", strReason);
				con.post(mContext, MyHttpConnection.setUserReport, params, handler);
				// The waiting view stays up until the handler receives the reply for
				// setUserReport.
				showWaitingView();
				break;
			case R.id.llReportType1:
				changeCheckState(0);
				break;
			case R.id.llReportType2:
				changeCheckState(1);
				break;
			case R.id.llReportType3:
				changeCheckState(2);
				break;
			case R.id.llReportType4:
				changeCheckState(3);
				break;
			case R.id.llReportType5:
				changeCheckState(4);
				break;
			case R.id.loOption:
				it=new Intent(mContext, webviewActivity.class);
				// Opens the report help page in a web view, passing hideFunc so the page's extra
				// functions stay hidden.
				it.putExtra("page_url", MyHttpConnection.server_api_url + "reportHelpView");
				it.putExtra("hideFunc",true);
				startActivity(it);
				break;
		}
	}
	
	void changeCheckState(int type){
		reportType=type;
		// Only the chosen checkmark is shown. The others use INVISIBLE rather than GONE, so the
		// rows keep their layout space.
		for(int i=0;i<ivReportId.length;i++){
			if(type==i)
				findViewById(ivReportId[i]).setVisibility(View.VISIBLE);
			else
				findViewById(ivReportId[i]).setVisibility(View.INVISIBLE);
		}
	}

	public Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			int type;
			int state;
			String response;
			JSONObject jsContentObj = null;
			// The request type, state and response body arrive in the message's data bundle.
			type = msg.getData().getInt("type");
			state = msg.getData().getInt("state");
			response = msg.getData().getString("content");
			if(mContext==null){
				return;
			}
			// State 1 is kept and reported as a network error. Any other state is set from the
			// parse: 0 if a JSON object was parsed, 2 if parsing failed or gave null.
			if(state!=1){
				try
				{
					jsContentObj = JSON.parseObject(response);
					if(jsContentObj!=null){
						state=0;
					}else{
						state=2;
					}
				}
				catch(Exception ex)
				{
					state=2;
				}
			}
			switch(type)
			{
				case MyHttpConnection.setUserReport:
					// The thread flag is cleared and the waiting view hidden before any outcome is
					// shown, so every reply path leaves the form usable again.
					setThread_flag(false);
					hideWaitingView();
					if(state==1){
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					}else if(state==2){
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
					}else if(state==0){
						String result=jsContentObj.getString("result");
						String message=jsContentObj.getString("msg");
						if(!MyUtil.processErrorResult(mContext, result, message)){
							// This check is reached only when processErrorResult returns false. A
							// result of "1" counts as success; any other result shows the server's
							// msg text.
							if(result!=null && result.equals("1")){
								Toast.makeText(mContext, "提交成功！", Toast.LENGTH_SHORT).show();
								setResult(RESULT_OK);
								finish();
							}else{
								Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
							}
						}
					}
					break;
			}
		}
	};
}
