/*
 * Stream business types; only PLAYBACK makes the factory return the playback helper.
 */
package com.oblatix.sdk.streamctrl.impl;

/**
 * 拉流业务类型
 */
public enum BusinessTypeEnum {
    PREVIEW,
    PLAYBACK
}
