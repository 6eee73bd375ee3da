/*
 * Shared integer constants for cloud status codes, HTTP success and image limits.
 */
package com.calnefen.rydrawing.cloud;

public interface CloudConstants {

	int STATUS_SUCCESS = 0;

	int STATUS_FAILED = -1;

	int ERROR_CANCELLED = -10000;

	int HTTP_OK = 200;

	int MAX_IMAGE_BYTES = 1408;

	int MAX_IMAGE_SIZE = 1500;

}
