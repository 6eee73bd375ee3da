/*
 * Reconciles the user's default category between the device and the cloud. updateDefaultCategory
 * fetches the server default and looks up both a local category with the same uuid and the local
 * primary category. It then adopts the server version, merges the local default into it, or
 * uploads the local version through pushCategoryToCloud, deciding mostly by which modification
 * date is newer. Status 2 means already in sync and is skipped on upload, status 4 is sent as the
 * delete flag, and status 3 is set on server defaults inserted locally. When local data changed,
 * an EmptyData event is posted on LegacyRxBus after the decision.
 */
package com.calnefen.rydrawing.cloud.automachine;

import androidx.annotation.Nullable;

import android.text.TextUtils;

import com.calnefen.rydrawing.cloud.network.CloudConnectClient;
import com.calnefen.rydrawing.cloud.proto.CategoryProto;
import com.calnefen.rydrawing.dao.CategoryDao;
import com.calnefen.rydrawing.db.CategoryDBHelper;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.NoteUtils;

import app.data.model.EmptyData;
import app.data.model.LegacyRxBus;

public class UpdateDefaultCategoryStep extends CloudStep {
    public static final String TAG = "UpdateDefaultCategory";
    /**
     * Set when local categories change; once true it stays true for the life of this object.
     */
    private boolean needRefresh;
    /**
     * Field initializers run after super(owner) returns, so getOwner() is called once the base
     * constructor has run.
     */
    private final CloudDbManager session = getOwner().getSyncManager();

    public UpdateDefaultCategoryStep(CloudAutoMachine owner) {
        super(owner);
    }

    private void populateCategoryProto(Category cat,
                                       CategoryProto.Category.Builder builder) {
        // Optional fields are set only when non-null, because protobuf builder setters reject
        // null.
        if (cat.getServiceId() != null) {
            builder.setCateId(cat.getServiceId());
        }

        builder.setUuid(cat.getUuid());
        builder.setName(cat.getName());
        if (cat.getParentUuid() != null) {
            builder.setParentUuid(cat.getParentUuid());
        }

        builder.setModifyDate(cat.getModifiedDate());
        // Status 4 is the local deleted state and maps to the server delete flag.
        builder.setDelFlag(cat.getStatus() == 4);
        builder.setTopDate(cat.getTopDate());
        builder.setCreateDate(cat.getCreateDate());
        builder.setSyncDate(cat.getSyncDate());

        builder.setCoverId(cat.getCoverId());
        builder.setCategoryType(cat.getCategoryType());
        builder.setSortTimestamp(cat.getSortTimeStamp());
    }

    private Category toCategory(ResultData<CategoryProto.CategoryResp> respResultData) {
        Category category = new Category();

        CategoryProto.Category categoryDetail = respResultData.getData().getCategory();
        // Returns null when the response carries no category uuid; the caller then treats the
        // server as having no default.
        if (categoryDetail != null && !TextUtils.isEmpty(categoryDetail.getUuid())) {

            category.setServiceId(categoryDetail.getCateId());
            category.setUuid(categoryDetail.getUuid());
            category.setName(categoryDetail.getName());
            category.setParentUuid(categoryDetail.getParentUuid());
            category.setTopDate(categoryDetail.getTopDate());

            category.setCreateDate(categoryDetail.getCreateDate());
            category.setModifiedDate(categoryDetail.getModifyDate());
            category.setSyncDate(categoryDetail.getSyncDate());

            category.setCoverId(categoryDetail.getCoverId());
            category.setCategoryType(categoryDetail.getCategoryType());
            category.setSortTimeStamp(categoryDetail.getSortTimestamp());
            // A zero sort timestamp is replaced with the current time, so the stored key is never
            // 0.
            if (category.getSortTimeStamp() == 0) {
                category.setSortTimeStamp(System.currentTimeMillis());
            }

            // Marked as in sync (status 2), so pushCategoryToCloud would skip it as received.
            category.setStatus(2);


            return category;
        }

        return null;
    }

    private Category findLocalCopy(Category category) {

        return session.getCategoryDao().queryBuilder().where(CategoryDao.Properties.Uuid.eq(category.getUuid())).build().unique();

    }

    private Category getLocalDefaultCategory() {
        return session.getPrimaryCategory();
    }

    /**
     * Throws CloudException with the HTTP code when the request fails or has no body, and with the
     * business code when that code is nonzero; returns null only through toCategory.
     */
    @Nullable
    private Category fetchServerDefaultCategory() throws CloudException {
        ResultData<CategoryProto.CategoryResp> respResultData = CloudConnectClient.getInstance().getDefaultCategory();
        if (respResultData.getErrorCode() != 200 || respResultData.getData() == null) {
            throw new CloudException(respResultData.getErrorCode(), "getServerDefaultCategory http error!");
        }

        Category serverDefaultCategory;
        if (respResultData.getData().getErrorCode() == 0) {
            serverDefaultCategory = toCategory(respResultData);

            return serverDefaultCategory;
        } else {
            throw new CloudException(respResultData.getData().getErrorCode(),
                    "getServerDefaultCategory business Error!");
        }
    }

    /**
     * Reconciles the server default category with the local default when they differ;
     * the newer modification date wins.
     */
    private int resolveDefaultConflict(Category serverDefaultCategory,
                                       Category localCopy,
                                       Category localDefaultCategory) {
        LogUtils.info(TAG, "handleDefaultCategoryConflict: localDefault = " + localDefaultCategory);
        // -1 remains the result only when there is no local default.
        int errorCode = -1;
        if (localDefaultCategory != null) {
            // The server wins only when strictly newer, for example server 2000 against a local
            // default of 1500; on equal dates the local default is uploaded instead.
            if (serverDefaultCategory.getModifiedDate() > localDefaultCategory.getModifiedDate()) {
                // With no live local copy, the server default is inserted as a new default,
                // stamped with the current time and status 3.
                if (localCopy == null || localCopy.getStatus() == 4) {
                    serverDefaultCategory.setDefault();
                    serverDefaultCategory.setModifiedDate(System.currentTimeMillis());
                    serverDefaultCategory.setStatus(3);
                    CategoryDBHelper.insert(serverDefaultCategory, false);
                } else {
                    // The copy takes the server fields only if the server is newer than the copy
                    // itself, and it is made default either way.
                    if (serverDefaultCategory.getModifiedDate() > localCopy.getModifiedDate()) {
                        localCopy.updateCategory(serverDefaultCategory);
                    }

                    localCopy.setDefault();
                    CategoryDBHelper.removeCategory(localCopy);
                }

                needRefresh = true;
                errorCode = 0;
            } else {
                // The local default wins: it is uploaded, and a live copy carrying the server
                // default's uuid is passed to removeCategory.
                errorCode = pushCategoryToCloud(localDefaultCategory);
                if (localCopy != null && localCopy.getStatus() != 4) {
                    CategoryDBHelper.removeCategory(localCopy);
                }
            }
        } else {
            LogUtils.error(TAG, "handleDefaultCategoryConflict: no local default category!!!");
        }

        return errorCode;
    }

    /**
     * Used when the local default was never uploaded (it has no serviceId). The server default
     * becomes the local default, and the old one loses that role through category type 3. The old
     * one is deleted from the database unless its uuid equals NoteUtils.getLastSavedPath(), in
     * which case it goes through removeCategory. The server category is returned for the caller to
     * push, and its status 3 makes pushCategoryToCloud send it.
     */
    private Category mergeIntoDefault(Category defaultCategory,
                                      Category serverDefault) {
        LogUtils.info(TAG, "mergeCategoriesAndInsertToDb: ");
        serverDefault.setDefault();
        serverDefault.setModifiedDate(System.currentTimeMillis());
        serverDefault.setStatus(3);
        CategoryDBHelper.insert(serverDefault, false);

        defaultCategory.setCategoryType(3);
        if (!defaultCategory.getUuid().equals(NoteUtils.getLastSavedPath())) {
            CategoryDBHelper.deleteFromDb(defaultCategory);
        } else {
            CategoryDBHelper.removeCategory(defaultCategory);
        }

        return serverDefault;
    }

    /**
     * Sets the count from the category's notes and takes the cover fields from its last note; the
     * cover fields stay unchanged when there is no note.
     */
    private void loadCoverInfo(Category category) {
        category.setCount(session.getNotesCountByCategoryUuid(category.getUuid()));
        Note note = session.getLastNote(category.getUuid());
        if (note != null) {
            category.setCoverImageFileName(note.getImageFileName());
            category.setBgImgType(note.getBgImgType());
            category.setBgFileName(note.getBgFileName());
        }
    }

    private void applySyncResult(Category category,
                                 ResultData<CategoryProto.CategoryResp> result) {
        // The server timestamp, not the local clock, becomes the sync date, and status 2 keeps the
        // row from being uploaded again.
        category.setSyncDate(result.getData().getTimestamp());
        category.setStatus(2);
        if (result.getData() != null) {
            if (!TextUtils.isEmpty(result.getData().getCategory().getCateId())) {
                category.setServiceId(result.getData().getCategory().getCateId());
            }
        }
    }

    private int pushCategoryToCloud(Category category) {
        // Already synced categories return 0 without any network call.
        if (category.getStatus() == 2) {
            LogUtils.info(TAG, "updateCategoryToCloud: Status.SYNC");
            return 0;
        }

        CategoryProto.Category.Builder tmpBuilder = CategoryProto.Category.newBuilder();
        populateCategoryProto(category, tmpBuilder);

        ResultData<CategoryProto.CategoryResp> result = CloudConnectClient.getInstance().updateCategory(tmpBuilder.build());
        // Returns the business code when the HTTP call succeeded with a body, otherwise the HTTP
        // code; local rows change only on business code 0.
        if (result.getErrorCode() == 200 && result.getData() != null) {
            if (result.getData().getErrorCode() == 0) {

                LogUtils.debug(TAG, "updateCategoryToCloud error = " + result.getData().getErrorCode());

                if (result.getData().getErrorCode() == 0) {
                    // A confirmed delete removes the row locally; otherwise the row gets cover
                    // info and sync data, is saved, then detached from the session.
                    if (category.getStatus() == 4) {
                        session.deleteCategory(category);
                    } else {
                        loadCoverInfo(category);
                        applySyncResult(category, result);
                        session.updateCategory(category);
                        session.detachCategory(category);
                    }
                }
            }
            return result.getData().getErrorCode();
        } else {
            LogUtils.debug(TAG, "updateCategoryToCloud http errorCode = " + result.getErrorCode());
            return result.getErrorCode();
        }
    }

    private int updateDefaultCategory() {
        int errorCode;
        try {
            Category serverDefaultCategory = fetchServerDefaultCategory();
            LogUtils.info(TAG, "updateDefaultCategory: serverDefaultCategory = " + serverDefaultCategory);
            errorCode = 0;
            // If a local copy of the server default exists but is not default or is deleted,
            // conflict resolution decides. A live default copy takes the server fields when the
            // server is newer and is uploaded otherwise. With no local copy, a never-uploaded
            // local default is merged into the server one and pushed, while an uploaded one goes
            // to conflict resolution. With no server default, the local default is uploaded.
            if (serverDefaultCategory != null) {
                Category localCopy = findLocalCopy(serverDefaultCategory);
                LogUtils.info(TAG, "updateDefaultCategory: localCopy = " + localCopy);
                if (localCopy != null) {
                    if (!localCopy.isDefault() || localCopy.getStatus() == 4) {
                        Category localDefaultCategory = getLocalDefaultCategory();
                        errorCode = resolveDefaultConflict(serverDefaultCategory, localCopy, localDefaultCategory);
                    } else {
                        if (serverDefaultCategory.getModifiedDate() > localCopy.getModifiedDate()) {
                            localCopy.updateCategory(serverDefaultCategory);
                            CategoryDBHelper.removeCategory(localCopy);
                            needRefresh = true;
                        } else {
                            errorCode = pushCategoryToCloud(localCopy);
                        }
                    }
                } else {
                    Category localDefaultCategory2 = getLocalDefaultCategory();
                    LogUtils.info(TAG, "updateDefaultCategory: localDefaultCategory2 = " + localDefaultCategory2);
                    if (localDefaultCategory2 != null) {
                        if (TextUtils.isEmpty(localDefaultCategory2.getServiceId())) {
                            serverDefaultCategory = mergeIntoDefault(localDefaultCategory2, serverDefaultCategory);
                            errorCode = pushCategoryToCloud(serverDefaultCategory);
                            needRefresh = true;
                        } else {
                            errorCode = resolveDefaultConflict(serverDefaultCategory, null, localDefaultCategory2);
                        }
                    } else {
                        LogUtils.error(TAG, "updateDefaultCategory: no local default category!!!");
                    }
                }
            } else {
                Category localDefaultCategory3 = getLocalDefaultCategory();
                if (localDefaultCategory3 != null) {
                    errorCode = pushCategoryToCloud(localDefaultCategory3);
                } else {
                    LogUtils.error(TAG, "updateDefaultCategory: no local default category!!!");
                }
            }
        } catch (CloudException ce) {
            errorCode = ce.getErrorCode();
            LogUtils.error(TAG, "error = " + ce.getMessage());
        } catch (Exception ex) {
            errorCode = -1;
        }

        LogUtils.info(TAG, "updateDefaultCategory: mNeedRefresh = " + needRefresh);
        // The refresh event is posted even if an error occurred after local data had already
        // changed.
        if (needRefresh) {
            LegacyRxBus.getInstance().post(new EmptyData());
        }

        setErrorCode(errorCode);

        // Any nonzero code, HTTP or business, is reported as 2; the actual code was stored just
        // above.
        if (errorCode != 0) {
            return 2;
        }

        return state;
    }

    @Override
    public int doWork() {
        super.doWork();


        // Returns the state without contacting the server if the step was canceled.
        if (canceled)
            return state;

        return updateDefaultCategory();
    }
}
