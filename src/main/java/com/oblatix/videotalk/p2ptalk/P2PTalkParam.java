package com.oblatix.videotalk.p2ptalk;

/**
 * P2P 对讲参数。字符串均不能为 null
 */
public class P2PTalkParam {
    public int roomId;//房间号
    public int clientId;//客户端ID
    public String password = "";//房间密码
    public String secretKey = "";//秘钥，取前40字节
    public String customerId = "";//客户编号
    public String extensions = "";//扩展参数
    public String debugFilePath = "";//调试文件路径
}
