/*
 * Part of the small working replacement of Tencent COS's Android SDK (com.tencent.cos.xml with its
 * core com.tencent.qcloud.core), which no registry serves: not the real SDK. Only the members the
 * app calls (and the getters the service reads). Which account (appid) and region the service's
 * buckets belong to.
 */
package com.tencent.cos.xml;

public class CosXmlServiceConfig {

    private final String appid;
    private final String region;

    private CosXmlServiceConfig(Builder builder) {
        this.appid = builder.appid;
        this.region = builder.region;
    }

    public String getAppid() {
        return appid;
    }

    public String getRegion() {
        return region;
    }

    public static class Builder {
        private String appid;
        private String region;

        public Builder setAppidAndRegion(String appid, String region) {
            this.appid = appid;
            this.region = region;
            return this;
        }

        public CosXmlServiceConfig builder() {
            return new CosXmlServiceConfig(this);
        }
    }
}
