// Stand-in for the vendor Open SDK's request base (com.videogo.openapi.bean.BaseInfo): subclasses
// carry the request's parameters in @HttpParam fields, which RestfulUtils sends.
package com.videogo.openapi.bean;

public class BaseInfo {
}
