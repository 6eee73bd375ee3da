/*
 * Builds RxJava observables that count items still waiting to sync. The local source counts notes
 * and categories whose status is not 2. The server source counts changed clusters since the last
 * sync time that are newer than the local copy. observeSyncState zips one value from each source,
 * preferring the server result when its count is positive, then the local one, and otherwise
 * returns an empty STATE_NONE status. On every non-throwing path each source emits one value and
 * completes, which zip needs to produce its result. Database and network work runs inside
 * subscribe, so the subscriber's scheduler decides the thread.
 */
package com.calnefen.rydrawing.cloud;

import com.calnefen.rydrawing.cloud.automachine.CloudDbManager;
import com.calnefen.rydrawing.cloud.network.CloudConnectClient;
import com.calnefen.rydrawing.cloud.proto.SimpleRespProto;
import com.calnefen.rydrawing.dao.CategoryDao;
import com.calnefen.rydrawing.dao.DaoSession;
import com.calnefen.rydrawing.dao.NoteDao;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.ListUtils;

import app.db.DbHelper;
import io.reactivex.functions.BiFunction;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.List;

public class CloudSyncObservables {
    private static final String TAG = "CloudSyncObservables";

    private CloudSyncObservables() {

    }

    public static Observable<SyncStatus> observeSyncState() {
        return Observable.zip(observeLocalChanges(), observeServerChanges(), new BiFunction<SyncStatus, SyncStatus, SyncStatus>() {
            @Override
            public SyncStatus apply(SyncStatus localStatus, SyncStatus serverStatus) throws Exception {
                SyncStatus status = new SyncStatus();
                if (serverStatus.pendingCount > 0) {
                    status = serverStatus;
                } else if (localStatus.pendingCount > 0) {
                    status = localStatus;
                }
                return status;
            }
        });
    }

    public static Observable<SyncStatus> observeLocalChanges() {
        return Observable.create(new ObservableOnSubscribe<SyncStatus>() {
            @Override
            public void subscribe(ObservableEmitter<SyncStatus> emitter) throws Exception {
                SyncStatus status = new SyncStatus();
                status.kind = SyncStatus.STATE_LOCAL;
                // Without a DAO session the count stays 0, so no local changes are reported
                // instead of failing.
                if (DbHelper.getInstance().getDaoSession() != null) {
                    CloudDbManager cloudDbManager = new CloudDbManager(DbHelper.getInstance().getDaoSession());
                    // Only status 2 is excluded, so every note or category in any other state
                    // counts; the two counts are summed and cast to int.
                    long noteList = cloudDbManager.getNoteDao().queryBuilder().where(NoteDao.Properties.statusProperty.notEq(2)).count();
                    long categoryList = cloudDbManager.getCategoryDao().queryBuilder().where(CategoryDao.Properties.Status.notEq(2)).count();
                    status.pendingCount = (int) (noteList + categoryList);
                }
                emitter.onNext(status);
                emitter.onComplete();
            }
        });
    }

    public static Observable<SyncStatus> observeServerChanges() {
        return Observable.create(new ObservableOnSubscribe<SyncStatus>() {
            @Override
            public void subscribe(ObservableEmitter<SyncStatus> emitter) throws Exception {
                SyncStatus status = new SyncStatus();
                status.kind = SyncStatus.STATE_SERVER;
                // Emitting a zero count here keeps observeSyncState from ever choosing the server
                // status while the tip flag is set.
                if (SyncSettings.isServerNotSyncTipShown()) {
                    // server not sync tip had shown just return
                    emitter.onNext(status);
                    emitter.onComplete();
                    return;
                }

                // Sends the stored last sync time as a decimal string; the call blocks the
                // subscribing thread.
                ResultData<SimpleRespProto.ClusterResp> clusterResp = CloudConnectClient.getInstance().getCloudUpdateData(String.valueOf(SyncSettings.getLastSyncTime()));
                // All three must hold: HTTP 200, a parsed body, and business code 0. Anything else
                // falls through to the zero-count branch.
                if (clusterResp.getErrorCode() == 200 &&
                        clusterResp.getData() != null &&
                        clusterResp.getData().getErrorCode() == 0) {

                    // daoSession might be null
                    DaoSession daoSession = DbHelper.getInstance().getDaoSession();
                    if (daoSession == null) {
                        emitter.onNext(status);
                        emitter.onComplete();
                        return;
                    }
                    CloudDbManager cloudDbManager = new CloudDbManager(daoSession);
                    List<SimpleRespProto.Cluster> clusterList = clusterResp.getData().getClusterList();
                    LogUtils.debug(TAG, "server uuid list size :" + clusterList.size());
                    List<SimpleRespProto.Cluster> toAddList = new ArrayList<>(clusterList.size());
                    for (SimpleRespProto.Cluster cluster : clusterList) {
                        long updateTime = cluster.getSyncDate();
                        // Type 0 clusters are looked up as notes and every other type as
                        // categories; both use the same pending rule.
                        if (cluster.getType() == 0) {
                            Note note = cloudDbManager.getNote(cluster.getUuid());
                            // A cluster is pending when it is unknown locally and not flagged
                            // deleted, or when the local sync date is older. Example: local 100
                            // and cluster 150 count; local 150 and cluster 150 do not. A deleted
                            // cluster with no local copy is skipped.
                            if (note == null) {
                                if (!cluster.getDelFlag()) {
                                    // add new note to waiting list
                                    toAddList.add(cluster);
                                }
                            } else if (note.getSyncDate() < updateTime) {
                                // Add exists note to waiting list
                                toAddList.add(cluster);
                            }
                        } else {
                            Category category = cloudDbManager.getCategory(cluster.getUuid());
                            if (category == null) {
                                if (!cluster.getDelFlag()) {
                                    // add new folder to waitingList
                                    toAddList.add(cluster);
                                }
                            } else if (category.getSyncDate() < updateTime) {
                                // add exists folder to waiting list
                                toAddList.add(cluster);
                            }
                        }
                    }
                    // Only the list's size is used; the collected clusters themselves are not
                    // kept.
                    status.pendingCount = ListUtils.sizeOf(toAddList);
                    emitter.onNext(status);
                    emitter.onComplete();
                } else {
                    // if server request failed, just emit the empty status
                    emitter.onNext(status);
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * Result of one sync check: kind tells which side the count came from and pendingCount how
     * many items. A new instance starts as STATE_NONE with 0.
     */
    public static class SyncStatus {

        public static final int STATE_NONE = 0;
        public static final int STATE_LOCAL = 1;
        public static final int STATE_SERVER = 2;

        public int kind = STATE_NONE;
        public int pendingCount;
    }
}
