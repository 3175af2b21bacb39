/*
 * Shows the holdings of a simulated trading account as a paged list loaded from a server, and lets
 * the user pick an account type and open a sell screen for any row. onCreate builds the account
 * spinner, posts the request for page 1 and fills listItem, which DeletableAdapter renders.
 * Scrolling to the bottom and changing the account both go through LoadRemnantListItem, which
 * advances PageIndex, appends rows and clears ListTrue once a page comes back short. PageIndex,
 * ListTrue, listItem and the spinner selection are the state these paths share, and the back key
 * is swallowed.
 */
package com.example.moni;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.common.SpinnerItem;
import com.example.common.TestApplication;
import com.example.common.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Shareholding extends Activity {
	private final common con=new common();
	public ListView list;
	public ArrayList<HashMap<String, Object>> listItem;
	public DeletableAdapter listItemSAdapter;
	public TextView btn_Account,btn_Shareholding,btn_Buy,btn_Sell,btn_Withdrawals,btn_Quit;
	/**
	 * PageIndex holds the page last requested. LoadRemnantListItem adds 1 before posting, so a
	 * value of 0 makes its next request page 1.
	 */
	private int PageIndex=1,PageSize=10;
	/**
	 * Stays true until a loaded page has fewer than PageSize rows. With PageSize 10, a page of 7
	 * rows stops further loading.
	 */
	private boolean ListTrue=true;
	public Spinner sp_jyzh;
	private ArrayAdapter<SpinnerItem>adapter;
	public TestApplication application;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moni_shareholding);
		application=(TestApplication) getApplication();
		application.addActivity(this);
		
		sp_jyzh=(Spinner)findViewById(R.id.wd_sp_jyzh);
		List<SpinnerItem> lst = new ArrayList<SpinnerItem>();
		// The competition site offers one account and the others offer three. Index 0 of this list
		// is the account used by the first request below.
		if (application.getWebSite().equals("beta.trade.example")) 
		{
			lst.add(new SpinnerItem("比赛账户","比赛账户"));	
		}
		else
		{
			lst.add(new SpinnerItem("免费账户","免费账户"));
			lst.add(new SpinnerItem("VIP账户","VIP账户"));
			lst.add(new SpinnerItem("比赛账户","比赛账户"));
		}					
		adapter = new ArrayAdapter<SpinnerItem>(this, android.R.layout.simple_spinner_item, lst);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_jyzh.setAdapter(adapter);
		String Url;
		// The alpha site posts to url_asqx and every other site posts to url_dasai.
		// LoadRemnantListItem repeats the same choice.
		if (application.getWebSite().equals("alpha.trade.example")) 
		{
			Url=getResources().getString(R.string.url_asqx);
		}
		else
		{
			Url=getResources().getString(R.string.url_dasai);
		}
		String LoginInformation="";
		try 
		{
			// A failure here only shows a toast, and the request below is still built with
			// LoginInformation unchanged.
			LoginInformation=application.getLoginInformation();	
		} catch (Exception e) {
			Toast.makeText(Shareholding.this, e.toString(), Toast.LENGTH_LONG).show();
		}
		list=(ListView) findViewById(R.id.listView1);
		listItem = new ArrayList<HashMap<String, Object>>();
		String Body="";
		HashMap<String, Object> map;
		String id,userid,Code,CodeName,Count;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("T", "cg"));//页面标识+"cg"
		params.add(new BasicNameValuePair("una", con.GetJson(LoginInformation, "LoginName")));//登录名
		// The spinner already has its adapter at this point, so the selected item is the first
		// entry of lst.
		params.add(new BasicNameValuePair("ZhName", ((SpinnerItem)sp_jyzh.getSelectedItem()).GetID()));//账号名称
		params.add(new BasicNameValuePair("PageSize", String.valueOf(PageSize)));//每页显示记录数
		params.add(new BasicNameValuePair("PageIndex", String.valueOf(PageIndex)));//当前页索引号
		// The sing value is the MD5 of the login name concatenated with application.getSing().
		params.add(new BasicNameValuePair("sing",con.MD5(con.GetJson(LoginInformation, "LoginName") + application.getSing())));
		Body = con.Post(Url, params);
		// Each element must carry id, UserID and the three stock fields. A missing key throws
		// JSONException, and only that row is skipped with a toast.
		JSONArray BArr=con.GetJsonArray(Body, "cg");	
		JSONObject item;
		// Unlike LoadRemnantListItem, this first load does not update ListTrue, so the first
		// scroll to the bottom still requests page 2.
		for (int i = 0; i < BArr.length(); i++) 
		{
			try 
			{
				item=BArr.getJSONObject(i);
				id = item.getString("id");
				userid = item.getString("UserID");
				Code = item.getString("股票代码");
				CodeName = item.getString("股票名称");
				Count = item.getString("剩余数量");
				map = new HashMap<String, Object>();
				map.put("ItemID", id);
				map.put("ItemUserID", userid);
				map.put("ItemCode", Code);
				map.put("ItemCodeName", CodeName);
				map.put("ItemCount", Count);
				listItem.add(map);				
			}
			catch (JSONException e) 
			{
				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			}
		}
		// The adapter keeps the same listItem reference. Later appends or clear() followed by
		// notifyDataSetChanged therefore redraw the list.
		listItemSAdapter = new DeletableAdapter(this, listItem);
		list.setAdapter(listItemSAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the zero-based row position, so tapping the top row shows 0.
				setTitle("点击第"+arg2+"个项目");
			}
		});
		list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle("功能选择菜单");
				menu.add(0, 0, 0, "预览（设想功能）");
				menu.add(0, 1, 0, "返回（设想功能）");
			}
		});

		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) 
			{
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) 
				{
					// Loads only when scrolling has stopped (idle) with the last row on
					// screen; after the last page it says there is no more data.
					if (view.getLastVisiblePosition() == view.getCount() - 1)
					{
						// ListTrue is checked here to choose between loading and the toast, and
						// LoadRemnantListItem checks it again itself.
						if (ListTrue)
						{
							LoadRemnantListItem();
						}
						else
						{
							Toast.makeText(Shareholding.this, "没有数据了!", Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		});
		list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {				
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {			
			}
		});
// The selection is set to index 0 before the listener below is attached, which matches the account
// used for the initial request.
sp_jyzh.setSelection(0, false);
		
		sp_jyzh.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				
				// The value is reset to 0 because LoadRemnantListItem increments first, so the
				// reload asks for page 1. Clearing the rows and resetting ListTrue lets a list
				// that had already run out load again for the new account.
				PageIndex=0;
				listItem.clear();
				listItemSAdapter.notifyDataSetChanged();
				ListTrue=true;
				LoadRemnantListItem();			
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		btn_Account=(TextView) findViewById(R.id.btn_Account);
		btn_Shareholding=(TextView) findViewById(R.id.btn_Shareholding);
		btn_Buy=(TextView) findViewById(R.id.btn_Buy);
		btn_Sell=(TextView) findViewById(R.id.btn_Sell);
		btn_Withdrawals=(TextView) findViewById(R.id.btn_Withdrawals);
		btn_Quit=(TextView) findViewById(R.id.btn_Quit);
		// The underline marks this screen's tab among the menu buttons.
		btn_Shareholding.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		con.Menu(btn_Account, this, Account.class);		
		con.Menu(btn_Buy, this, Buy.class);
		con.Menu(btn_Withdrawals, this, Withdrawals.class);
		con.Menu(btn_Quit, this, null);
	}
	
	/**
	 * Each row is drawn from one HashMap in the shared list. The sell button reads the row's ID
	 * and user ID from its text views when it is clicked.
	 */
	class DeletableAdapter extends BaseAdapter{   /**
	 * 每一个Button控件都设置一个Tag，
	 * 这个Tag就是Button的位置。
	 */
		private ArrayList<HashMap<String, Object>> text;
		private Context context;
		
		public DeletableAdapter(Context context,ArrayList<HashMap<String, Object>> text){
			this.context = context;
			this.text = text;
		}
		
		@Override
		public int getCount() {
			return text.size();
		}

		@Override
		public Object getItem(int position) {
			return text.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item ID is simply the position, because the rows carry no stable numeric key.
			return position;
		}
		@Override
		public View getView(final int position, View convertView,ViewGroup parent) {
			// A layout is inflated only when there is no recycled view. A recycled view has all
			// five texts overwritten below, so no stale row data shows. A missing map key would
			// throw here, and both loaders always put all five keys.
			if(convertView==null){
				LayoutInflater layoutInflater=(LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView=layoutInflater.inflate(R.layout.listview_item, null);
			}
			final TextView tv_ItemID=(TextView) convertView.findViewById(R.id.ItemID);
			tv_ItemID.setText(text.get(position).get("ItemID").toString());
			final TextView tv_ItemUserID=(TextView) convertView.findViewById(R.id.ItemUserID);
			tv_ItemUserID.setText(text.get(position).get("ItemUserID").toString());
			final TextView tv_ItemCode=(TextView) convertView.findViewById(R.id.ItemCode);
			tv_ItemCode.setText(text.get(position).get("ItemCode").toString());
			final TextView tv_ItemCodeName=(TextView) convertView.findViewById(R.id.ItemCodeName);
			tv_ItemCodeName.setText(text.get(position).get("ItemCodeName").toString());
			final TextView tv_ItemCount=(TextView) convertView.findViewById(R.id.ItemCount);
			tv_ItemCount.setText(text.get(position).get("ItemCount").toString());
			final Button btn = (Button) convertView.findViewById(R.id.btn_maichu);
			btn.setTag(position);
			// The listener is replaced on every bind. The captured text views belong to this view,
			// so a click sends the data of the row it currently shows.
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	                   MaiChu(tv_ItemID.getText().toString(),tv_ItemUserID.getText().toString());
				}
			});
			return convertView;
		}
	}
	/**
	 * Opens Sell with the row's id and userid plus the account currently selected in the spinner.
	 */
	private void MaiChu(String id,String userid)
	{//卖出
		Intent intent = new Intent();
		intent.setClass(Shareholding.this, Sell.class);
		intent.putExtra("id",id);
		intent.putExtra("userid",userid);
		// The account is read when the sell button is clicked, not when the row was loaded.
		intent.putExtra("ZhName",((SpinnerItem)sp_jyzh.getSelectedItem()).GetID());
		startActivity(intent);
	}
	/**
	 * Appends the next page to listItem. It does nothing once ListTrue is false, so callers may
	 * call it freely.
	 */
	private void LoadRemnantListItem()
	{//加载下一页数据
		if (ListTrue)
		{
			String Url;
			if (application.getWebSite().equals("alpha.trade.example")) 
			{
				Url=getResources().getString(R.string.url_asqx);
			}
			else
			{
				Url=getResources().getString(R.string.url_dasai);
			}
			String LoginInformation="";
			// The index advances before the request is sent, so a failed or empty request still
			// consumes that page number.
			PageIndex=PageIndex+1;
			try 
			{
				LoginInformation=application.getLoginInformation();	
			} catch (Exception e) 
			{
				Toast.makeText(Shareholding.this, e.toString(), Toast.LENGTH_LONG).show();
			}
			HashMap<String, Object> map;
			String Body,id,userid,Code,CodeName,Count;
			JSONObject item;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("T", "cg"));//页面标识+"cg"
			params.add(new BasicNameValuePair("una", con.GetJson(LoginInformation, "LoginName")));//登录名
			params.add(new BasicNameValuePair("ZhName", ((SpinnerItem)sp_jyzh.getSelectedItem()).GetID()));//账号名称
			params.add(new BasicNameValuePair("PageSize", String.valueOf(PageSize)));//每页显示记录数
			params.add(new BasicNameValuePair("PageIndex", String.valueOf(PageIndex)));//当前页索引号
			params.add(new BasicNameValuePair("sing",con.MD5(con.GetJson(LoginInformation, "LoginName") + application.getSing())));
			Body = con.Post(Url, params);
			JSONArray BArr=con.GetJsonArray(Body, "cg");	
			for (int i = 0; i < BArr.length(); i++) 
			{
				try 
				{
					item=BArr.getJSONObject(i);
					id = item.getString("id");
					userid = item.getString("UserID");
					Code = item.getString("股票代码");
					CodeName = item.getString("股票名称");
					Count = item.getString("剩余数量");
					map = new HashMap<String, Object>();
					map.put("ItemID", id);
					map.put("ItemUserID", userid);
					map.put("ItemCode", Code);
					map.put("ItemCodeName", CodeName);
					map.put("ItemCount", Count);
					listItem.add(map);				
				}
				catch (JSONException e) 
				{
					Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
				}
			}
			// Notifying once after the loop redraws every appended row in a single pass.
			listItemSAdapter.notifyDataSetChanged();
			// With PageSize 10, a page of 10 rows keeps loading enabled, and a page of 4 rows ends
			// it. If the total is an exact multiple of 10, one extra empty page is fetched before
			// loading stops.
			if (BArr.length()<PageSize) 
			{//若已到最后一页
				ListTrue=false;	
			}
		}
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) 
    {
    	// Returning true for BACK consumes the key, so the activity is not closed by it. Every
    	// other key gets the default dispatch.
    	switch (event.getKeyCode()) 
    	{
		case KeyEvent.KEYCODE_BACK: 
		{
			return true;//回退键
		}
		default:
		{
			return super.dispatchKeyEvent(event);
		}
    	}
    }
}
