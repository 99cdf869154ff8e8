/*
 * Copies a JSON array's objects into a list, sorts them by the string value of one key, and
 * returns a new array. sortDesc and sortAesc differ only in the direction flag they pass to sort.
 */
package kr.soltadex.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Sorting of JSON object arrays by the text of one key (missing values sort lowest).
 */
public class JSONArraySortUtil {

    /**
     * Descending reverses the whole comparator, so objects without the key come last.
     */
    public static JSONArray sortDesc(JSONArray array, String key) {
        return sort(array, key, true);
    }

    public static JSONArray sortAesc(JSONArray array, String key) {
        return sort(array, key, false);
    }

    /**
     * The input array is not changed; the result is a new array holding the same objects.
     */
    private static JSONArray sort(JSONArray array, String key, boolean desc) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            list.add(array.getJSONObject(i));
        }
        // Values are compared as text, so numbers sort by their characters: ascending puts "10"
        // before "9".
        Comparator<JSONObject> order = Comparator.comparing(o -> o.getString(key),
                Comparator.nullsFirst(Comparator.<String>naturalOrder()));
        // List.sort is stable, so objects with equal values keep their input order in both
        // directions.
        list.sort(desc ? order.reversed() : order);
        JSONArray sorted = new JSONArray();
        sorted.addAll(list);
        return sorted;
    }
}
