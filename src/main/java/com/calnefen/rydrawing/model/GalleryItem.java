/*
 * Wraps one row of a gallery list, which may hold a note, a category, a timeline, a header, a
 * footer or plain content, with an int type tag telling which. The setters for note, category and
 * timeline copy that object's dates into the item and set the type, so sorting and equality read
 * from the item itself. Ordering puts larger sort sequences first and breaks ties by modified
 * date, while equality compares notes or categories by id. Only note, category, type and create
 * date travel through a Parcel.
 */
package com.calnefen.rydrawing.model;

import androidx.annotation.Nullable;
import androidx.annotation.NonNull;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.NoteUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class GalleryItem implements Comparable<GalleryItem>, Parcelable {

    /**
     * Descending order is derived by reversing SORT_ASC, and it is also the default.
     */
    public static final Comparator<GalleryItem> SORT_ASC = new GallerySortComparator();
    public static final Comparator<GalleryItem> SORT_DESC = Collections.reverseOrder(SORT_ASC);
    public static final Comparator<GalleryItem> SORT_DEFAULT = SORT_DESC;

    public static final int TYPE_HEAD = 0;
    public static final int TYPE_NOTE = 1;
    public static final int TYPE_CATEGORY = 2;
    public static final int TYPE_FOOT = 3;
    public static final int TYPE_TIMELINE = 4;
    public static final int TYPE_CONTENT = 5;

    private Note note;
    private Category category;
    private int type;
    private long createDate;
    private long modifiedDate;
    private long sortTimestamp;
    /**
     * Starts at -1 until setCheckNo assigns a value.
     */
    private int checkNo = -1;
    private Note topNote;
    private String content;
    private TimeLine timeLine;
    private boolean showAll;

    public GalleryItem() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them; every other field keeps its
     * default, so checkNo is -1 and topNote is null after unparceling.
     */
    protected GalleryItem(Parcel in) {
        note = in.readParcelable(Note.class.getClassLoader());
        category = in.readParcelable(Category.class.getClassLoader());
        type = in.readInt();
        createDate = in.readLong();
    }

    /**
     * For a category whose sort type is 2, loads its child notes, sorts them with
     * NoteUtils.orderComparator and keeps the last one; other sort types or an empty child list
     * leave topNote null, and non-category items are left untouched.
     */
    private void updateTopNote() {
        if (type == TYPE_CATEGORY) {
            topNote = null;
            if (category.getSortType() == 2) {
                List<Note> notes = NoteDbHelper.getNotesByParent(category.getUuid());
                if (!ListUtils.isEmpty(notes)) {
                    Collections.sort(notes, NoteUtils.orderComparator);
                    topNote = notes.get(notes.size() - 1);
                }
            }
        }
    }

    public static final Creator<GalleryItem> CREATOR = new Creator<GalleryItem>() {
        @Override
        public GalleryItem createFromParcel(Parcel in) {
            return new GalleryItem(in);
        }

        @Override
        public GalleryItem[] newArray(int size) {
            return new GalleryItem[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (o instanceof GalleryItem) {
            GalleryItem item = (GalleryItem) o;
            // Two note items match by note id and two category items by category id; any header
            // equals any other header and any footer equals any other footer. Mixed or other types
            // fall through to identity.
            if ((item.getType() == TYPE_NOTE) && (type == TYPE_NOTE)) {
                return Objects.equals(item.getNote().getId(), note.getId());
            } else if ((item.getType() == TYPE_CATEGORY) && (type == TYPE_CATEGORY)) {
                return Objects.equals(item.getCategory().getId(), category.getId());
            } else if ((item.getType() == TYPE_HEAD) && (type == TYPE_HEAD)) {
                return true;
            } else if ((item.getType() == TYPE_FOOT) && (type == TYPE_FOOT)) {
                return true;
            }
        }
        return super.equals(o);
    }

    public long getSortSeq() {
        // Uses sortTimestamp only when it is positive; for example, sortTimestamp 0 and createDate
        // 500 give 500. Only setNote assigns sortTimestamp.
        return sortTimestamp > 0 ? sortTimestamp : createDate;
    }

    public Category getCategory() {
        return category;
    }

    public int getCheckNo() {
        return checkNo;
    }

    public String getContent() {
        return content;
    }

    public long getCreateDate() {
        return createDate;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public Note getNote() {
        return note;
    }

    public TimeLine getTimeLine() {
        return timeLine;
    }

    @Nullable
    public Note getTopNote() {
        return topNote;
    }

    public int getType() {
        return type;
    }

    @Override
    public int hashCode() {
        int result = type ^ (type >>> 32);

        if (type == TYPE_NOTE) {
            result = 31 * result + (note != null ? note.hashCode() : 0);
        } else if (type == TYPE_CATEGORY) {
            result = 31 * result + (category != null ? category.hashCode() : 0);

        }

        return result;
    }

    public boolean isMergeable() {
        return type == TYPE_NOTE || type == TYPE_CATEGORY;
    }

    public boolean isShowAll() {
        return showAll;
    }

    public void setCategory(Category category) {
        this.category = category;
        // Dates are copied from the category when it is set, so later changes to the category are
        // not reflected here.
        this.createDate = category.getCreateDate();
        this.modifiedDate = category.getModifiedDate();
        this.type = TYPE_CATEGORY;
        // Must come after the type is set to TYPE_CATEGORY, since updateTopNote does nothing for
        // other types.
        updateTopNote();
    }

    public void setCheckNo(int checkNo) {
        this.checkNo = checkNo;
    }

    public void setContent(String content) {
        this.content = content;
        this.type = TYPE_CONTENT;
    }

    /**
     * A header reuses the content field for its text.
     */
    public void setHeader(String header) {
        this.content = header;
        this.type = TYPE_HEAD;
    }

    public void setNote(Note note) {
        this.note = note;
        this.createDate = note.getCreateDate();
        this.sortTimestamp = note.getSortTimestamp();
        this.modifiedDate = note.getModifiedDate();
        this.type = TYPE_NOTE;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    public void setTimeLine(TimeLine timeLine) {
        this.timeLine = timeLine;
        this.createDate = timeLine.getCreateDate();
        this.type = TYPE_TIMELINE;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(note, flags);
        parcel.writeParcelable(category, flags);
        parcel.writeInt(this.type);
        parcel.writeLong(this.createDate);
    }

    @Override
    public int compareTo(@NonNull GalleryItem o) {
        long seq = o.getSortSeq() - getSortSeq();
        // A header argument always makes this item sort after it; otherwise a larger sort sequence
        // comes first, e.g. this at 100 against o at 200 gives seq 100 and returns 1, placing this
        // after o.
        if (o.getType() == TYPE_HEAD || seq > 0) {
            return 1;
        } else if (seq == 0) {
            // Equal sequences are ordered by modified date the same way, newer first; equal on
            // both returns 0.
            long context = o.getModifiedDate() - getModifiedDate();
            if (context > 0) {
                return 1;
            } else if (context < 0) {
                return -1;
            } else {
                return 0;
            }
        } else {
            return -1;
        }
    }

    public interface GalleryItemClickListener {
        void onGalleryItemMenuClickListener(int position, GalleryItem item, View anchor);

        void onGalleryItemNameClickListener(int position, GalleryItem item);
    }
}
