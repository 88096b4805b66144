/*
 * Tests the news pages against the stub server. Each test builds a page, waits for its background
 * loads through Stub.await, then checks the rows, the footer and header visibility, the toasts,
 * and the article page a row opens. Adapter positions put the refresh header at 0 and the
 * load-more footer last, and the helpers allow for both.
 */
package com.solrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solrebex.modl.NewsModl;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	StubServer server;

	@Before
	public void setUp() throws Exception {
		server = Stub.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static ListAdapter rows(Activity page) {
		return ((ListView) page.findViewById(R.id.list)).getAdapter();
	}

	/** Rows between the refresh header and the load-more footer. */
	private static Callable<Boolean> rowCount(final Activity page, final int count) {
		return new Callable<Boolean>() {
			public Boolean call() {
				ListAdapter a = rows(page);
				// Five news rows give an adapter count of 7.
				return a != null && a.getCount() == count + 2;
			}
		};
	}

	private static String rowName(Activity page, int row) {
		// row + 1 skips the header row.
		return ((NewsModl) rows(page).getItem(row + 1)).getName();
	}

	private static View footer(Activity page) {
		return row(page, rows(page).getCount() - 1);
	}

	private static View row(Activity page, int position) {
		// Each adapter view wraps its row; the first child is the view whose visibility the tests
		// check.
		return ((ViewGroup) rows(page).getView(position, null, null)).getChildAt(0);
	}

	private static Callable<Boolean> gone(final View view) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return view.getVisibility() == View.GONE;
			}
		};
	}

	private static void pull(Activity page) {
		ListView list = (ListView) page.findViewById(R.id.list);
		long t = SystemClock.uptimeMillis();
		// A 295-pixel downward drag from near the top, the gesture that refreshes the list.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 300, 0));
	}

	@Test
	public void newsRadioButtonsSwitchTheLists() {
		NewsTabPage tabs = Robolectric.buildActivity(NewsTabPage.class).setup().get();
		((RadioButton) tabs.findViewById(R.id.otherNewsBtn)).performClick();
		assertEquals(OtherNewsPage.class.getName(), shadowOf(shadowOf(tabs.mth).getCurrentTabSpec())
				.getContentAsIntent().getComponent().getClassName());
		((RadioButton) tabs.findViewById(R.id.myNewsBtn)).performClick();
		assertEquals(0, tabs.mth.getCurrentTab());
	}

	@Test
	public void myNewsPagesLoadMoreAndRefresh() throws Exception {
		Activity page = Robolectric.buildActivity(MyNewsPage.class).setup().get();
		Stub.await(rowCount(page, 5));
		assertEquals("本站资讯1", rowName(page, 0));
		footer(page).performClick();
		// An empty task on MyNewsPage.executorService is awaited before the count is read; 7 is
		// still the first five rows plus header and footer.
		MyNewsPage.executorService.submit(new Runnable() {
			public void run() {
			}
		}).get();
		// The rows shown change on the main thread only.
		assertEquals(7, rows(page).getCount());
		Stub.await(rowCount(page, 10));
		assertEquals("本站资讯10", rowName(page, 9));
		footer(page).performClick();
		// The third request adds two more rows, 12 in all.
		Stub.await(rowCount(page, 12));
		pull(page);
		// A pull replaces the list with the first page again, five rows.
		Stub.await(rowCount(page, 5));
		assertEquals("本站资讯5", rowName(page, 4));
	}

	@Test
	public void otherNewsRowOpensItsArticleAndBackClosesIt() throws Exception {
		Activity page = Robolectric.buildActivity(OtherNewsPage.class).setup().get();
		Stub.await(rowCount(page, 5));
		// Position 1 is the first article, whose id is 101.
		rows(page).getView(1, null, null).performClick();
		Intent intent = shadowOf(page).getNextStartedActivity();
		assertEquals("com.solrebex.NewInfoActivity", intent.getComponent().getClassName());
		assertEquals("101", intent.getStringExtra("newsId"));
		// Built from the row's own Intent, so it gets the same newsId and newsTitle extras.
		final NewInfoActivity info = Robolectric.buildActivity(NewInfoActivity.class, intent).setup().get();
		assertEquals("业界资讯1", ((TextView) info.findViewById(R.id.newsTitleTextView)).getText());
		Stub.await(new Callable<Boolean>() {
			public Boolean call() {
				// The article comes from a background request, so the test waits until the WebView
				// has been given data.
				return shadowOf(info.webView).getLastLoadDataWithBaseURL() != null;
			}
		});
		assertTrue(shadowOf(info.webView).getLastLoadDataWithBaseURL().data.contains("业界资讯1的正文"));
		info.findViewById(R.id.backBtn).performClick();
		assertTrue(info.isFinishing());
	}

	@Test
	public void failedReplyTurnsLoadMoreOffUntilARefresh() throws Exception {
		int port = server.getPort();
		for (Class<? extends Activity> type : new Class[] { MyNewsPage.class, OtherNewsPage.class }) {
			Activity page = Robolectric.buildActivity(type).setup().get();
			Stub.await(rowCount(page, 5));
			// With the server down, a load-more click hides the footer and a pull hides the header
			// row.
			server.stop();
			footer(page).performClick();
			Stub.await(gone(footer(page)));
			pull(page);
			Stub.await(gone(row(page, 0)));
			// A new server on the same port and data folder, so the page's address still works and
			// the next pull brings back five rows and the footer.
			server = new StubServer(port, new File("stubs/data"));
			pull(page);
			Stub.await(rowCount(page, 5));
			assertEquals(View.VISIBLE, footer(page).getVisibility());
		}
	}

	@Test
	public void emptyListAndNoNetworkAreToldApart() throws Exception {
		server.stop();
		server = Stub.start("mynews.json", "[]");
		Robolectric.buildActivity(MyNewsPage.class).setup();
		// An empty list gives the no-data toast once the reply arrives.
		Stub.awaitToast("暂无数据...");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(OtherNewsPage.class).setup();
		// With no active network, the toast appears during setup, so it is checked at once.
		assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
	}
}
