/*
 * Integer code constants whose values match the digits in their names. Extending CloudConstants
 * lets any implementer see those inherited constants as well.
 */
package com.calnefen.rydrawing.account;

import com.calnefen.rydrawing.cloud.CloudConstants;

public interface LoginRequestCodes extends CloudConstants {

    int CODE_1704 = 1704;

    int CODE_1707 = 1707;

    int CODE_1310 = 1310;

    int CODE_1311 = 1311;

    int CODE_1300 = 1300;

    int CODE_1301 = 1301;

    int CODE_1304 = 1304;

    int CODE_1302 = 1302;
    int CODE_1303 = 1303;
    int CODE_1305 = 1305;
    int CODE_1306 = 1306;
    int CODE_1307 = 1307;
    int CODE_1308 = 1308;
    int CODE_1309 = 1309;
    /**
     * Same value as CODE_1309, so a switch cannot use both as case labels.
     */
    int CODE_1309_ALT = 1309;

    int CODE_1401 = 1401;
    int CODE_401 = 401;

    int CODE_1402 = 1402;
    int CODE_1403 = 1403;
    int CODE_1409 = 1409;
    int CODE_1423 = 1423;
    int CODE_1480 = 1480;
    int CODE_1481 = 1481;
    int CODE_1482 = 1482;
    int CODE_1605 = 1605;
    int CODE_1700 = 1700;
    int CODE_1701 = 1701;
    int CODE_1702 = 1702;
}
