/*
 * An Android screen for selling a stock holding from a simulated account. onCreate reads id,
 * ZhName and userid from the launching intent and posts a "cgid" request, which fills the code,
 * name and sellable-quantity labels. It then calls GetHQ, which loads five bid and five ask prices
 * and calls zhangdei to derive upper and lower price bounds from zuoshou. MaiChu reads these
 * labels back as numbers, checks the order price and quantity, and posts a "sell" request. The
 * labels are the shared state, so MaiChu's checks are only meaningful after GetHQ and zhangdei
 * have filled them.
 */
package com.example.moni;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.common.TestApplication;
import com.example.common.common;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sell extends Activity {
	public TestApplication application;
	public  TextView btn_Account,btn_Shareholding,btn_Buy,btn_Sell,btn_Withdrawals,btn_Quit;
	public  TextView tv_buyjia1,tv_buyjia2,tv_buyjia3,tv_buyjia4,tv_buyjia5;
	public  TextView tv_selljia1,tv_selljia2,tv_selljia3,tv_selljia4,tv_selljia5,tv_zx,tv_zs,tv_jk,tv_zd,tv_dt,tv_code,tv_codename,tv_gpxj,tv_kmsl;
	public  EditText edt_mdjg,edt_mcsl;
	public Button btn_mc,btn_Refresh;
	/**
	 * Helper used for every string-to-number conversion, JSON lookup, HTTP post, MD5 hash, menu
	 * wiring and dialog on this screen.
	 */
	private final common con=new common();
	public int id=0,userid=0;
	public String ZhName="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moni_sell);
		application = (TestApplication) getApplication();      	
		application.addActivity(this);
		btn_Account=(TextView) findViewById(R.id.btn_Account);
		btn_Shareholding=(TextView) findViewById(R.id.btn_Shareholding);			
		btn_Buy=(TextView) findViewById(R.id.btn_Buy);	
		btn_Sell=(TextView) findViewById(R.id.btn_Sell);	
		btn_Withdrawals=(TextView) findViewById(R.id.btn_Withdrawals);
		btn_Quit=(TextView) findViewById(R.id.btn_Quit);		
		tv_buyjia1=(TextView) findViewById(R.id.tv_buy_1);
		tv_buyjia2=(TextView) findViewById(R.id.tv_buy_2);
		tv_buyjia3=(TextView) findViewById(R.id.tv_buy_3);
		tv_buyjia4=(TextView) findViewById(R.id.tv_buy_4);
		tv_buyjia5=(TextView) findViewById(R.id.tv_buy_5);
		tv_selljia1=(TextView) findViewById(R.id.tv_sell_1);
		tv_selljia2=(TextView) findViewById(R.id.tv_sell_2);
		tv_selljia3=(TextView) findViewById(R.id.tv_sell_3);
		tv_selljia4=(TextView) findViewById(R.id.tv_sell_4);
		tv_selljia5=(TextView) findViewById(R.id.tv_sell_5);
		tv_zx=(TextView) findViewById(R.id.tv_zx);
		tv_zs=(TextView) findViewById(R.id.tv_zs);
		tv_jk=(TextView) findViewById(R.id.tv_jk);
		tv_zd=(TextView) findViewById(R.id.tv_zd);
		tv_dt=(TextView) findViewById(R.id.tv_dt);
		tv_code=(TextView) findViewById(R.id.tv_code);
		tv_codename=(TextView) findViewById(R.id.tv_codename);
		tv_gpxj=(TextView) findViewById(R.id.tv_gpxj);
		edt_mdjg=(EditText) findViewById(R.id.edt_mdjg);
		tv_kmsl=(TextView) findViewById(R.id.tv_kmsl);
		edt_mcsl=(EditText) findViewById(R.id.edt_mcsl);
		btn_mc=(Button) findViewById(R.id.btn_mc);
		btn_Refresh=(Button) findViewById(R.id.btn_Refresh1);
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// The extras arrive as strings, so id and userid are converted with con.StrToInt before
		// the zero check below.
		id=con.StrToInt(bundle.getString("id"));
		ZhName=bundle.getString("ZhName");
		userid=con.StrToInt(bundle.getString("userid"));
		// An id of 0 opens Shareholding and closes this screen. The launching intent must carry
		// extras, or getExtras returns null and reading it throws.
		if (id==0){
			Toast.makeText(this, "数据有误,请重新选择！", Toast.LENGTH_LONG).show();
		   	intent = new Intent();  
		   	intent.setClass(Sell.this, Shareholding.class);
		    startActivity(intent);
		    finish();
		    return;
		}
		// Underlining marks this screen's own tab, which con.Menu below sends to Shareholding
		// instead of reloading Sell.
		btn_Sell.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
		con.Menu(btn_Withdrawals,this,Withdrawals.class);	
		con.Menu(btn_Account,this,Account.class);
		con.Menu(btn_Buy,this,Buy.class);
		con.Menu(btn_Sell,this,Shareholding.class);
		con.Menu(btn_Shareholding,this,Shareholding.class);
		con.Menu(btn_Quit,this,null);
		btn_Refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GetHQ(tv_code.getText().toString());
			}
		});	
		btn_mc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MaiChu();
			}
		});
		String Url="";
		// The same endpoint choice is repeated in GetHQ and MaiChu, so a change to it must be made
		// in all three places.
		if (application.getWebSite().equals("alpha.trade.example")){
			Url=getResources().getString(R.string.url_asqx);
		}else{
			Url=getResources().getString(R.string.url_dasai);		
		}
		String LoginInformation="";
		// If reading the login data throws, a toast shows the error and the request below is still
		// sent.
		try{
			LoginInformation=application.getLoginInformation();
		}catch(Exception E){
			Toast.makeText(this, E.toString(), Toast.LENGTH_LONG).show();
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();  
		params.add(new BasicNameValuePair("T","cgid"));	
		params.add(new BasicNameValuePair("una",con.GetJson(LoginInformation,"LoginName")));	
		params.add(new BasicNameValuePair("ZhName",ZhName));	
		params.add(new BasicNameValuePair("id",String.valueOf(id)));	
		params.add(new BasicNameValuePair("uid",String.valueOf(userid)));	
		// One row of one page is requested, and only element 0 of the returned array is read.
		params.add(new BasicNameValuePair("PageSize","1"));	
		params.add(new BasicNameValuePair("PageIndex","1"));	
		// The sing parameter is the MD5 of the login name followed by application.getSing();
		// MaiChu builds it the same way.
		params.add(new BasicNameValuePair("sing",con.MD5(con.GetJson(LoginInformation,"LoginName")+application.getSing())));							
		String Body=con.Post(Url, params);
		JSONArray BArr=con.GetJsonArray(Body,"cgid");
		JSONObject jsonObj ;
		// With an empty array the labels keep their layout text and no quote is loaded, so Refresh
		// then sends whatever tv_code already shows.
		if (BArr.length()>0){
			try {
 				jsonObj = BArr.getJSONObject(0);
 				// These JSON keys must match the server's field names exactly, or getString throws
 				// and the toast below shows the JSONException.
 				tv_code.setText(jsonObj.getString("股票代码"));
 				tv_codename.setText(jsonObj.getString("股票名称"));
 				tv_kmsl.setText(jsonObj.getString("可卖数量"));
				GetHQ(tv_code.getText().toString());
			} catch (JSONException e) {
				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Posts a "hq" request for the given code and fills the quote labels, the price field and,
	 * through zhangdei, the bound labels. Unlike the other requests, its sing hashes only
	 * getSing() with no login name.
	 */
	public void GetHQ(String Code){
		String Url="";
		if (application.getWebSite().equals("alpha.trade.example")){
			Url=getResources().getString(R.string.url_asqx);
		}else{
			Url=getResources().getString(R.string.url_dasai);		
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();  
		params.add(new BasicNameValuePair("T","hq"));	
		params.add(new BasicNameValuePair("Code",Code));					
		params.add(new BasicNameValuePair("sing",con.MD5(""+application.getSing())));						
		String Body=con.Post(Url,params);
		// If any field is not numeric text, parseDouble throws, none of the labels below are updated
		// and the exception is shown in a toast.
		try{
			Double zuoshou=Double.parseDouble(con.GetJson(Body,"zuoshou"));
			Double buyjia1=Double.parseDouble(con.GetJson(Body,"buyjia1"));
			Double buyjia2=Double.parseDouble(con.GetJson(Body,"buyjia2"));
			Double buyjia3=Double.parseDouble(con.GetJson(Body,"buyjia3"));
			Double buyjia4=Double.parseDouble(con.GetJson(Body,"buyjia4"));
			Double buyjia5=Double.parseDouble(con.GetJson(Body,"buyjia5"));
			Double selljia1=Double.parseDouble(con.GetJson(Body,"selljia1"));
			Double selljia2=Double.parseDouble(con.GetJson(Body,"selljia2"));
			Double selljia3=Double.parseDouble(con.GetJson(Body,"selljia3"));
			Double selljia4=Double.parseDouble(con.GetJson(Body,"selljia4"));
			Double selljia5=Double.parseDouble(con.GetJson(Body,"selljia5"));					
			// The name from this response replaces the one set from the cgid result.
			tv_codename.setText(con.GetJson(Body,"codename"));
			tv_buyjia1.setText(String.valueOf(buyjia1));
			tv_buyjia2.setText(String.valueOf(buyjia2));
			tv_buyjia3.setText(String.valueOf(buyjia3));
			tv_buyjia4.setText(String.valueOf(buyjia4));
			tv_buyjia5.setText(String.valueOf(buyjia5));
			tv_selljia1.setText(String.valueOf(selljia1));
			tv_selljia2.setText(String.valueOf(selljia2));
			tv_selljia3.setText(String.valueOf(selljia3));
			tv_selljia4.setText(String.valueOf(selljia4));
			tv_selljia5.setText(String.valueOf(selljia5));	
			tv_zs.setText(String.valueOf(zuoshou));
			tv_jk.setText(con.GetJson(Body,"jinkai"));
			// Labels are reset to black, then a price above zuoshou is turned red.
			for(TextView tv : new TextView[]{tv_buyjia1,tv_buyjia2,tv_buyjia3,tv_buyjia4,tv_buyjia5,tv_selljia1,tv_selljia2,tv_selljia3,tv_selljia4,tv_selljia5}){tv.setTextColor(Color.BLACK);}
			// The comparison is strict: with zuoshou 10.00, a price of 10.00 stays black while
			// 10.01 turns red.
			if(zuoshou<buyjia1){
				tv_buyjia1.setTextColor(Color.RED);
			}
			if(zuoshou<buyjia2){
				tv_buyjia2.setTextColor(Color.RED);
			}
			if(zuoshou<buyjia3){
				tv_buyjia3.setTextColor(Color.RED);
			}
			if(zuoshou<buyjia4){
				tv_buyjia4.setTextColor(Color.RED);
			}
			if(zuoshou<buyjia5){
				tv_buyjia5.setTextColor(Color.RED);
			}
			if(zuoshou<selljia1){
				tv_selljia1.setTextColor(Color.RED);
			}
			if(zuoshou<selljia2){
				tv_selljia2.setTextColor(Color.RED);
			}
			if(zuoshou<selljia3){
				tv_selljia3.setTextColor(Color.RED);
			}
			if(zuoshou<selljia4){
				tv_selljia4.setTextColor(Color.RED);
			}
			if(zuoshou<selljia5){
				tv_selljia5.setTextColor(Color.RED);
			}
			tv_gpxj.setText(con.GetJson(Body,"zuixin"));
			// The order price defaults to the best bid when it is above zero, otherwise to zuixin;
			// the raw response text is used rather than the parsed double.
			if(buyjia1>0){
				edt_mdjg.setText(con.GetJson(Body,"buyjia1")); 
			}else{
				edt_mdjg.setText(con.GetJson(Body,"zuixin")); 
			}
			tv_zx.setText(con.GetJson(Body,"zuixin"));
			// zhangdei gets its code and name from this response, not from the labels.
			zhangdei(zuoshou,con.GetJson(Body,"code"),con.GetJson(Body,"codename"));
		}catch(NumberFormatException e){
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Picks a ratio bl from the name's first character and the code's first two characters, then
	 * shows zuoshou*(1+bl) and zuoshou*(1-bl). An empty name or a code shorter than two characters
	 * makes substring throw StringIndexOutOfBoundsException, which the NumberFormatException catch
	 * in GetHQ does not handle.
	 */
	public void zhangdei(Double zuoshou,String Code,String CodeName){
		Double bl=0.0;
		String s=CodeName.substring(0,1);
		String c=Code.substring(0,2);
		// The name-prefix test runs first, so a name starting with "S", "s" or "*" gets 0.05 even
		// when its code starts with "03" or "58".
		if(s.equalsIgnoreCase("s") || s.equals("*")){
			bl=0.05; 
		}else if(c.equals("03") || c.equals("58")){
			bl=0.2; 
		}else{
			bl=0.1;
		}
		// Example: zuoshou 10.00 with bl 0.1 gives 11.0 and 9.0; with bl 0.05, 10.5 and 9.5. Both
		// results pass through con.BigDecimal with 2 before display.
		Double zd=con.BigDecimal(zuoshou*(1+bl),2); 
		Double dt=con.BigDecimal(zuoshou*(1-bl),2); 
		tv_zd.setText(String.valueOf(zd));
		tv_dt.setText(String.valueOf(dt));
		tv_zd.setTextColor(Color.RED);
		tv_dt.setTextColor(Color.GREEN);
	}
	
	/**
	 * Validates the order against the labels filled by GetHQ and zhangdei, then posts it. The
	 * price-range check and the bound check assign Msg, so when both fail only the second text
	 * remains, while the quantity check appends to it.
	 */
	public void MaiChu(){
		Boolean ChTrue=true;
		String Msg="",Code,CodeName;
		Code=tv_code.getText().toString();
		CodeName=tv_codename.getText().toString();
		// Every value is parsed back from on-screen text, so editing the bound or quote labels
		// elsewhere changes these checks.
		Double purchase=con.StrToDouble(edt_mdjg.getText().toString());
		int mcsl=con.StrToInt(edt_mcsl.getText().toString());   
		int kmsl=con.StrToInt(tv_kmsl.getText().toString());  
		Double zh=con.StrToDouble(tv_zd.getText().toString());
		Double dei=con.StrToDouble(tv_dt.getText().toString());	 
		Double PriceB1=con.StrToDouble(tv_buyjia1.getText().toString());	
		Double XPrice=con.StrToDouble(tv_zx.getText().toString());	
		
		// With bounds 9.0 and 11.0, a price of 11.0 passes while 11.01 or 8.99 fails.
		if(purchase>zh || purchase<dei){
			Msg="您的委托价格超出了"+dei+"-----"+zh+"区间!\n";
			ChTrue=false;
		}
		// doubleValue compares the numbers, since == between two Double objects compares
		// references. PriceB1==0.0 unboxes because one side is a primitive. The rule applies when
		// the best bid sits at the lower bound, or when there is no bid and the latest price
		// equals it.
		if(dei.doubleValue()==PriceB1.doubleValue() || (PriceB1==0.0 && XPrice.doubleValue()==dei.doubleValue())){
			if(purchase.doubleValue()==dei.doubleValue()){
				Msg="该股票已跌停，不能以跌停价格卖出！\n";
				ChTrue=false;
			}
		}
		// Example: with 500 sellable, 600 fails and so do 0 and negative counts.
		if(kmsl<mcsl || mcsl<=0){
			Msg+="卖出数量不能大于可卖数量，卖出数量不能小于等于0！";
			ChTrue=false;
		}
		if(ChTrue){
			String Url="";
			if (application.getWebSite().equals("alpha.trade.example")){
				Url=getResources().getString(R.string.url_asqx);
			}else{
				Url=getResources().getString(R.string.url_dasai);		
			}
			String LoginInformation="";
			try{
				LoginInformation=application.getLoginInformation();
			}catch(Exception E){
			    Toast.makeText(this, E.toString(), Toast.LENGTH_LONG).show();
			}
			List<NameValuePair> params = new ArrayList<NameValuePair>();  
			params.add(new BasicNameValuePair("T","sell"));	
			params.add(new BasicNameValuePair("Code",Code));	
			params.add(new BasicNameValuePair("CodeName",CodeName));	
			params.add(new BasicNameValuePair("Money",String.valueOf(purchase)));				
			params.add(new BasicNameValuePair("sellcount",String.valueOf(mcsl)));	
			params.add(new BasicNameValuePair("uid",String.valueOf(userid)));
			params.add(new BasicNameValuePair("una",con.GetJson(LoginInformation,"LoginName")));
			params.add(new BasicNameValuePair("sing",con.MD5(con.GetJson(LoginInformation,"LoginName")+application.getSing())));								
			String Body=con.Post(Url,params);
			// Only error "1" leads to the holdings screen. It first shows con.exitDialog, then a
			// non-cancelable dialog with the same text whose button starts Shareholding without
			// finishing this activity.
			if(con.GetJson(Body,"error").equals("1")){
				con.exitDialog(this,"卖出提示",con.GetJson(Body,"Text")); 
				new AlertDialog.Builder(Sell.this).setTitle("卖出提示").setMessage(con.GetJson(Body,"Text"))
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				    	Intent intent = new Intent();  
				    	intent.setClass(Sell.this, Shareholding.class);
				        startActivity(intent);
				    }
				}).setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// swallow search and back keys so the dialog cannot be dismissed
						return keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK;
					}
				}).create().show();
		    }else{
		    	con.exitDialog(this,"卖出提示",con.GetJson(Body,"Text")); 
		    }
		}else{
			con.exitDialog(this,"卖出提示",Msg); 
		}
	}
	
	/**
	 * Copies the trimmed text of a clicked price label into the order-price field. The cast
	 * requires the clicked view to be a TextView.
	 */
	public void onClickEvent(View view) {
		TextView tv_jg=(TextView)view;
		edt_mdjg.setText(tv_jg.getText().toString().trim()); 
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is consumed for the whole activity, so the menu labels are the only way off this
		// screen.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
		    return true;
		}else{
			return super.dispatchKeyEvent(event);
		}
	}
}
