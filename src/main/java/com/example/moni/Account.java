/*
 * Shows one simulated trading account's figures on the moni_account screen, and refreshes them
 * whenever a different account is picked. onCreate builds the account list in the spinner, binds
 * the views and calls zhxx once. After that, the spinner listener calls zhxx again on each new
 * selection. zhxx posts the login name, the chosen account and an MD5 signature to a URL chosen by
 * the application's web site, then copies the first object of the reply's zhxx array into the text
 * views. The back key is consumed, and the menu buttons are handed to con.Menu along with their
 * target activity classes.
 */
package com.example.moni;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.common.SpinnerItem;
import com.example.common.TestApplication;
import com.example.common.common;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account extends Activity {
	public TextView tv_type;
	public TextView tv_tuan;
	public Spinner sp_zhhu;
	public TextView tv_khje;
	public TextView tv_khdate;
	public TextView tv_ztsz;
	public TextView tv_snsz;
	public TextView tv_sjsz;
	public TextView tv_sysz;
	public TextView tv_szsz;
	public TextView tv_xjye;
	public TextView tv_gpsz;
	public TextView tv_djzj;
	public TextView tv_ykze;
	public TextView tv_jtph;
	public TextView tv_jtsy;
	public TextView tv_jzph;
	public TextView tv_jzsy;
	public TextView tv_jyph;
	public TextView tv_jysy;
	public TextView tv_jjph;
	public TextView tv_jjsy;
	public TextView tv_jnph;
	public TextView tv_jnsy;
	public TextView btn_Account;
	public TextView btn_Shareholding;
	public TextView btn_Buy;
	public TextView btn_Sell;
	public TextView btn_Withdrawals;
	public TextView btn_Quit;
	public TextView tv_szbf;
	/**
	 * Shared application object. Its web site decides both the spinner items and the request URL,
	 * and it supplies the login information and the value appended to the login name before
	 * hashing.
	 */
	public TestApplication application;
	
	/**
	 * Holds the spinner items. Each item's ID is sent as ZhName, so the list must never be empty,
	 * or zhxx would call GetID on a null selection.
	 */
	private ArrayAdapter<SpinnerItem> adapter;
	private final common con=new common();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.moni_account);
        
		application = (TestApplication) getApplication();
		application.addActivity(this);
		
        sp_zhhu = (Spinner) findViewById(R.id.account_sp_zhhu);
        // The competition site gets only the competition account. Any other site gets three
        // entries with the competition one last, so position 0 is a different account there.
        List<SpinnerItem> lst=new ArrayList<SpinnerItem>();
        // 比赛站点只提供比赛账户
        if(application.getWebSite().equals("beta.trade.example"))
        	lst.add(new SpinnerItem("比赛账户","比赛账户"));
        else{
            lst.add(new SpinnerItem("免费账户","免费账户"));
            lst.add(new SpinnerItem("VIP账户","VIP账户"));
            lst.add(new SpinnerItem("比赛账户","比赛账户"));
        }
        adapter=new ArrayAdapter<SpinnerItem>(this,android.R.layout.simple_spinner_item,lst);
        // 设置下拉列表的风格
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // 将adapter 添加到spinner中
        sp_zhhu.setAdapter(adapter);
        
        tv_djzj = (TextView) findViewById(R.id.account_tv_djzj);
        tv_gpsz = (TextView) findViewById(R.id.account_tv_gpsz);
        tv_jjph = (TextView) findViewById(R.id.account_tv_jjph);
        tv_jjsy = (TextView) findViewById(R.id.account_tv_jjsy);
        tv_jnph = (TextView) findViewById(R.id.account_tv_jnph);
        tv_jnsy = (TextView) findViewById(R.id.account_tv_jnsy);
        tv_jtph = (TextView) findViewById(R.id.account_tv_jtph);
        tv_jtsy = (TextView) findViewById(R.id.account_tv_jtsy);
        tv_jyph = (TextView) findViewById(R.id.account_tv_jyph);
        tv_jysy = (TextView) findViewById(R.id.account_tv_jysy);
        tv_jzph = (TextView) findViewById(R.id.account_tv_jzph);
        tv_jzsy = (TextView) findViewById(R.id.account_tv_jzsy);
        tv_khdate = (TextView) findViewById(R.id.account_tv_khdate);
        tv_khje = (TextView) findViewById(R.id.account_tv_khje);
        tv_sjsz = (TextView) findViewById(R.id.account_tv_sjsz);
        tv_snsz = (TextView) findViewById(R.id.account_tv_snsz);
        tv_sysz = (TextView) findViewById(R.id.account_tv_sysz);
        tv_szbf = (TextView) findViewById(R.id.account_tv_szbf);
        tv_szsz = (TextView) findViewById(R.id.account_tv_szsz);
        tv_tuan = (TextView) findViewById(R.id.account_tv_tuan);
        tv_type = (TextView) findViewById(R.id.account_tv_type);
        tv_xjye = (TextView) findViewById(R.id.account_tv_xjye);
        tv_ykze = (TextView) findViewById(R.id.account_tv_ykze);
        tv_ztsz = (TextView) findViewById(R.id.account_tv_ztsz);
        btn_Account = (TextView) findViewById(R.id.btn_Account);
        btn_Shareholding = (TextView) findViewById(R.id.btn_Shareholding);
        btn_Buy = (TextView) findViewById(R.id.btn_Buy);
        btn_Sell = (TextView) findViewById(R.id.btn_Sell);
        btn_Withdrawals = (TextView) findViewById(R.id.btn_Withdrawals);
        btn_Quit = (TextView) findViewById(R.id.btn_Quit);
        // Must stay after setAdapter and after every findViewById above, because zhxx reads the
        // spinner's selected item and writes into these views.
        zhxx();
 
        btn_Account.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
      
        con.Menu(btn_Withdrawals, this,Withdrawals.class);        
        con.Menu(btn_Buy, this,Buy.class);
        con.Menu(btn_Sell, this,Shareholding.class);
        con.Menu(btn_Shareholding, this,Shareholding.class);
        con.Menu(btn_Quit, this,null);
        
    	// 默认选中第一行
    	sp_zhhu.setSelection(0, false);
    	// 添加事件Spinner事件监听
        sp_zhhu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
        	@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
        		// Each new selection reloads the figures for the chosen account.
        		zhxx();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

    }

	/**
	 * Runs the request on the calling thread: con.Post returns the reply body as a string, which
	 * is handed straight to con.GetJsonArray.
	 */
	public void zhxx(){
        // 按站点选择接口地址
        String Url;
        // Only this exact host uses url_asqx. Every other site value, including the competition
        // host, falls back to url_dasai.
        if(application.getWebSite().equals("alpha.trade.example")){
        	Url=getResources().getString(R.string.url_asqx);
    	}else{
    		Url=getResources().getString(R.string.url_dasai);
    	}   
        String LoginInformation = "";
        try{ 
        	LoginInformation = application.getLoginInformation();
        }catch(Exception E){
        	Toast.makeText(this, E.toString(), Toast.LENGTH_LONG).show();
        }
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// T names the operation and una is the login name. ZhName is the selected item's ID, which
		// is the same text as its label. sing is the MD5 of the login name followed by
		// application.getSing(); for login name a and value b, the hashed input is "ab".
		params.add(new BasicNameValuePair("T", "zhxx"));
		params.add(new BasicNameValuePair("una", con.GetJson(LoginInformation,"LoginName")));
		params.add(new BasicNameValuePair("ZhName", ((SpinnerItem)sp_zhhu.getSelectedItem()).GetID()));
		params.add(new BasicNameValuePair("sing",con.MD5(con.GetJson(LoginInformation,"LoginName")+application.getSing())));
	    String Body = con.Post(Url,params);
	    JSONArray BArr=con.GetJsonArray(Body, "zhxx");
	    // An empty array leaves every view showing its previous text, and when several objects
	    // arrive only the first is read.
	    if(BArr.length()>0){
	        // getString throws JSONException when a key is missing. Views set before that key keep
	        // their new values, the rest keep their old ones, and the error appears as a toast.
	        try {
		        	JSONObject item = BArr.getJSONObject(0);
		            tv_djzj.setText(item.getString("冻结资金"));
		            tv_gpsz.setText(item.getString("股票市值"));
		            tv_jjph.setText(item.getString("今季排行"));
		            tv_jjsy.setText(item.getString("今季收益"));
		            tv_jnph.setText(item.getString("今年排行"));
		            tv_jnsy.setText(item.getString("今年收益"));
		            tv_jtph.setText(item.getString("今天排行"));
		            tv_jtsy.setText(item.getString("今天收益"));
		            tv_jyph.setText(item.getString("今月排行"));
		            tv_jysy.setText(item.getString("今月收益"));
		            tv_jzph.setText(item.getString("今周排行"));
		            tv_jzsy.setText(item.getString("今周收益"));
		            // Slashes become dashes so a slash-separated value can be parsed with the
		            // yyyy-MM-dd pattern, and the parsed value is then written back with that same
		            // pattern.
		            String khdate = con.DateTostrLong(con.strToDateLong(item.getString("开户日期").replace("/","-"), "yyyy-MM-dd"),"yyyy-MM-dd");
		            tv_khdate.setText(khdate);
		            tv_khje.setText(item.getString("开户金额"));
		            tv_sjsz.setText(item.getString("上季市值"));
		            tv_snsz.setText(item.getString("上年市值"));
		            tv_sysz.setText(item.getString("上月市值"));
		            tv_szbf.setText(item.getString("股市市值备份"));
		            tv_szsz.setText(item.getString("上周市值"));
		            tv_tuan.setText(item.getString("团体名称"));
		            tv_type.setText(item.getString("市场类别"));
		            tv_xjye.setText(item.getString("现金余额"));
		            tv_ykze.setText(item.getString("盈亏总额"));
		            tv_ztsz.setText(item.getString("昨天市值"));
			    } catch (JSONException e) {
			   	Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			    }
	   	}
	}

	/**
	 * Returning true for KEYCODE_BACK consumes both the press and the release, so back never
	 * reaches the default handling that would finish the activity. All other keys go to super.
	 */
	@Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // 屏蔽返回键
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        	return true;
        }  
        return super.dispatchKeyEvent(keyEvent);
    } 
}
