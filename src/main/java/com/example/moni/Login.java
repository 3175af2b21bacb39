/*
 * Logs a user into the chosen trading site and stores the result for the other screens. The button
 * handler stores the site ID and server URL in the application object, then posts the name,
 * password and signature. It saves the raw reply as login information, which Buy later reads for
 * the login name. Only a reply whose error field is "1" opens the holdings screen; otherwise the
 * screen stays as it is, with no message.
 */
package com.example.moni;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.example.common.SpinnerItem;
import com.example.common.TestApplication;
import com.example.common.common;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Login extends Activity {
	private final common con = new common();
	private EditText mEt_LoginName,mEt_LoginPwd;
	private Button okButton;
	private Spinner mSp_website;
	private ArrayAdapter<SpinnerItem> adapter;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		con.getStrictMode();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.moni_login);
		
		// A local variable, captured by the click listener below; that works because it is never
		// reassigned.
		TestApplication application = (TestApplication) getApplication();  

		application.addActivity(this);
		
		mEt_LoginName = (EditText) findViewById(R.id.et_LoginName);
		mEt_LoginPwd = (EditText) findViewById(R.id.et_LoginPwd);
		// Both fields start prefilled, so pressing login straight away sends these values.
		mEt_LoginName.setText("demo_user");
		mEt_LoginPwd.setText("YOUR_PASSWORD");
		
		mSp_website = (Spinner) findViewById(R.id.Sp_website);
		List<SpinnerItem>  lst = new ArrayList<SpinnerItem>();
		// Each item's ID is the site key that later screens compare to choose url_asqx or
		// url_dasai; the label is what the user sees.
		lst.add(new SpinnerItem("alpha.trade.example","傲视群雄")); 
		lst.add(new SpinnerItem("beta.trade.example","大赛专区")); 
		adapter = new ArrayAdapter<SpinnerItem>(Login.this, android.R.layout.simple_spinner_item, lst);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSp_website.setAdapter(adapter);
		
		okButton = (Button) findViewById(R.id.btnLogin);
		//匿名内部类
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The site is stored before anything else, because Buy reads getWebSite() to pick
				// its server URL and account list.
				application.setWebSite(((SpinnerItem)mSp_website.getSelectedItem()).GetID());
				String Url = "";
				if(application.getWebSite().equals("alpha.trade.example")){
					Url = getResources().getString(R.string.url_asqx);
				}else{
					Url = getResources().getString(R.string.url_dasai);
				}
				/*服务器地址存放到application全局变量中*/
				application.setServerUrl(Url);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("T","login"));
				params.add(new BasicNameValuePair("una",mEt_LoginName.getText().toString()));
				params.add(new BasicNameValuePair("unp",mEt_LoginPwd.getText().toString()));
				// The signature is an MD5 over the typed login name followed by
				// application.getSing(), the same scheme Buy uses.
				params.add(new BasicNameValuePair("sing",con.MD5(mEt_LoginName.getText().toString()+application.getSing())));
				String Result = con.Post(Url ,params);

				/*登录结果存放到全局application，登录成功后转到用户持仓界面*/
				application.setLoginInformation(Result);
				
				// The reply is stored even when login fails, replacing any earlier login info;
				// only error "1" moves on to the holdings screen.
				if(con.GetJson(application.getLoginInformation(), "error").equals("1")){
					Intent intent = new Intent();
					
					//第一步., 设置要跳转的目标类
					intent.setClass(Login.this, Shareholding.class); 
					
					//第二步, 启动新的activity
					startActivity(intent);
				}

			}
		});
	}
	
	//控制返回键
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
        // Back is swallowed, so the login screen cannot be closed with it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
        	 return super.dispatchKeyEvent(event);
        }
	}
}
