/*
 * Gson and org.json helpers for converting between JSON text, typed objects, lists and maps. The
 * shared GSON writes nulls and writes whole Double values without a fraction. Most readers swallow
 * parse errors and return null, some after logging them; toList and toMapList let exceptions reach
 * the caller.
 */
package com.calnefen.rydrawing.support;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.calnefen.rydrawing.utils.LogUtils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON tools
 */
public final class JsonUtil {

  private JsonUtil() {
  }

  private static final String TAG = "JsonUtil";

  /**
   * Whole doubles are written as longs, so 3.0 becomes 3 while 2.5 stays 2.5. NaN fails the
   * comparison and 1e20 clamps to Long.MAX_VALUE and compares unequal, so both stay doubles.
   */
  public static final Gson GSON = new GsonBuilder().registerTypeAdapter(Double.class, new JsonSerializer<Double>() {
    @Override
    public JsonElement serialize(Double src, Type typeOfSrc, JsonSerializationContext context) {
      if (src == src.longValue()) {
        return new JsonPrimitive(src.longValue());
      }
      return new JsonPrimitive(src);
    }
  }).serializeNulls().create();

  /**
   * Convert string to JSONObject
   * @param json must conforming to the JSON specification
   * @return JSONObject
   */
  public static JSONObject toJsonObject(String json) {
    try {
      return new JSONObject(json);
    } catch (JSONException e) {
      e.printStackTrace();
      // Malformed text gives null rather than an exception.
      return null;
    }
  }

  /**
   * 将Json字符串转成List
   * @param json 被List包含的JSON字符串
   * @param clazz the class of the list's elements
   * @return List
   */
  public static <T> List<T> toList(String json, Class<T> clazz) throws Exception {
    // getParameterized builds List<clazz>, so elements come back as clazz objects instead of
    // generic maps.
    return GSON.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
  }

  public static List<Map<String, Object>> toMapList(String json) throws Exception {
    // A plain Gson instance, so numbers in the maps come back as Double.
    return new Gson()
        .fromJson(json, new TypeToken<List<Map<String, Object>>>() {
        }.getType());
  }

  /**
   * 将Json字符串转成JavaBean
   * @param json 被对应类包含的JSON字符串
   * @return JavaBean
   */
  public static <T> T fromJson(String json, Class<T> clazz) {
    T bean = null;
    try {
      bean = GSON.fromJson(json, clazz);
    } catch (Exception ignore) {
    }
    return bean;
  }

  /**
   * 将Json字符串转成JavaBean
   * @param json 被对应类包含的JSON字符串
   * @return JavaBean
   */
  public static <T> T fromJsonType(String json, Type typeOfSrc) {
    T bean = null;
    try {
      bean = GSON.fromJson(json, typeOfSrc);
    } catch (Exception ignore) {
    }
    return bean;
  }

  /**
   * 将Json字符串转成JavaBean
   * @param json 被对应类包含的JSON字符串
   * @return JavaBean
   */
  public static <T> T fromJsonLogged(String json, Class<T> clazz) {
    T bean = null;
    try {
      bean = GSON.fromJson(json, clazz);
    } catch (Exception e) {
      LogUtils.error(TAG, "toBean: error1 = " + e.getMessage());
    }
    return bean;
  }

  /**
   * 将Json字符串转成JavaBean
   * @param json 被对应类包含的JSON字符串
   * @return JavaBean
   */
  public static Object fromJsonTypeLogged(String json, Type typeOfSrc) {
    Object bean = null;
    try {
      bean = GSON.fromJson(json, typeOfSrc);
    } catch (Exception e) {
      LogUtils.error(TAG, "toBean: error2 = " + e.getMessage());
    }
    return bean;
  }

  /**
   * MAP转成JavaBean
   * @param map 包含可被JavaBean转换的属性，且要符合JSON规范
   * @return JavaBean
   */
  public static <T> T fromMap(Map map, Class<T> clazz) {
    T bean = null;

    // Converts the map by writing it to JSON text with GSON and reading that text back as clazz.
    String json = GSON.toJson(map);
    try {
      bean = GSON.fromJson(json, clazz);
    } catch (Exception e) {
      LogUtils.error(TAG, "toBean: error0 = " + e.getMessage());
    }
    return bean;
  }

  /**
   * 将对象转成Json字符串
   */
  public static String toJson(Object o) {
    // Uses a plain Gson, unlike GSON: null fields are left out and 3.0 is written as "3.0".
    return new Gson().toJson(o);
  }

  public static Map<String, String> toStringMap(JSONObject redStringObject) {
    Map<String, String> redStringMap = new HashMap<>();
    String key;
    String value = null;
    Iterator<String> iterator = redStringObject.keys();
    while (iterator.hasNext()) {
      key = iterator.next();
      try {
        // getString returns each value as text, converting non-string values.
        value = redStringObject.getString(key);
      } catch (JSONException e) {
        LogUtils.error(TAG, "toMap:" + e.getMessage());
      }
      redStringMap.put(key, value);
    }
    return redStringMap;
  }
}
