/*
 * Keeps one note's stamps as a single JSON array string, together with the note uuid, an id and an
 * update time. setStamps converts each Stamp to a StampInfo and stores the serialised array.
 * getStampInfoList and getStamps parse that string back element by element, and getStamps also
 * rebuilds Stamps. toJsonObject and newInstance write and read the outer object under the keys
 * uuid, infos and time; id is written but not read back.
 */
package com.calnefen.rydrawing.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calnefen.rydrawing.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地json文件目录信息
 */
public class StampListInfo {

    private static final String TAG = "StampListInfo";

    /**
     * Boxed so it can be null; newInstance always passes null.
     */
    private Long id;

    /**
     * 笔记id
     */
    private String noteUuid;

    /**
     * 图片目录列表
     */
    private String stampInfos;

    /**
     * 最后更新时间
     */
    private long  bgUpdateTime;

    public StampListInfo() {
    }

    @Nullable
    public static StampListInfo newInstance(String noteUuid, String backgroundInfo) throws JSONException {
        if (TextUtils.isEmpty(backgroundInfo)) {
            return null;
        }
        JSONObject bgJson = new JSONObject(backgroundInfo);
        String uuid = bgJson.optString("uuid", noteUuid);
        String imgInfo = bgJson.optString("infos");
        long bgUpdateTime = bgJson.optLong("time", System.currentTimeMillis());
        return new StampListInfo(null, uuid, imgInfo, bgUpdateTime);
    }

    public long getBgUpdateTime() {
        return bgUpdateTime;
    }

    public Long getId() {
        return id;
    }

    public String getNoteUuid() {
        return noteUuid;
    }

    /**
     * If stampInfos does not parse as an array of objects, the JSONException is logged and the
     * list holds only the elements read before the failure.
     */
    public List<StampInfo> getStampInfoList() {
        List<StampInfo> list = new ArrayList<>();
        try {
            JSONArray infos = new JSONArray(stampInfos);
            for (int i = 0; i < infos.length(); i++) {
                String infoJsonStr = infos.getJSONObject(i).toString();
                // Each org.json element is turned back into text so Gson can map it onto
                // StampInfo.
                StampInfo stampInfo = new Gson().fromJson(infoJsonStr, StampInfo.class);
                list.add(stampInfo);
            }
        } catch (JSONException e) {
            LogUtils.error(TAG, "getStampInfoList: error = " + e.getMessage());
        }
        return list;
    }

    public String getStampInfos() {
        return stampInfos;
    }

    public List<Stamp> getStamps() {
        List<Stamp> list = new ArrayList<>();
        try {
            JSONArray infos = new JSONArray(stampInfos);
            for (int i = 0; i < infos.length(); i++) {
                String infoJsonStr = infos.getJSONObject(i).toString();
                StampInfo stampInfo = new Gson().fromJson(infoJsonStr, StampInfo.class);
                Stamp stamp = stampInfo.toStamp();
                // StampInfo does not carry the note uuid, so each stamp gets this record's uuid.
                stamp.setNoteUuid(noteUuid);
                list.add(stamp);
            }
        } catch (JSONException e) {
            LogUtils.error(TAG, "getStamps: error = " + e.getMessage());
        }
        return list;
    }

    public void setBgUpdateTime(long bgUpdateTime) {
        this.bgUpdateTime = bgUpdateTime;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNoteUuid(String noteUuid) {
        this.noteUuid = noteUuid;
    }

    public void setStampInfos(String stampInfos) {
        this.stampInfos = stampInfos;
    }

    /**
     * Replaces the stored array entirely; an empty list stores an empty JSON array.
     */
    public void setStamps(List<Stamp> list) {
        JsonArray jsonArray = new JsonArray();
        Gson gson = new Gson();
        for (Stamp stamp : list) {
            StampInfo info = StampInfo.newInstance(stamp);
            JsonElement element = gson.toJsonTree(info, StampInfo.class);
            jsonArray.add(element);
        }
        this.stampInfos = jsonArray.toString();
        LogUtils.debug(getClass().getSimpleName(), "stampInfos: " + stampInfos);
    }

    @NonNull
    public JsonObject toJsonObject() {
        JsonObject backgroundObj = new JsonObject();
        backgroundObj.addProperty("id", id);
        backgroundObj.addProperty("uuid", noteUuid);
        // infos is left out when empty, and newInstance then reads it back as an empty string.
        if (!TextUtils.isEmpty(stampInfos)) {
            backgroundObj.addProperty("infos", stampInfos);
        }
        backgroundObj.addProperty("time", bgUpdateTime);
        return backgroundObj;
    }

    public StampListInfo(Long id,
                         String noteUuid,
                         String stampInfos,
                         long   bgUpdateTime) {
        this.id = id;
        this.noteUuid = noteUuid;
        this.stampInfos = stampInfos;
        this.bgUpdateTime = bgUpdateTime;
    }
}
