package com.umeng.socialize.media;

/**
 * Stand-in for Umeng social's QZoneShareContent (com.umeng.socialize.media): a share to QZone.
 */
public class QZoneShareContent extends BaseShareContent {
}
