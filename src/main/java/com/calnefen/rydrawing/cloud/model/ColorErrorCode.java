/*
 * Holds int result codes for syncing user colors and a code for a full storage space, next to the
 * inherited CloudConstants.
 */
package com.calnefen.rydrawing.cloud.model;

import com.calnefen.rydrawing.cloud.CloudConstants;

public interface ColorErrorCode extends CloudConstants {

    // 设置颜色时，没有颜色
    int USER_COLORS_NO_COLOR = 1480;
    //本地数据是最新的，无须设置服务端颜色
    int USER_COLORS_NO_UPDATE = 1481;
    //本地颜色已过期
    int USER_COLORS_LOCAL_OUT_OF_DATE = 1482;

    // 空间满
    int USER_SPACE_OVERFLOW = 1605;

}
