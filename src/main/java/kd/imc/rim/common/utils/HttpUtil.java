/*
 * Sends POST requests through HttpURLConnection, directly or via an HTTP proxy, and returns the
 * reply as UTF-8 text. Every entry point follows one path: open() configures the connection and
 * copies caller headers, the entry point sets Content-Type and builds the body bytes, and send()
 * connects, writes, checks the status, reads the reply and always disconnects. doPostJson sends a
 * JSON string, postFormData builds a multipart body with buildMultipart, and uploadZipFile adds a
 * client_id field and parses the reply as JSON.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * HTTP 请求工具：JSON 提交、multipart 表单提交、文件上传
 */
public class HttpUtil {

    private static final Log LOGGER = LogFactory.getLog(HttpUtil.class);

    private static final int DEFAULT_CONNECT_TIMEOUT = 20 * 1000;
    private static final int DEFAULT_READ_TIMEOUT = 60 * 1000;
    /**
     * Error code of the MsgException that send() throws when connecting times out.
     */
    private static final String CONNECT_TIMEOUT_CODE = "1022";
    private static final String LINE_END = "\r\n";

    public static String doPostJson(String url, String proxy, Map<String, String> headers, String body) throws IOException {
        return doPostJson(url, proxy, headers, body, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    public static String doPostJson(String url, String proxy, Map<String, String> headers, String body, int connectMs, int readMs) throws IOException {
        HttpURLConnection conn = open(url, proxy, headers, connectMs, readMs);
        // The check ignores case, so a caller header named content-type or Content-Type, already
        // set in open(), is kept; the JSON default is added only when none was given.
        if (!hasHeader(headers, "Content-Type")) {
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        }
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        return send(conn, bytes);
    }

    public static String postFormData(String url, String proxy, Map<String, String> headers, InputStream file, String fileName,
                                      Map<String, Object> fields, int connectMs, int readMs) throws IOException {
        // The boundary is "----rim" followed by the current milliseconds. The same string goes
        // into the header and into buildMultipart, which must match for the server to split the
        // parts.
        String boundary = "----rim" + System.currentTimeMillis();
        HttpURLConnection conn = open(url, proxy, headers, connectMs, readMs);
        // This is set after open(), so it replaces any Content-Type the caller passed in headers.
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        return send(conn, buildMultipart(boundary, fields, file, fileName));
    }

    public static JSONObject uploadZipFile(String url, String proxy, InputStream file, String fileName, Map<String, String> headers, String clientId) {
        Map<String, Object> fields = new HashMap<>(2);
        // buildMultipart skips null values, so a null clientId sends the file with no client_id
        // part.
        fields.put("client_id", clientId);
        try {
            String result = postFormData(url, proxy, headers, file, fileName, fields, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
            return StringUtils.isEmpty(result) ? null : JSONObject.parseObject(result);
        } catch (IOException e) {
            LOGGER.error("上传文件失败:" + url, e);
            return null;
        }
    }

    private static HttpURLConnection open(String url, String proxy, Map<String, String> headers, int connectMs, int readMs) throws IOException {
        // openConnection does not contact the server yet, so request properties can still be set
        // until send() calls connect().
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(toProxy(proxy));
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setConnectTimeout(connectMs);
        conn.setReadTimeout(readMs);
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getValue() != null) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
        }
        return conn;
    }

    /**
     * 代理格式 host:port（可带 http:// 前缀），为空时直连
     */
    private static Proxy toProxy(String proxy) {
        if (StringUtils.isEmpty(proxy) || proxy.trim().isEmpty()) {
            return Proxy.NO_PROXY;
        }
        String address = proxy.trim();
        int schemeEnd = address.indexOf("://");
        if (schemeEnd >= 0) {
            address = address.substring(schemeEnd + 3);
        }
        if (address.endsWith("/")) {
            address = address.substring(0, address.length() - 1);
        }
        int colon = address.lastIndexOf(':');
        // colon > 0 also treats a leading colon as no port. lastIndexOf makes the text after the
        // final colon the port, and non-numeric text there throws NumberFormatException.
        String host = colon > 0 ? address.substring(0, colon) : address;
        int port = colon > 0 ? Integer.parseInt(address.substring(colon + 1)) : 80;
        return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
    }

    private static String send(HttpURLConnection conn, byte[] body) throws IOException {
        try {
            try {
                conn.connect();
            } catch (SocketTimeoutException e) {
                LOGGER.error("连接超时:" + conn.getURL(), e);
                throw new MsgException(CONNECT_TIMEOUT_CODE, ResManager.loadKDString("连接服务超时，请稍后再试", "HttpUtil_0", "imc-rim-common"));
            }
            // Closing the output stream completes the request body before getResponseCode, and the
            // stream is closed even if the write fails.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                // getErrorStream can be null when the server sent no body; the exception message
                // then ends with empty error text.
                InputStream error = conn.getErrorStream();
                String errorText = error == null ? "" : readAll(error);
                throw new IOException("HTTP " + status + " " + conn.getURL() + " " + errorText);
            }
            return readAll(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] buildMultipart(String boundary, Map<String, Object> fields, InputStream file, String fileName) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (fields != null) {
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                if (field.getValue() == null) {
                    continue;
                }
                write(out, "--" + boundary + LINE_END);
                write(out, "Content-Disposition: form-data; name=\"" + field.getKey() + "\"" + LINE_END);
                write(out, "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END);
                write(out, String.valueOf(field.getValue()) + LINE_END);
            }
        }
        // The file part always comes after the text fields and is named "file". The input stream
        // is read to its end but not closed here, so the caller still owns it.
        if (file != null) {
            write(out, "--" + boundary + LINE_END);
            write(out, "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + LINE_END);
            write(out, "Content-Type: application/octet-stream" + LINE_END + LINE_END);
            copy(file, out);
            write(out, LINE_END);
        }
        // The closing delimiter adds "--" after the boundary. It is written even when there are no
        // fields and no file.
        write(out, "--" + boundary + "--" + LINE_END);
        return out.toByteArray();
    }

    private static boolean hasHeader(Map<String, String> headers, String name) {
        if (headers == null) {
            return false;
        }
        for (String key : headers.keySet()) {
            if (name.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        // try-with-resources closes whichever response or error stream is passed in. The bytes are
        // decoded as UTF-8 whatever charset the server declares.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(input, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
