/*
 * Provides the shared driver for the Robolectric screen tests. One TradeSite on the loopback port
 * serves every test and is reset to its seed before each one. Static helpers open screens, type,
 * tap and read views. Robolectric does not run the activities a screen starts, so next reads the
 * started intent and builds that activity itself. idle drains the main looper after each action,
 * so posted work and dialogs are done before the assertions.
 */
package com.example.moni;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import tradesite.TradeSite;

/** Starts the trading site's stand-in once, from its seed before every test, and drives the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
	/**
	 * It is static so that a single server serves all tests; only the first test starts it.
	 */
	static TradeSite site;

	@Before
	public void startSite() throws IOException {
		if (site == null) {
			site = new TradeSite(Paths.get("stubs/seed.txt")).start(TradeSite.PORT);
		} else {
			site.reset();
		}
	}

	static void idle() {
		// Runs the tasks queued on the main looper, so work posted by a tap has finished before
		// the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup() takes the activity through create, start, resume and becoming visible, so its
		// views are laid out and its listeners are set.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Logs in on the site at position siteIndex of Login's spinner. */
	static Login login(int siteIndex, String name, String password) {
		Login login = open(Login.class, null);
		((Spinner) login.findViewById(R.id.Sp_website)).setSelection(siteIndex);
		type(login, R.id.et_LoginName, name);
		type(login, R.id.et_LoginPwd, password);
		click(login, R.id.btnLogin);
		return login;
	}

	static Shareholding loginDemo() {
		return next(login(0, "demo_user", "demo123"), Shareholding.class);
	}

	/** The screen that from started last, which must be of class screen. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		// getNextStartedActivity removes the intent it returns, so each started screen is taken
		// once. If nothing was started, the intent is null and the test fails here.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return open(screen, intent);
	}

	static <T extends Activity> T tab(Activity from, int tabId, Class<T> screen) {
		click(from, tabId);
		return next(from, screen);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Types a code into Buy's code box and leaves it. */
	static void enterCode(Buy buy, String code) {
		// Typing only sets the text. The tests expect the quote to be loaded once focus has moved
		// to the quantity box.
		buy.edt_code.requestFocus();
		type(buy, R.id.edt_code, code);
		buy.edt_mlsl.requestFocus();
	}

	static String text(Activity a, int id) {
		// Searching from the decor view covers every view in the window.
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void select(Activity a, int spinnerId, int position) {
		((Spinner) a.findViewById(spinnerId)).setSelection(position);
		idle();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String dialogText() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/** Scrolls the list to its last row and lets it come to rest there. */
	static void scrollToEnd(ListView list) {
		// setSelection brings the last row into view without a scroll gesture.
		list.setSelection(list.getCount() - 1);
		idle();
		// reportScrollStateChange tells the scroll listener only when the state changes. Going
		// through TOUCH_SCROLL before IDLE therefore makes the listener see a scroll come to rest.
		// The method is not public, so it is called by reflection.
		ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange",
				ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL));
		ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange",
				ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_IDLE));
		idle();
	}

	/** Taps the button of row position in the list. */
	static void clickRow(ListView list, int position, int buttonId) {
		list.setSelection(position);
		idle();
		// Only rows on screen exist as children, numbered from the first visible position, so the
		// index is shifted by it. setSelection above ensures the row is among them.
		list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(buttonId).performClick();
		idle();
	}

	long requests(String siteAndT) {
		// Counts exact matches in the log, such as "asqx:cg" for holdings page loads. reset clears
		// the log before each test.
		return site.log.stream().filter(siteAndT::equals).count();
	}
}
