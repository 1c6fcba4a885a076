/*
 * Places one small and one large plaza widget on Robolectric's widget host, waits until both have
 * drawn a page indicator, then clicks next, next and prev on each and prints the indicator, author
 * and content after every step. The `home` field is set at the start of `run` and is read by
 * `show` and `text`, so neither may be called before it is assigned.
 */
package ink.essay.app;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import ink.essay.app.widget.PlazaLargeWidget;
import ink.essay.app.widget.PlazaSmallWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen's part, with Robolectric as the host: places one small and one large plaza
 * widget, waits for their fetches from the API that the manifest names, then taps next, next and
 * prev on each, printing what each widget shows. Run it with {@code mvn -q test -Dtest=HomeScreenExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenExample {

    /**
     * Assigned in `run` before the first `text` or `show` call; both helpers read widget views
     * through it.
     */
    private ShadowAppWidgetManager home;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Reads the PLAZA_API_URL entry of the application's manifest meta-data, so the output
        // records which API the widgets fetch from.
        System.out.println("Plaza API: " + context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("PLAZA_API_URL"));
        home = shadowOf(AppWidgetManager.getInstance(context));
        int small = home.createWidget(PlazaSmallWidget.class, R.layout.plaza_small_widget_layout);
        int large = home.createWidget(PlazaLargeWidget.class, R.layout.plaza_large_widget_layout);
        // Polls every 50 ms for up to 400 rounds (about 20 s), treating an empty page indicator as
        // not yet drawn; on timeout it goes on and prints whatever is shown.
        for (int i = 0; i < 400 && (text(small, R.id.page_indicator).isEmpty()
                || text(large, R.id.page_indicator).isEmpty()); i++) {
            Thread.sleep(50);
        }
        show("placed", small, large);
        for (int button : new int[] {R.id.btn_next, R.id.btn_next, R.id.btn_prev}) {
            home.getViewFor(small).findViewById(button).performClick();
            home.getViewFor(large).findViewById(button).performClick();
            // Runs the main-looper tasks the two clicks queued, so the lines printed next reflect
            // the taps.
            shadowOf(Looper.getMainLooper()).idle();
            // Only next and prev are tapped, so any other id is labelled prev; the sequence prints
            // "next", "next", "prev".
            show(button == R.id.btn_next ? "next" : "prev", small, large);
        }
    }

    private void show(String step, int small, int large) {
        for (int id : new int[] {small, large}) {
            // Prints one line per widget, for example "[next] small 2/2 | Bo | line one / line
            // two"; content newlines become " / " to keep each widget on a single line.
            System.out.println(String.format("[%s] %s %s | %s | %s", step, id == small ? "small" : "large",
                    text(id, R.id.page_indicator), text(id, R.id.essay_author),
                    text(id, R.id.essay_content).replace("\n", " / ")));
        }
    }

    private String text(int id, int viewId) {
        // Assumes every id looked up is a TextView in the widget's layout; otherwise the cast
        // throws ClassCastException.
        return ((TextView) home.getViewFor(id).findViewById(viewId)).getText().toString();
    }
}
