package com.quarera.lalala.device;

/**
 * Values of the running device and build, filled by the application at start-up.
 */
public class AppConfig {
    public static String CHANNEL = "official";
    public static String IMEI = "";
    public static int SCREEN_WIDTH = 480;
    public static float DENSITY = 1.0f;

    /** Key of the cipher that protects the account calls (EncoderUtils.getEncoder). */
    public static final String CIPHER_KEY = "quarera-lalala-1";

    public static int dp2px(int dp) {
        return (int) (dp * DENSITY + 0.5f);
    }
}
