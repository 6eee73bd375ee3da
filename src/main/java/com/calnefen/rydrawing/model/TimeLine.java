/*
 * Holds a display name and a timestamp for a gallery timeline entry.
 */
package com.calnefen.rydrawing.model;

import com.calnefen.rydrawing.utils.TimeLineUtils;

public class TimeLine {
    /**
     * 时间线显示名称
     */
    private String name;
    /**
     * 创建时间
     */
    private long createDate;

    public TimeLine() {
    }

    public long getCreateDate() {
        return createDate;
    }

    public String getName() {
        return name;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TimeLine(String name, long createDate) {
        this.name = name;
        this.createDate = createDate;
    }

    /**
     * Type 1 keeps createDate as given; any other type stores
     * TimeLineUtils.getStartOfDay(createDate) instead. The end-of-day value from GalleryPresenter
     * is therefore kept for type 1 and replaced for type 2.
     */
    public TimeLine(String name, long createDate, int type) {

        this.name = name;
        if (type == 1) {
            this.createDate = createDate;
        } else {
            this.createDate = TimeLineUtils.getStartOfDay(createDate);
        }
    }

}
