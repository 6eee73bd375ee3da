package com.calnefen.rydrawing.account.model;

/**
 * Device report body: the board's serial and version, and this phone's system and model.
 */
public class DeviceUpdateInfo {

    private String padsn;

    private String padVersion;

    private String osType;

    private String osVersion;

    private String phoneType;

    public void setPadsn(String padsn) {
        this.padsn = padsn;
    }

    public void setPadVersion(String padVersion) {
        this.padVersion = padVersion;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setPhoneType(String phoneType) {
        this.phoneType = phoneType;
    }
}
