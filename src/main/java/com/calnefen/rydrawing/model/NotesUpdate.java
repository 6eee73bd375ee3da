package com.calnefen.rydrawing.model;

/**
 * A pending cloud update: entity of table NOTES_UPDATE (dao/NotesUpdateDao). The sync queue keeps
 * one per note or category (uuid) that the server reported changed or that is to be sent.
 */
public class NotesUpdate {

    private Long id;
    private Long syncDate;
    private int type;
    private String serverId;
    private String uuid;
    private String parentUuid;

    public NotesUpdate() {
    }

    public NotesUpdate(Long id, Long syncDate, int type, String serverId, String uuid,
            String parentUuid) {
        this.id = id;
        this.syncDate = syncDate;
        this.type = type;
        this.serverId = serverId;
        this.uuid = uuid;
        this.parentUuid = parentUuid;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(Long syncDate) {
        this.syncDate = syncDate;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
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
}
