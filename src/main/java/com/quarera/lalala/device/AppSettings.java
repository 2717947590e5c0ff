/*
 * Holds one global, changeable setting for image download quality on 3G.
 */
package com.quarera.lalala.device;

public class AppSettings {

    /** 在使用3g的时候下载低质量的图片 */
    public static boolean IS_DOWNLOAD_LOW_IN_3G = true;

}
