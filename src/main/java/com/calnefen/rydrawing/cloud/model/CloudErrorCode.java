/*
 * Holds int error and status codes as interface constants, grouped by the service that returns
 * them. The groups are a negative code for a silent cancel, server and login codes, a storage
 * status code, and note and category codes in the 1600 range. Implementing or extending the
 * interface brings these names, and those of CloudConstants, into scope without qualification.
 */
package com.calnefen.rydrawing.cloud.model;

import com.calnefen.rydrawing.cloud.CloudConstants;

public interface CloudErrorCode extends CloudConstants {

    /**
     * 静默取消的错误码
     */
    int CANCEL_SILENCE = -10001;

    /**
     * ROS 服务器 错误码
     */
    int SERVER_ERROR = 500;
    int SERVER_BUSY = 1500;
    int UPLODD_BACKGROUND_FAIL = 2000;

    /**
     * Login 服务器错误码
     */

    int UNAUTHORIZED_GATEWAY = 401;
    int UNAUTHORIZED = 1401;
    int LOIN_TIMEOUT = 1402;
    /**
     * CloudConnectClient compares the errorCode parsed from a 401 response body with this value to
     * decide whether the body's data holds kick information.
     */
    int CONFLICT = 1409;
    int NO_ACCOUNT_INFO = 1312;

    /**
     * ORS 状态码
     */

    int STORAGE_LOW = 1700;

    /**
     * 笔记错误码 1600 - 1699
     */

    int NOTE_NOT_EXIST = 1600;
    int NOTE_ALREADY_EXIST = 1601;

    // 笔记已经被服务端删除
    int NOTE_SERVER_DELETED = 1611;
    // 笔记已经从服务端完全删除
    int NOTE_SERVER_DELETED_COMPLETELY = 1612;

    // 更新笔记基本信息冲突
    int NOTE_UPDATE_BASIC_INFO_CONFLICT = 1613;
    // 删除笔记基本信息冲突
    int NOTE_DELETE_BASIC_INFO_CONFLICT = 1614;

    // 更新笔记冲突
    int NOTE_UPDATE_CONFLICT = 1610;

    // 更新笔记成功，父分类已修改
    int NOTE_UPDATE_SUCCESS_PARENT_CHANGED = 1616;

    int NOTE_UPDATE_SERVER_MODIFY_NEW = 1615;
    // 删除笔记失败
    int NOTE_DELETE_FAILED = 1620;
    /**
     * 分类相关错误码
     */
    // 分类被删除
    int NOTE_PARENT_DELETED = 1630;
    // 分类不存在
    int NOTE_CATEGORY_NOT_EXIST = 1631;
    // 分类已经存在
    int NOTE_CATEGORY_ALREADY_EXIST = 1632;
    // 分类操作失败
    int NOTE_CATEGORY_MODIFIY_FAIL = 1633;
    // 分类修改冲突
    int NOTE_CATEGORY_MODIFY_CONFLICT = 1634;
    // 笔记被锁定
    int NOTE_LOCKED = 1650;

}
