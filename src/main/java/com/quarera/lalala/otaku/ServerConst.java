/*
 * String constants shared with the server: two mode names and the Y/N flag values.
 */
package com.quarera.lalala.otaku;

/**
 * 服务端常量
 * */
public class ServerConst {

	public static final String NORMAL = "NORMAL";
	public static final String OFFICE = "OFFICE";

	public static final String Y = "Y";
	public static final String N = "N";
}
