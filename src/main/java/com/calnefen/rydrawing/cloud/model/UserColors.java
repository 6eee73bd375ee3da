/*
 * Keeps the user's recent colors, at most six and newest first, and stores them in preferences as
 * a JSON array of hex strings plus one update time. A list and a map from color value to entry are
 * kept in step so that duplicates can be found. Comparing update times decides whether incoming
 * colors replace the list or only fill its free slots. Each change marks the object dirty and is
 * written at once, unless drawing is in progress, in which case saveUserColors must be called
 * later.
 */
package com.calnefen.rydrawing.cloud.model;

import android.graphics.Color;
import android.text.TextUtils;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.model.UserColor;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class UserColors {

    /**
     * Preference keys. For a signed-in user getKey prefixes them with the uid, while the bare keys
     * hold data saved when there was no uid.
     */
    private static final String USER_COLORS_COLORS_JSON = "U_CLR_C_J";
    private static final String USER_COLORS_MODIFIED_TIME = "U_CLR_M_T";

    /**
     * Cap enforced when parsing, adding and merging; it also sizes the list and the map.
     */
    public static final int MAX_USER_COLOR_SIZE = 6;

    private static final String TAG = UserColors.class.getSimpleName();

    private List<UserColor> mColorList;
    /**
     * Lookup from color value to entry, used to skip duplicates. Only add2ColorList,
     * removeColorList and updateColorMap change it, which keeps it matching mColorList.
     */
    private Map<Integer, UserColor> mColorMap = new HashMap<>(MAX_USER_COLOR_SIZE * 2);
    /**
     * Time of the newest applied change; an incoming color or list counts as new only if its time
     * is greater.
     */
    private long mUpdateTime;
    /**
     * JSON form of mColorList that saveUserColors writes; it is rebuilt only when dirty is set.
     */
    private String mJsonStr;
    /**
     * Set when memory differs from preferences; saveUserColors clears it after writing.
     */
    private boolean dirty;
    /**
     * While true, changes stay in memory and writing waits for an explicit saveUserColors call.
     */
    private boolean isDrawing;

    public UserColors() {
        // With no uid the bare keys are read. With a uid, data under the bare keys (non-empty JSON
        // and a nonzero time) is moved to the uid keys; otherwise the uid keys are read.
        if (TextUtils.isEmpty(LoginHelper.getUid())) {
            mJsonStr = PreferenceHelper.getDefault().getStringOrDefault(USER_COLORS_COLORS_JSON, "");
            mUpdateTime = PreferenceHelper.getDefault().getLongOrDefault(USER_COLORS_MODIFIED_TIME, 0L);
        } else {
            String str = PreferenceHelper.getDefault().getStringOrDefault(USER_COLORS_COLORS_JSON, "");
            long time = PreferenceHelper.getDefault().getLongOrDefault(USER_COLORS_MODIFIED_TIME, 0L);
            if (!TextUtils.isEmpty(str) && time != 0) {
                mJsonStr = str;
                mUpdateTime = time;
                PreferenceHelper.getDefault().putString(getKey(USER_COLORS_COLORS_JSON), mJsonStr);
                PreferenceHelper.getDefault().putLong(getKey(USER_COLORS_MODIFIED_TIME), mUpdateTime);

                // Resetting the bare keys stops the same data from being moved into the keys of a
                // later user.
                PreferenceHelper.getDefault().putString(USER_COLORS_COLORS_JSON, "");
                PreferenceHelper.getDefault().putLong(USER_COLORS_MODIFIED_TIME, 0L);

            } else {
                mJsonStr = PreferenceHelper.getDefault().getStringOrDefault(getKey(USER_COLORS_COLORS_JSON), "");
                mUpdateTime = PreferenceHelper.getDefault().getLongOrDefault(getKey(USER_COLORS_MODIFIED_TIME), 0L);
            }

        }
        // The stored time is only the list's update time, so each entry's time is derived from it
        // by json2UserColors.
        mColorList = json2UserColors(mJsonStr, mUpdateTime);
        updateColorMap(mColorList);
    }

    public void addColor(UserColor color) {
        // A color that is not newer than mUpdateTime changes nothing, although the save step below
        // still runs.
        if (color.getTime() > mUpdateTime) {
            mUpdateTime = color.getTime();
            dirty = true;
            // A color already in the list only gets the new time and keeps its place; a new color
            // goes to the front.
            UserColor userColor = mColorMap.get(color.getColor());
            if (userColor != null) {
                userColor.setTime(color.getTime());
            } else {
                add2ColorList(0, color);
            }
            // After an insert at the front, a seventh entry is dropped, leaving indexes 0 to 5.
            int toRevome = mColorList.size() - UserColors.MAX_USER_COLOR_SIZE;
            if (toRevome > 0) {
                removeColorList(mColorList.subList(UserColors.MAX_USER_COLOR_SIZE, mColorList.size()));
            }
        }
        if (dirty) {
            mJsonStr = userColors2Json(mColorList);
        }
        if (!isDrawing) {
            saveUserColors();
        }
    }

    /**
     * Inserts at position i and indexes the color, so the list and the map stay in step.
     */
    private void add2ColorList(int i, UserColor color) {
        mColorMap.put(color.getColor(), color);
        mColorList.add(i, color);
    }

    public synchronized List<UserColor> getColorList() {
        return mColorList;
    }

    public synchronized long getUpdateTime() {
        return mUpdateTime;
    }

    public synchronized String getUserColorContent() {
        return mJsonStr;
    }

    public boolean isDrawing() {
        return isDrawing;
    }

    /**
     * The uid string followed by the base key, giving each user separate entries.
     */
    private String getKey(String key) {
        return LoginHelper.getUid() + key;
    }

    /**
     * Entry i gets time update - i, so update 1000 with three colors gives 1000, 999 and 998, and
     * the first color is the newest. Only the first six strings are read. Because the catch is
     * outside the loop, a bad string ends parsing but keeps the colors read before it. Empty input
     * gives an empty list.
     */
    private List<UserColor> json2UserColors(String json, long update) {
        List<UserColor> colors = new ArrayList<>(MAX_USER_COLOR_SIZE);
        try {
            if (!TextUtils.isEmpty(json)) {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length() && i < MAX_USER_COLOR_SIZE; i++) {
                    String colorStr = jsonArray.getString(i);
                    int color = Color.parseColor(colorStr);
                    colors.add(new UserColor(color, update - i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return colors;
    }

    /**
     * Removes the given entries from the map by color value and from the list.
     */
    private void removeColorList(Collection<UserColor> toRemoveList) {
        for (UserColor color : toRemoveList) {
            mColorMap.remove(color.getColor());
        }
        mColorList.removeAll(toRemoveList);
    }

    /**
     * Writes the JSON and the update time under the uid keys only when dirty; the list and the map
     * are rebuilt from these on the next load.
     */
    public synchronized void saveUserColors() {
        if (dirty) {
            PreferenceHelper.getDefault().putString(getKey(USER_COLORS_COLORS_JSON), mJsonStr);
            PreferenceHelper.getDefault().putLong(getKey(USER_COLORS_MODIFIED_TIME), mUpdateTime);
            dirty = false;
        }
    }

    /**
     * Parses json, with entry times derived from updateTime, and merges the result through
     * setColorList.
     */
    public void setColorJson(String json, long updateTime) {
        setColorList(json2UserColors(json, updateTime));
    }

    /**
     * The first entry's time counts as the incoming update time; null or empty input is ignored.
     * Example of the newer case: incoming [A,B] against old [B,C,D,E,F,G] gives [A,B,C,D,E,F].
     * There are four free slots, B is skipped as already present, C to F fill the slots, and G
     * ends the loop.
     */
    public synchronized void setColorList(List<UserColor> colors) {
        if (ListUtils.isEmpty(colors)) {
            return;
        }
        long update = colors.get(0).getTime();
        if (update > mUpdateTime) {
            mUpdateTime = update;
            dirty = true;
            List<UserColor> oldColorList = mColorList;
            int max = colors.size() > MAX_USER_COLOR_SIZE ? MAX_USER_COLOR_SIZE : colors.size();
            // The incoming colors, cut to six, replace the list, and the map is rebuilt before
            // filling so that the fill can test for duplicates.
            mColorList = new ArrayList<>(MAX_USER_COLOR_SIZE);
            mColorList.addAll(colors.subList(0, max));
            updateColorMap(mColorList);
            int needFillSize = MAX_USER_COLOR_SIZE - mColorList.size();
            if (needFillSize > 0) {
                int old = Math.min(needFillSize, oldColorList.size());
                if (old > 0) {
                    Iterator<UserColor> itr = oldColorList.iterator();
                    // old counts the slots left. The non-duplicate that would take it below zero
                    // ends the loop, so at most old colors are appended.
                    while (itr.hasNext() && old >= 0) {
                        UserColor next = itr.next();
                        if (!mColorMap.containsKey(next.getColor())) {
                            old--;
                            if (old < 0) {
                                break;
                            }
                            add2ColorList(mColorList.size(), next);
                        }
                    }
                }
            } else {
                int toRevome = mColorList.size() - UserColors.MAX_USER_COLOR_SIZE;
                if (toRevome > 0) {
                    removeColorList(mColorList.subList(UserColors.MAX_USER_COLOR_SIZE, mColorList.size()));
                }
            }
        } else {
            // Not newer: a list shorter than six is only topped up, by appending incoming colors
            // that are not yet present after the existing entries.
            if (ListUtils.sizeOf(mColorList) < MAX_USER_COLOR_SIZE) {
                int needFillSize = MAX_USER_COLOR_SIZE - ListUtils.sizeOf(mColorList);
                if (needFillSize > 0) {
                    int old = Math.min(needFillSize, colors.size());
                    if (old > 0) {
                        Iterator<UserColor> itr = colors.iterator();
                        while (itr.hasNext() && old >= 0) {
                            UserColor next = itr.next();
                            if (!mColorMap.containsKey(next.getColor())) {
                                old--;
                                if (old < 0) {
                                    break;
                                }
                                add2ColorList(mColorList.size(), next);
                            }
                        }
                    }
                }
            }
        }
        if (dirty) {
            mJsonStr = userColors2Json(mColorList);
        }
        if (!isDrawing) {
            saveUserColors();
        }
    }

    public void setDrawing(boolean drawing) {
        isDrawing = drawing;
    }

    public int size() {
        return ListUtils.sizeOf(mColorList);
    }


    /**
     * Clears the map first, so it matches exactly the given list; an empty list leaves it empty.
     */
    private void updateColorMap(List<UserColor> colors) {
        mColorMap.clear();
        if (!ListUtils.isEmpty(colors)) {
            for (UserColor color : colors) {
                mColorMap.put(color.getColor(), color);
            }
        }
    }

    /**
     * Each color becomes # plus eight lowercase hex digits of its ARGB int, so 0xFFFF0000 gives
     * #ffff0000, which Color.parseColor reads back in json2UserColors. On a JSONException the
     * result is an empty string.
     */
    private String userColors2Json(List<UserColor> userColors) {
        String json = "";
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < userColors.size(); i++) {
                jsonArray.put(i, String.format(Locale.US, "#%08x", userColors.get(i).getColor()));
            }
            json = jsonArray.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
