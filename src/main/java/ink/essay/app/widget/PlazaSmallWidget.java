/*
 * Shows one cached essay at a time in a home-screen widget, with previous and next buttons that
 * page through the list. onUpdate starts a background thread per widget that fetches up to eight
 * essays over HTTP, stores them as JSON in shared preferences and then redraws that widget. All
 * instances share one preference file, so they see the same list and the same current index.
 * Button taps arrive as broadcasts in onReceive, which moves that index with wrap-around and
 * redraws every instance. Each redraw reads the cache, fills the text views, limits content lines
 * by font scale and rebinds the two buttons.
 */
package ink.essay.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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

public class PlazaSmallWidget extends AppWidgetProvider {
    
    /**
     * One preference file holds the cached list, the current index and the fetch time for every
     * instance of this widget, which is why navigation is global rather than per widget.
     */
    private static final String PREFS_NAME = "PlazaSmallWidget";
    private static final String PREF_ESSAYS = "essays_data";
    private static final String PREF_INDEX = "current_index";
    private static final String PREF_LAST_UPDATE = "last_update";
    /**
     * Caps both the pageSize sent to the server and the number of array entries parsed, in case
     * the server returns more than asked.
     */
    private static final int MAX_ITEMS = 8;
    /**
     * Custom broadcast actions; onReceive matches them in its switch, and the PendingIntents built
     * in updateAppWidget target this class explicitly.
     */
    private static final String ACTION_PREV = "ink.essay.app.PLAZA_SMALL_PREV";
    private static final String ACTION_NEXT = "ink.essay.app.PLAZA_SMALL_NEXT";
    /**
     * Must stay in ascending order, since bumpToNextFontScale takes the first level not below the
     * system scale.
     */
    private static final float[] FONT_SCALE_LEVELS = new float[] {0.85f, 1.0f, 1.15f, 1.3f, 1.5f, 1.7f, 2.0f};
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id gets its own thread and its own fetch, so several instances updating at once
        // each download the list and overwrite the same cache.
        for (int appWidgetId : appWidgetIds) {
            fetchDataAndUpdate(context, appWidgetManager, appWidgetId);
        }
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class turns standard widget broadcasts such as APPWIDGET_UPDATE into onUpdate
        // calls, so it runs before the custom actions are checked; other actions fall through the
        // switch untouched.
        super.onReceive(context, intent);
        
        String action = intent.getAction();
        if (action != null) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // All ids of this provider, not just the one placed in the intent's extras.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, PlazaSmallWidget.class));
            
            switch (action) {
                case ACTION_PREV:
                    navigatePrev(context);
                    // Every instance is redrawn, because the index they show is shared.
                    if (appWidgetIds != null) {
                        for (int appWidgetId : appWidgetIds) {
                            updateAppWidget(context, appWidgetManager, appWidgetId);
                        }
                    }
                    break;
                case ACTION_NEXT:
                    navigateNext(context);
                    if (appWidgetIds != null) {
                        for (int appWidgetId : appWidgetIds) {
                            updateAppWidget(context, appWidgetManager, appWidgetId);
                        }
                    }
                    break;
            }
        }
    }
    
    /**
     * Static and called both from the main thread in onReceive and from the fetch thread, so it
     * reads only the preference cache and never the network.
     */
    private static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId) {
        
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.plaza_small_widget_layout);
        
        List<EssayItem> essays = loadEssays(context);
        int currentIndex = getCurrentIndex(context);
        
        // saveEssays resets an index past the end of a shorter list, so the placeholder shows only
        // when nothing is cached, and a stale index never throws.
        if (essays.isEmpty() || currentIndex >= essays.size()) {
            views.setTextViewText(R.id.essay_content, "暂无内容\n请刷新以加载时光广场文章");
            views.setTextViewText(R.id.essay_author, "Sample.example");
            views.setTextViewText(R.id.page_indicator, "0/0");
        } else {
            EssayItem essay = essays.get(currentIndex);
            views.setTextViewText(R.id.essay_content, essay.content);
            views.setTextViewText(R.id.essay_author, essay.user.displayName);
            // Shown one-based: index 2 of a five-item list reads 3/5.
            views.setTextViewText(R.id.page_indicator, (currentIndex + 1) + "/" + essays.size());
        }

        // Must run before the views are pushed at the end, since RemoteViews changes take effect
        // only when sent to the manager.
        applyScaledTextSizes(context, views, appWidgetId);
        
        Intent prevIntent = new Intent(context, PlazaSmallWidget.class);
        prevIntent.setAction(ACTION_PREV);
        prevIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
        // Request codes are appWidgetId * 10 + 1 and + 2, e.g. widget 7 gets 71 and 72.
        // PendingIntents whose Intents differ only in extras are treated as the same one, so
        // without distinct codes FLAG_UPDATE_CURRENT would overwrite another widget's ids extra.
        PendingIntent prevPendingIntent = PendingIntent.getBroadcast(context, appWidgetId * 10 + 1, prevIntent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btn_prev, prevPendingIntent);
        
        Intent nextIntent = new Intent(context, PlazaSmallWidget.class);
        nextIntent.setAction(ACTION_NEXT);
        nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, appWidgetId * 10 + 2, nextIntent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btn_next, nextPendingIntent);
        
        // Replaces the widget's whole view set, so the text, line limit and both click bindings
        // are resent on every redraw.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
    
    private void fetchDataAndUpdate(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId) {
        // Network I/O runs off the main thread; Android throws NetworkOnMainThreadException for it
        // there, and a receiver's onUpdate runs on the main thread.
        new Thread(() -> {
            try {
                List<EssayItem> essays = fetchEssaysFromAPI(context);
                // An empty result, whether from a failed request or an empty array, keeps the
                // previous cache and fetch time.
                if (!essays.isEmpty()) {
                    saveEssays(context, essays);
                    saveLastUpdateTime(context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs even after a failure, so the widget is redrawn from whatever is cached, or
                // with the placeholder.
                updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        }).start();
    }
    
    /**
     * Returns up to MAX_ITEMS essays, or an empty list on a non-200 status, a timeout or a body
     * that is not a JSON array; errors are printed, not thrown.
     */
    private List<EssayItem> fetchEssaysFromAPI(Context context) {
        List<EssayItem> essays = new ArrayList<>();
        HttpURLConnection connection = null;
        
        try {
            String apiUrl = getApiUrl(context);
            URL url = new URL(apiUrl + "/essays?pageSize=" + MAX_ITEMS);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json");
            
            String apiKey = getApiKey(context);
            // An empty key from getApiKey sends the request without an Authorization header.
            if (apiKey != null && !apiKey.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + apiKey);
            }
            
            // Timeouts are in milliseconds, so connecting and reading each wait at most 15
            // seconds.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                StringBuilder response = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine drops line terminators; the JSON still parses, since newlines
                        // inside JSON strings arrive escaped.
                        response.append(line);
                    }
                }
                
                // The body must be a top-level array; an object wrapping the list throws here and
                // yields an empty result.
                JSONArray essaysArray = new JSONArray(response.toString());
                int count = Math.min(essaysArray.length(), MAX_ITEMS);
                System.out.println("PlazaSmallWidget: count: " + count);
                
                for (int i = 0; i < count; i++) {
                    JSONObject essayObj = essaysArray.getJSONObject(i);
                    String id = essayObj.optString("id", "");
                    String content = essayObj.optString("content", "");
                    
                    JSONObject userObj = essayObj.optJSONObject("user");
                    String displayName = "匿名用户";
                    if (userObj != null) {
                        // Falls back from displayName to username to the anonymous label when a key
                        // is missing or null. Only displayName is persisted, so loadEssays reads just
                        // that key.
                        String username = userObj.isNull("username") ? "匿名用户" : userObj.optString("username");
                        displayName = userObj.isNull("displayName") ? username : userObj.optString("displayName");
                    }

                    // 处理换行符，确保所有换行方式都能正确渲染
                    content = content.replace("<br>", "\n");
                    // CRLF is folded before lone CR, so "a\r\nb" becomes "a\nb" with one line
                    // break, not two.
                    content = content.replace("\r\n", "\n");
                    content = content.replace("\r", "\n");

                    essays.add(new EssayItem(id, content, new User(displayName)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        
        return essays;
    }
    
    /**
     * Reads the base URL from the application's manifest meta-data; when there is no meta-data,
     * metaData is null and the resulting exception falls back to the same default as a missing
     * key.
     */
    private String getApiUrl(Context context) {
        try {
            android.content.pm.ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            return metaData.getString("PLAZA_API_URL", "https://api.sample.example");
        } catch (Exception e) {
            return "https://api.sample.example";
        }
    }
    
    /**
     * Same lookup as getApiUrl, with an empty string meaning no key.
     */
    private String getApiKey(Context context) {
        try {
            android.content.pm.ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            return metaData.getString("PLAZA_API_KEY", "");
        } catch (Exception e) {
            return "";
        }
    }
    
    /**
     * True when more than one hour, 3,600,000 ms, has passed since the last successful save; with
     * no saved time the default 0 makes it true.
     */
    private static boolean shouldRefreshData(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long lastUpdate = prefs.getLong(PREF_LAST_UPDATE, 0);
        long currentTime = System.currentTimeMillis();
        return (currentTime - lastUpdate) > 60 * 60 * 1000;
    }
    
    private static void saveLastUpdateTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putLong(PREF_LAST_UPDATE, System.currentTimeMillis()).apply();
    }
    
    /**
     * Persists only id, content and displayName, the fields loadEssays reads back.
     */
    private static void saveEssays(Context context, List<EssayItem> essays) {
        try {
            JSONArray array = new JSONArray();
            for (EssayItem essay : essays) {
                JSONObject obj = new JSONObject();
                obj.put("id", essay.id);
                obj.put("content", essay.content);
                JSONObject userObj = new JSONObject();
                userObj.put("displayName", essay.user.displayName);
                obj.put("user", userObj);
                array.put(obj);
            }
            
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putString(PREF_ESSAYS, array.toString()).apply();
            // A shorter list than before starts again at its first item.
            if (getCurrentIndex(context) >= essays.size()) {
                // For example, index 6 against a new five-item list becomes 0, while index 3 is
                // kept and may now point at a different essay.
                prefs.edit().putInt(PREF_INDEX, 0).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Rebuilds the list from the cached JSON; with nothing cached the default "[]" gives an empty
     * list, and a parse failure returns the items read before it, possibly none.
     */
    private static List<EssayItem> loadEssays(Context context) {
        List<EssayItem> essays = new ArrayList<>();
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String json = prefs.getString(PREF_ESSAYS, "[]");
            JSONArray array = new JSONArray(json);
            
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String id = obj.optString("id", "");
                String content = obj.optString("content", "");
                JSONObject userObj = obj.optJSONObject("user");
                String displayName = "匿名用户";
                if (userObj != null) {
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
    
    /**
     * Wraps forward: with eight items, index 7 becomes 0. Nothing changes when the cache is empty.
     */
    private static void navigateNext(Context context) {
        List<EssayItem> essays = loadEssays(context);
        if (essays.isEmpty()) return;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int currentIndex = prefs.getInt(PREF_INDEX, 0);
        int newIndex = (currentIndex + 1) % essays.size();
        prefs.edit().putInt(PREF_INDEX, newIndex).apply();
    }
    
    private static void navigatePrev(Context context) {
        List<EssayItem> essays = loadEssays(context);
        if (essays.isEmpty()) return;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int currentIndex = prefs.getInt(PREF_INDEX, 0);
        // Adding the size before the modulo keeps the result non-negative, since Java's % keeps
        // the sign: index 0 of eight becomes (0 - 1 + 8) % 8 = 7 instead of -1.
        int newIndex = (currentIndex - 1 + essays.size()) % essays.size();
        prefs.edit().putInt(PREF_INDEX, newIndex).apply();
    }
    
    /**
     * Plain holder for one essay, whether freshly fetched or read back from the cache.
     */
    static class EssayItem {
        String id;
        String content;
        User user;
        
        EssayItem(String id, String content, User user) {
            this.id = id;
            this.content = content;
            this.user = user;
        }
    }
    
    static class User {
        String displayName;
        
        User(String displayName) {
            this.displayName = displayName;
        }
    }

    private static float getSystemFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale;
    }

    /**
     * Returns the level one step above the first level at or above current, capped at the top.
     * Example: 1.0 matches index 1 and yields 1.15; 1.4 matches 1.5 at index 4 and yields 1.7; 2.5
     * matches none, stays at index 6 and yields 2.0.
     */
    private static float bumpToNextFontScale(float current) {
        // Scales above the largest level fall back to the largest level
        int idx = FONT_SCALE_LEVELS.length - 1;
        for (int i = 0; i < FONT_SCALE_LEVELS.length; i++) {
            if (current <= FONT_SCALE_LEVELS[i]) {
                idx = i;
                break;
            }
        }
        idx = Math.min(idx + 1, FONT_SCALE_LEVELS.length - 1);
        return FONT_SCALE_LEVELS[idx];
    }

    private static void applyScaledTextSizes(Context context, RemoteViews views, int appWidgetId) {
        float systemScale = getSystemFontScale(context);
        float scale = bumpToNextFontScale(systemScale);

        // Larger bumped scales show fewer content lines: 1.0 through 1.3 keep 4, 1.5 and 1.7 give
        // 3, and 2.0 gives 2.
        int maxLines = 4;
        if (scale >= 2.05f) { 
            maxLines = 1; 
        } else if (scale >= 1.8f) {
            maxLines = 2;
        } else if (scale >= 1.5f) {
            maxLines = 3;
        }

        // RemoteViews invokes setMaxLines by name on the content TextView in the widget host's
        // process, passing the int.
        views.setInt(R.id.essay_content, "setMaxLines", maxLines);
    }

}
