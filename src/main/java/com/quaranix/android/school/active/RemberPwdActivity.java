/*
 * Resets a password by phone number in two steps: request an SMS code, then submit the phone, the
 * code and the new password. Clicks validate the input on the main thread. SendMsgCode or
 * ModfiyPwd then starts a worker thread that calls BasicDataSource and posts the raw result string
 * to MyHandler as message 0 or 1. The handler parses it as JSON with "State" and "Msg" keys. A
 * successful code request starts a countdown driven by handler and runnable, and isSendCode blocks
 * further code requests until it ends; a successful reset closes the screen one second later. Both
 * requests share the thread field, so only one can be in flight.
 */
package com.quaranix.android.school.active;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaranix.android.lib.PromptMessage;
import com.quaranix.android.school.data.BasicDataSource;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * 忘记密码
 */
public class RemberPwdActivity extends Activity implements View.OnClickListener {

    private MyHandler mHandler = new MyHandler(this);
    private ImageView mBackImageView;
    private TextView mSendCodeTextView;
    private EditText mOldPwdEditText;
    private EditText mNewPwdEditText;
    private Button mLoginButton;
    private EditText mConfirmNewPwdPwdEditText;
    private PromptMessage mPromptMessage;

    private Thread thread;
    /**
     * False while the resend countdown runs; clicks on mSendCodeTextView do nothing then.
     */
    private boolean isSendCode = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rember_pwd);

        mPromptMessage = new PromptMessage(findViewById(R.id.mPromprMessage));

        initView();
    }

    private void initView() {
        mLoginButton = (Button) findViewById(R.id.mLoginButton);
        mLoginButton.setOnClickListener(this);
        mOldPwdEditText = (EditText) findViewById(R.id.mOldPwdEditText);
        mNewPwdEditText = (EditText) findViewById(R.id.mNewPwdEditText);
        mConfirmNewPwdPwdEditText = (EditText) findViewById(R.id.mConfirmNewPwdPwdEditText);
        mSendCodeTextView = (TextView) findViewById(R.id.mSendCodeTextView);
        mSendCodeTextView.setOnClickListener(this);

        mBackImageView = (ImageView) findViewById(R.id.mBackImageView);
        mBackImageView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mSendCodeTextView:
                InputMethodManager imm400 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm400.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                if (isSendCode) {
                    // mOldPwdEditText is read as the phone number, and the check requires exactly
                    // 11 characters, so a 10-digit entry such as "1380013800" is rejected.
                    String phone = mOldPwdEditText.getText().toString();
                    if (phone.equals("") || phone.length() != 11) {
                        mPromptMessage.ErrorPrompt("请输入正确的手机号");
                    } else {
                        SendMsgCode();
                    }
                }
                break;
            case R.id.mLoginButton:
                InputMethodManager imm300 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm300.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // mNewPwdEditText holds the SMS code, which must be exactly 6 characters, and
                // mConfirmNewPwdPwdEditText holds the new password, which needs at least 6; the
                // code is checked first, so only one error shows per click.
                String code = mNewPwdEditText.getText().toString();
                String pwd = mConfirmNewPwdPwdEditText.getText().toString();
                if (code.equals("") || code.length() != 6) {
                    mPromptMessage.ErrorPrompt("请输入正确的短信验证码");
                } else if (pwd.equals("") || pwd.length() < 6) {
                    mPromptMessage.ErrorPrompt("请输入正确的密码");
                } else {
                    ModfiyPwd();
                }
                break;
            case R.id.mBackImageView:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 发送短信验证码
     */
    private void SendMsgCode() {
        // 新开线程获取数据
        if (thread == null) {
            mPromptMessage.LoadingPrompt(false, getString(R.string.loading_06));

            thread = new Thread(new Runnable() {
                // Stays "" if the request throws; new JSONObject("") then fails in the handler and
                // the user_21 prompt is shown.
                String result = "";

                @Override
                public void run() {
                    try {
                        // The phone is read again from the EditText on the worker thread rather
                        // than taken from the value validated in onClick.
                        result = BasicDataSource.SengMsgCode(mOldPwdEditText.getText().toString());
                    } catch (Exception e) {
                    }
                    Message message = new Message();
                    message.what = 0;
                    message.obj = result;
                    mHandler.sendMessage(message);
                }
            });
            if (!thread.isAlive()) {
                thread.start();
            }
        }
    }

    /**
     * 修改密码
     */
    private void ModfiyPwd() {
        // 新开线程获取数据
        if (thread == null) {
            mPromptMessage.LoadingPrompt(false, getString(R.string.loading_03));

            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String result = "";
                    try {
                        // The same three fields validated in onClick are read again here and sent
                        // as phone, code and password.
                        result = BasicDataSource.ModfiyPwd(mOldPwdEditText.getText().toString(), mNewPwdEditText.getText().toString(), mConfirmNewPwdPwdEditText.getText().toString());
                    } catch (Exception e) {
                    }
                    Message message = new Message();
                    message.what = 1;
                    message.obj = result;
                    mHandler.sendMessage(message);
                }
            });
            if (!thread.isAlive()) {
                thread.start();
            }
        }
    }

    /**
     * 停止线程
     */
    private void stopThread() {
        // Only clears the reference so the next request may start; the worker thread is not
        // interrupted.
        if (thread != null) {
            thread = null;
        }
    }

    @Override
    public void onDestroy() {
        stopThread();
        // Cancels a pending countdown tick so it does not update the view after the activity is
        // destroyed.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    static class MyHandler extends Handler {
        WeakReference<RemberPwdActivity> mActivity;

        public MyHandler(RemberPwdActivity activity) {
            mActivity = new WeakReference<RemberPwdActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final RemberPwdActivity theActivity = mActivity.get();
            theActivity.stopThread();
            theActivity.mPromptMessage.CloseLoadingRelativeLayout();

            switch (msg.what) {
                case 0:
                    try {
                        String result = msg.obj.toString();
                        JSONObject jsonObject = new JSONObject(result);
                        // Msg is shown for both outcomes; only State "YES" starts the countdown.
                        theActivity.mPromptMessage.ErrorPrompt(jsonObject.getString("Msg"));
                        if (jsonObject.getString("State").equals("YES")) {
                            // Reset to 60 on each successful send; the first tick comes one second
                            // later.
                            theActivity.time = 60;
                            theActivity.isSendCode = false;
                            theActivity.handler.postDelayed(theActivity.runnable, 1000);
                        }
                    } catch (Exception e) {
                        Log.i("mlog", "JSON解析异常信息为:" + e.getMessage());
                        theActivity.mPromptMessage.ErrorPrompt(theActivity.getString(R.string.user_21));
                    }
                    break;
                case 1:
                    try {
                        String result = msg.obj.toString();
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getString("State").equals("YES")) {
                            theActivity.mPromptMessage.ErrorPrompt("密码设置成功");
                            // Delays finish by one second so the success prompt is visible before
                            // the screen closes.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    theActivity.finish();
                                }
                            }, 1000);
                        } else {
                            // For any State other than "YES", the server's Msg is shown and the
                            // screen stays open.
                            theActivity.mPromptMessage.ErrorPrompt(jsonObject.getString("Msg"));
                        }
                    } catch (Exception e) {
                        Log.i("mlog", "JSON解析异常信息为:" + e.getMessage());
                        theActivity.mPromptMessage.ErrorPrompt(theActivity.getString(R.string.user_21));
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    // 验证码不能重复发送
    private Handler handler = new Handler();
    /**
     * Counts down once per tick. At 60 the label shows 60 and time becomes 59; at 1 it shows 1 and
     * time becomes 0; the next tick re-enables sending. So about 61 seconds pass after a send
     * succeeds.
     */
    private int time = 60;
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Re-posting before the decrement keeps the one-second cadence; the else branch posts
            // nothing, which ends the loop.
            if (time > 0) {
                handler.postDelayed(this, 1000);
                mSendCodeTextView.setText(time + "秒后,重新发送");
                time--;
            } else {
                isSendCode = true;
                mSendCodeTextView.setText("重新发送");
            }
        }
    };
}
