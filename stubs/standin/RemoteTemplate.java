// Shared by the stand-ins for Firebase Remote Config, AppGallery Connect Remote Configuration and
// Adjust: reads what a URL property points at (a file or a loopback server), the remote config
// template's entries, and the <defaultsMap><entry><key/><value/></entry></defaultsMap> defaults file;
// keeps the values a remote config stand-in activated in the app's files, in the template's form.
package standin;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class RemoteTemplate {

    private RemoteTemplate() {
    }

    public static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The template {"entries":{key:value}} at the URL, as strings; none when it has no entries. */
    public static Map<String, String> fetchEntries(String url) throws Exception {
        return entries(new JSONObject(read(url)));
    }

    public static Map<String, String> entries(JSONObject template) {
        JSONObject entries = template.optJSONObject("entries");
        Map<String, String> fetched = new HashMap<>();
        if (entries != null) {
            Iterator<String> keys = entries.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                fetched.put(key, entries.optString(key));
            }
        }
        return fetched;
    }

    /** Keeps activated values in the app's files as a template, with the time they were fetched. */
    public static void keep(Context context, String fileName, Map<String, String> entries, long fetchTime) {
        try {
            JSONObject kept = new JSONObject().put("entries", new JSONObject(entries)).put("fetch_time", fetchTime);
            Files.write(new File(context.getFilesDir(), fileName).toPath(), kept.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // not kept: the next start begins with the defaults
        }
    }

    /** What keep left in the app's files, null when nothing was kept. */
    public static JSONObject kept(Context context, String fileName) {
        try {
            byte[] bytes = Files.readAllBytes(new File(context.getFilesDir(), fileName).toPath());
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    public static Map<String, String> parseDefaults(Context context, int resourceId) throws Exception {
        Map<String, String> map = new HashMap<>();
        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        map.put(key, value != null ? value : "");
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        }
        return map;
    }
}
