package com.umeng.socialize.bean;

/**
 * Stand-in for Umeng social's SocializeEntity (com.umeng.socialize.bean): the shared item a share
 * result refers to; the app reads nothing from it.
 */
public class SocializeEntity {
}
