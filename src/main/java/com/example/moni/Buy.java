/*
 * Shows a stock quote and the account balance for a simulated buy order, checks the order locally,
 * then posts it to the server chosen at login. onCreate wires the views and loads the quote for a
 * default code through GetHQ and the account through zh. Its listeners repeat those two calls when
 * the code field loses focus or the account changes. GetHQ fills the bid/ask ladder, then calls
 * zhangdei, which writes the limit-up and limit-down prices into tv_zd and tv_dt. The buy handler
 * reads every value back from the views, so a quote and the account info must load before a buy
 * can pass its checks.
 */
package com.example.moni;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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

public class Buy extends Activity {
	private final common con = new common();
	public TestApplication application;
	public TextView btn_Account,btn_Shareholding,btn_Buy,btn_Sell,btn_Withdrawals,btn_Quit;
	public Spinner sp_zh;
	public EditText edt_code,edt_gpxj,edt_kmsl,edt_mlsl;
	public Button btn_ml,btn_Refresh;
	public TextView  tv_zs,tv_jk,tv_zd,tv_dt,tv_xjye,tv_zx,tv_codename;
	/**
	 * Account user ID parsed by zh from the server reply; it stays 0 until zh succeeds, and the
	 * buy check rejects 0.
	 */
	public int usid;
	private ArrayAdapter<SpinnerItem> adapter;
	public double mrsxf;
	public TextView tv_buyjia1,tv_buyjia2,tv_buyjia3,tv_buyjia4,tv_buyjia5,
	tv_selljia1,tv_selljia2,tv_selljia3,tv_selljia4,tv_selljia5;
	public Boolean ssml_isChecked;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moni_buy);
		
		//获取全局变量
		application = (TestApplication) getApplication();  
		application.addActivity(this);
		
		//导航菜单
		btn_Account = (TextView) findViewById(R.id.btn_Account);btn_Shareholding = (TextView) findViewById(R.id.btn_Shareholding);
		btn_Buy = (TextView) findViewById(R.id.btn_Buy);btn_Sell = (TextView) findViewById(R.id.btn_Sell);
		btn_Withdrawals = (TextView) findViewById(R.id.btn_Withdrawals);btn_Quit = (TextView) findViewById(R.id.btn_Quit);
		
		//账户
		sp_zh = (Spinner) findViewById(R.id.sp_zh);
		List<SpinnerItem>  lst = new ArrayList<SpinnerItem>();
		// The contest site offers only the contest account, while other sites list all three; the
		// selected item's ID is what zh sends as ZhName.
		if(application.getWebSite().equals("beta.trade.example")){
			lst.add(new SpinnerItem("比赛账户","比赛账户")); 
		}else{
			lst.add(new SpinnerItem("免费账户","免费账户"));
			lst.add(new SpinnerItem("VIP账户","VIP账户"));
			lst.add(new SpinnerItem("比赛账户","比赛账户")); 
		}
		
		adapter = new ArrayAdapter<SpinnerItem>(Buy.this, android.R.layout.simple_spinner_item, lst);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_zh.setAdapter(adapter);
		
		//行情
		edt_code = (EditText) findViewById(R.id.edt_code);
		tv_codename = (TextView) findViewById(R.id.tv_codename);  tv_codename.setTextColor(Color.RED);
		edt_gpxj = (EditText) findViewById(R.id.edt_gpxj);
		edt_kmsl = (EditText) findViewById(R.id.edt_kmsl);edt_mlsl = (EditText) findViewById(R.id.edt_mlsl);
		btn_ml = (Button) findViewById(R.id.btn_ml);btn_Refresh = (Button) findViewById(R.id.btn_Refresh);
		tv_buyjia1 = (TextView) findViewById(R.id.tv_buy_1);tv_buyjia2 = (TextView) findViewById(R.id.tv_buy_2);
		tv_buyjia3 = (TextView) findViewById(R.id.tv_buy_3);tv_buyjia4 = (TextView) findViewById(R.id.tv_buy_4);
		tv_buyjia5 = (TextView) findViewById(R.id.tv_buy_5);
		tv_selljia1 = (TextView) findViewById(R.id.tv_sell_1);tv_selljia2 = (TextView) findViewById(R.id.tv_sell_2);
		tv_selljia3 = (TextView) findViewById(R.id.tv_sell_3);tv_selljia4 = (TextView) findViewById(R.id.tv_sell_4);
		tv_selljia5 = (TextView) findViewById(R.id.tv_sell_5);
		tv_zx = (TextView) findViewById(R.id.tv_zx);tv_zs = (TextView) findViewById(R.id.tv_zs);
		tv_jk = (TextView) findViewById(R.id.tv_jk);tv_zd = (TextView) findViewById(R.id.tv_zd);
		tv_dt = (TextView) findViewById(R.id.tv_dt);
		
		//资金信息
		tv_xjye = (TextView) findViewById(R.id.tv_xjye);  tv_xjye.setTextColor(Color.RED);
		
		//事件
		edt_code.setText("600000");
		//行情显示
		GetHQ(edt_code.getText().toString());
		//读取账户信息
		zh(((SpinnerItem)sp_zh.getSelectedItem()).GetID(),edt_code.getText().toString(),con.StrToDouble(edt_gpxj.getText().toString()));

		// Underlines this screen's own entry in the navigation menu.
		btn_Buy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);// 下划线
		
		con.Menu(btn_Withdrawals, Buy.this, Withdrawals.class);
		con.Menu(btn_Account, Buy.this, Account.class);
		// Sell opens the holdings screen, the same target as the holdings entry.
		con.Menu(btn_Sell, Buy.this, Shareholding.class);
		con.Menu(btn_Shareholding, Buy.this, Shareholding.class);
		con.Menu(btn_Quit, Buy.this, null);
		
		//切换账户,不缓存第一次选择值，重新选择显示最新信息作用
		sp_zh.setSelection(0, false); 
		sp_zh.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				String Code = edt_code.getText().toString();
				// Only a code that con.BigCode accepts triggers a request; otherwise the account
				// info keeps its old values.
				if(con.BigCode(Code)){
					zh(((SpinnerItem)sp_zh.getSelectedItem()).GetID(),Code,con.StrToDouble(edt_gpxj.getText().toString()));
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		//行情焦点
		edt_code.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Quote and account refresh only when focus leaves the field, not on each
				// keystroke.
				if(!hasFocus){
					String Code = edt_code.getText().toString();
					if(con.BigCode(Code)){
						//行情显示
						GetHQ(Code);
						//读取账户信息
						zh(((SpinnerItem)sp_zh.getSelectedItem()).GetID(),Code,con.StrToDouble(edt_gpxj.getText().toString()));
					}
				}
			}   
		});
		
		//下单
		btn_ml.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ck starts true, and every failed check clears it and appends a line to Msg, so
				// all problems are reported together rather than only the first.
				boolean Ck = true;String Msg = "";
				String zhName = ((SpinnerItem)sp_zh.getSelectedItem()).GetID();
				String Code = edt_code.getText().toString();
				Double purchase = con.StrToDouble(edt_gpxj.getText().toString());
				int kmsl = con.StrToInt(edt_kmsl.getText().toString());
				int Amount = con.StrToInt(edt_mlsl.getText().toString());
				int UserID = usid;
				String CodeName = tv_codename.getText().toString();
				// Limit prices come from the views zhangdei filled, so they reflect the last quote
				// GetHQ loaded.
				Double Pricezt = con.StrToDouble(tv_zd.getText().toString());
				Double Pricedt = con.StrToDouble(tv_dt.getText().toString());
				Double PriceB1 = con.StrToDouble(tv_buyjia1.getText().toString());
				Double Pricezx = con.StrToDouble(tv_zx.getText().toString());
						
				// UserID is 0 until zh has parsed usid from a reply.
				if("".equals(zhName) || "".equals(Code) || purchase==0 || Amount==0 || UserID==0){
					Ck = false;Msg += "参数填写不全！\n";
				}
				
				// Example: a previous close of 10.00 at 10% gives a range of 9.0 to 11.0, so a
				// price of 11.01 fails.
				if((purchase > Pricezt) || (purchase < Pricedt)){
					Ck = false;Msg += "买入价格必须在"+ Pricedt + "----" + Pricezt + "区间！\n";
				}
				//判断股票是否已经涨停了
				if((Pricezt.doubleValue() == PriceB1.doubleValue()) || ((PriceB1 == 0) && (Pricezx.doubleValue() == Pricezt.doubleValue()))){
					Ck = false;Msg += "该股票已涨停，不能以涨停价格买入！\n";
				}
				
				// kmsl is the buyable quantity that zh wrote into edt_kmsl.
				if(Amount > kmsl){
					Ck = false;Msg += "买入数量不能大于可买数量！\n";
				}
				// Orders go in lots of 100: 250 fails and 300 passes, and 0 or negative amounts
				// fail too.
				if((Amount%100 != 0) || (Amount <= 0)){
					Ck = false;Msg += "买入数量必须是100的倍数！同时大于0";
				}
				
				if(Ck){
					String Url="";
					// The server URL follows the site chosen at login, the same way GetHQ and zh
					// pick theirs.
					if(application.getWebSite().equals("alpha.trade.example")){
						Url = getResources().getString(R.string.url_asqx);
					}else{
						Url = getResources().getString(R.string.url_dasai);
					}
					
					String LoginInformation="";
					try {
						// If reading the login info throws, a toast shows and the request still
						// goes out with an empty login string.
						LoginInformation = application.getLoginInformation();
					} catch (Exception E) {
						Toast.makeText(Buy.this, E.toString(), Toast.LENGTH_LONG).show();
					}
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("T","Buy"));
					params.add(new BasicNameValuePair("Code",Code));
					params.add(new BasicNameValuePair("CodeName",CodeName));
					params.add(new BasicNameValuePair("purchase",String.valueOf(purchase)));
					params.add(new BasicNameValuePair("Amount",String.valueOf(Amount)));
					params.add(new BasicNameValuePair("uid",String.valueOf(UserID)));
					params.add(new BasicNameValuePair("una",con.GetJson(LoginInformation, "LoginName")));
					// Same signature scheme as zh and the login request: MD5 over the login name
					// followed by application.getSing().
					params.add(new BasicNameValuePair("sing",con.MD5(con.GetJson(LoginInformation, "LoginName")+application.getSing())));

					String Body = con.Post(Url,params);
					// An error value of "1" is treated as success, matching the check in Login.
					if(con.GetJson(Body, "error").equals("1")){
						
						// The dialog ignores touches outside it, and its key listener swallows
						// Back and Search, so OK is the only way out and the refresh below always
						// runs.
						new AlertDialog.Builder(Buy.this).setTitle("买入提示").setMessage(con.GetJson(Body, "Text"))
						//点击以外不关闭对话栏
							.setCancelable(false).setPositiveButton("确定",new DialogInterface.OnClickListener(){
							@Override public void onClick(DialogInterface dialog, int which) {
								// Clearing the amount and reloading the quote and account means
								// the next buy is checked against fresh limits and a fresh buyable
								// quantity.
								edt_mlsl.setText("0");//买入数量
								//刷新行情、可用资金、可买数量
								GetHQ(edt_code.getText().toString());
								zh(((SpinnerItem)sp_zh.getSelectedItem()).GetID(),edt_code.getText().toString(),Double.parseDouble(edt_gpxj.getText().toString()));
								}}).setOnKeyListener(new DialogInterface.OnKeyListener() {     
									@Override     
									public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {     
										if (keyCode == KeyEvent.KEYCODE_SEARCH|| keyCode == KeyEvent.KEYCODE_BACK){      
											return true;      
											} else {     
												return false; //默认返回 false   
											}
										}}).create().show();
					}
					else{
						con.exitDialog(Buy.this,"买入提示",con.GetJson(Body, "Text"));
					}
				}
				else{
					// Orders that fail the local checks never reach the server; Msg lists every
					// failed check.
					con.exitDialog(Buy.this,"买入提示",Msg);
				}
			}
		});
		
		// Refresh reloads only the quote; the balance and buyable quantity keep their old values.
		btn_Refresh.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				GetHQ(edt_code.getText().toString());
			}
		});
	}
	
	//行情显示
	public void GetHQ(String Code){
		String Url="";
		if(application.getWebSite().equals("alpha.trade.example")){
			Url = getResources().getString(R.string.url_asqx);
		}else{
			Url = getResources().getString(R.string.url_dasai);
		}
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("T","hq"));
		params.add(new BasicNameValuePair("Code",Code));
		// The quote request signs only application.getSing(), with no login name in front.
		params.add(new BasicNameValuePair("sing",con.MD5(""+application.getSing())));

		//联网获取数据，返回Json字符串
		String Body=con.Post(Url ,params);
		
		// All eleven prices are parsed before any view changes, so a field that won't parse throws
		// NumberFormatException, shows a toast and leaves the previous quote on screen.
		try {
			Double zuoshou=Double.parseDouble(con.GetJson(Body, "zuoshou"));
			Double buyjia1=Double.parseDouble(con.GetJson(Body, "buyjia1"));
			Double buyjia2=Double.parseDouble(con.GetJson(Body, "buyjia2"));
			Double buyjia3=Double.parseDouble(con.GetJson(Body, "buyjia3"));
			Double buyjia4=Double.parseDouble(con.GetJson(Body, "buyjia4"));
			Double buyjia5=Double.parseDouble(con.GetJson(Body, "buyjia5"));
			Double selljia1=Double.parseDouble(con.GetJson(Body, "selljia1"));
			Double selljia2=Double.parseDouble(con.GetJson(Body, "selljia2"));
			Double selljia3=Double.parseDouble(con.GetJson(Body, "selljia3"));
			Double selljia4=Double.parseDouble(con.GetJson(Body, "selljia4"));
			Double selljia5=Double.parseDouble(con.GetJson(Body, "selljia5"));
		
			tv_codename.setText(con.GetJson(Body, "codename"));
			tv_buyjia1.setText(String.valueOf(buyjia1));tv_buyjia2.setText(String.valueOf(buyjia2));tv_buyjia3.setText(String.valueOf(buyjia3));
			tv_buyjia4.setText(String.valueOf(buyjia4));tv_buyjia5.setText(String.valueOf(buyjia5));
			tv_selljia1.setText(String.valueOf(selljia1));tv_selljia2.setText(String.valueOf(selljia2));tv_selljia3.setText(String.valueOf(selljia3));
			tv_selljia4.setText(String.valueOf(selljia4));tv_selljia5.setText(String.valueOf(selljia5));
		
			tv_zs.setText(String.valueOf(zuoshou));
			tv_jk.setText(con.GetJson(Body, "jinkai"));
			//报价高于昨收价时显示红色，其余恢复黑色
			for(TextView tv : new TextView[]{tv_buyjia1,tv_buyjia2,tv_buyjia3,tv_buyjia4,tv_buyjia5,tv_selljia1,tv_selljia2,tv_selljia3,tv_selljia4,tv_selljia5}){tv.setTextColor(Color.BLACK);}
			// Prices above the previous close turn red; the loop above first resets all ten to
			// black, so colours from an earlier quote don't linger.
			if(zuoshou < buyjia1){tv_buyjia1.setTextColor(Color.RED);}
			if(zuoshou < buyjia2){tv_buyjia2.setTextColor(Color.RED);}
			if(zuoshou < buyjia3){tv_buyjia3.setTextColor(Color.RED);}
			if(zuoshou < buyjia4){tv_buyjia4.setTextColor(Color.RED);}
			if(zuoshou < buyjia5){tv_buyjia5.setTextColor(Color.RED);}
			if(zuoshou < selljia1){tv_selljia1.setTextColor(Color.RED);}
			if(zuoshou < selljia2){tv_selljia2.setTextColor(Color.RED);}
			if(zuoshou < selljia3){tv_selljia3.setTextColor(Color.RED);}
			if(zuoshou < selljia4){tv_selljia4.setTextColor(Color.RED);}
			if(zuoshou < selljia5){tv_selljia5.setTextColor(Color.RED);}

			// The order price defaults to the best ask, copied as the raw text from the reply.
			edt_gpxj.setText(con.GetJson(Body, "selljia1"));
			tv_zx.setText(con.GetJson(Body, "zuixin"));
		
			// zhangdei runs only after all parsing has succeeded, using the parsed previous close
			// together with the reply's code and name.
			zhangdei(zuoshou,con.GetJson(Body, "code"),con.GetJson(Body, "codename"));
		} catch (NumberFormatException e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	//计算涨停、跌停价格
	public void zhangdei(Double  zuoshou,String Code,String CodeName){
		Double bl,zd,dt;
		// An empty name or a code shorter than two characters throws
		// StringIndexOutOfBoundsException here, which GetHQ's catch does not cover.
		String s = CodeName.substring(0,1);
		String c = Code.substring(0,2);
		
		// A name starting with s, S or * gets a 5% limit, codes starting 03 or 58 get 20%, and all
		// others get 10%.
		if((s.equalsIgnoreCase("s")) || (s.equals("*"))){
			bl = 0.05;//ST,*ST股票
		}
		else{ if((c.equals("03")) || (c.equals("58"))){
				bl = 0.2;
			}
			else{
				bl = 0.1;
			}
		}

		// Example: a close of 10.0 with bl 0.1 gives 11.0 and 9.0; con.BigDecimal then sets both
		// to two decimal places before the buy check compares against them.
		zd = zuoshou * (1+bl);
		dt = zuoshou * (1-bl);
		zd = con.BigDecimal(zd, 2);
		dt = con.BigDecimal(dt, 2);
		tv_zd.setText(String.valueOf(zd));
		tv_dt.setText(String.valueOf(dt));
		tv_zd.setTextColor(Color.RED);tv_dt.setTextColor(Color.GREEN);
	}
	
	//取账户信息
	public void zh(String ZhName,String Code,Double purchase){
		String Url="";
		if(application.getWebSite().equals("alpha.trade.example")){
			Url = getResources().getString(R.string.url_asqx);
		}else{
			Url = getResources().getString(R.string.url_dasai);
		}
		
		//读取账户
		String LoginInformation="";
		try {
			// On failure a toast shows, and the request still goes out with an empty login string.
			LoginInformation = application.getLoginInformation();
		} catch (Exception E) {
			Toast.makeText(this, E.toString(), Toast.LENGTH_LONG).show();
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("T","zh"));
		params.add(new BasicNameValuePair("Code",Code));
		params.add(new BasicNameValuePair("una",con.GetJson(LoginInformation, "LoginName")));
		params.add(new BasicNameValuePair("ZhName",((SpinnerItem)sp_zh.getSelectedItem()).GetID()));
		params.add(new BasicNameValuePair("purchase",String.valueOf(purchase)));
		params.add(new BasicNameValuePair("sing",con.MD5(con.GetJson(LoginInformation, "LoginName")+application.getSing())));

		//联网获取数据，返回Json字符串
		String Body=con.Post(Url ,params);

		// Balance and buyable quantity go into views as text; the buy handler later reads kmsl
		// back from edt_kmsl.
		tv_xjye.setText(con.GetJson(Body, "xjye"));
		edt_kmsl.setText(con.GetJson(Body, "kmsl"));
		// usid and mrsxf must parse as numbers; if they don't, NumberFormatException propagates
		// out of zh, since zh has no handler for it.
		usid = Integer.parseInt(con.GetJson(Body, "usid"));
		mrsxf = Double.parseDouble(con.GetJson(Body, "mrsxf"));
	}
	
	//把卖价、买价单击自动加载到交易价格
	 public void onClickEvent(View view){
         // 1. 获取用户选中卖价、买价文本框中的内容
		 TextView tv_jg = (TextView) view;
	        // 2. 显示卖价、买价文本框中的内容
        edt_gpxj.setText(tv_jg.getText().toString().trim());
	 }
	 
	 //控制返回键
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			int keyCode = event.getKeyCode();
	        // Back is consumed, so this screen can only be left through its menu entries.
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	            return true;
	        } else {
	        	 return super.dispatchKeyEvent(event);
	        }
		}
}
