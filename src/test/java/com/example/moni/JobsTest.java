/*
 * Runs each user job end to end. A test logs in through the Login screen, follows the screens each
 * tap starts, and checks what they show against the books that TradeSite serves, which ScreenTest
 * resets before every test. Expected balances, prices and row counts come from that seeded state.
 * Some tests also count the requests the site logged.
 */
package com.example.moni;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** One test for each of the app's jobs, through its screens against the site's stand-in. */
public class JobsTest extends ScreenTest {

	@Test
	public void logInOpensHoldings() {
		Login login = login(0, "demo_user", "demo123");
		// Spinner position 0 is the asqx site, and exactly one login request reaches it.
		assertEquals(1, requests("asqx:login"));
		Shareholding holdings = next(login, Shareholding.class);
		assertEquals("东方银行", text(holdings.list.getChildAt(0), R.id.ItemCodeName));
	}

	@Test
	public void holdingsPageReloadAndSell() {
		Shareholding holdings = loginDemo();
		ListView list = holdings.findViewById(R.id.listView1);
		// The first load shows ten holdings. Scrolling to the end fetches the next page, which
		// adds two more for 12.
		assertEquals(10, list.getCount());
		scrollToEnd(list);
		assertEquals(12, list.getCount());
		// The second account has two holdings, so the list is reloaded for that account alone.
		select(holdings, R.id.wd_sp_jyzh, 1);
		assertEquals(2, list.getCount());
		clickRow(list, 1, R.id.btn_maichu);
		Sell sell = next(holdings, Sell.class);
		// These match the id and UserID fields that TradeSite.cg sends for the tapped row, plus
		// the chosen account's name.
		assertEquals("14", sell.getIntent().getStringExtra("id"));
		assertEquals("1002", sell.getIntent().getStringExtra("userid"));
		assertEquals("VIP账户", sell.getIntent().getStringExtra("ZhName"));
		assertEquals("601888", text(sell, R.id.tv_code));
		assertEquals("500", text(sell, R.id.tv_kmsl));
	}

	@Test
	public void sellFillsAndHoldingsShowIt() {
		Shareholding holdings = loginDemo();
		clickRow(holdings.list, 0, R.id.btn_maichu);
		Sell sell = next(holdings, Sell.class);
		assertEquals("1000", text(sell, R.id.tv_kmsl));
		assertEquals("10.19", text(sell, R.id.edt_mdjg));
		assertEquals("11.0", text(sell, R.id.tv_zd));
		assertEquals("9.0", text(sell, R.id.tv_dt));
		// The box is cleared, and refresh fills it again from the quote rather than leaving the
		// typed text.
		type(sell, R.id.edt_mdjg, "");
		click(sell, R.id.btn_Refresh1);
		assertEquals("10.19", text(sell, R.id.edt_mdjg));
		// Tapping the second bid level copies its price into the box.
		click(sell, R.id.tv_buy_2);
		assertEquals("10.18", text(sell, R.id.edt_mdjg));
		type(sell, R.id.edt_mcsl, "300");
		click(sell, R.id.btn_mc);
		// This text comes only from TradeSite.sell's immediate-fill branch, which runs when the
		// price is at or below the best bid. A higher price would leave a waiting order.
		assertEquals("卖出成功，成交300股", dialogText());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming opens a fresh holdings screen, where the first row shows 1000 − 300 = 700.
		Shareholding after = next(sell, Shareholding.class);
		assertEquals("700", text(after.list.getChildAt(0), R.id.ItemCount));
	}

	@Test
	public void buyFillsAndCashReloads() {
		Buy buy = tab(loginDemo(), R.id.btn_Buy, Buy.class);
		assertEquals("东方银行", text(buy, R.id.tv_codename));
		assertEquals("44082.30", text(buy, R.id.tv_xjye));
		assertEquals("4300", text(buy, R.id.edt_kmsl));
		enterCode(buy, "000001");
		assertEquals("平安科技", text(buy, R.id.tv_codename));
		assertEquals("12.61", text(buy, R.id.edt_gpxj));
		click(buy, R.id.tv_sell_2);
		assertEquals("12.62", text(buy, R.id.edt_gpxj));
		type(buy, R.id.edt_mlsl, "200");
		click(buy, R.id.btn_ml);
		// TradeSite.buy fills at once only at or above the best ask. It then takes round(price ×
		// count × (1 + fee)) from cash: 44082.30 − 41550.73 = 2531.57 for 200 shares at 12.62.
		assertEquals("买入成功，成交200股", dialogText());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("41550.73", text(buy, R.id.tv_xjye));
		// After a fill, the cash is reloaded and the quantity box is reset to 0.
		assertEquals("0", text(buy, R.id.edt_mlsl));
		select(buy, R.id.sp_zh, 1);
		assertEquals("200000.00", text(buy, R.id.tv_xjye));
	}

	@Test
	public void accountShowsSelectedAccount() {
		Account account = tab(loginDemo(), R.id.btn_Account, Account.class);
		assertEquals("44082.30", text(account, R.id.account_tv_xjye));
		// This frozen amount is held by the account's waiting order, and
		// cancelOrderRemovesRowAndFreesCash shows it going back to 0.00.
		assertEquals("5917.70", text(account, R.id.account_tv_djzj));
		assertEquals("2023-03-01", text(account, R.id.account_tv_khdate));
		select(account, R.id.account_sp_zhhu, 1);
		assertEquals("200000.00", text(account, R.id.account_tv_xjye));
		assertEquals("0.00", text(account, R.id.account_tv_djzj));
	}

	@Test
	public void cancelOrderRemovesRowAndFreesCash() {
		Shareholding holdings = loginDemo();
		Withdrawals orders = tab(holdings, R.id.btn_Withdrawals, Withdrawals.class);
		assertEquals(1, orders.list.getCount());
		clickRow(orders.list, 0, R.id.btn_chedang);
		// The toast names the stock and its code.
		assertEquals("招商实业(600036)撤单成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, orders.list.getCount());
		Account account = tab(orders, R.id.btn_Account, Account.class);
		// For a buy order, TradeSite.cddel moves the frozen amount back to cash, so nothing stays
		// frozen.
		assertEquals("0.00", text(account, R.id.account_tv_djzj));
	}

	@Test
	public void menuOpensEveryScreenAndQuitClosesThem() {
		Login login = login(0, "demo_user", "demo123");
		Shareholding holdings = next(login, Shareholding.class);
		Account account = tab(holdings, R.id.btn_Account, Account.class);
		tab(account, R.id.btn_Shareholding, Shareholding.class);
		// The Sell tab opens the holdings screen, because a sale starts from a holdings row.
		tab(account, R.id.btn_Sell, Shareholding.class);
		tab(account, R.id.btn_Withdrawals, Withdrawals.class);
		Buy buy = tab(account, R.id.btn_Buy, Buy.class);
		tab(buy, R.id.btn_Sell, Shareholding.class);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Buy consumes Back: dispatchKeyEvent reports it handled, and the screen stays open.
		assertTrue(buy.dispatchKeyEvent(back));
		assertFalse(buy.isFinishing());
		// Quit finishes every screen registered with TestApplication, including the Login screen
		// opened first.
		click(buy, R.id.btn_Quit);
		assertTrue(login.isFinishing());
		assertTrue(holdings.isFinishing());
		assertTrue(account.isFinishing());
		assertTrue(buy.isFinishing());
	}

	@Test
	public void contestSiteOffersOnlyContestAccount() {
		// Position 1 of the site spinner is the contest site, so every request goes to /dasai.
		Shareholding holdings = next(login(1, "demo_user", "demo123"), Shareholding.class);
		assertEquals(2, holdings.list.getCount());
		Account account = tab(holdings, R.id.btn_Account, Account.class);
		Buy buy = tab(holdings, R.id.btn_Buy, Buy.class);
		Withdrawals orders = tab(holdings, R.id.btn_Withdrawals, Withdrawals.class);
		assertEquals(1, orders.list.getCount());
		// On the contest site, each of the four account spinners offers only the contest account.
		for (Spinner accounts : new Spinner[] {holdings.sp_jyzh, account.sp_zhhu, buy.sp_zh, orders.sp_jyzh}) {
			assertEquals(1, accounts.getCount());
			assertEquals("比赛账户", accounts.getItemAtPosition(0).toString());
		}
		clickRow(holdings.list, 0, R.id.btn_maichu);
		assertEquals("2000", text(next(holdings, Sell.class), R.id.tv_kmsl));
		// The log proves that no request in this test went to the asqx site.
		assertTrue(site.log.stream().allMatch(request -> request.startsWith("dasai:")));
	}
}
