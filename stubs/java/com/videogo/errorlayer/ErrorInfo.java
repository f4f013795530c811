// Stand-in for the vendor Open SDK's error description (com.videogo.errorlayer.ErrorInfo): the SDK
// error code a raw code of one layer maps to.
package com.videogo.errorlayer;

public class ErrorInfo {
    /** the SDK error code reported to the app */
    public int errorCode;
}
