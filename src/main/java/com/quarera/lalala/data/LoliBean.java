/*
 * Holds a name, pixel size and three Area regions; Jackson ignores path.
 */
package com.quarera.lalala.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class LoliBean {
    public String name;
    public Area head;
    public Area bra;
    public Area leg;
    public int width;
    public int height;
    @JsonIgnore
    public String path;
}
