/*
 * Checks the rules the jobs depend on. These are the price bands and limit states the app checks
 * before any order is sent, paging that stops after a short page, and screens that survive a
 * missing quote, a failed login or a repeated cancel. It also covers the fallbacks of the common
 * helpers. Request counts from the site log show when a refused order never reached the server.
 */
package com.example.moni;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.example.common.common;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The rules the jobs rest on: the order checks, limit prices, paging and the shared helpers. */
public class RulesTest extends ScreenTest {

	/**
	 * Each call logs in again, so it starts from the books as reset for this test.
	 */
	static Buy buy(String code) {
		Buy buy = tab(loginDemo(), R.id.btn_Buy, Buy.class);
		enterCode(buy, code);
		return buy;
	}

	/**
	 * Returns the latest dialog's message, so a refusal is read the same way as a fill.
	 */
	static String order(Buy buy, String price, String amount) {
		type(buy, R.id.edt_gpxj, price);
		type(buy, R.id.edt_mlsl, amount);
		click(buy, R.id.btn_ml);
		return dialogText();
	}

	@Test
	public void buyRefusesOutOfRangeLimitUpAndBadQuantity() {
		Buy buy = buy("600000");
		// 11.01 is above this stock's 11.0 upper limit, so it is refused before the quantity is
		// looked at.
		assertEquals("买入价格必须在9.0----11.0区间！\n", order(buy, "11.01", "100"));
		// 150 is not a multiple of 100.
		assertEquals("买入数量必须是100的倍数！同时大于0", order(buy, "10.21", "150"));
		// 4400 exceeds the buyable amount shown for this price.
		assertEquals("买入数量不能大于可买数量！\n", order(buy, "10.21", "4400"));
		enterCode(buy, "601888");
		// 601888 is at its upper limit, so the app refuses a buy at that price.
		assertTrue(order(buy, "22.00", "100").startsWith("该股票已涨停"));
		// No Buy request reached the server, so all of these checks ran in the app.
		assertEquals(0, requests("asqx:Buy"));
	}

	@Test
	public void buyAtLimitDownIsNotLimitUp() {
		Buy buy = buy("600010");
		// Being at the lower limit must not trip the limit-up refusal, so this buy still fills.
		assertEquals("买入成功，成交100股", order(buy, "4.51", "100"));
	}

	@Test
	public void sellRefusesOutOfRangeLimitDownAndBadQuantity() {
		Shareholding holdings = loginDemo();
		clickRow(holdings.list, 0, R.id.btn_maichu);
		Sell sell = next(holdings, Sell.class);
		type(sell, R.id.edt_mdjg, "8.99");
		type(sell, R.id.edt_mcsl, "100");
		click(sell, R.id.btn_mc);
		// 8.99 is just below the 9.0 lower limit.
		assertEquals("您的委托价格超出了9.0-----11.0区间!\n", dialogText());
		type(sell, R.id.edt_mdjg, "10.19");
		type(sell, R.id.edt_mcsl, "1001");
		click(sell, R.id.btn_mc);
		// 1001 is one more than the 1000 sellable shares.
		assertEquals("卖出数量不能大于可卖数量，卖出数量不能小于等于0！", dialogText());
		scrollToEnd(holdings.list);
		// Row 11 only exists after the second page has loaded, hence the scroll first. That stock
		// sits at its lower limit.
		clickRow(holdings.list, 11, R.id.btn_maichu);
		Sell limitDown = next(holdings, Sell.class);
		type(limitDown, R.id.edt_mcsl, "100");
		click(limitDown, R.id.btn_mc);
		assertEquals("该股票已跌停，不能以跌停价格卖出！\n", dialogText());
		// None of the refused sells reached the server.
		assertEquals(0, requests("asqx:sell"));
	}

	@Test
	public void limitPricesFollowNameAndCode() {
		Shareholding holdings = loginDemo();
		Buy buy = tab(holdings, R.id.btn_Buy, Buy.class);
		enterCode(buy, "600999");
		// The bands are symmetric around a midpoint. 4.2/3.8 is ±5% of 4.0, 8.4/7.6 is ±5% of 8.0
		// and 1.8/1.2 is ±20% of 1.5, while 600000's 11.0/9.0 is ±10%.
		assertEquals("4.2", text(buy, R.id.tv_zd));
		assertEquals("3.8", text(buy, R.id.tv_dt));
		enterCode(buy, "000002");
		assertEquals("8.4", text(buy, R.id.tv_zd));
		assertEquals("7.6", text(buy, R.id.tv_dt));
		enterCode(buy, "588000");
		assertEquals("1.8", text(buy, R.id.tv_zd));
		assertEquals("1.2", text(buy, R.id.tv_dt));
		clickRow(holdings.list, 3, R.id.btn_maichu);
		Sell sell = next(holdings, Sell.class);
		// The Sell screen for row 3 gets the same band that Buy shows for 000002.
		assertEquals("8.4", text(sell, R.id.tv_zd));
		assertEquals("7.6", text(sell, R.id.tv_dt));
	}

	@Test
	public void missingQuoteLeavesScreensOpen() {
		Shareholding holdings = loginDemo();
		Buy buy = tab(holdings, R.id.btn_Buy, Buy.class);
		// TradeSite.hq answers an error for 999999, so a toast appears and the earlier stock's
		// name stays.
		enterCode(buy, "999999");
		assertEquals("东方银行", text(buy, R.id.tv_codename));
		assertNotNull(ShadowToast.getTextOfLatestToast());
		clickRow(holdings.list, 0, R.id.btn_maichu);
		Sell first = next(holdings, Sell.class);
		// This sells all 1000 shares. The old list still shows the row, but TradeSite.cgid skips
		// holdings with no shares left.
		type(first, R.id.edt_mcsl, "1000");
		click(first, R.id.btn_mc);
		clickRow(holdings.list, 0, R.id.btn_maichu);
		Sell sold = next(holdings, Sell.class);
		ShadowToast.reset();
		click(sold, R.id.btn_Refresh1);
		assertNotNull(ShadowToast.getTextOfLatestToast());
		// With no sellable row returned, refresh shows a toast and leaves the limit fields empty.
		assertEquals("", text(sold, R.id.tv_zd));
	}

	@Test
	public void shortPageEndsPaging() {
		ListView list = loginDemo().list;
		scrollToEnd(list);
		// The second page held only two rows, fewer than a full page, so the next scroll sends no
		// request and only two cg requests are logged.
		scrollToEnd(list);
		assertEquals(12, list.getCount());
		assertEquals(2, requests("asqx:cg"));
		Withdrawals orders = tab(loginDemo(), R.id.btn_Withdrawals, Withdrawals.class);
		scrollToEnd(orders.list);
		// The orders list has one row, so scrolling to its end reports that there is no more data.
		assertEquals("没有数据了!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wrongPasswordStaysOnLogin() {
		Login login = login(0, "demo_user", "wrong");
		// The site answers error 0 for a wrong password, so no screen is started.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void cancelAlreadyCancelledOrderFails() {
		Shareholding holdings = loginDemo();
		Withdrawals first = tab(holdings, R.id.btn_Withdrawals, Withdrawals.class);
		Withdrawals second = tab(holdings, R.id.btn_Withdrawals, Withdrawals.class);
		clickRow(first.list, 0, R.id.btn_chedang);
		// The second screen still lists the order that the first one cancelled. TradeSite.cddel no
		// longer finds it, so the cancel fails and the row stays.
		clickRow(second.list, 0, R.id.btn_chedang);
		assertEquals("招商实业(600036)撤单失败！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, second.list.getCount());
	}

	@Test
	public void jsonHelpersTolerateEmptyAndBadText() {
		common con = new common();
		assertEquals("", con.GetJson("", "error"));
		assertEquals("", con.GetJson("<html>", "error"));
		assertEquals("1", con.GetJson("{\"error\":\"1\"}", "error"));
		assertEquals(0, con.GetJsonArray("", "cg").length());
		assertEquals(0, con.GetJsonArray("{\"cg\":\"x\"}", "cg").length());
		// parseInt rejects the decimal, so the result falls back to 0.
		assertEquals(0, con.StrToInt("1.5"));
	}

	@Test
	public void md5IsLowerCaseHex() {
		// This is the well-known MD5 test vector for "abc".
		assertEquals("900150983cd24fb0d6963f7d28e17f72", new common().MD5("abc"));
	}
}
