/*
 * One shared Gson instance serves both directions; Gson is thread-safe, so concurrent callers can
 * share it.
 */
package com.evrinix.recovery.util;

import com.google.gson.Gson;

public class GsonUtils {
    private static final Gson gson = new Gson();

    public static String stringFromClass(Object object) {
        return gson.toJson(object);
    }

    public static <T> T classFromJsonStr(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }
}
