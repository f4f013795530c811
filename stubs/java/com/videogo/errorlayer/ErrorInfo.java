// Stand-in for the vendor Open SDK's error description (com.videogo.errorlayer.ErrorInfo): the SDK
// error code a raw code of one layer maps to.
package com.videogo.errorlayer;

public class ErrorInfo {
    /** the layer the raw code came from (see ErrorLayer) */
    public int layer;
    /** the raw code as that layer gave it */
    public int rawCode;
    /** the SDK error code reported to the app */
    public int errorCode;
    public String description;
}
