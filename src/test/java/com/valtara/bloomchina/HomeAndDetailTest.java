/*
 * Covers the home tab's banner and bloom grid, the bloom detail screen with its web page, and the
 * photo viewer, with the main looper driven by hand. Every activity is opened through open, which
 * records its controller in started so stopScreens can end it after each test. drag replays a
 * down, ten evenly spaced moves and an up. waitForFrames idles the looper in 16 ms steps while
 * drawing the window, because a pager's smooth scroll only advances when drawn. swipe and
 * currentPage build on both to wait until a pager rests on a page.
 */
package com.valtara.bloomchina;

import static com.valtara.bloomchina.TestSupport.logIn;
import static com.valtara.bloomchina.TestSupport.offline;
import static com.valtara.bloomchina.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtara.bloomchina.activities.BloomDetailActivity;
import com.valtara.bloomchina.activities.BloomImagesActivity;
import com.valtara.bloomchina.activities.MainActivity;
import com.valtara.bloomchina.activities.MobileVerifyActivity;
import com.valtara.bloomchina.activities.OrderDetailActivity;
import com.valtara.bloomchina.activities.SettingDetailActivity;
import com.valtara.bloomchina.fragments.BloomDetailWebContentFragment;
import com.valtara.bloomchina.utils.PublicMethod;
import com.valtara.bloomchina.widgets.pulltorefreshview.PullToRefreshScrollView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeAndDetailTest {

	/**
	 * Base URL against which image, news and web page addresses are checked.
	 */
	private static final String SHOP = "http://shop.example";
	/**
	 * Controllers of every screen opened through open in the current test, kept so stopScreens can
	 * end them.
	 */
	private final List<ActivityController<?>> started = new ArrayList<>();

	@After
	public void stopScreens() {
		// stopping the home tab ends its banner timer
		for (ActivityController<?> controller : started) {
			// Each screen is taken through pause and stop before destroy, in lifecycle order, so
			// its stop and destroy handling runs.
			controller.pause().stop().destroy();
		}
	}

	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup takes the screen through create, start and resume and makes it visible.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		started.add(controller);
		return controller.get();
	}

	private MainActivity home() {
		MainActivity activity = open(MainActivity.class, null);
		GridView grid = activity.findViewById(R.id.grid_homepage_blooms);
		// The home grid is ready once its adapter holds four blooms and all four rows are laid out
		// as children.
		waitFor(() -> grid.getCount() == 4 && grid.getChildCount() == 4);
		return activity;
	}

	private static View gridItem(Activity activity, int position, int id) {
		return ((GridView) activity.findViewById(R.id.grid_homepage_blooms)).getChildAt(position).findViewById(id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static int heart(Activity activity, int position) {
		// Returns the drawable resource id the heart icon was created from, so a marked heart and
		// an unmarked one are told apart by id.
		return shadowOf(((ImageView) gridItem(activity, position, R.id.img_add_to_favourte)).getDrawable()).getCreatedFromResId();
	}

	/** The page a pager shows when it has come to rest (the child scrolled into sight); null while it moves. */
	private static View currentPage(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			// A child whose left edge equals the pager's scroll offset sits flush in view. For a
			// 1080 px pager resting on page 2, that is the child at left 2160. At scrollX 1500, no
			// child matches.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	/** A finger drawn across the view, from (x0, y0) to (x1, y1) in its own coordinates. */
	private static void drag(View view, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		// The gesture is one down, then ten moves 20 ms apart that each cover a tenth of the way,
		// then an up at t + 220. From y 50 to y 450, each move adds 40 px.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/**
	 * Runs the main looper as the screen would, a frame every 16 ms, until the condition holds: drawing the window is
	 * what moves a pager's smooth scroll along.
	 */
	private static void waitForFrames(Activity activity, BooleanSupplier condition) {
		View root = activity.getWindow().getDecorView();
		// One bitmap-backed canvas the size of the window is reused for every frame.
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		waitFor(() -> {
			// 16 ms per round stands for one display frame. Drawing after idling makes the pager
			// compute and apply its next scroll step.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			root.draw(canvas);
			return condition.getAsBoolean();
		});
	}

	private Intent nextStarted() {
		// Reads the next started intent through the application's shadow rather than one
		// activity's, since starts here come from banner pages, grid rows, dialogs and the detail
		// screen.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void bannerPagesTheNewsWithItsDotAdvancesEvery3sAndOpensTheNewsPage() {
		MainActivity activity = home();
		ViewPager banner = activity.findViewById(R.id.viewpager_top);
		LinearLayout dots = activity.findViewById(R.id.ll_container);
		View whiteDot = activity.findViewById(R.id.v_guide_white_point);
		// The second dot must be laid out to a nonzero left before the spacing between dots can be
		// measured.
		waitFor(() -> banner.getAdapter() != null && dots.getChildCount() == 3 && dots.getChildAt(1).getLeft() > 0);
		assertEquals(3, banner.getAdapter().getCount());
		// Page n puts the white dot's left margin at n times this gap. A spacing of 30 puts page 2
		// at 60.
		int spacing = dots.getChildAt(1).getLeft() - dots.getChildAt(0).getLeft();

		// every 3 s the next page, 0 → 1 → 2 → 0, and the white dot slides to its grey one; so it does under a finger
		for (int page : new int[] {1, 2, 0}) {
			// Each wait ends only once the timer has moved to the page, the pager has settled and
			// the dot matches, so the checks pass in the order 1, 2, 0.
			waitForFrames(activity, () -> banner.getCurrentItem() == page && currentPage(banner) != null
					&& ((RelativeLayout.LayoutParams) whiteDot.getLayoutParams()).leftMargin == page * spacing);
		}
		// From page 0 a finger swipe reaches page 1, and the dot must follow just as it does under
		// the timer.
		swipe(activity, banner, 1);
		assertEquals(spacing, ((RelativeLayout.LayoutParams) whiteDot.getLayoutParams()).leftMargin);

		// Tapping the settled page at index 1 opens the second news item's page.
		currentPage(banner).performClick();
		Intent news = nextStarted();
		assertEquals(SettingDetailActivity.class.getName(), news.getComponent().getClassName());
		assertEquals(SHOP + "/news/n002", news.getStringExtra("url"));
		// The web view's last loaded URL shows the news page loads the address it was handed.
		WebView page = open(SettingDetailActivity.class, news).findViewById(R.id.webview_content);
		assertEquals(SHOP + "/news/n002", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void gridShowsTheBloomsReloadsWhenPulledAndATapOpensTheDetail() {
		MainActivity activity = home();
		View first = ((GridView) activity.findViewById(R.id.grid_homepage_blooms)).getChildAt(0);
		assertEquals("红玫瑰·热恋", text(first, R.id.txt_name));
		assertEquals("11枝红玫瑰,一心一意", text(first, R.id.txt_sub_name));
		assertEquals(R.drawable.ic_add_to_favourte_n, heart(activity, 0));
		// prices come in fen: 12800, 16800, 9900, 19900
		String[] prices = {"￥128.00", "￥168.00", "￥99.00", "￥199.00"};
		// Each price is the fen value divided by 100 with two decimals, so 9900 shows as ￥99.00.
		for (int i = 0; i < prices.length; i++) {
			assertEquals(prices[i], text(gridItem(activity, i, R.id.txt_price), R.id.txt_price));
		}
		ImageView logo = first.findViewById(R.id.img_bloom_logo);
		// The logo's tag holds the URL of the picture bound to it, so waiting for the first
		// bloom's URL waits for its image.
		waitFor(() -> (SHOP + "/img/rose-1.png").equals(logo.getTag()));

		PullToRefreshScrollView pull = activity.findViewById(R.id.pull_refresh_scrollview);
		GridView grid = activity.findViewById(R.id.grid_homepage_blooms);
		// a row bound to another bloom and back at once, as in a quick scroll, ends on its own picture
		Adapter rows = grid.getAdapter();
		// Rebinding the same row view to position 1 and straight back to 0 starts two image loads
		// on it. The wait below needs the last binding to win.
		rows.getView(1, first, grid);
		rows.getView(0, first, grid);
		// The tag and a drawable other than the loading placeholder are both required, so a late
		// image for position 1 or a stuck placeholder fails the wait.
		waitFor(() -> (SHOP + "/img/rose-1.png").equals(logo.getTag())
				&& shadowOf(logo.getDrawable()).getCreatedFromResId() != R.drawable.ic_loading_default);
		ViewPager banner = activity.findViewById(R.id.viewpager_top);
		waitFor(() -> banner.getAdapter() != null);
		// Adapters are kept by identity, because a finished refresh must install new ones for both
		// the grid and the banner.
		Object gridAdapter = grid.getAdapter();
		Object bannerAdapter = banner.getAdapter();
		// A 400 px downward drag near the top of the scroll view starts a pull refresh.
		drag(pull, 100, 50, 100, 450);
		assertTrue(pull.isRefreshing());
		waitFor(() -> !pull.isRefreshing() && grid.getAdapter() != gridAdapter && banner.getAdapter() != bannerAdapter);
		assertEquals(4, grid.getCount());

		// Position 1 is the second bloom. Its id, name, formatted price, introductions and both
		// photo URLs travel as extras.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent detail = nextStarted();
		assertEquals(BloomDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("c002", detail.getStringExtra("BloomId"));
		assertEquals("百合·清雅", detail.getStringExtra("BloomName"));
		assertEquals("￥168.00", detail.getStringExtra("BloomPrice"));
		assertTrue(detail.getStringExtra("introductions").startsWith("[\"花材\",\"6枝白百合"));
		assertArrayEquals(new String[] {SHOP + "/img/lily-1.png", SHOP + "/img/lily-2.png"},
				detail.getStringArrayExtra("detailPhotoPaths"));
		// The default is true, so false here means the extra is present and false for a visitor.
		assertFalse(detail.getBooleanExtra("isFavicon", true));

		// with the network down the first load's dialog goes, and a pull ends
		offline(() -> {
			// Everything in the block runs offline: a fresh home screen's first load fails, its
			// dialog must close, and a pull must still stop refreshing.
			PullToRefreshScrollView down = open(MainActivity.class, null).findViewById(R.id.pull_refresh_scrollview);
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			drag(down, 100, 50, 100, 450);
			assertTrue(down.isRefreshing());
			waitFor(() -> !down.isRefreshing());
		});
		// a bloom at no price (0 fen) shows ￥0.00
		MainActivity free = answeringBlooms("{\"object\":[{\"name\":\"赠品\",\"objectId\":\"c9\",\"price\":0}]}");
		GridView freeGrid = free.findViewById(R.id.grid_homepage_blooms);
		waitFor(() -> freeGrid.getCount() == 1 && freeGrid.getChildCount() == 1);
		assertEquals("￥0.00", text(gridItem(free, 0, R.id.txt_price), R.id.txt_price));
	}

	/** The home screen opened with the bloom list answered by the body instead of the server. */
	private MainActivity answeringBlooms(String body) {
		return TestSupport.withClient(new AsyncHttpClient() {
			@Override
			public RequestHandle post(String url, RequestParams params, ResponseHandlerInterface handler) {
				// Only the bloom search is answered here. Every other request, such as the
				// banner's, goes on through super.
				if (!url.endsWith("/commodity/search")) {
					return super.post(url, params, handler);
				}
				// Delivers status 200, no headers and the body as UTF-8 bytes straight to the
				// handler, and returns no RequestHandle.
				handler.sendSuccessMessage(200, null, body.getBytes(StandardCharsets.UTF_8));
				return null;
			}
		}, () -> open(MainActivity.class, null));
	}

	@Test
	public void gridFavouriteAsksAVisitorToLogInAndTogglesForAUserThroughTheServer() {
		MainActivity visitor = home();
		// No one is logged in yet. Tapping the heart shows a toast, starts phone verification and
		// leaves the heart unmarked.
		gridItem(visitor, 0, R.id.img_add_to_favourte).performClick();
		assertEquals("请先登录~", ShadowToast.getTextOfLatestToast());
		assertEquals(MobileVerifyActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(R.drawable.ic_add_to_favourte_n, heart(visitor, 0));

		logIn("13900004001");
		// A new home screen is built after logIn, since the earlier one was built for the visitor.
		MainActivity activity = home();
		gridItem(activity, 0, R.id.img_add_to_favourte).performClick();
		waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.ic_add_to_favourte_y, heart(activity, 0));
		// A second, freshly loaded home screen shows the same mark, so the toggle reached the
		// server and not only the row.
		assertEquals(R.drawable.ic_add_to_favourte_y, heart(home(), 0));

		gridItem(activity, 0, R.id.img_add_to_favourte).performClick();
		waitFor(() -> "取消成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.ic_add_to_favourte_n, heart(activity, 0));
		assertEquals(R.drawable.ic_add_to_favourte_n, heart(home(), 0));
	}

	@Test
	public void bloomDetailShowsTheBloomPagesToItsWebPageCallsServiceTogglesFavouriteAndBuys() {
		BloomDetailActivity visitor = detailFromHome(0);
		assertEquals("红玫瑰·热恋", text(visitor, R.id.txt_name));
		assertEquals("￥128.00", text(visitor, R.id.txt_price));
		// As a visitor on the first bloom, which has two photos, hence 1/2.
		assertEquals("1/2", text(visitor, R.id.txt_img_index));
		// Each pair is a layout that must be visible and the text view inside it, in the same
		// order as texts.
		int[][] rows = {{R.id.layout_material, R.id.txt_material}, {R.id.layout_encasement, R.id.txt_encasement},
				{R.id.layout_sence, R.id.txt_sence}, {R.id.layout_delivery_area, R.id.txt_delivery_area}};
		String[] texts = {"11枝红玫瑰,满天星点缀", "黑色雾面纸,酒红色缎带", "恋人、纪念日、告白", "北京、上海、广州市区当日送达"};
		for (int i = 0; i < rows.length; i++) {
			assertEquals(View.VISIBLE, visitor.findViewById(rows[i][0]).getVisibility());
			assertEquals(texts[i], text(visitor, rows[i][1]));
		}

		ViewPager pages = visitor.findViewById(R.id.view_pager_bloom_detail);
		// An upward drag from 90% to 10% of the pager's height turns it to page 1, the bloom's web
		// page.
		drag(pages, 150, pages.getHeight() * 0.9f, 150, pages.getHeight() * 0.1f);
		waitForFrames(visitor, () -> pages.getCurrentItem() == 1 && currentPage(pages) != null);
		WebView web = currentPage(pages).findViewById(R.id.webview_content);
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		// The page is loaded as data against the shop's base URL, with the bloom's name as its
		// title.
		assertEquals(SHOP, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<title>红玫瑰·热恋</title>"));

		visitor.findViewById(R.id.txt_call_customer_service).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The call button starts a dial intent, which opens the dialer with the number filled in
		// but does not place the call.
		dialog.findViewById(R.id.txt_call).performClick();
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4000000000", dial.getDataString());
		dialog.findViewById(R.id.txt_cancel).performClick();
		assertFalse(dialog.isShowing());

		// A visitor pressing buy is sent to phone verification, and the detail screen closes.
		visitor.findViewById(R.id.txt_buy_now).performClick();
		assertEquals(MobileVerifyActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(visitor.isFinishing());

		logIn("13900004002");
		BloomDetailActivity activity = detailFromHome(0);
		TextView favourite = activity.findViewById(R.id.txt_add_to_favourte);
		assertEquals("收藏", favourite.getText().toString());
		favourite.performClick();
		waitFor(() -> "已收藏".equals(favourite.getText().toString()));
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		favourite.performClick();
		waitFor(() -> "收藏".equals(favourite.getText().toString()));
		assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
		// with the network down the dialog goes and the user is told
		offline(favourite::performClick);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("请求失败", ShadowToast.getTextOfLatestToast());
		assertEquals("收藏", favourite.getText().toString());

		activity.findViewById(R.id.txt_buy_now).performClick();
		Intent order = nextStarted();
		assertEquals(OrderDetailActivity.class.getName(), order.getComponent().getClassName());
		assertEquals("c001", order.getStringExtra("BloomId"));
		assertEquals("红玫瑰·热恋", order.getStringExtra("BloomName"));
		assertEquals("￥128.00", order.getStringExtra("BloomPrice"));
		assertEquals(2, order.getStringArrayExtra("detailPhotoPaths").length);
		assertTrue(order.getStringExtra("introductions").contains("满天星"));

		// the web page made anew from its saved state, as after a turn of the screen, still shows this bloom
		FragmentManager fragments = activity.getSupportFragmentManager();
		// Saves the live web fragment's state into a new instance, which must rebuild the same
		// page from that state alone.
		BloomDetailWebContentFragment again = new BloomDetailWebContentFragment();
		again.setInitialSavedState(fragments.saveFragmentInstanceState(fragments.getFragments().stream()
				.filter(f -> f instanceof BloomDetailWebContentFragment).findFirst().get()));
		// commitNow attaches the fragment at once, so its view exists when it is read on the next
		// line.
		fragments.beginTransaction().add(android.R.id.content, again).commitNow();
		WebView turned = again.getView().findViewById(R.id.webview_content);
		waitFor(() -> shadowOf(turned).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(turned).getLastLoadDataWithBaseURL().data.contains("<title>红玫瑰·热恋</title>"));
	}

	@Test
	public void photoViewerOpensAtTheTappedPhotoPagesAndHandsThePageBack() {
		// The third bloom has three photos.
		BloomDetailActivity detail = detailFromHome(2);
		ViewPager photos = detail.findViewById(R.id.viewpager_detail_photos);
		TextView index = detail.findViewById(R.id.txt_img_index);
		// Moves from page 0 to page 1 before the loop, so both steps stay between pages 0 and 2.
		swipe(detail, photos, 1);
		assertEquals("2/3", index.getText().toString());

		// paged on to 3/3, back hands the page back; paged back to 2/3, so does a tap
		for (int step : new int[] {1, -1}) {
			// Step 1 starts at page 1: the viewer moves to 2, back returns 2 and the detail shows
			// 3/3. Step -1 starts at 2: the viewer moves to 1, a tap returns 1 and the detail
			// shows 2/3.
			int page = photos.getCurrentItem();
			currentPage(photos).performClick();
			Intent request = nextStarted();
			// The -1 default would show up if selIndex were absent.
			assertEquals(page, request.getIntExtra("selIndex", -1));
			BloomImagesActivity viewer = open(BloomImagesActivity.class, request);
			ViewPager viewerPhotos = viewer.findViewById(R.id.viewpager_detail_photos);
			assertEquals(page, viewerPhotos.getCurrentItem());
			assertEquals((page + 1) + "/3", text(viewer, R.id.txt_img_index));
			swipe(viewer, viewerPhotos, step);
			assertEquals((page + step + 1) + "/3", text(viewer, R.id.txt_img_index));
			if (step > 0) {
				viewer.onBackPressed();
			} else {
				currentPage(viewerPhotos).performClick();
			}
			assertTrue(viewer.isFinishing());
			// The viewer's result goes to the detail, which must move its own pager to the
			// returned page.
			shadowOf(detail).receiveResult(request, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
			waitForFrames(detail, () -> currentPage(photos) != null);
			assertEquals(page + step, photos.getCurrentItem());
			assertEquals((page + step + 1) + "/3", index.getText().toString());
		}
	}

	@Test
	public void introductionsAreLabelTextPairs() {
		// Only a JSON string array is split. null, an empty string and a plain label:text string
		// all give an empty array.
		assertArrayEquals(new String[] {"花材", "11枝红玫瑰", "包装", "黑色雾面纸"},
				PublicMethod.formatToStringArray("[\"花材\",\"11枝红玫瑰\",\"包装\",\"黑色雾面纸\"]"));
		assertEquals(0, PublicMethod.formatToStringArray(null).length);
		assertEquals(0, PublicMethod.formatToStringArray("").length);
		assertEquals(0, PublicMethod.formatToStringArray("花材:11枝红玫瑰").length);
	}

	private BloomDetailActivity detailFromHome(int position) {
		// Opens a fresh home screen, taps the grid row, then opens the started intent through open
		// so the detail is also ended after the test.
		GridView grid = home().findViewById(R.id.grid_homepage_blooms);
		grid.performItemClick(grid.getChildAt(position), position, position);
		BloomDetailActivity detail = open(BloomDetailActivity.class, nextStarted());
		waitFor(() -> detail.findViewById(R.id.viewpager_detail_photos) != null);
		return detail;
	}

	/** A finger across the pager: to the left (step 1) for the next page, to the right (-1) for the one before. */
	private static void swipe(Activity activity, ViewPager pager, int step) {
		// next is the page expected once the swipe settles.
		int next = pager.getCurrentItem() + step;
		// The finger stays 20 px in from each edge. For step 1 on a 480 px pager, it moves from x
		// 460 to x 20 at y 100.
		drag(pager, step > 0 ? pager.getWidth() - 20 : 20, 100, step > 0 ? 20 : pager.getWidth() - 20, 100);
		waitForFrames(activity, () -> pager.getCurrentItem() == next && currentPage(pager) != null);
	}
}
