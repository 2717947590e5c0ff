package com.ta.util.http;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Stand-in for ThinkAndroid's RequestParams (com.ta.util.http): form fields sent as a UTF-8
 * url-encoded body.
 */
public class RequestParams {

    private final List<NameValuePair> mParams = new ArrayList<NameValuePair>();

    public RequestParams(Map<String, String> source) {
        for (Map.Entry<String, String> entry : source.entrySet()) {
            mParams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
    }

    HttpEntity getEntity() {
        return new UrlEncodedFormEntity(mParams, StandardCharsets.UTF_8);
    }
}
