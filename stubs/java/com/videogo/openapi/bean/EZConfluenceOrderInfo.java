// Stand-in for the vendor Open SDK's bean of an ordered conference (com.videogo.openapi.bean).
package com.videogo.openapi.bean;

public class EZConfluenceOrderInfo {
    public int roomId;
}
