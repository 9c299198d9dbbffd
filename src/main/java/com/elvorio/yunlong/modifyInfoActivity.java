/*
 * Fills three fields from the signed-in user and shows the portrait. The save option posts the
 * trimmed fields, and a picked picture is copied into the cache and posted for upload. Both
 * requests share the thread flag and the handler. After saved info, the handler refreshes the
 * stored user and closes; after an upload, it drops the image caches and reloads the portrait.
 */
package com.elvorio.yunlong;

import android.content.Intent;
import android.net.Uri;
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
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.imageview.round.RoundedImageView;

/**
 * Edits the signed-in user's nickname, sign and address (setUserInfo) and uploads a new photo
 * (uploadUserImage).
 */
public class modifyInfoActivity extends MyBaseActivity {

	/**
	 * Request code of the system image picker.
	 */
	static final int REQUEST_PICK_PHOTO = 1;

	EditText etNickname;
	EditText etSign;
	EditText etAddress;
	RoundedImageView iv_photo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_info);
		initView();
	}

	void initView() {
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		((TextView) findViewById(R.id.tvTitle)).setText("个人资料");
		findViewById(R.id.btnBack).setOnClickListener(this);
		((TextView) findViewById(R.id.tvRight)).setText("保存");
		findViewById(R.id.loOption).setOnClickListener(this);
		findViewById(R.id.btnPhoto).setOnClickListener(this);

		iv_photo = (RoundedImageView) findViewById(R.id.iv_photo);
		iv_photo.setOnClickListener(this);
		etNickname = (EditText) findViewById(R.id.etNickname);
		etSign = (EditText) findViewById(R.id.etSign);
		etAddress = (EditText) findViewById(R.id.etAddress);

		etNickname.setText(myglobal.user.getUserName());
		etSign.setText(myglobal.user.getUserSign());
		etAddress.setText(myglobal.user.getUserAddress());
		showPhoto();
	}

	void showPhoto() {
		// The portrait URL is built from the user id, with the potraitSize dimension used for both
		// width and height.
		showImageByLoader(MyHttpConnection.getLargePortraitURL(myglobal.user.getUserIdx(), 0, true,
				(int) getResources().getDimension(R.dimen.potraitSize),
				(int) getResources().getDimension(R.dimen.potraitSize)),
				iv_photo, optionsPortrait, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.loOption:
			// Save is ignored while a save or upload is pending.
			if (getThread_flag())
				return;
			setThread_flag(true);
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("userToken", myglobal.user.getUserToken());
			params.put("installId", MyUtil.readSecurePrefer(mContext, Macro.KEY_WSY_GETUI_CID));
			// Fields are sent trimmed, and empty values are sent as they are, with no check on
			// this screen.
			params.put("userName", etNickname.getText().toString().trim());
			params.put("userSign", etSign.getText().toString().trim());
			params.put("userAddress", etAddress.getText().toString().trim());
			con.post(mContext, MyHttpConnection.setUserInfo, params, handler);
			showWaitingView();
			break;
		case R.id.iv_photo:
		// The photo and its button share one action, which opens the picker.
		case R.id.btnPhoto:
			Intent it = new Intent(Intent.ACTION_GET_CONTENT);
			it.setType("image/*");
			startActivityForResult(it, REQUEST_PICK_PHOTO);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks and results without a URI do nothing.
		if (requestCode == REQUEST_PICK_PHOTO && resultCode == RESULT_OK && data != null
				&& data.getData() != null) {
			// Returns before copying while another request runs, so the picked picture is dropped,
			// not queued.
			if (getThread_flag())
				return;
			String path = copyToCache(data.getData());
			if (path == null) {
				Toast.makeText(mContext, "图片读取失败！", Toast.LENGTH_SHORT).show();
				return;
			}
			setThread_flag(true);
			MyHttpConnection con = new MyHttpConnection();
			// The upload receives the file path through param1 and takes no RequestParams.
			con.param1 = path;
			con.post(mContext, MyHttpConnection.uploadUserImage, null, handler);
			showWaitingView();
		}
	}

	/**
	 * Copies the picked picture into the cache dir, the file the upload reads.
	 */
	String copyToCache(Uri uri) {
		// The file name is fixed, so each pick overwrites the previous copy.
		File file = new File(getCacheDir(), "photo.png");
		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = getContentResolver().openInputStream(uri);
			// A null stream from the resolver is reported the same way as a read failure.
			if (in == null)
				return null;
			out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int n;
			// Copies in 8 KB chunks until read signals the end of the stream.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception yields null, which onActivityResult reports with a toast.
			return null;
		} finally {
			// Both streams are closed whether or not the copy succeeded, and a failure while
			// closing is ignored.
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
		}
	}

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			if (mContext == null) {
				return;
			}
			JSONObject jsContentObj = null;
			// state: 0 = parsed, 1 = network failure, 2 = bad content
			if (state != 1) {
				state = 2;
				try {
					jsContentObj = JSON.parseObject(response);
					if (jsContentObj != null) {
						state = 0;
					}
				} catch (Exception e) {
				}
			}
			String result, message;
			switch (type) {
			case MyHttpConnection.setUserInfo:
				// Released before branching, so save or upload can run again after any outcome.
				setThread_flag(false);
				hideWaitingView();
				if (state == 1) {
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				} else if (state == 2) {
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				} else if (state == 0) {
					result = jsContentObj.getString("result");
					message = jsContentObj.getString("msg");
					if (!MyUtil.processErrorResult(mContext, result, message)) {
						if (result != null && result.equals("1")) {
							// setPropertys leaves the stored password as it is.
							myglobal.user.setPropertys(jsContentObj.getJSONObject("userInfo"));
							MyUtil.saveUserInfo(mContext);
							DBUtil.updateUser(mContext, myglobal.user, true);
							Toast.makeText(mContext, "保存成功！", Toast.LENGTH_SHORT).show();
							// The screen closes only on success; on failure the edits stay for
							// another try.
							finish();
						} else {
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
			case MyHttpConnection.uploadUserImage:
				setThread_flag(false);
				hideWaitingView();
				if (state == 1) {
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				} else if (state == 2) {
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				} else if (state == 0) {
					result = jsContentObj.getString("result");
					message = jsContentObj.getString("msg");
					if (!MyUtil.processErrorResult(mContext, result, message)) {
						if (result != null && result.equals("1")) {
							// The upload reply does not update the user object; only the displayed
							// picture is refreshed.
							Toast.makeText(mContext, "上传成功！", Toast.LENGTH_SHORT).show();
							// The portrait URLs stay the same, so the cached pictures are dropped
							// for the new one to be fetched.
							ImageLoader.getInstance().clearMemoryCache();
							ImageLoader.getInstance().clearDiskCache();
							showPhoto();
						} else {
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
			}
		}
	};
}
