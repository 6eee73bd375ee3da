package com.calnefen.rydrawing.ad;

/**
 * The ad server's answer to market/ad/query: the ad of the kind asked for, null when there is none.
 */
public class AdResponse {

    public AdInfo data;

    @Override
    public String toString() {
        return "AdResponse{data=" + data + '}';
    }
}
