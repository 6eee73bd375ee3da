package com.calnefen.rydrawing.model;

/**
 * The body of the activation report (RoWriteActivationApi, POST /auth/user/stat/activation). No
 * code in the app builds one or reads its fields, so it has none.
 */
public class DeviceInfo {
}
