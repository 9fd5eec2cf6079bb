/*
 * Start screen that offers login or registration. It reuses the splash layout with the progress
 * bar hidden and launches LoginActivity or RegisterActivity. It publishes itself in the static
 * instance so LoginActivity can finish it after a successful login, and the Exchange extra decides
 * what Back does.
 */
package com.lorsanex.vdisk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;

import com.lorsanex.vdisk.util.DialogFactory;

public class LoginorRegisterActivity extends Activity implements OnClickListener{
	
	private static final String TAG = "LoginORRegisterActivity";
	private static final boolean DEBUG = false;
	
	private Button loginButton;   
	private Button registerButton;
	private Context mContext;
	
	/**
	 * Set in onCreate and read by LoginActivity to close this screen; nothing here clears it.
	 */
	public static LoginorRegisterActivity instance = null; 
	
	private boolean Exchange = false;

	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        mContext = this;
        instance = this;
        setUpViews();  
        // When true, Back just finishes; when false, the default, Back shows the quit dialog.
        Exchange = getIntent().getBooleanExtra("Exchange", false);
    }
	
	
	
	private void setUpViews() {   
        setContentView(R.layout.splash);   
       
        loginButton = (Button) this.findViewById(R.id.bnLogin);   
        registerButton = (Button) this.findViewById(R.id.bnRegister); 
        ProgressBar pb=(ProgressBar) this.findViewById(R.id.progressBar);
               
        loginButton.setVisibility(View.VISIBLE);   
        registerButton.setVisibility(View.VISIBLE);  
        pb.setVisibility(View.GONE);
        loginButton.setOnClickListener(this);   
        registerButton.setOnClickListener(this);  
	}



	public void onClick(View v) {
		 if (v == loginButton){
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivityForResult(intent, 1);
		}
		 if (v == registerButton){
			Intent intent = new Intent();
			intent.setClass(this, RegisterActivity.class);
			startActivityForResult(intent, 1);
		}
		
	}
	
	/**
	 * Back is consumed in both cases; other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && !Exchange) {
			Dialog dialog = DialogFactory.createQuitDialog(LoginorRegisterActivity.this);
			dialog.show();
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_BACK && Exchange){
			finish();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
}
