/*
 * Lets the user send a notice text to one teacher at a chosen school. The school and teacher come
 * from SearchSchoolActivity and SearchTeacherActivity, both started for a result, and
 * onActivityResult stores the returned ids and names. Send checks the school, the teacher and the
 * text in that order. AddSendMessage then calls BasicDataSource.AdminAdminMessage on a worker
 * thread and posts the reply string to MyHandler. MyHandler parses the reply on the UI thread,
 * shows its message, and on success opens SendSuccessMessageActivity a second later. The thread
 * field is set while a send is running and cleared when the reply arrives.
 */
package com.quaranix.android.school.active;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaranix.android.lib.PromptMessage;
import com.quaranix.android.school.data.BasicDataSource;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class AdminSendNoticeActivity extends Activity implements View.OnClickListener
{
	/**通知类型*/
	private String noticeType = "notice";
	private Context context;
	/**
	 * Non-null while a send is in flight, and AddSendMessage does nothing while it is set. It is
	 * cleared in handleMessage and onDestroy.
	 */
	private  Thread thread;
	private TextView mSendTextView;
	/**返回按钮*/
	private ImageView mBackImageView;
	private LinearLayout mStudentLinearLayout;
	private TextView mClassNameTextView;
	/**
	 * An empty string means no school has been picked yet, and the checks in onClick test for
	 * exactly "".
	 */
	private String schoolId = "";
	private String schoolName = "";
	private TextView mStudentTextView;
	/**
	 * Reset to "" whenever a new school is chosen.
	 */
	private String teracherId = "";
	private String teacherName = "";
	private EditText mReamrkEditText;
	private String remark = "";
	public PromptMessage mPromptMessage;
	/**
	 * Created during construction, so it is bound to the main thread's looper and handleMessage
	 * runs there.
	 */
	private MyHandler mHandler=new MyHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_send_notice);
		initView();
	}

	/**
	 * 初始化控件
	 */
	private void initView()
	{
		context=this;
		mPromptMessage=new PromptMessage(findViewById(R.id.mPromprMessage));
		mClassNameTextView = (TextView) findViewById(R.id.mClassNameTextView);
		mClassNameTextView.setOnClickListener(this);
		mSendTextView = (TextView) findViewById(R.id.mSendTextView);
		mSendTextView.setOnClickListener(this);
		mReamrkEditText = (EditText) findViewById(R.id.mReamrkEditText);
		mStudentLinearLayout = (LinearLayout) findViewById(R.id.mStudentLinearLayout);
		mStudentTextView = (TextView) findViewById(R.id.mStudentTextView);
		mStudentTextView.setOnClickListener(this);
		mBackImageView = (ImageView) findViewById(R.id.mBackImageView);
		mBackImageView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		switch (v.getId())
		{
			
			case R.id.mSendTextView:
				// The first check that fails shows its prompt and returns, so nothing is sent.
				if (schoolId.equals(""))
				{
					mPromptMessage.ErrorPrompt("请选择接收学校");
					return;
				}
				if (teracherId.equals(""))
				{
					mPromptMessage.ErrorPrompt("请选择接收教师");
					return;
				}
				// The text is read only at send time. Only a fully empty box is rejected;
				// whitespace passes.
				remark = mReamrkEditText.getText().toString();
				if (remark.equals(""))
				{
					mPromptMessage.ErrorPrompt("请输入通知内容");
					return;
				}
				Log.i("mlog", "teracherId:"+teracherId);
				Log.i("mlog", "schoolId:"+schoolId);
				AddSendMessage();
				break;
				
			case R.id.mClassNameTextView:
				//选择学校
				bundle.putString("id",schoolId);
				intent.putExtras(bundle);
				intent.setClass(this, SearchSchoolActivity.class);
				startActivityForResult(intent, 1);
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				break;
				
			case R.id.mStudentTextView:
				// The teacher picker needs a school, so it is refused until schoolId is set. It
				// receives both the school and the current teacher id.
				if (schoolId.equals(""))
				{
					mPromptMessage.ErrorPrompt("请选择接收学校");
					return;
				}
				bundle.putString("schoolId", schoolId);
				bundle.putString("teracherId",teracherId);
				intent.putExtras(bundle);
				intent.setClass(this, SearchTeacherActivity.class);
				startActivityForResult(intent, 1);
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				break;
				
			case R.id.mBackImageView:
				finish();
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * 添加发送信息
	 */
	private void AddSendMessage()
	{
		
		if (thread==null)
		{
			// Shown before the thread starts and closed by handleMessage when the reply arrives.
			mPromptMessage.LoadingPrompt(false,getString(R.string.loading_01));
			thread=new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Starts empty, and an exception leaves it empty. The handler therefore always
					// gets a message, and the empty string then fails JSON parsing and shows the
					// user_21 string.
					String response="";
					try
					{
						response=BasicDataSource.AdminAdminMessage(schoolId, teracherId, remark);
					}
					catch (Exception e)
					{}
					
					Message msg=new Message();
					// 0 is the only what value handleMessage acts on.
					msg.what=0;
					msg.obj=response;
					mHandler.sendMessage(msg);
				}
			});
			if (!thread.isAlive())
			{
				thread.start();
			}
		}
	}
	
	static class MyHandler extends Handler
	{
		/**
		 * A weak reference, so queued messages do not keep the activity alive on their own.
		 */
		WeakReference<AdminSendNoticeActivity> mActivity;
		public MyHandler(AdminSendNoticeActivity activity)
		{
			mActivity = new WeakReference<AdminSendNoticeActivity>(activity);  
		}
		@Override
		public void handleMessage(Message msg)
		{
			String str=msg.obj.toString();
			final AdminSendNoticeActivity activity = mActivity.get();
			// Cleared before parsing, so another send is allowed whether this reply succeeded or
			// failed.
			activity.thread=null;
			switch (msg.what)
			{
				case 0:
				{
					activity.mPromptMessage.CloseLoadingRelativeLayout();
					try
					{
						// The reply is JSON. "Msg" is always shown, and only a "State" of "YES"
						// leads on. A parse failure shows the network error.
						JSONObject jsonObject=new JSONObject(str);
						activity.mPromptMessage.ErrorPrompt(jsonObject.getString("Msg"));
						if (jsonObject.getString("State").equals("YES"))
						{
							Handler handler = new Handler();
							// The 1000 ms delay leaves the Msg prompt visible for a second before
							// leaving this screen.
							handler.postDelayed(new Runnable()
							{

								@Override
								public void run()
								{
									// This screen finishes before the success screen starts, so
									// going back from there does not return here.
									activity.finish();
									Intent intent=new Intent();
									intent.setClass(activity,SendSuccessMessageActivity.class);
									activity.startActivity(intent);
									activity.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
								}
							}, 1000);
						}
					}
					catch (Exception e)
					{
						activity.mPromptMessage.ErrorPrompt(activity.getString(R.string.user_21));
					}
				}
				break;
				
				default:
					break;
			}
			super.handleMessage(msg);
		}
	}

	@Override
	protected void onDestroy()
	{
		thread=null;
		super.onDestroy();
	}

	/**
	 * @param resultCode :
	 *            回调数据   2:学校id   3 老师id
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Branches on resultCode, not requestCode: 2 carries a school and 3 carries a teacher.
		switch (resultCode)
		{
			case 2:
				if (data != null)
				{
					// A new school clears the teacher, since the earlier pick was made for
					// another school.
					mStudentTextView.setText("");
					teracherId = "";
					mStudentTextView.setHint("请选择接收教师");
					Bundle bundle = data.getExtras();
					schoolId = bundle.getString("schoolId");
			        schoolName=bundle.getString("schoolName");
			        Log.i("mlog", "schoolId:"+schoolId+"==schoolName:"+schoolName);
			        mClassNameTextView.setText(schoolName);
				}
				break;
				
			case 3:
				//查询老师
				if (data != null)
				{
					Bundle bundle = data.getExtras();
					// Read under the keys "tearcherId" and "tearcherName" as spelled here, so the
					// result bundle must use those exact keys.
					teracherId = bundle.getString("tearcherId");
					teacherName=bundle.getString("tearcherName");
					Log.i("mlog", "teracherId:"+teracherId+"==teacherName:"+teacherName);
					mStudentTextView.setText(teacherName);
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
