/*
 * Sync step that asks the server which notes and categories changed since the last sync time and
 * rebuilds the local update table from that answer. Server entries go in when the item is missing
 * locally and not deleted, or when the local sync date is older. They are merged with the existing
 * table rows and with local notes and categories whose status is not 2. The last sync time then
 * moves to the server's timestamp. doWork returns 2 on a response or data error and 0 on success.
 */
package com.calnefen.rydrawing.cloud.automachine;

import com.calnefen.rydrawing.cloud.SyncSettings;
import com.calnefen.rydrawing.cloud.network.CloudConnectClient;
import com.calnefen.rydrawing.cloud.proto.SimpleRespProto.Cluster;
import com.calnefen.rydrawing.cloud.proto.SimpleRespProto.ClusterResp;
import com.calnefen.rydrawing.dao.CategoryDao;
import com.calnefen.rydrawing.dao.NoteDao;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.NotesUpdate;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.utils.AppConfig;
import com.calnefen.rydrawing.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 获取云端更新数据的Step
 */

public class CheckCloudNewDataStep extends CloudStep {

    public CheckCloudNewDataStep(CloudAutoMachine stateMachineManager) {
        super(stateMachineManager);
    }

    @Override
    public int doWork() {
        //获取云端Notes和Category的更新信息
        ResultData<ClusterResp> resp = CloudConnectClient.getInstance().
                getCloudUpdateData(String.valueOf(SyncSettings.getLastSyncTime()));
        LogUtils.debug("CloudStep","getCloudLastSyncTime: " + SyncSettings.getLastSyncTime());
        // checkResponse has already recorded the error code; returning here leaves the update
        // table and the last sync time untouched, so the next run asks again from the same time.
        if (checkResponse(resp) != 0) {
            return 2;
        }

        CloudDbManager dbManager = getOwner().getSyncManager();

        //与数据库中更新信息取交集，得出需要更新的数据
        ClusterResp clusterResp = resp.getData();
        List<Cluster> clustersList = clusterResp.getClusterList();
        LogUtils.debug("CloudStep", "server uuid list size :" + clustersList.size());
        List<Cluster> needUpdate = new ArrayList<>(clustersList.size());

        Note note;
        Category category;

        for (Cluster cluster : clustersList) {
            long serverSyncDate = cluster.getSyncDate();
            // Type 0 is a note; every other type is looked up as a category.
            if (cluster.getType() == 0) {
                note = dbManager.getNote(cluster.getUuid());
                // Missing locally: needed unless the server marks it deleted, since there is
                // nothing local to remove.
                if (note == null) {
                    if (!cluster.getDelFlag()) {
                        needUpdate.add(cluster);
                    }
                    continue;
                }
                // Strictly older only, e.g. local 100 and server 120 adds the entry, while equal
                // dates of 120 skip it.
                if (note.getSyncDate() < serverSyncDate) {
                    needUpdate.add(cluster);
                }
            } else {
                category = dbManager.getCategory(cluster.getUuid());
                if (category == null) {
                    if (!cluster.getDelFlag()) {
                        needUpdate.add(cluster);
                    }
                    continue;
                }
                if (category.getSyncDate() < serverSyncDate) {
                    needUpdate.add(cluster);
                }
            }
        }

        List<NotesUpdate> updateList = dbManager.loadAllNotesUpdate();

        // Local notes and categories with a status other than 2 are also written to the update
        // table.
        List<Note> notes = dbManager.getNoteDao().queryBuilder().where(
                NoteDao.Properties.statusProperty.notEq(2)
        ).build().list();

        List<Category> categoryList = dbManager.getCategoryDao().queryBuilder().where(
                CategoryDao.Properties.Status.notEq(2)
        ).build().list();

        // Sized to the largest of the three sources to limit rehashing.
        Map<String, NotesUpdate> updateMap = new HashMap<>(
                Math.max(Math.max(clustersList.size(), notes.size() + categoryList.size()),
                        updateList.size()));

        // Later puts replace earlier ones for the same uuid: existing table rows first, then local
        // notes, then local categories, then server entries. A uuid both changed locally and newer
        // on the server therefore keeps the server's id and sync date.
        for (NotesUpdate update : updateList) {
            updateMap.put(update.getUuid(), update);
        }

        for (Note noteObj : notes) {
            NotesUpdate update = new NotesUpdate();

            update.setParentUuid(noteObj.getParentUuid());
            update.setServerId(noteObj.getServiceId());
            update.setUuid(noteObj.getUuid());
            update.setType(0);
            update.setSyncDate(noteObj.getSyncDate());
            updateMap.put(noteObj.getUuid(), update);
        }

        for (Category categoryObj : categoryList) {
            NotesUpdate update = new NotesUpdate();

            update.setParentUuid(categoryObj.getParentUuid());
            update.setServerId(categoryObj.getServiceId());
            update.setUuid(categoryObj.getUuid());
            update.setSyncDate(categoryObj.getSyncDate());
            update.setType(1);

            updateMap.put(categoryObj.getUuid(), update);
        }

        for (Cluster cluster : needUpdate) {
            NotesUpdate notesUpdate = toNotesUpdate(cluster);
            updateMap.put(cluster.getUuid(), notesUpdate);
        }

        Collection<NotesUpdate> need = updateMap.values();
        //插入更新信息到数据库,包括Notes和Category
        //清空旧数据
        dbManager.deleteAllNotesUpdate();
        dbManager.insertOrReplaceInTxNotesUpdate(need);

        if (AppConfig.isDebugMode()) {
            String tag = "CONFLICT DEBUG CheckCloudNewData";
            for (NotesUpdate update : need) {
                LogUtils.debug(tag, "uuid = " + update.getUuid() + ", pUuid = " + update.getParentUuid());
            }
        }

        // Reached only on the success path, after the table is written.
        SyncSettings.setLastSyncTime(clusterResp.getTimestamp());

        return 0;
    }

    /**
     * Maps a server entry to a table row; the cluster's id becomes the server id.
     */
    public static NotesUpdate toNotesUpdate(Cluster cluster) {
        NotesUpdate update = new NotesUpdate();
        update.setParentUuid(cluster.getParentUuid());
        update.setServerId(cluster.getId());
        update.setUuid(cluster.getUuid());
        update.setSyncDate(cluster.getSyncDate());
        update.setType(cluster.getType());
        return update;
    }

    @Override
    public void onEnd() {
        super.onEnd();
    }

    @Override
    public void onCancel() {
        super.onCancel();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Fails first on a response code other than 200, then on a data error code other than 0; both
     * record the code with setErrorCode and return 2.
     */
    private int checkResponse(ResultData<ClusterResp> resp) {
        if (resp.getErrorCode() != 200) {
            setErrorCode(resp.getErrorCode());
            onResponseError(resp.getErrorCode());
            //网络错误
            return 2;
        }

        ClusterResp dataBody = resp.getData();
        if (dataBody.getErrorCode() != 0) {
            setErrorCode(dataBody.getErrorCode());
            onDataError(dataBody.getErrorCode());
            //数据错误
            return 2;
        }
        return 0;
    }

    private void onResponseError(int errorCode) {
        //todo, 获取更新数据，出现返回值错误
    }

    private void onDataError(int errorCode) {
        //todo, 获取更新数据，出现数据错误
    }
}
