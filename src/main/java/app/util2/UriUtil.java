/*
 * Helpers for query parameters and path segments. appendOrReplaceParam appends a parameter when
 * the key is absent and otherwise calls replaceQueryParam, which rebuilds the whole query with
 * every value of that key replaced. appendParamToUrl applies the same logic to a string, and
 * getLastPathSegment returns the text after the last "/".
 */
package app.util2;

import android.net.Uri;
import android.text.TextUtils;

import app.util.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class UriUtil {

    /**
     * @param uri   待添加参数的 uri
     * @param key   键
     * @param value 值
     * @return 如果存在 key 则替换；否则在末尾添加键值对
     */
    public static Uri appendOrReplaceParam(Uri uri, String key, String value) {
        if (uri == null || TextUtils.isEmpty(key))
            return uri;

        // getQueryParameter returns null only when the key is absent; a present but empty value
        // such as "a=" comes back as "" and therefore goes down the replace branch.
        String dest = uri.getQueryParameter(key);
        if (dest == null) {
            return uri.buildUpon().appendQueryParameter(key, value).build();
        } else {
            return replaceQueryParam(uri, key, value);
        }
    }

    /**
     * 给 Url 添加参数
     *
     * @param url   待添加参数的 url
     * @param key   参数 key
     * @param value 参数值
     * @return 添加或替换参数后的 url；url 或 key 为空时原样返回
     */
    public static String appendParamToUrl(String url, String key, String value) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(key))
            return url;

        String result = null;
        Uri uri = Uri.parse(url);
        uri = appendOrReplaceParam(uri, key, value);
        if (uri != null)
            result = uri.toString();
        return result;
    }

    /**
     * Examples: "a/b/c.png" gives "c.png", "dir/" gives "", and "name" with no slash is returned
     * as is; null or empty input gives "".
     */
    public static String getLastPathSegment(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        String val;
        try {
            final String delimiter = "/";
            int index = path.lastIndexOf(delimiter);
            if (index == -1) {
                return path;
            }
            val = path.substring(index + delimiter.length());
            Logger.info("TAG_UriUtils", "getLastSeparatorValue " + val);
            return val;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    // 用给定的参数表重建 uri 的查询部分
    private static Uri rebuildQuery(Uri uri, Map<String, List<String>> queryMap) {
        // Clears the query and appends it again in the map's iteration order, with each name's
        // values kept in list order. Values are re-encoded on append, because getQueryParameters
        // returns them decoded.
        Uri.Builder builder = uri.buildUpon();
        builder.clearQuery();
        for (Map.Entry<String, List<String>> entry : queryMap.entrySet()) {
            String name = entry.getKey();
            for (String value : entry.getValue()) {
                builder.appendQueryParameter(name, value);
            }
        }
        return builder.build();
    }

    public static Uri replaceQueryParam(Uri uri, String name, String newValue) {
        if (uri == null || name == null) {
            return uri;
        }

        Set<String> names = uri.getQueryParameterNames();
        if (names == null || names.size() == 0) {
            return uri;
        }
        // A LinkedHashMap keeps names in the order they were iterated. Repeated names end up
        // grouped, so "a=1&b=2&a=3" comes back as "a=1&a=3&b=2".
        Map<String, List<String>> queryMap = new LinkedHashMap<>(names.size());
        for (String key : names) {
            List<String> vals = uri.getQueryParameters(key);
            if (vals == null || vals.size() == 0) {
                continue;
            }
            // Every occurrence of the name is replaced and the count is kept: "a=1&a=2&b=3" with a
            // set to 9 becomes "a=9&a=9&b=3".
            if (TextUtils.equals(name, key)) {
                List<String> replaced = new ArrayList<>(vals.size());
                for (int i = 0; i < vals.size(); ++i) {
                    replaced.add(newValue);
                }
                vals = replaced;
            }
            queryMap.put(key, vals);
        }
        return rebuildQuery(uri, queryMap);
    }
}
