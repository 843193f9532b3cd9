package om.example.hxjblinklibrary.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Helpers for converting '|'-separated values wrapped in braces into JSON.
 */
public class PipeUtils {

    /**
     * Default key order for the values passed to {@link #buildJson(String, String[])}.
     */
    public static final String[] fieldNames = new String[]{"ver", "mac", "deviceType", "initTag", "flag", "dnaAes128Key","authorizedRoot","authorizedUser", "authorizedTempUser"};

    /**
     * Converts "{v0|v1|...}" into a JSON object that maps keyText[i] to the i-th value:
     * "{a|b}"  ->  "{"key0":"a","key1":"b"}"
     * Keys without a matching value get "".
     *
     * Return values:
     * "" : Input data format error; it has not been able to be converted to valid data.
     * others: Returns valid JSON.
     */
    public static String buildJson(String text, String[] keyText) {
        String provJson = "";
        JsonObject keyJson = new JsonObject();
        if (TextUtils.isEmpty(text)) {
             return provJson;
        }
        // Passing this check leaves at least two characters, so stripBraces cannot fail; "{}"
        // strips to "" and is rejected below.
        if (text.startsWith("{") && text.endsWith("}")) {
            text = stripBraces(text);
        } else {
            return provJson;
        }
        if (TextUtils.isEmpty(text))
            return provJson;
        // More values than keys is rejected rather than truncated, while fewer values are padded
        // with "".
        if (countParts(text) > keyText.length)
            return provJson;
        for (int i = 0; i < keyText.length; i++) {
            String str = getPart(text, i);
            keyJson.addProperty(keyText[i], str);
         }
        provJson = keyJson.toString();
        return provJson;
    }

    /**
     * Parses JSON into an instance of the given class; returns null for empty input.
     */
    public static <T> T fromJson2(String json, Class<T> clazz) {
        return TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, clazz);
    }


    /**
     * remove the first and last character
     */
    public static String stripBraces(String text) {
        // Requires at least two characters.
        return text.substring(1, text.length() - 1);
    }

    /**
     * count the number of substrings separated by '|'
     */
    public static int countParts(String text) {
        // split drops trailing empty strings, so "a|b||" counts as 2 parts and "|" counts as 0.
        return text.split("\\|").length;
    }

    /**
     * get the nth substring separated by '|'
     */
    public static String getPart(String text, int n) {
        String[] parts = text.split("\\|");
        // Indexes beyond the last kept part, including dropped trailing empty values, yield "".
        return n < parts.length ? parts[n] : "";
    }
}
