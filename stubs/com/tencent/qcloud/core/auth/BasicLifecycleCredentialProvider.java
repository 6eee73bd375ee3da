/*
 * Part of the small working replacement of Tencent COS's Android SDK (com.tencent.cos.xml with its
 * core com.tencent.qcloud.core), which no registry serves: not the real SDK. Only the members the
 * app calls (and the getters the service reads). Keeps the credentials that fetchNewCredentials
 * gives and asks again once they have expired.
 */
package com.tencent.qcloud.core.auth;

import com.tencent.qcloud.core.common.QCloudClientException;

public abstract class BasicLifecycleCredentialProvider {

    private QCloudLifecycleCredentials credentials;

    protected abstract QCloudLifecycleCredentials fetchNewCredentials() throws QCloudClientException;

    public synchronized QCloudLifecycleCredentials getCredentials() throws QCloudClientException {
        if (credentials == null || !credentials.isValid()) {
            credentials = fetchNewCredentials();
            if (credentials == null) {
                throw new QCloudClientException("no credentials");
            }
        }
        return credentials;
    }
}
