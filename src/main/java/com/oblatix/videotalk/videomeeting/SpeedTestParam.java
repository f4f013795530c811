package com.oblatix.videotalk.videomeeting;

public class SpeedTestParam {

    /**
     * Strings without an initializer start as null; szPublicKey and extensions start empty.
     */
    public String stsServer;//STS 服务IP
    public int stsPort;//STS 服务端口号
    public String ticket;//鉴权token
    public int upBandwidth;//上行带宽
    public int downBandwidth;//下行带宽
    public int testInterval = 2000;//探测间隔，默认2000
    public String szPublicKey = "";//传入公钥
    public int publicKeyVersion;//公钥版本号
    public String extensions = "";//扩展字段

}
