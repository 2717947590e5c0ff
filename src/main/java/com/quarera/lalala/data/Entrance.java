/*
 * Plain data holder: a name, two picture strings and four integers.
 */
package com.quarera.lalala.data;

public class Entrance extends BasicBean {
    public String name;
    public String pic;
    public String clickPic;
    public int x;
    public int y;
    public int w;
    public int h;
}
