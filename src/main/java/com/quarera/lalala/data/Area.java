/*
 * Plain holder of four integer fields, inheriting the rest from BasicBean.
 */
package com.quarera.lalala.data;

public class Area extends BasicBean {
    public int x;
    public int y;
    public int w;
    public int h;
}
