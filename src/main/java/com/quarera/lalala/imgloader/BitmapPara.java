/*
 * Holds one load request: a local file path, an optional server address to fetch from, and the
 * target width and height passed to thumbnail decoding.
 */
package com.quarera.lalala.imgloader;

public class BitmapPara {
    public BitmapPara(String imagePath, String serverUrl, int fitWidth,
            int fitHeight) {
        this.imagePath = imagePath;
        this.serverUrl = serverUrl;
        this.fitWidth = fitWidth;
        this.fitHeight = fitHeight;
    }

    public String serverUrl;
    public String imagePath;
    public int fitWidth;
    public int fitHeight;
}
