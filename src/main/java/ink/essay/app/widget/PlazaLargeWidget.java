/*
 * Home-screen widget that pages through up to eight essays from a remote JSON endpoint, one essay
 * per page with its author and an "n/total" indicator. A system update calls fetchDataAndUpdate,
 * which downloads on a background thread, caches the list as JSON in SharedPreferences and then
 * redraws. The prev and next buttons send broadcasts back to onReceive, which moves a stored page
 * index and redraws every instance from the cache without touching the network. The cached essays,
 * the page index and the last-update time all sit in one preferences file shared by every
 * instance. The content's line limit follows the system font scale, stepped up one level.
 */
package ink.essay.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RemoteViews;

import ink.essay.app.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plaza Large Widget Provider - 广场大号小组件
 * 支持上下翻页，每页一篇广场文章，包含作者信息
 * 最多8篇文章
 */
public class PlazaLargeWidget extends AppWidgetProvider {

    /**
     * Preferences file read and written by every instance under the same keys, so the cache and
     * page index belong to the app rather than to one widget.
     */
    private static final String PREFS_NAME = "PlazaLargeWidget";
    private static final String PREF_INDEX = "current_index";
    private static final String PREF_LAST_UPDATE = "last_update";
    private static final String PREF_ESSAYS = "essays_data";
    /**
     * Caps both the page size asked of the server and the number of array items parsed from a
     * response.
     */
    private static final int MAX_ITEMS = 8;
    /**
     * Ascending scale steps; the order matters because bumpToNextFontScale takes the first step
     * not below the current scale.
     */
    private static final float[] FONT_SCALE_LEVELS = new float[]{0.85f, 1.0f, 1.15f, 1.3f, 1.5f, 1.7f, 2.0f};
    /**
     * Custom actions; they reach this provider because the intents built in updateAppWidget name
     * this class explicitly.
     */
    private static final String ACTION_PREV = "ink.essay.app.PLAZA_LARGE_PREV";
    private static final String ACTION_NEXT = "ink.essay.app.PLAZA_LARGE_NEXT";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id starts its own fetch thread, so three instances make three downloads, each
        // overwriting the same shared cache.
        for (int appWidgetId : appWidgetIds) {
            fetchDataAndUpdate(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class handles standard widget broadcasts such as updates, which lead to
        // onUpdate; only the two custom actions are acted on below.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (action != null) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Every instance is redrawn, because the index they show is shared.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, PlazaLargeWidget.class));

            // Paging reads only the cache and makes no network request; any other action does
            // nothing further here.
            switch (action) {
                case ACTION_PREV:
                    navigatePrev(context);
                    if (appWidgetIds != null) {
                        for (int widgetId : appWidgetIds) {
                            updateAppWidget(context, appWidgetManager, widgetId);
                        }
                    }
                    break;
                case ACTION_NEXT:
                    navigateNext(context);
                    if (appWidgetIds != null) {
                        for (int widgetId : appWidgetIds) {
                            updateAppWidget(context, appWidgetManager, widgetId);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Rebuilds the whole view from cached data on each call, so text, line limit and both button
     * intents are set again every time, whether after a fetch or after paging.
     */
    private static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.plaza_large_widget_layout);

        // 加载文章数据
        List<EssayItem> essays = loadEssays(context);
        int currentIndex = getCurrentIndex(context);

        // The page index is stored apart from the essay list; saveEssays resets it when a shorter
        // list is saved. With nothing cached, or an index still past the end, the placeholder and
        // "0/0" show.
        if (!essays.isEmpty() && currentIndex < essays.size()) {
            EssayItem currentEssay = essays.get(currentIndex);
            views.setTextViewText(R.id.essay_content, currentEssay.content);
            views.setTextViewText(R.id.essay_author, currentEssay.user.displayName);
            views.setTextViewText(R.id.page_indicator, (currentIndex + 1) + "/" + essays.size());
        } else {
            views.setTextViewText(R.id.essay_content, "暂无内容\n\n请点击右上角刷新按钮\n加载时光广场文章");
            views.setTextViewText(R.id.essay_author, "Notes.example");
            views.setTextViewText(R.id.page_indicator, "0/0");
        }

        // 应用系统字体缩放
        applyScaledTextSizes(context, views, appWidgetId);

        // 设置上一页按钮点击事件
        Intent prevIntent = new Intent(context, PlazaLargeWidget.class);
        prevIntent.setAction(ACTION_PREV);
        prevIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
        // Request codes differ per instance and per button, e.g. widget 7 gets 71 here and 72 for
        // next; extras are ignored when matching PendingIntents, so an equal code would let
        // FLAG_UPDATE_CURRENT overwrite another instance's extras.
        PendingIntent prevPendingIntent = PendingIntent.getBroadcast(context, appWidgetId * 10 + 1, prevIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btn_prev, prevPendingIntent);

        // 设置下一页按钮点击事件
        Intent nextIntent = new Intent(context, PlazaLargeWidget.class);
        nextIntent.setAction(ACTION_NEXT);
        nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, appWidgetId * 10 + 2, nextIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btn_next, nextPendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private void fetchDataAndUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The download runs on its own thread because network access on the main thread, where
        // broadcasts are delivered, throws.
        new Thread(() -> {
            try {
                List<EssayItem> essays = fetchEssaysFromAPI(context);
                // An empty result from a failed request, a non-200 status or an empty array leaves
                // the old cache and timestamp untouched, so the previous essays stay on screen.
                if (!essays.isEmpty()) {
                    saveEssays(context, essays);
                    saveLastUpdateTime(context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Redraws even after a failure, so a first run with nothing cached still shows the
                // placeholder and live buttons.
                updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        }).start();
    }

    private List<EssayItem> fetchEssaysFromAPI(Context context) {
        List<EssayItem> essays = new ArrayList<>();
        HttpURLConnection conn = null;

        try {
            String apiUrl = getApiUrl(context);
            // With MAX_ITEMS at 8 the path becomes /essays?pageSize=8 appended to the configured
            // base.
            URL url = new URL(apiUrl + "/essays?pageSize=" + MAX_ITEMS);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json");

            String apiKey = getApiKey(context);
            // The header is sent only when the metadata yields a non-empty key.
            if (apiKey != null && !apiKey.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + apiKey);
            }
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);

            // Any other status returns the empty list without raising an error.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                StringBuilder response = new StringBuilder();
                // Lines are joined without separators; this loses only whitespace between JSON
                // tokens, since newlines inside JSON strings arrive escaped.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                }

                // The body must be a top-level array; a malformed body throws into the catch and
                // returns nothing, while a non-object element mid-array returns only the items
                // parsed before it.
                JSONArray jsonArray = new JSONArray(response.toString());
                int count = Math.min(jsonArray.length(), MAX_ITEMS);

                for (int i = 0; i < count; i++) {
                    JSONObject essay = jsonArray.getJSONObject(i);
                    String id = essay.optString("id", "");
                    String content = essay.optString("content", "");

                    JSONObject userObj = essay.optJSONObject("user");
                    String displayName = "匿名用户";
                    if (userObj != null) {
                        // Falls back from displayName to username to the anonymous label,
                        // depending on which keys are present and not null.
                        String username = userObj.isNull("username") ? "匿名用户" : userObj.optString("username");
                        displayName = userObj.isNull("displayName") ? username : userObj.optString("displayName");
                    }

                    // 处理换行符
                    content = content.replace("<br>", "\n").replace("\r\n", "\n").replace("\r", "\n");

                    essays.add(new EssayItem(id, content, new User(displayName)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return essays;
    }

    /**
     * Reads the base URL from manifest meta-data; an absent key gives the default, and a missing
     * meta-data bundle is null, so the resulting exception also lands on the default.
     */
    private String getApiUrl(Context context) {
        try {
            android.content.pm.ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), android.content.pm.PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            return metaData.getString("PLAZA_API_URL", "https://api.notes.example");
        } catch (Exception e) {
            return "https://api.notes.example";
        }
    }

    /**
     * An empty result means requests go out without an Authorization header.
     */
    private String getApiKey(Context context) {
        try {
            android.content.pm.ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), android.content.pm.PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            return metaData.getString("PLAZA_API_KEY", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns true when more than an hour has passed since the last successful save; with no save
     * yet the stored time is 0, so the answer is true.
     */
    private static boolean shouldRefreshData(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long lastUpdate = prefs.getLong(PREF_LAST_UPDATE, 0);
        long oneHour = 60 * 60 * 1000; // 1小时
        return System.currentTimeMillis() - lastUpdate > oneHour;
    }

    private static void saveLastUpdateTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putLong(PREF_LAST_UPDATE, System.currentTimeMillis()).apply();
    }

    /**
     * Only id, content and display name are stored, and each call replaces the whole cached list.
     */
    private static void saveEssays(Context context, List<EssayItem> essays) {
        try {
            JSONArray jsonArray = new JSONArray();
            for (EssayItem essay : essays) {
                JSONObject obj = new JSONObject();
                obj.put("id", essay.id);
                obj.put("content", essay.content);
                JSONObject userObj = new JSONObject();
                userObj.put("displayName", essay.user.displayName);
                obj.put("user", userObj);
                jsonArray.put(obj);
            }
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // apply updates the in-memory preferences at once, so the index check below and the
            // loadEssays in the following redraw already see this list.
            prefs.edit().putString(PREF_ESSAYS, jsonArray.toString()).apply();
            // A shorter list than before starts again at its first page.
            if (getCurrentIndex(context) >= essays.size()) {
                prefs.edit().putInt(PREF_INDEX, 0).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty list when nothing is cached, since the default is "[]", or when the stored
     * text cannot be parsed.
     */
    private static List<EssayItem> loadEssays(Context context) {
        List<EssayItem> essays = new ArrayList<>();
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String jsonData = prefs.getString(PREF_ESSAYS, "[]");
            JSONArray jsonArray = new JSONArray(jsonData);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                String id = obj.optString("id", "");
                String content = obj.optString("content", "");
                JSONObject userObj = obj.optJSONObject("user");
                String displayName = "匿名用户";
                if (userObj != null) {
                    // The fallback applies only when the cached entry lacks the key; saveEssays
                    // always writes one.
                    displayName = userObj.optString("displayName", "匿名用户");
                }
                essays.add(new EssayItem(id, content, new User(displayName)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return essays;
    }

    private static int getCurrentIndex(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(PREF_INDEX, 0);
    }

    private static void navigateNext(Context context) {
        List<EssayItem> essays = loadEssays(context);
        if (essays.isEmpty()) return;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // One index key is shared by every instance of this widget, so paging one changes the page
        // for all of them, and onReceive redraws them all.
        int currentIndex = prefs.getInt(PREF_INDEX, 0);
        // Wraps forward: with 8 essays, index 7 goes to 0.
        int nextIndex = (currentIndex + 1) % essays.size();
        prefs.edit().putInt(PREF_INDEX, nextIndex).apply();
    }

    private static void navigatePrev(Context context) {
        List<EssayItem> essays = loadEssays(context);
        if (essays.isEmpty()) return;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int currentIndex = prefs.getInt(PREF_INDEX, 0);
        // Adding the size first keeps the dividend non-negative, since Java's % keeps the
        // dividend's sign: (0 - 1 + 8) % 8 = 7.
        int prevIndex = (currentIndex - 1 + essays.size()) % essays.size();
        prefs.edit().putInt(PREF_INDEX, prevIndex).apply();
    }

    private static float getSystemFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale;
    }

    /**
     * Finds the first level at or above the scale and returns the next one up, capped at the last.
     * Examples: 1.0 matches index 1 and returns 1.15; 1.1 matches 1.15 and returns 1.3; 0.8
     * returns 1.0; 2.5 matches nothing, ends at index 6 and returns 2.0.
     */
    private static float bumpToNextFontScale(float currentScale) {
        int chosenIndex = 0;
        for (int i = 0; i < FONT_SCALE_LEVELS.length; i++) {
            if (currentScale <= FONT_SCALE_LEVELS[i]) {
                chosenIndex = i;
                break;
            }
            chosenIndex = i;
        }
        int bumpedIndex = Math.min(chosenIndex + 1, FONT_SCALE_LEVELS.length - 1);
        return FONT_SCALE_LEVELS[bumpedIndex];
    }

    private static void applyScaledTextSizes(Context context, RemoteViews views, int appWidgetId) {
        float scale = bumpToNextFontScale(getSystemFontScale(context));

        // 根据字体缩放计算最大行数
        int maxLines;
        // The bumped scale sets the limit, e.g. a system scale of 1.0 becomes 1.15 and gives 8
        // lines, 1.3 gives 8, 1.5 gives 7, 1.7 gives 6 and 2.0 gives 5.
        if (scale > 2.05f) {
            maxLines = 4;
        } else if (scale >= 1.8f) {
            maxLines = 5;
        } else if (scale >= 1.6f) {
            maxLines = 6;
        } else if (scale >= 1.35f) {
            maxLines = 7;
        } else if (scale >= 1.15f) {
            maxLines = 8;
        } else if (scale >= 1.0f) {
            maxLines = 9;
        } else {
            maxLines = 10;
        }

        // RemoteViews calls setMaxLines on the content view by name; only the line count changes
        // here, not the text size.
        views.setInt(R.id.essay_content, "setMaxLines", maxLines);
    }

    // Helper classes
    static class EssayItem {
        /**
         * After a fetch, content already has its line breaks normalized to "\n", and the same text
         * is what the cache stores.
         */
        String id;
        String content;
        User user;

        EssayItem(String id, String content, User user) {
            this.id = id;
            this.content = content;
            this.user = user;
        }
    }

    /**
     * Carries only the resolved display name; fetching picks it from displayName, username or the
     * anonymous label.
     */
    static class User {
        String displayName;

        User(String displayName) {
            this.displayName = displayName;
        }
    }
}
