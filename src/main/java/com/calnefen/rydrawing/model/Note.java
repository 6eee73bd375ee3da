/*
 * Holds one note's fields, converts them to and from a Parcel, and loads the note's strokes lazily
 * through the greenDAO session attached with __setDaoSession. The no-arg constructor makes a new
 * note with its own uuid, while the all-fields constructor copies stored values. getOperationArray
 * and update need an attached session and throw otherwise. The session, its DAO and the cached
 * strokes are not parcelled, so an unparcelled note starts detached. updateCustomBackground
 * records the previous background name only once, until isBgModified is set false again, and
 * getSortSeq and getPens supply fallbacks for unset fields.
 */
package com.calnefen.rydrawing.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.dao.DaoSession;
import com.calnefen.rydrawing.dao.DrawingPathDao;
import com.calnefen.rydrawing.dao.NoteDao;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.UUID;

import org.greenrobot.greendao.DaoException;

/**
 * A note (one page): entity of table NOTE (dao/NoteDao). Its strokes are the DRAWING_PATH rows with
 * its uuid, its image and background are files in files/RoWrite. Status: 0 and 1 new, 2 synced,
 * 3 modified, 4 deleted (kept until the deletion is synced).
 */
public class Note implements Parcelable {

    /**
     * Boxed so it can be null; the no-arg constructor leaves it null.
     */
    private Long id;
    private String serviceId;
    private String uuid;
    private String noteName;
    private String parentUuid;
    private int versionCode;
    private long createDate;
    private long modifiedDate;
    private long bgUpdateTime;
    private long topDate;
    private long syncDate;
    private int status;
    private int width;
    private int height;
    private int bgImgType;
    private String imageFileName;
    private String thumbnailFileName;
    private String bgFileName;
    private String lastBgFileName;
    /**
     * Set true by the first updateCustomBackground; in this class only setIsBgModified sets it
     * back to false.
     */
    private boolean isBgModified;
    /**
     * JSON list of Pen read by getPens; null or empty means the default pens.
     */
    private String penArray;
    private int currentPenType;
    private int curOprNo;
    private int serverOprNo;
    private long size;
    /**
     * 1 makes isImportant true; any other value, 0 included, does not.
     */
    private int importanceType;
    private String memo;
    /**
     * 0 means unset: getSortSeq then falls back to createDate.
     */
    private long sortTimestamp;
    private String stampListInfo;

    /**
     * The strokes, loaded from DRAWING_PATH on first use.
     */
    private List<DrawingPath> operationArray;

    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;

    /**
     * Used for active entity operations.
     */
    private transient NoteDao myDao;

    /**
     * A new note: a fresh uuid, created and modified now, status 1 (new).
     */
    public Note() {
        // A fresh random uuid per instance; the strokes loaded by getOperationArray are those
        // stored under this uuid.
        this.uuid = UUID.randomUUID().toString();
        // createDate doubles as the modified date and, while sortTimestamp stays 0, as the sort
        // position.
        this.createDate = System.currentTimeMillis();
        this.modifiedDate = createDate;
        this.status = 1;
        // paper 5 until one is chosen, as a new page on the drawing screen gets
        this.bgImgType = 5;
    }

    /**
     * Copies each value as given: no uuid is generated and no defaults such as bgImgType 5 or
     * status 1 are applied.
     */
    public Note(Long id, String serviceId, String uuid, String noteName, String parentUuid,
            int versionCode, long createDate, long modifiedDate, long bgUpdateTime, long topDate,
            long syncDate, int status, int width, int height, int bgImgType, String imageFileName,
            String thumbnailFileName, String bgFileName, String lastBgFileName,
            boolean isBgModified, String penArray, int currentPenType, int curOprNo,
            int serverOprNo, long size, int importanceType, String memo, long sortTimestamp,
            String stampListInfo) {
        this.id = id;
        this.serviceId = serviceId;
        this.uuid = uuid;
        this.noteName = noteName;
        this.parentUuid = parentUuid;
        this.versionCode = versionCode;
        this.createDate = createDate;
        this.modifiedDate = modifiedDate;
        this.bgUpdateTime = bgUpdateTime;
        this.topDate = topDate;
        this.syncDate = syncDate;
        this.status = status;
        this.width = width;
        this.height = height;
        this.bgImgType = bgImgType;
        this.imageFileName = imageFileName;
        this.thumbnailFileName = thumbnailFileName;
        this.bgFileName = bgFileName;
        this.lastBgFileName = lastBgFileName;
        this.isBgModified = isBgModified;
        this.penArray = penArray;
        this.currentPenType = currentPenType;
        this.curOprNo = curOprNo;
        this.serverOprNo = serverOprNo;
        this.size = size;
        this.importanceType = importanceType;
        this.memo = memo;
        this.sortTimestamp = sortTimestamp;
        this.stampListInfo = stampListInfo;
    }

    /**
     * Reads in the order writeToParcel writes; the session, DAO and strokes are not in the parcel,
     * so the result is detached and getOperationArray throws until a session is set.
     */
    protected Note(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        serviceId = in.readString();
        uuid = in.readString();
        noteName = in.readString();
        parentUuid = in.readString();
        versionCode = in.readInt();
        createDate = in.readLong();
        modifiedDate = in.readLong();
        bgUpdateTime = in.readLong();
        topDate = in.readLong();
        syncDate = in.readLong();
        status = in.readInt();
        width = in.readInt();
        height = in.readInt();
        bgImgType = in.readInt();
        imageFileName = in.readString();
        thumbnailFileName = in.readString();
        bgFileName = in.readString();
        lastBgFileName = in.readString();
        // The boolean travels as a byte: any non-zero value reads as true.
        isBgModified = in.readByte() != 0;
        penArray = in.readString();
        currentPenType = in.readInt();
        curOprNo = in.readInt();
        serverOprNo = in.readInt();
        size = in.readLong();
        importanceType = in.readInt();
        memo = in.readString();
        sortTimestamp = in.readLong();
        stampListInfo = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue, not writeLong, so a null id survives the round trip.
        dest.writeValue(id);
        dest.writeString(serviceId);
        dest.writeString(uuid);
        dest.writeString(noteName);
        dest.writeString(parentUuid);
        dest.writeInt(versionCode);
        dest.writeLong(createDate);
        dest.writeLong(modifiedDate);
        dest.writeLong(bgUpdateTime);
        dest.writeLong(topDate);
        dest.writeLong(syncDate);
        dest.writeInt(status);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(bgImgType);
        dest.writeString(imageFileName);
        dest.writeString(thumbnailFileName);
        dest.writeString(bgFileName);
        dest.writeString(lastBgFileName);
        dest.writeByte((byte) (isBgModified ? 1 : 0));
        dest.writeString(penArray);
        dest.writeInt(currentPenType);
        dest.writeInt(curOprNo);
        dest.writeInt(serverOprNo);
        dest.writeLong(size);
        dest.writeInt(importanceType);
        dest.writeString(memo);
        dest.writeLong(sortTimestamp);
        dest.writeString(stampListInfo);
    }

    @Override
    public int describeContents() {
        // 0: the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR to rebuild notes and arrays of notes from a Parcel.
     */
    public static final Creator<Note> CREATOR = new Creator<Note>() {
        @Override
        public Note createFromParcel(Parcel in) {
            return new Note(in);
        }

        @Override
        public Note[] newArray(int size) {
            return new Note[size];
        }
    };

    /**
     * A note without a category (empty parent uuid) belongs to the default category.
     */
    public boolean isDefault() {
        // isEmpty counts both null and an empty string as no category.
        return TextUtils.isEmpty(parentUuid);
    }

    /**
     * Importance type 1 marks a pinned (starred) note.
     */
    public boolean isImportant() {
        return importanceType == 1;
    }

    /**
     * The position in the sort order: the sort timestamp once set, the creation time before.
     */
    public long getSortSeq() {
        // Examples: sortTimestamp 0 and createDate 1000 give 1000; sortTimestamp 5000 gives 5000;
        // a negative timestamp also falls back to createDate.
        return sortTimestamp > 0 ? sortTimestamp : createDate;
    }

    /**
     * The note's pens from penArray (JSON), or the default pens when none are stored.
     */
    public List<Pen> getPens() {
        if (TextUtils.isEmpty(penArray)) {
            // penArray stays empty here; the defaults are not written back.
            return DefaultPenUtils.setUpDefaultPens();
        }
        // The anonymous TypeToken subclass keeps the generic List<Pen> type at runtime, which Gson
        // needs to build Pen elements; malformed JSON makes Gson throw.
        return new Gson().fromJson(penArray, new TypeToken<List<Pen>>() {
        }.getType());
    }

    public void updateBackground(int bgImgType, String bgFileName) {
        // Type first, then file; the file step also records lastBgFileName on the first change.
        updateBackgroundType(bgImgType);
        updateCustomBackground(bgFileName);
    }

    public void updateBackgroundType(int bgImgType) {
        // Only the type; the background file and the modified flag are left as they are.
        this.bgImgType = bgImgType;
    }

    /**
     * Sets the background file. The first change after a sync keeps the synced file's name in
     * lastBgFileName and marks the background modified, so the sync can replace the remote one.
     */
    public void updateCustomBackground(String bgFileName) {
        // Trace: synced with background a, isBgModified false; an update to b sets lastBgFileName
        // a, the flag true and bgFileName b; a further update to c leaves lastBgFileName at a and
        // sets bgFileName c.
        if (!isBgModified) {
            lastBgFileName = this.bgFileName;
            isBgModified = true;
        }
        this.bgFileName = bgFileName;
    }

    /**
     * To-many relationship, resolved on first access (and after reset). Changes to to-many
     * relations are not persisted, make changes to the target entity.
     */
    public List<DrawingPath> getOperationArray() {
        // The query runs outside the lock and only the first result is stored; two threads may
        // both query, and the later result is dropped, so every caller sees the same list.
        if (operationArray == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                // Thrown when no session is attached, for example after unparcelling or before
                // __setDaoSession.
                throw new DaoException("Entity is detached from DAO context");
            }
            DrawingPathDao targetDao = daoSession.getDrawingPathDao();
            // Uses the uuid at load time; the cached list does not follow a later setUuid until
            // resetOperationArray clears it.
            List<DrawingPath> operationArrayNew = targetDao.queryByNoteUuid(uuid);
            synchronized (this) {
                if (operationArray == null) {
                    operationArray = operationArrayNew;
                }
            }
        }
        // The cached list itself is returned, so a change to it shows in every later call until a
        // reset.
        return operationArray;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetOperationArray() {
        // Synchronized on this, the same monitor as the store in getOperationArray, so a reset
        // does not interleave with that store.
        operationArray = null;
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        // myDao is set only through __setDaoSession, so a note built by a constructor throws here
        // until attached.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Writes this object's fields to the row with its key, through greenDAO's update.
        myDao.update(this);
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session clears both references and detaches the note; the cached strokes are
        // kept.
        myDao = daoSession != null ? daoSession.getNoteDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getNoteName() {
        return noteName;
    }

    public void setNoteName(String noteName) {
        this.noteName = noteName;
    }

    public String getParentUuid() {
        return parentUuid;
    }

    public void setParentUuid(String parentUuid) {
        this.parentUuid = parentUuid;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public long getBgUpdateTime() {
        return bgUpdateTime;
    }

    public void setBgUpdateTime(long bgUpdateTime) {
        this.bgUpdateTime = bgUpdateTime;
    }

    public long getTopDate() {
        return topDate;
    }

    public void setTopDate(long topDate) {
        this.topDate = topDate;
    }

    public long getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(long syncDate) {
        this.syncDate = syncDate;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getBgImgType() {
        return bgImgType;
    }

    /**
     * Same effect as updateBackgroundType.
     */
    public void setBgImgType(int bgImgType) {
        this.bgImgType = bgImgType;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public void setImageFileName(String imageFileName) {
        this.imageFileName = imageFileName;
    }

    public String getThumbnailFileName() {
        return thumbnailFileName;
    }

    public void setThumbnailFileName(String thumbnailFileName) {
        this.thumbnailFileName = thumbnailFileName;
    }

    public String getBgFileName() {
        return bgFileName;
    }

    public void setBgFileName(String bgFileName) {
        // Unlike updateCustomBackground, sets the file without recording lastBgFileName or the
        // modified flag.
        this.bgFileName = bgFileName;
    }

    public String getLastBgFileName() {
        return lastBgFileName;
    }

    public void setLastBgFileName(String lastBgFileName) {
        this.lastBgFileName = lastBgFileName;
    }

    public boolean getIsBgModified() {
        return isBgModified;
    }

    public void setIsBgModified(boolean isBgModified) {
        // Setting false lets the next updateCustomBackground record lastBgFileName again.
        this.isBgModified = isBgModified;
    }

    public String getPenArray() {
        return penArray;
    }

    public void setPenArray(String penArray) {
        this.penArray = penArray;
    }

    public int getCurrentPenType() {
        return currentPenType;
    }

    public void setCurrentPenType(int currentPenType) {
        this.currentPenType = currentPenType;
    }

    public int getCurOprNo() {
        return curOprNo;
    }

    public void setCurOprNo(int curOprNo) {
        this.curOprNo = curOprNo;
    }

    public int getServerOprNo() {
        return serverOprNo;
    }

    public void setServerOprNo(int serverOprNo) {
        this.serverOprNo = serverOprNo;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getImportanceType() {
        return importanceType;
    }

    public void setImportanceType(int importanceType) {
        this.importanceType = importanceType;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public long getSortTimestamp() {
        return sortTimestamp;
    }

    public void setSortTimestamp(long sortTimestamp) {
        this.sortTimestamp = sortTimestamp;
    }

    public String getStampListInfo() {
        return stampListInfo;
    }

    public void setStampListInfo(String stampListInfo) {
        this.stampListInfo = stampListInfo;
    }

    @Override
    public String toString() {
        // Lists only id, uuid, name, parent and status; the strokes are not loaded.
        return "Note{id=" + id + ", uuid='" + uuid + "', noteName='" + noteName
                + "', parentUuid='" + parentUuid + "', status=" + status + '}';
    }
}
