package com.umeng.socialize.controller;

import java.util.HashMap;

/**
 * Stand-in for Umeng social's UMServiceFactory (com.umeng.socialize.controller): one service per
 * descriptor.
 */
public class UMServiceFactory {

    private static final HashMap<String, UMSocialService> sServices = new HashMap<String, UMSocialService>();

    public static synchronized UMSocialService getUMSocialService(String descriptor) {
        UMSocialService service = sServices.get(descriptor);
        if (service == null) {
            service = new UMSocialService();
            sServices.put(descriptor, service);
        }
        return service;
    }
}
