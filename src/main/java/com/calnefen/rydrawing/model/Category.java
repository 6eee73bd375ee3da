/*
 * Holds one category's fields, converts them to and from a Parcel, and maps categoryType to the
 * default and favourite flags. The name constructor builds a new unsynced category, the all-fields
 * constructor copies each value as given, and updateCategory merges another copy onto this one.
 * Equality rests on id and uuid together. The natural order is CategorySortComparator reversed, so
 * sorting a list puts the highest sort timestamp first. The Parcel constructor and writeToParcel
 * must keep the same field order.
 */
package com.calnefen.rydrawing.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;
import java.util.UUID;

/**
 * A category (notebook): entity of table CATEGORY (dao/CategoryDao). Its notes are the notes whose
 * parent uuid is its uuid; the default category also holds the notes without a parent.
 * Category type: 1 default (also a favourite), 2 favourite, 3 other. Status as for notes: 1 new,
 * 2 synced, 3 modified, 4 deleted. Sort type: 0, 1 or 2, the order of its notes on screen.
 */
public class Category implements Parcelable, Comparable<Category> {

    /**
     * The first cover of the cover list, given to a new category.
     */
    private static final int DEFAULT_COVER_ID = 3001;

    /**
     * Boxed, so it can be null; it takes part in equals and hashCode alongside uuid.
     */
    private Long id;
    private String uuid;
    private String parentUuid;
    private String name;
    private String serviceId;
    private int categoryType;
    /**
     * Neither updateCategory nor equals touches count, so it is kept across merges and ignored for
     * equality.
     */
    private int count;
    private int coverId;
    private String coverImageFileName;
    private String bgFileName;
    private int bgImgType;
    private long createDate;
    private long modifiedDate;
    private long syncDate;
    private long topDate;
    private long sortTimeStamp;
    private int sortType;
    private int status;

    /**
     * Leaves every field at its default: null uuid, categoryType 0 and status 0, none of the
     * documented codes, so isDefault and isFavorite both return false.
     */
    public Category() {
    }

    /**
     * A new category of type 3 with a fresh uuid, created now and sorted as the newest.
     */
    public Category(String name) {
        this.name = name;
        this.uuid = UUID.randomUUID().toString();
        this.createDate = System.currentTimeMillis();
        this.modifiedDate = createDate;
        // Using the creation time as sort timestamp is what puts the new category first under
        // compareTo.
        this.sortTimeStamp = createDate;
        this.categoryType = 3;
        this.coverId = DEFAULT_COVER_ID;
        // Status 1 (new); serviceId stays null and syncDate 0.
        this.status = 1;
    }

    /**
     * Sets each field exactly as given, with no defaults; nothing is generated for a null uuid.
     */
    public Category(Long id, String uuid, String parentUuid, String name, String serviceId,
            int categoryType, int count, int coverId, String coverImageFileName, String bgFileName,
            int bgImgType, long createDate, long modifiedDate, long syncDate, long topDate,
            long sortTimeStamp, int sortType, int status) {
        this.id = id;
        this.uuid = uuid;
        this.parentUuid = parentUuid;
        this.name = name;
        this.serviceId = serviceId;
        this.categoryType = categoryType;
        this.count = count;
        this.coverId = coverId;
        this.coverImageFileName = coverImageFileName;
        this.bgFileName = bgFileName;
        this.bgImgType = bgImgType;
        this.createDate = createDate;
        this.modifiedDate = modifiedDate;
        this.syncDate = syncDate;
        this.topDate = topDate;
        this.sortTimeStamp = sortTimeStamp;
        this.sortType = sortType;
        this.status = status;
    }

    /**
     * Reads in exactly the order writeToParcel writes; adding or moving a field means changing
     * both at the same position, or every later field is read from the wrong slot.
     */
    protected Category(Parcel in) {
        // readValue restores the boxed id including null, which readLong could not carry.
        id = (Long) in.readValue(Long.class.getClassLoader());
        uuid = in.readString();
        parentUuid = in.readString();
        name = in.readString();
        serviceId = in.readString();
        categoryType = in.readInt();
        count = in.readInt();
        coverId = in.readInt();
        coverImageFileName = in.readString();
        bgFileName = in.readString();
        bgImgType = in.readInt();
        createDate = in.readLong();
        modifiedDate = in.readLong();
        syncDate = in.readLong();
        topDate = in.readLong();
        sortTimeStamp = in.readLong();
        sortType = in.readInt();
        status = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue rather than writeLong, so a null id survives the round trip.
        dest.writeValue(id);
        dest.writeString(uuid);
        dest.writeString(parentUuid);
        dest.writeString(name);
        dest.writeString(serviceId);
        dest.writeInt(categoryType);
        dest.writeInt(count);
        dest.writeInt(coverId);
        dest.writeString(coverImageFileName);
        dest.writeString(bgFileName);
        dest.writeInt(bgImgType);
        dest.writeLong(createDate);
        dest.writeLong(modifiedDate);
        dest.writeLong(syncDate);
        dest.writeLong(topDate);
        dest.writeLong(sortTimeStamp);
        dest.writeInt(sortType);
        dest.writeInt(status);
    }

    @Override
    public int describeContents() {
        // 0: the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    public boolean isDefault() {
        return categoryType == 1;
    }

    /**
     * Only sets this category's type; any other category of type 1 keeps it, and nothing here
     * resets one.
     */
    public void setDefault() {
        categoryType = 1;
    }

    /**
     * The default category and the favourites (types 1 and 2).
     */
    public boolean isFavorite() {
        return categoryType == 1 || categoryType == 2;
    }

    /**
     * Making a category a favourite keeps a default category default; taking the flag away makes
     * any category an ordinary one (type 3).
     */
    public void setFavorite(boolean favorite) {
        // Traced: type 1 with true stays 1; type 3 with true becomes 2; type 2 with true stays 2;
        // type 1 with false becomes 3 and so stops being the default.
        if (!favorite) {
            categoryType = 3;
        } else if (!isFavorite()) {
            categoryType = 2;
        }
    }

    /**
     * Takes over the synced fields of another copy of this category (the server's); the row id,
     * note count and cover files stay.
     */
    public void updateCategory(Category category) {
        // bgImgType and sortType stay too. uuid is overwritten, which changes equals and hashCode
        // for this object, so a hash set already holding it would no longer find it.
        serviceId = category.getServiceId();
        uuid = category.getUuid();
        name = category.getName();
        parentUuid = category.getParentUuid();
        topDate = category.getTopDate();
        createDate = category.getCreateDate();
        modifiedDate = category.getModifiedDate();
        syncDate = category.getSyncDate();
        coverId = category.getCoverId();
        categoryType = category.getCategoryType();
        sortTimeStamp = category.getSortTimeStamp();
        status = category.getStatus();
    }

    /**
     * Natural order: newest sort position first (the reverse of CategorySortComparator).
     */
    @Override
    public int compareTo(@NonNull Category o) {
        // The arguments are swapped: with this at sort timestamp 200 and o at 100, the comparator
        // compares 100 with 200 and returns -1, so this ranks before o.
        return new CategorySortComparator().compare(o, this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Category)) {
            return false;
        }
        Category category = (Category) o;
        // Both must match: a copy with a null id and another with id 5 and the same uuid are
        // unequal, while two copies with null ids and the same uuid are equal.
        return Objects.equals(id, category.id) && Objects.equals(uuid, category.uuid);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal objects hash alike.
        return Objects.hash(id, uuid);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getParentUuid() {
        return parentUuid;
    }

    public void setParentUuid(String parentUuid) {
        this.parentUuid = parentUuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public int getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(int categoryType) {
        this.categoryType = categoryType;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCoverId() {
        return coverId;
    }

    public void setCoverId(int coverId) {
        this.coverId = coverId;
    }

    public String getCoverImageFileName() {
        return coverImageFileName;
    }

    public void setCoverImageFileName(String coverImageFileName) {
        this.coverImageFileName = coverImageFileName;
    }

    public String getBgFileName() {
        return bgFileName;
    }

    public void setBgFileName(String bgFileName) {
        this.bgFileName = bgFileName;
    }

    public int getBgImgType() {
        return bgImgType;
    }

    public void setBgImgType(int bgImgType) {
        this.bgImgType = bgImgType;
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

    public long getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(long syncDate) {
        this.syncDate = syncDate;
    }

    public long getTopDate() {
        return topDate;
    }

    public void setTopDate(long topDate) {
        this.topDate = topDate;
    }

    public long getSortTimeStamp() {
        return sortTimeStamp;
    }

    public void setSortTimeStamp(long sortTimeStamp) {
        this.sortTimeStamp = sortTimeStamp;
    }

    public int getSortType() {
        return sortType;
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Omits most fields, listing only id, uuid, name, type, count and status.
        return "Category{id=" + id + ", uuid='" + uuid + "', name='" + name + "', categoryType="
                + categoryType + ", count=" + count + ", status=" + status + '}';
    }
}
