/*
 * Stand-in for the host platform: dispatch to other services. A business service is an object
 * registered under its app and service name (the integration resource import is there from the
 * start); its method is called by name. An external service call is an HTTP request, made here
 * with HttpURLConnection, to the "url" in its "paramMap" (method, charset, data, token, cookies,
 * headers, timeout as given there); it returns the response body as text.
 */
package kd.bos.servicehelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;
import kd.bos.isc.service.IscResourceService;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        registerService("iscb", "IscResourceService", new IscResourceService());
    }

    /** Registers the object that answers the business service of that app. */
    public static void registerService(String appId, String serviceName, Object service) {
        SERVICES.put(appId + "." + serviceName, service);
    }

    /**
     * cloudId is ignored in this stub. The service comes only from the objects registered in this
     * class, not from another app's service as on the platform. The first public method whose name
     * and argument count match is invoked.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Object service = SERVICES.get(appId + "." + serviceName);
        if (service == null) {
            throw new KDBizException("No service " + serviceName + " in app " + appId + ".");
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new KDBizException(String.valueOf(e.getCause()));
                } catch (IllegalAccessException e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        throw new KDBizException("No method " + methodName + " on service " + serviceName + ".");
    }

    @SuppressWarnings("unchecked")
    public static Object invokeExternalService(String cloudId, String number, Map<String, Object> params) {
        Map<String, Object> call = (Map<String, Object>) params.get("paramMap");
        String method = call.get("method") == null ? "GET" : call.get("method").toString().toUpperCase();
        Charset charset = Charset.forName(call.get("charset") == null ? "UTF-8" : call.get("charset").toString());
        Map<String, Object> data = (Map<String, Object>) call.get("data");
        boolean inQuery = "GET".equals(method) || "DELETE".equals(method);
        try {
            String url = String.valueOf(call.get("url"));
            if (inQuery && data != null && !data.isEmpty()) {
                url += (url.contains("?") ? "&" : "?") + encode(data, charset);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            int timeout = call.get("timeout") == null ? 0 : Integer.parseInt(call.get("timeout").toString());
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod(method);
            Map<String, Object> headers = (Map<String, Object>) call.get("headers");
            if (headers != null) {
                headers.forEach((name, value) -> connection.setRequestProperty(name, String.valueOf(value)));
            }
            if (call.get("token") != null) {
                connection.setRequestProperty("token", call.get("token").toString());
            }
            Map<String, Object> cookies = (Map<String, Object>) call.get("cookies");
            if (cookies != null && !cookies.isEmpty()) {
                StringJoiner cookie = new StringJoiner("; ");
                cookies.forEach((name, value) -> cookie.add(name + "=" + value));
                connection.setRequestProperty("Cookie", cookie.toString());
            }
            if (!inQuery) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json;charset=" + charset.name());
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(JSON.toJSONString(data == null ? new HashMap<>() : data).getBytes(charset));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : read(in, charset);
            if (status >= 400) {
                throw new KDBizException("External service " + number + " answered " + status + ": " + body);
            }
            return body;
        } catch (IOException e) {
            throw new KDBizException("External service " + number + " failed: " + e.getMessage());
        }
    }

    private static String read(InputStream in, Charset charset) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), charset);
        }
    }

    private static String encode(Map<String, Object> data, Charset charset) throws IOException {
        StringJoiner query = new StringJoiner("&");
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            query.add(URLEncoder.encode(entry.getKey(), charset.name()) + "="
                    + URLEncoder.encode(String.valueOf(entry.getValue()), charset.name()));
        }
        return query.toString();
    }
}
