package com.oblatix.videotalk.bean;

/**
 * ECDH 密钥信息，NativeAPI.generateECDHKey 的参数
 */
public class EZEcdhKeyInfo {
}
