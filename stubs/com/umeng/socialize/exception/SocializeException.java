package com.umeng.socialize.exception;

/**
 * Stand-in for Umeng social's SocializeException (com.umeng.socialize.exception): the error type
 * of a sign-in. The stand-in's sign-in does not fail, so none is raised.
 */
public class SocializeException extends Exception {
}
