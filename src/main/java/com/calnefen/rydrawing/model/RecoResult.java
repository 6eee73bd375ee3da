package com.calnefen.rydrawing.model;

/**
 * The handwriting recognition result of a note: entity of table RECO_RESULT (dao/RecoResultDao).
 * recoNum is the number of strokes the text was recognised from. lastRecoText and lastRecoNum hold
 * the previous result while a new recognition runs; they are not stored.
 */
public class RecoResult {

    private Long id;
    private String noteUuid;
    private String language;
    private String recoText;
    private int recoNum;

    public String lastRecoText;
    public int lastRecoNum;

    public RecoResult() {
    }

    public RecoResult(Long id, String noteUuid, String language, String recoText, int recoNum) {
        this.id = id;
        this.noteUuid = noteUuid;
        this.language = language;
        this.recoText = recoText;
        this.recoNum = recoNum;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNoteUuid() {
        return noteUuid;
    }

    public void setNoteUuid(String noteUuid) {
        this.noteUuid = noteUuid;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getRecoText() {
        return recoText;
    }

    public void setRecoText(String recoText) {
        this.recoText = recoText;
    }

    public int getRecoNum() {
        return recoNum;
    }

    public void setRecoNum(int recoNum) {
        this.recoNum = recoNum;
    }

    public String getLastRecoText() {
        return lastRecoText;
    }

    public void setLastRecoText(String lastRecoText) {
        this.lastRecoText = lastRecoText;
    }

    public int getLastRecoNum() {
        return lastRecoNum;
    }

    public void setLastRecoNum(int lastRecoNum) {
        this.lastRecoNum = lastRecoNum;
    }
}
