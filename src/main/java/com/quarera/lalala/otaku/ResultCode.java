package com.quarera.lalala.otaku;

/**
 * 结果码
 * */
public class ResultCode {

	/**
	 * 成功
	 * */
	public static final int OK = 200;

}
