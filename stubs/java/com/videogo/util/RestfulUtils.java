// Stand-in for the vendor Open SDK's HTTP client (com.videogo.util.RestfulUtils). It sends the
// request the caller built (the @HttpParam fields of a BaseInfo as form parameters) to the platform
// server and hands the body of the answer to the caller's ApiResponse. The server's address is the
// system property "platform.server.url" (default: this machine); the platform server stand-in sets
// it when it starts.
package com.videogo.util;

import com.videogo.exception.BaseException;
import com.videogo.openapi.annotation.HttpParam;
import com.videogo.openapi.bean.BaseInfo;
import com.videogo.openapi.model.ApiResponse;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class RestfulUtils {

    public static final String SERVER_URL_PROPERTY = "platform.server.url";
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080";
    /** the platform server could not be reached */
    public static final int ERROR_NETWORK = 99991;

    private static final int TIMEOUT_MS = 10000;
    private static final RestfulUtils sInstance = new RestfulUtils();

    public static RestfulUtils getInstance() {
        return sInstance;
    }

    public static String getServerUrl() {
        return System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
    }

    /**
     * POSTs the parameters of params, form-encoded, to path.
     */
    public Object post(BaseInfo params, String path, ApiResponse response) throws BaseException {
        return request("POST", path, encode(params), response);
    }

    /**
     * GETs path; with appendParams the parameters of params are added to its query.
     */
    public Object get(String path, BaseInfo params, ApiResponse response, boolean appendParams)
            throws BaseException {
        String query = appendParams ? encode(params) : "";
        if (!query.isEmpty()) {
            path += (path.indexOf('?') < 0 ? "?" : "&") + query;
        }
        return request("GET", path, null, response);
    }

    private Object request(String method, String path, String form, ApiResponse response)
            throws BaseException {
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(getServerUrl() + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (form != null) {
                byte[] bytes = form.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            body = read(in);
        } catch (IOException | IllegalArgumentException e) {
            throw new BaseException("network error: " + e.getMessage(), ERROR_NETWORK);
        }
        LogUtil.d("RestfulUtils", method + " " + path + " -> " + body);
        try {
            return response.parse(body);
        } catch (JSONException e) {
            throw new BaseException("bad response: " + e.getMessage(), ApiResponse.ERROR_BAD_RESPONSE);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The @HttpParam fields of params (its class and superclasses), form-encoded; null values are
     * left out.
     */
    private static String encode(BaseInfo params) {
        StringBuilder sb = new StringBuilder();
        for (Class<?> c = params == null ? null : params.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                HttpParam httpParam = field.getAnnotation(HttpParam.class);
                if (httpParam == null) {
                    continue;
                }
                Object value;
                try {
                    field.setAccessible(true);
                    value = field.get(params);
                } catch (IllegalAccessException e) {
                    continue;
                }
                if (value == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(urlEncode(httpParam.name())).append('=').append(urlEncode(String.valueOf(value)));
            }
        }
        return sb.toString();
    }

    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
