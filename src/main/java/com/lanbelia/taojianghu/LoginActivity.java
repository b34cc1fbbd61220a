/*
 * Runs the login screen: it pre-fills saved credentials, validates input, and sends a login
 * Request through TaojianghuService while a waiting dialog is shown. Each request's Observer turns
 * the outcome into a Message for mHandler, which does all the follow-up UI work. A successful
 * login chains into a bar-info request and then opens HomeActivity. Failures count bad passwords,
 * and from the third one a check-code image is fetched and a code is then required. The request in
 * flight is kept in mCurrentRequest so the network-error dialog can resubmit it, and the waiting
 * dialog stays up across chained requests until a handler branch dismisses it.
 */
package com.lanbelia.taojianghu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanbelia.taojianghu.model.BarInfo;
import com.lanbelia.taojianghu.model.Image;
import com.lanbelia.taojianghu.model.LoginResult;
import com.lanbelia.taojianghu.network.Request;
import com.lanbelia.taojianghu.network.TaojianghuService;
import com.lanbelia.taojianghu.notifier.AlarmNotifier;
import com.lanbelia.taojianghu.preference.Preferences;

import java.util.Observable;
import java.util.Observer;
import java.util.Random;

/**
 * Activity which displays a login screen to the user, offering registration as
 * well.
 */
public class LoginActivity extends Activity implements View.OnClickListener {
    /**
     * Message.what codes posted by the request observers and dispatched in mHandler.
     */
    private static final int ACTION_BAR_INFO = 1;
    private static final int ACTION_NETWORK_ERROR = 2;
    private static final int ACTION_LOGIN = 3;
    private static final int ACTION_CHECK_CODE = 4;
    
    /**
     * Dialog id passed to showDialog and built in onCreateDialog.
     */
    private static final int DIALOG_NETWORK_ERROR = 100;

    // UI references.
    private EditText mUsernameText, mPasswordText, mCheckCodeText;
    private ImageView mCheckCodePic, mGongZaiImage;
    private CheckBox mRememberPassword;

    private TaojianghuService mService;

    /**
     * Static, so the last bar info received outlives this activity instance and can be read from
     * other classes in the package.
     */
    protected static BarInfo mBarInfo;
    
    /**
     * The request most recently sent; the retry button of the network-error dialog resubmits it.
     */
    private Request mCurrentRequest;
    
    /**
     * Holds exactly 36 drawables. getRandomGongzaiImageResId picks an index with nextInt(36), so
     * that bound must follow this length.
     */
    private int[] mGongZaiImageResIds = {R.drawable.gongzai_1, R.drawable.gongzai_2, R.drawable.gongzai_3, R.drawable.gongzai_4,
    		R.drawable.gongzai_5, R.drawable.gongzai_6, R.drawable.gongzai_7, R.drawable.gongzai_8, R.drawable.gongzai_9,
    		R.drawable.gongzai_10, R.drawable.gongzai_11, R.drawable.gongzai_12, R.drawable.gongzai_13, R.drawable.gongzai_14,
    		R.drawable.gongzai_15, R.drawable.gongzai_16, R.drawable.gongzai_17, R.drawable.gongzai_18, R.drawable.gongzai_19,
    		R.drawable.gongzai_20, R.drawable.gongzai_21, R.drawable.gongzai_22, R.drawable.gongzai_23, R.drawable.gongzai_24,
    		R.drawable.gongzai_25, R.drawable.gongzai_26, R.drawable.gongzai_27, R.drawable.gongzai_28, R.drawable.gongzai_29,
    		R.drawable.gongzai_30, R.drawable.gongzai_31, R.drawable.gongzai_32, R.drawable.gongzai_33, R.drawable.gongzai_34,
    		R.drawable.gongzai_35, R.drawable.gongzai_36
    };
    
    /**
     * Counts failed logins that the server flagged as a bad password. It only grows here, and from
     * 3 on every failed login fetches a new check code.
     */
    private int mBadPasswordTimes = 0;
    /**
     * Set only after a usable check-code image has been shown; together with the count, it makes
     * the check code mandatory in login.
     */
    private boolean mVerifyCodeNeed = false;
    private View mCheckCodeContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features cannot be requested once
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        
        mService = TaojianghuService.getServiceInstance(this);

        setContentView(R.layout.login);

        Button registerButton = (Button) findViewById(R.id.login_register);
        registerButton.setOnClickListener(this);
        Button loginButton = (Button) findViewById(R.id.login);
        loginButton.setOnClickListener(this);
        mUsernameText = (EditText) findViewById(R.id.login_username);
        mPasswordText = (EditText) findViewById(R.id.login_password);
        mCheckCodePic = (ImageView) findViewById(R.id.check_code_pic);
        
        String username = Preferences.getInstance(this).getUserName();
        mUsernameText.setText(username);
        mPasswordText.setText(Preferences.getInstance(this).getPassword());
        // With a remembered username, the cursor goes straight to the password field.
        if(username != null && username.length() > 0) {
        	mPasswordText.requestFocus();
        }
        mCheckCodeText = (EditText) findViewById(R.id.check_code);
        mCheckCodeContainer = findViewById(R.id.check_code_container);
        
        mGongZaiImage = (ImageView) findViewById(R.id.gongzai);
        mGongZaiImage.setImageResource(getRandomGongzaiImageResId());
        
        mRememberPassword = (CheckBox) findViewById(R.id.login_remember_password);
        mRememberPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Preferences.getInstance(LoginActivity.this).saveCheckBoxStatus(isChecked);
			}
		});
        // The listener is attached before the saved state is restored, so restoring true fires it
        // and writes the same value back.
        mRememberPassword.setChecked(Preferences.getInstance(this).getCheckboxStatus());
    }

    private int getRandomGongzaiImageResId() {
    	Random r = new Random();
    	return mGongZaiImageResIds[r.nextInt(36)];
    }

	/**
	 * Checks username, then password, then check code, each trimmed, and stops with a toast at the
	 * first empty one. Otherwise it stores the credentials and sends the request.
	 */
	private void login() {
        String username = mUsernameText.getText().toString().trim();
        if (username.length() == 0) {
            Toast.makeText(this, R.string.username_empty, Toast.LENGTH_SHORT).show();
        } else {
            String password = mPasswordText.getText().toString().trim();
            if (password.length() == 0) {
                Toast.makeText(this, R.string.password_empty, Toast.LENGTH_SHORT).show();
            } else {
            	String checkcode = mCheckCodeText.getText().toString().trim();
            	// A check code is required only after three bad passwords and once an image has
            	// actually been shown; otherwise an empty code is still sent.
            	if(mBadPasswordTimes >= 3 && mVerifyCodeNeed && checkcode.length() == 0) {
            		Toast.makeText(this, R.string.checkcode_empty, Toast.LENGTH_SHORT).show();
            		return;
            	}
                Preferences.getInstance(this).saveUsername(username);
                // An unchecked box clears any stored password rather than leaving the old one in
                // place.
                if(mRememberPassword.isChecked()) {
                	Preferences.getInstance(this).savePassword(password);
                } else {
                	Preferences.getInstance(this).savePassword("");
                }
                
                // The dialog is dismissed later by mHandler or by the error branch of an observer,
                // not here.
                WaitingDialog.show(this, R.string.connecting);
                addLoginRequest(username, password, checkcode);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK closes this screen, whatever the request code;
        // HomeActivity is started with code 100.
        if (resultCode != Activity.RESULT_OK) {
            finish();
        }
    }

    private void register() {
        Intent it = new Intent(Intent.ACTION_VIEW);
        // If no app can show the page, the exception is ignored and the tap does nothing.
        it.setDataAndType(Uri.parse(Constants.REGISTER_SITE), "text/html");
        try {
            startActivity(it);
        } catch (ActivityNotFoundException e) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_register:
                register();
                break;
            case R.id.login:
                login();
                break;
        }
    }
    
    private void addCheckCodeRequest() {
        final Request request = new Request(0, Constants.TYPE_CHECKCODE_IMAGE);
        // The data array holds a zero long followed by the check-code image URL.
        request.setData(new Object[] {0l, Constants.CHECK_CODE_PIC_URL});
        request.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                // On error, the waiting dialog is closed before the error message is posted.
                if (request.getStatus() != Constants.STATUS_ERROR) {
                    // Results are passed through mHandler so that the UI work runs in
                    // handleMessage on the handler's thread.
                    Message msg = Message.obtain(mHandler, ACTION_CHECK_CODE, data);
                    mHandler.sendMessage(msg);
                } else {
                    WaitingDialog.dismiss();
                    Message msg = Message.obtain(mHandler, ACTION_NETWORK_ERROR, data);
                    mHandler.sendMessage(msg);
                }
            }
        });
        mCurrentRequest = request;
        mService.getIcon(request);
    }

    private void addLoginRequest(String username, String password, String checkCode) {
        final Request request = new Request(0, Constants.TYPE_LOGIN);
        // The array order is username, password, check code.
        request.setData(new String[] {username, password, checkCode});
        request.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (request.getStatus() != Constants.STATUS_ERROR) {
                    Message msg = Message.obtain(mHandler, ACTION_LOGIN, data);
                    mHandler.sendMessage(msg);
                } else {
                    WaitingDialog.dismiss();
                    Message msg = Message.obtain(mHandler, ACTION_NETWORK_ERROR, data);
                    mHandler.sendMessage(msg);
                }
            }
        });
        mCurrentRequest = request;
        mService.loginToServer(request);
    }

    /**
     * Built when the activity is constructed, so it is bound to that thread's looper, and every
     * case below runs there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_LOGIN:
                	LoginResult result = (LoginResult) msg.obj;
                	// On success the waiting dialog stays open through the bar-info request and is
                	// closed in ACTION_BAR_INFO.
                	if(result.success) {
                		addBarInfoRequest();
                	} else {
                		if(result.badPassword) {
                			++mBadPasswordTimes; 
                		}
                		String resultString = result.description;
                		Toast.makeText(LoginActivity.this, resultString, Toast.LENGTH_LONG).show();
                		// E.g. the third bad-password failure raises the count to 3, so a check
                		// code is fetched and the dialog stays up until ACTION_CHECK_CODE
                		// dismisses it. Before that point the dialog is closed right here.
                		if(mBadPasswordTimes >= 3) {
                			addCheckCodeRequest();
                		} else {
                			WaitingDialog.dismiss();
                		}
                	}
                	
                	break;
                case ACTION_BAR_INFO:
                    mBarInfo = (BarInfo) msg.obj;
                    // Notifies only when there is a new friend or message and notifications are
                    // enabled; AlarmNotifier gets the two booleans and the friend count.
                    if ((mBarInfo.friend > 0 || mBarInfo.message > 0)
                            && PreferencesSettings.isNotifyEnabled(LoginActivity.this)) {
                        AlarmNotifier.notify(LoginActivity.this, mBarInfo.friend > 0,
                                mBarInfo.message > 0, mBarInfo.friend);
                    }
                    WaitingDialog.dismiss();
                    // Request code 100; the result comes back to onActivityResult, which closes
                    // this screen unless it is RESULT_OK.
                    startActivityForResult(new Intent().setClass(LoginActivity.this, HomeActivity.class), 100);
                    break;
                    
                case ACTION_CHECK_CODE:
                	WaitingDialog.dismiss();
                	Image image = (Image) msg.obj;
                	// An icon whose minimum width is 1 pixel or less is not used as a check code,
                	// so mVerifyCodeNeed stays false and login will not demand one.
                	if(image != null && image.icon != null && image.icon.getMinimumWidth() > 1) {
                		mCheckCodeContainer.setVisibility(View.VISIBLE);
                		mCheckCodePic.setImageDrawable(image.icon);
                		mCheckCodePic.setVisibility(View.VISIBLE);
                		mVerifyCodeNeed = true;
                	} else {
                		if(image != null && image.icon != null) { //真的取到了图却图片还是很小，那么不处理
                			break;
                		}
                		// Reached only when the image or its drawable is null.
                		Toast.makeText(LoginActivity.this, "获取验证码出错", Toast.LENGTH_SHORT).show();
                	}
                	break;
                	
                case ACTION_NETWORK_ERROR:
                	// Any exception from showDialog is swallowed, and the screen stays without the
                	// dialog.
                	try {
                		showDialog(DIALOG_NETWORK_ERROR);
                	} catch (Exception e) {}
               	
                	break;                	
                default:
                    break;
            }
        }
    };
    
    private void addBarInfoRequest() {
        // This request carries no data.
        final Request request = new Request(0, Constants.TYPE_BAR_INFO);
        request.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (request.getStatus() != Constants.STATUS_ERROR) {
                    Message msg = Message.obtain(mHandler, ACTION_BAR_INFO, data);
                    mHandler.sendMessage(msg);
                } else {
                    WaitingDialog.dismiss();
                    Message msg = Message.obtain(mHandler, ACTION_NETWORK_ERROR, data);
                    mHandler.sendMessage(msg);
                }
            }
        });
        mCurrentRequest = request;
        mService.getBarInfo(request);
    }
    
    /**
     * Method used to populate the dialogs if they are created in the
     * onCreateDialog callback.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        // With managed dialogs this runs once per id, and later showDialog calls reuse the built
        // dialog. The listeners below therefore read mCurrentRequest when clicked, not when the
        // dialog is built.
        final Dialog dialog;
        switch (id) {
            case DIALOG_NETWORK_ERROR:
                dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.network_error_list_footer).setMessage(R.string.network_error_msg)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	// Resubmits whatever request mCurrentRequest holds, through loginToServer.
                    	mService.loginToServer(mCurrentRequest);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel gives up on logging in and closes the screen.
                        LoginActivity.this.finish();
                    }
                }).create();
                break;
            default:
                // For an unknown id this returns null, meaning no dialog was created.
                dialog = null;
        }

        return dialog;
    }
    
    
}
