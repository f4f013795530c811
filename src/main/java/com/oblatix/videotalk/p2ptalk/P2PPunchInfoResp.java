package com.oblatix.videotalk.p2ptalk;

/**
 * 获取打洞信息的结果
 */
public class P2PPunchInfoResp {
    public int ret;//错误码，0成功
    public int len;//打洞信息长度
    public byte[] data;//打洞信息，失败时为null
}
