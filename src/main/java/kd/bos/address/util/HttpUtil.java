/*
 * Reachability check for a map service: it returns true only when both the key and the URL are
 * non-empty and a single GET to the URL answers HTTP 200.
 */
package kd.bos.address.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * http请求工具类
 */
public class HttpUtil {

    private static final Log logger = LogFactory.getLog(HttpUtil.class);

    public static boolean testConnection(String mapConfigType, String mapKey, String mapUrl){
        if(StringUtils.isEmpty(mapKey) || StringUtils.isEmpty(mapUrl)){
            return false;
        }
        HttpURLConnection connection = null;
        try {
            URL httpUrl = new URL(mapUrl);
            connection = (HttpURLConnection) httpUrl.openConnection();
            connection.setRequestMethod("GET");
            //如果返回值正常，说明队内连接通畅，链接配置无问题。
            return (200 == connection.getResponseCode());
        }catch (IOException e){
             // Any I/O failure, such as a malformed URL or a refused connection, is logged and
             // reported as false. The finally block still disconnects any connection that was
             // opened.
             logger.error(e);
        }finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }
}
