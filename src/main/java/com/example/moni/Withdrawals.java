/*
 * Shows one trading account's rows (id, code, name, count) fetched page by page from a server, and
 * lets the user send a cancel request for any row. onCreate loads the first page and wires
 * everything up. The scroll listener and the account spinner then drive LoadRemnantListItem
 * through the shared PageIndex and ListTrue fields. listItem is the one list that both the loaders
 * and DeletableAdapter read and change. Each row's button calls CheDang and drops the row only
 * when that call returns true.
 */
package com.example.moni;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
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

/**
 * Every request to the server carries "una" (the LoginName from the login JSON) and "sing". "sing"
 * is the MD5 of that name joined with application.getSing(), so all three request builders must
 * derive it the same way.
 */
public class Withdrawals extends Activity {
	
	public TestApplication application;
	
	public TextView
	btn_Account,
	btn_Shareholding,
	btn_Buy,
	btn_Sell,
	btn_Withdrawals,
	btn_Quit;

	public Spinner sp_jyzh;
	private ArrayAdapter<SpinnerItem> adapter;
	public ListView list;
	
	public ArrayList<HashMap<String, Object>> listItem;
	public DeletableAdapter listItemSAdapter;
	
	private final common con = new common();
	
	/**
	 * Set to false once a page comes back shorter than PageSize; while false, no further page is
	 * requested until the spinner resets it.
	 */
	private boolean ListTrue = true;
	/**
	 * One-based number of the next page to request; it starts at 1 and advances only after a full
	 * page.
	 */
	private int PageIndex = 1;
	private int PageSize = 10;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.moni_withdrawals);
    	
    	// The activity registers itself with the application object before any view work.
    	application = (TestApplication) getApplication();
    	application.addActivity(this);
    	
    	btn_Account = (TextView)findViewById(R.id.btn_Account);
    	btn_Shareholding = (TextView)findViewById(R.id.btn_Shareholding);
    	btn_Buy = (TextView)findViewById(R.id.btn_Buy);
    	btn_Sell = (TextView)findViewById(R.id.btn_Sell);
    	btn_Withdrawals = (TextView)findViewById(R.id.btn_Withdrawals);
    	btn_Quit = (TextView)findViewById(R.id.btn_Quit);
    	
    	sp_jyzh = (Spinner)findViewById(R.id.wd_sp_jyzh);
        
        List<SpinnerItem> lst = new ArrayList<SpinnerItem>();
        // When the site matches this value the spinner offers a single account, otherwise three;
        // each SpinnerItem uses the same string twice, and GetID supplies the ZhName request
        // value.
        if (application.getWebSite().equals("beta.trade.example"))
        {
        	lst.add(new SpinnerItem("比赛账户", "比赛账户"));
        }
        else{
	        lst.add(new SpinnerItem("免费账户", "免费账户"));
	        lst.add(new SpinnerItem("VIP账户", "VIP账户"));
	        lst.add(new SpinnerItem("比赛账户", "比赛账户"));
	    }
        adapter = new ArrayAdapter<SpinnerItem>(this, android.R.layout.simple_spinner_item, lst);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	sp_jyzh.setAdapter(adapter);
    	
    	// Picks url_asqx for one site and url_dasai for every other; CheDang and
    	// LoadRemnantListItem repeat this choice so all calls reach the same endpoint.
    	String Url = "";    	
    	if (application.getWebSite().equals("alpha.trade.example"))
    	{
    		Url = getResources().getString(R.string.url_asqx);
    	}
    	else
    	{
    		Url = getResources().getString(R.string.url_dasai);
    	} 
    	
    	String LoginInformation = "";
    	// If reading the login information fails, a toast is shown and the request below is still
    	// sent with the initial value.
    	try {
    		LoginInformation = application.getLoginInformation();
    	}
    	catch (Exception e) {
    		Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
    	}
    	
    	list = (ListView)findViewById(R.id.list_withdrawals);
    	listItem = new ArrayList<HashMap<String, Object>>();
    	
    	List<NameValuePair> params  = new ArrayList<NameValuePair>();
    	params.add(new BasicNameValuePair("T", "cd"));
    	params.add(new BasicNameValuePair("una", con.GetJson(LoginInformation, "LoginName")));
    	// The first page is for whatever the spinner holds by default, which is its first item.
    	params.add(new BasicNameValuePair("ZhName", ((SpinnerItem)sp_jyzh.getSelectedItem()).GetID()));
    	params.add(new BasicNameValuePair("PageSize", String.valueOf(PageSize)));
    	params.add(new BasicNameValuePair("PageIndex", String.valueOf(PageIndex)));
    	params.add(new BasicNameValuePair("sing", con.MD5(con.GetJson(LoginInformation, "LoginName") + application.getSing())));
    	String Body = con.Post(Url, params);
    	
    	JSONArray BArr = con.GetJsonArray(Body,"chedang");//得到JSONArray    	
    	// A row whose fields cannot be read raises a toast and is skipped, but it still counts
    	// toward BArr.length() in the paging test below.
    	for(int i = 0; i < BArr.length(); ++i) {
    		try {
    			JSONObject item = BArr.getJSONObject(i);//得到每个对象
    			String id = item.getString("id");
    			String Code = item.getString("股票代码");
    			String CodeName = item.getString("股票名称");
    			String Count = item.getString("发生数量");
    			HashMap<String, Object> map = new HashMap<String, Object>();
    			map.put("ItemID", id);
    			map.put("ItemCode", Code);
    			map.put("ItemCodeName", CodeName);
    			// The count is stored with a unit suffix already appended, so the adapter shows it
    			// as is.
    			map.put("ItemCount", Count + "股");
    			listItem.add(map);
    		} catch (JSONException e) {
    			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
    		}//得到每个对象各个属性的值
    	}
    	
    	// A full page means more may follow. With PageSize 10, a reply of 10 rows moves PageIndex
    	// to 2, while 7 rows turn ListTrue off so scrolling only shows the no-more-data toast.
    	if (BArr.length() >= PageSize){
    		PageIndex += 1;
    	}
    	else {
    		ListTrue = false;
    	}
    	
    	// The adapter gets the same listItem object, so rows added or removed through either
    	// reference show up after notifyDataSetChanged.
    	listItemSAdapter = new DeletableAdapter(this, listItem);
    	list.setAdapter(listItemSAdapter);
    	
    	list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //当不滚动时
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    //判断是否为最后一行
                    if(view.getLastVisiblePosition() == view.getCount() - 1) {
                    	// Reaching the last row while ListTrue is still on fetches the next page.
                    	if(ListTrue){
                    		LoadRemnantListItem();
                    	}else{
                    		Toast.makeText(Withdrawals.this, "没有数据了!", Toast.LENGTH_LONG).show();
                    	}
                    }
                }
            }
 
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {        }
        });
    	
    	list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    		public void onItemSelected(AdapterView<?> arg0, View arg1,
                    int arg2, long arg3) {
    			
    		}
    		public void onNothingSelected(AdapterView<?> arg0) {
    		}
    	});
    	
    	// The selection is set before the listener is attached, so this call itself does not go
    	// through the reset below.
    	sp_jyzh.setSelection(0, false);
    	sp_jyzh.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                            int arg2, long arg3) {
            	// Changing account restarts paging. The list is cleared and redrawn empty,
            	// ListTrue is turned back on so LoadRemnantListItem does not return early, and
            	// page 1 is then fetched for the new account.
            	PageIndex = 1;
            	listItem.clear();
		    	listItemSAdapter.notifyDataSetChanged();
            	ListTrue = true;
            	LoadRemnantListItem();
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    	
    	// Only btn_Withdrawals is underlined, and it is the one label not passed to con.Menu
    	// below.
    	btn_Withdrawals.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
    	
        con.Menu(btn_Account, this, Account.class);
        con.Menu(btn_Buy, this, Buy.class);
        con.Menu(btn_Sell, this, Shareholding.class);
        con.Menu(btn_Shareholding, this, Shareholding.class);
        con.Menu(btn_Quit, this, null);
    }
	
	/**
	 * Posts a "cddel" request for the given row id and returns true only when the reply's "error"
	 * field is the string "1"; any other value, including a missing one, gives false.
	 */
	public Boolean CheDang(int id){ 
		Boolean BCd = false;
		
		String Url = "";   	
    	if (application.getWebSite().equals("alpha.trade.example"))
    	{
    		Url = getResources().getString(R.string.url_asqx);
    	}
    	else
    	{
    		Url = getResources().getString(R.string.url_dasai);
    	} 
    	
    	String LoginInformation = "";
    	try {
    		LoginInformation = application.getLoginInformation();
    	}
    	catch (Exception E) {
    		Toast.makeText(this, E.toString(), Toast.LENGTH_LONG).show();
    	}
    	
    	List<NameValuePair> params  = new ArrayList<NameValuePair>();
    	params.add(new BasicNameValuePair("T", "cddel"));
    	params.add(new BasicNameValuePair("una", con.GetJson(LoginInformation, "LoginName")));
    	params.add(new BasicNameValuePair("id", String.valueOf(id)));
    	params.add(new BasicNameValuePair("sing",con.MD5(con.GetJson(LoginInformation, "LoginName") + application.getSing())));
    	String Body = con.Post(Url, params);
    	if (con.GetJson(Body,"error").equals("1")) BCd = true;
    	
    	return BCd;
	}
	
	/**
	 * Appends the page named by PageIndex to listItem and refreshes the adapter. It advances
	 * PageIndex only when the reply holds at least PageSize rows, otherwise it turns ListTrue off.
	 * It does nothing at all while ListTrue is false.
	 */
	private void LoadRemnantListItem(){
		
		if (ListTrue)
		{
			String Url = "";   	
	    	if (application.getWebSite().equals("alpha.trade.example"))
	    	{
	    		Url = getResources().getString(R.string.url_asqx);
	    	}
	    	else
	    	{
	    		Url = getResources().getString(R.string.url_dasai);
	    	} 
	    	
	    	String LoginInformation = "";
	    	try {
	    		LoginInformation = application.getLoginInformation();
	    	}
	    	catch (Exception e) {
	    		Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
	    	}
	    	
	    	List<NameValuePair> params  = new ArrayList<NameValuePair>();
	    	params.add(new BasicNameValuePair("T", "cd"));
	    	params.add(new BasicNameValuePair("una", con.GetJson(LoginInformation, "LoginName")));
	    	params.add(new BasicNameValuePair("ZhName", ((SpinnerItem)sp_jyzh.getSelectedItem()).GetID()));
	    	params.add(new BasicNameValuePair("PageSize", String.valueOf(PageSize)));
	    	params.add(new BasicNameValuePair("PageIndex", String.valueOf(PageIndex)));
	    	params.add(new BasicNameValuePair("sing", con.MD5(con.GetJson(LoginInformation, "LoginName") + application.getSing())));
	    	String Body = con.Post(Url, params);
	    	
	    	JSONArray BArr = con.GetJsonArray(Body,"chedang");//得到JSONArray    	
	    	for(int i = 0; i < BArr.length(); ++i) {
	    		try {
	    			JSONObject item = BArr.getJSONObject(i);//得到每个对象
	    			String id = item.getString("id");
	    			String Code = item.getString("股票代码");
	    			String CodeName = item.getString("股票名称");   			
	    			String Count = item.getString("发生数量");
	    			
	    			HashMap<String, Object> map = new HashMap<String, Object>();
	    			map.put("ItemID", id);
	    			map.put("ItemCode", Code);
	    			map.put("ItemCodeName", CodeName);
	    			map.put("ItemCount", Count + "股");
	    			
	    			listItem.add(map);
	    		} catch (JSONException e) {
	    			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
	    		}//得到每个对象各个属性的值
	    	}
	    	// The adapter is refreshed before the paging test so that rows from a short last page
	    	// are still shown.
	    	listItemSAdapter.notifyDataSetChanged();
	    	if (BArr.length() < PageSize)
	    	{
		    	ListTrue = false;
		    	return;
	    	}
	    	
	    	PageIndex += 1;
		}
	}
	
	
    /**
     * Draws each map in the shared list as a row with four texts and a button. Every map must hold
     * ItemID, ItemCode, ItemCodeName and ItemCount, which both loaders always put.
     */
    class DeletableAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<HashMap<String, Object>> text;
        
        public DeletableAdapter(Context context, ArrayList<HashMap<String, Object>> text) {
            super();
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
        public long getItemId(int position) { return position; }

        @Override
        public View getView(final int position, final View convertView, ViewGroup parent) {
            // A recycled row view is reused and only its texts and button listener are replaced,
            // so nothing from the previous position is kept.
            View view = convertView;
            if(view == null){
                //利用LayoutInflater获得View
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.chedanglistview, null);
            }
            
            
            final TextView tv_ItemID = (TextView)view.findViewById(R.id.ItemID);
            tv_ItemID.setText(text.get(position).get("ItemID").toString());
            final TextView tv_ItemCode = (TextView)view.findViewById(R.id.ItemCode);
            tv_ItemCode.setText(text.get(position).get("ItemCode").toString());
            final TextView tv_ItemCodeName = (TextView)view.findViewById(R.id.ItemCodeName);
            tv_ItemCodeName.setText(text.get(position).get("ItemCodeName").toString());
            final TextView tv_ItemCount = (TextView)view.findViewById(R.id.ItemCount);
            tv_ItemCount.setText(text.get(position).get("ItemCount").toString());

            // The tag records the position this button was bound for; the click handler itself
            // uses the position and id captured when the row was drawn.
            final Button btn = (Button) view.findViewById(R.id.btn_chedang);

            //将按钮的id与当前位置绑定
            btn.setTag(position);
            //添加点击事件处理
            btn.setOnClickListener(new Button.OnClickListener(){
 
                @Override
                public void onClick(View v) {
                    // The id is read back from the row's shown text and converted with
                    // con.StrToInt before CheDang sends it.
                    if (CheDang(con.StrToInt(tv_ItemID.getText().toString())))
                    {
                    	// On success the row is removed from the shared list, so the activity's
                    	// listItem loses it too, and the list redraws without it.
                    	text.remove(position);
                        notifyDataSetChanged();
                        Toast.makeText(DeletableAdapter.this.context, tv_ItemCodeName.getText().toString()+"("+tv_ItemCode.getText().toString()+")"+"撤单成功！", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                    	Toast.makeText(DeletableAdapter.this.context, tv_ItemCodeName.getText().toString()+"("+tv_ItemCode.getText().toString()+")"+"撤单失败！", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            return view;
        }
 
    }
    
	
	
    @Override  
    public boolean dispatchKeyEvent(KeyEvent event) {  
        // The Back key is consumed on both press and release, so it never closes this screen;
        // every other key goes to the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {  
            return true;  
        } else {  
            return super.dispatchKeyEvent(event);  
        }  
        
    } 
}
