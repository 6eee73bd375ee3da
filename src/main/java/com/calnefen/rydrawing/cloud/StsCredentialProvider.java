/*
 * Each refresh reads whatever STS keys the CosManager singleton holds at that moment, so the keys
 * stored there decide the credentials issued, and expiredTime is passed through as their expiry.
 */
package com.calnefen.rydrawing.cloud;

import com.calnefen.rydrawing.cloud.model.Sts;
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;
import com.tencent.qcloud.core.common.QCloudClientException;

/**
 * Supplies COS session credentials built from the temporary STS keys held by {@link CosManager}.
 */

public class StsCredentialProvider extends BasicLifecycleCredentialProvider {

	@Override
	protected QCloudLifecycleCredentials fetchNewCredentials() throws QCloudClientException {
		Sts sts = CosManager.getInstance().getSts();
		return new SessionQCloudCredentials(sts.tmpSecretId, sts.tmpSecretKey, sts.sessionToken, sts.expiredTime);
	}
}
