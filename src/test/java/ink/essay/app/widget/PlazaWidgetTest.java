/*
 * Runs both plaza widgets against a local HttpServer whose response status and body the tests
 * change between placements, after pointing the app's PLAZA_API_URL meta-data at that server.
 * `place` creates a widget and polls until it has drawn a page indicator, `tap` clicks a button
 * and drains the main looper, and the assertions read the widget's TextViews. Within one test, a
 * later placement of the same widget class shows what an earlier fetch returned when its own fetch
 * fails, so tests that need a fresh start clear the widgets' shared preferences.
 */
package ink.essay.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import ink.essay.app.R;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Places the widgets on Robolectric's home screen against a local plaza API. */
@RunWith(RobolectricTestRunner.class)
public class PlazaWidgetTest {

    private static final List<Class<? extends AppWidgetProvider>> BOTH =
            List.of(PlazaSmallWidget.class, PlazaLargeWidget.class);

    /**
     * Two essays whose `displayName` is the shown author; placing a widget with this body shows
     * "first", "Ann", "1/2".
     */
    private static final String TWO = "[{\"id\":\"1\",\"content\":\"first\",\"user\":{\"displayName\":\"Ann\"}},"
            + "{\"id\":\"2\",\"content\":\"second\",\"user\":{\"displayName\":\"Bo\"}}]";

    private HttpServer server;
    /**
     * These four fields are volatile because the server handler runs on the server's thread while
     * the test thread writes status and body and reads authorization and query.
     */
    private volatile int status = 200;
    private volatile String body = TWO;
    private volatile String authorization;
    private volatile String query;
    private Context context;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back when building the
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/essays", exchange -> {
            // Overwritten on every request, so assertions see the header and query of the most
            // recent fetch; a missing header stores null.
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            query = exchange.getRequestURI().getQuery();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        context = RuntimeEnvironment.getApplication();
        // Changes the package info Robolectric keeps, so a widget reading its meta-data later gets
        // this local URL.
        metaData().putString("PLAZA_API_URL", "http://127.0.0.1:" + server.getAddress().getPort());
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Bundle metaData() {
        return shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
    }

    /** Places a widget, as a home screen does, and waits until its fetch has redrawn it. */
    private int place(Class<? extends AppWidgetProvider> widget) throws InterruptedException {
        int layout = widget == PlazaSmallWidget.class
                ? R.layout.plaza_small_widget_layout : R.layout.plaza_large_widget_layout;
        int id = widgets.createWidget(widget, layout);
        // Waits up to 200 × 50 ms (10 s) for a non-empty page indicator; on timeout the id is
        // still returned and the caller's assertions fail on the empty text.
        for (int i = 0; i < 200 && text(id, R.id.page_indicator).isEmpty(); i++) {
            Thread.sleep(50);
        }
        return id;
    }

    private String text(int id, int viewId) {
        return ((TextView) widgets.getViewFor(id).findViewById(viewId)).getText().toString();
    }

    private void tap(int id, int button) {
        widgets.getViewFor(id).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertShows(int id, String content, String author, String page) {
        assertEquals(content, text(id, R.id.essay_content));
        assertEquals(author, text(id, R.id.essay_author));
        assertEquals(page, text(id, R.id.page_indicator));
    }

    private void assertPlaceholder(int id) {
        // The placeholder is recognised by its content prefix together with a "0/0" page
        // indicator.
        assertTrue(text(id, R.id.essay_content).startsWith("暂无内容"));
        assertEquals("0/0", text(id, R.id.page_indicator));
    }

    @Test
    public void smallWidgetShowsFirstEssay() throws Exception {
        assertShows(place(PlazaSmallWidget.class), "first", "Ann", "1/2");
    }

    @Test
    public void largeWidgetShowsFirstEssay() throws Exception {
        assertShows(place(PlazaLargeWidget.class), "first", "Ann", "1/2");
    }

    @Test
    public void smallWidgetPages() throws Exception {
        int id = place(PlazaSmallWidget.class);
        tap(id, R.id.btn_next);
        assertShows(id, "second", "Bo", "2/2");
    }

    @Test
    public void largeWidgetPages() throws Exception {
        int id = place(PlazaLargeWidget.class);
        tap(id, R.id.btn_next);
        assertShows(id, "second", "Bo", "2/2");
    }

    @Test
    public void pagingWrapsAtBothEndsAndStaysWithNothingCached() throws Exception {
        for (Class<? extends AppWidgetProvider> widget : BOTH) {
            // The body is reset each round because the second loop below leaves it set to an empty
            // list.
            body = TWO;
            int id = place(widget);
            // From page 1 of 2, prev wraps to 2/2 and the next tap wraps back to 1/2.
            tap(id, R.id.btn_prev);
            assertEquals("2/2", text(id, R.id.page_indicator));
            tap(id, R.id.btn_next);
            assertEquals("1/2", text(id, R.id.page_indicator));
        }
        // These preference names match the widget class names; clearing them removes what the
        // first loop stored, so the empty list is not masked by the earlier essays.
        context.getSharedPreferences("PlazaSmallWidget", Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences("PlazaLargeWidget", Context.MODE_PRIVATE).edit().clear().commit();
        for (Class<? extends AppWidgetProvider> widget : BOTH) {
            body = "[]";
            int id = place(widget);
            tap(id, R.id.btn_next);
            // With an empty list, next and prev must leave the placeholder in place.
            tap(id, R.id.btn_prev);
            assertPlaceholder(id);
            body = TWO;
            assertEquals("1/2", text(place(widget), R.id.page_indicator));
        }
    }

    @Test
    public void failedFetchKeepsCacheOrShowsPlaceholder() throws Exception {
        for (Class<? extends AppWidgetProvider> widget : BOTH) {
            // Nothing is stored yet in this test, so a 500 response leaves only the placeholder;
            // after one successful fetch, a later 500 still shows essay 1 of 2.
            status = 500;
            assertPlaceholder(place(widget));
            status = 200;
            place(widget);
            status = 500;
            assertShows(place(widget), "first", "Ann", "1/2");
        }
        // With the server stopped the connection itself fails, and both widget classes must still
        // show what they stored earlier.
        server.stop(0);
        assertShows(place(PlazaSmallWidget.class), "first", "Ann", "1/2");
        assertShows(place(PlazaLargeWidget.class), "first", "Ann", "1/2");
    }

    @Test
    public void shorterListStartsAgainAtItsFirstEssay() throws Exception {
        for (Class<? extends AppWidgetProvider> widget : BOTH) {
            body = TWO;
            // Moves to page 2 of 2 first; a refetch returning a single essay must reset to 1/1
            // instead of staying on page 2.
            tap(place(widget), R.id.btn_next);
            body = "[{\"id\":\"1\",\"content\":\"only\",\"user\":{\"displayName\":\"Ann\"}}]";
            assertShows(place(widget), "only", "Ann", "1/1");
        }
    }

    @Test
    public void authorFallsBackAndLineBreaksBecomeNewlines() throws Exception {
        // The JSON escapes produce real CR LF and CR characters; together with `<br>` all must
        // become "\n". Author fallbacks: `username` only gives "bob", while an empty or missing
        // user gives the anonymous label.
        body = "[{\"id\":\"1\",\"content\":\"a<br>b\\r\\nc\\rd\",\"user\":{\"username\":\"bob\"}},"
                + "{\"id\":\"2\",\"content\":\"e\",\"user\":{}},{\"id\":\"3\",\"content\":\"f\"}]";
        for (Class<? extends AppWidgetProvider> widget : BOTH) {
            int id = place(widget);
            assertShows(id, "a\nb\nc\nd", "bob", "1/3");
            tap(id, R.id.btn_next);
            assertShows(id, "e", "匿名用户", "2/3");
            tap(id, R.id.btn_next);
            assertShows(id, "f", "匿名用户", "3/3");
        }
    }

    @Test
    public void keepsAtMostEightAndSendsKeyOnlyWhenSet() throws Exception {
        StringBuilder ten = new StringBuilder("[");
        for (int i = 1; i <= 10; i++) {
            // Ten essays without a user, with content c1 to c10.
            ten.append(i > 1 ? "," : "").append("{\"id\":\"").append(i).append("\",\"content\":\"c").append(i).append("\"}");
        }
        body = ten.append("]").toString();
        for (Class<? extends AppWidgetProvider> widget : BOTH) {
            // An empty key must send no Authorization header; the server returns ten essays, but
            // the widget shows 1/8 and requests exactly "pageSize=8".
            metaData().putString("PLAZA_API_KEY", "");
            assertEquals("1/8", text(place(widget), R.id.page_indicator));
            assertEquals("pageSize=8", query);
            assertNull(authorization);
            // A non-empty key is sent as "Bearer k1" on the next fetch.
            metaData().putString("PLAZA_API_KEY", "k1");
            place(widget);
            assertEquals("Bearer k1", authorization);
        }
    }

    @Test
    public void systemFontScaleSetsEachWidgetsMaxLines() throws Exception {
        // The expected maxLines per scale: for example, at 1.3 the small widget shows 3 lines and
        // the large one 7. Both stop shrinking at 1.7 (small at 2, large at 5), so 3.0 gives the
        // same values.
        float[] scales = {0.85f, 1.0f, 1.3f, 1.5f, 1.7f, 3.0f};
        int[] small = {4, 4, 3, 3, 2, 2};
        int[] large = {9, 8, 7, 6, 5, 5};
        for (int i = 0; i < scales.length; i++) {
            // Set before placing, since the assertions read maxLines from the views drawn at
            // placement.
            RuntimeEnvironment.setFontScale(scales[i]);
            assertEquals("small at " + scales[i], small[i], maxLines(place(PlazaSmallWidget.class)));
            assertEquals("large at " + scales[i], large[i], maxLines(place(PlazaLargeWidget.class)));
        }
    }

    private int maxLines(int id) {
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.essay_content)).getMaxLines();
    }
}
