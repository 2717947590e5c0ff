/*
 * Plain holder of public fields describing a target item: its type, name, ordering number,
 * validity window and audit times. The three constants are the strings EVENT, CLUB and DOC, and
 * nothing in this class reads or checks the fields.
 */
package com.quarera.lalala.data;

/**
 * 活动跳转实体
 * 
 */
public class ClassBean {

    public static final String TYPE_EVENT = "EVENT";
    public static final String TYPE_CLUB = "CLUB";
    public static final String TYPE_DOC = "DOC";
    public String uuid;
    public String target_id;
    public String target_type;
    public String target_name;
    public String target_time;
    public String target_user;
    public int top_no;
    public String recommend;
    public int version;
    public String begin_time;
    public String end_time;
    public String create_time;
    public String create_user;
    public String update_time;
    public String update_user;
    public String delete_time;
    public String delete_user;

}
