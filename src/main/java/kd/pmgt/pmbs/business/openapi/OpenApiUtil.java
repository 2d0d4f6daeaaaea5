/*
 * Describes a third-party API call, makes sure a matching custom API script is registered, and
 * then calls it through the platform's external-service dispatcher. invokeOpenApi first looks up
 * the script by the caller's number in the isc_apic_script cache. If no script is found, it reads
 * a bundled .dts resource with the same name and imports it through the isc IscResourceService. It
 * then copies the OpenApiInfo settings into a nested parameter map, filling in defaults for unset
 * values, and returns whatever the dispatched service returns.
 */
package kd.pmgt.pmbs.business.openapi;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.isc.util.misc.NetUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @Description: 第三方OPENAPI调用工具类
 */
public class OpenApiUtil {
    private static final Log logger = LogFactory.getLog(OpenApiUtil.class);

    /**
     * 该方法用来调用第三方API服务
     *
     * @param apiInfo 第三方API服务对象
     * @return Object
     */
    public Object invokeOpenApi(OpenApiInfo apiInfo) {

        //查找自定义API元数据是否存在目标API脚本
        String number = apiInfo.getNumber();
        // A null result means no script with this number is registered yet, which triggers the
        // import branch below.
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("isc_apic_script", new QFilter[]{new QFilter("number", "=", number)});
        // The bundled script must sit on the classpath at resources/<number>.dts, so the number
        // doubles as the resource file name.
        String resourceName = "resources/" + number + ".dts";
        // 如果不存在,则先导入API脚本
        if (object == null) {

            // try-with-resources closes the stream whether the import succeeds or throws; a missing
            // resource is an import failure like any other IOException.
            try (InputStream in = this.getClass().getClassLoader().getResourceAsStream(resourceName);) {
                if (in == null) {
                    throw new FileNotFoundException(resourceName);
                }
                String jsonStr = NetUtil.readText(in);
                //调用接口导入
                Object result = DispatchServiceHelper.invokeBizService("isc", "iscb", "IscResourceService", "importResourceWithPattern", new Object[]{jsonStr, true});
                // 如果没有返回值,表示导入成功
                if (result == null) {
                    logger.info("【财务-项目云】模块，编码为：" + number + "的自定义API导入成功。");
                }
            } catch (IOException e) {
                // An IOException is only logged, and execution falls through to the external call
                // as if the script existed.
                logger.error("【财务-项目云】模块导入自定义API失败，原因是：", e);
            }

        }

        // The empty maps are fallbacks so the downstream service never receives null for data,
        // cookies or headers.
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> paramMap = new HashMap<>();
        Map<String, Object> dataMap = new HashMap<>();
        Map<String, Object> cookiesMap = new HashMap<>();
        Map<String, Object> headersMap = new HashMap<>();

        paramMap.put("url", apiInfo.getUrl());

        paramMap.put("method", apiInfo.getMethod());

        paramMap.put("charset", apiInfo.getCharset());

        paramMap.put("data", apiInfo.getDataMap() != null ? apiInfo.getDataMap() : dataMap);

        paramMap.put("token", apiInfo.getToken());

        paramMap.put("cookies", apiInfo.getCookiesMap() != null ? apiInfo.getCookiesMap() : cookiesMap);

        paramMap.put("headers", apiInfo.getHeadersMap() != null ? apiInfo.getHeadersMap() : headersMap);

        // An unset timeout defaults to 5000, which is passed through unchanged.
        paramMap.put("timeout", apiInfo.getTimeOut() != null ? apiInfo.getTimeOut() : 5000);
        // The service expects all call settings nested under the single key paramMap, not at the
        // top level of params.
        params.put("paramMap", paramMap);

        // The same number that named the script selects the external service under the pmgt app,
        // and the result is returned as is.
        return DispatchServiceHelper.invokeExternalService("pmgt", number, params);
    }

    /**
     * 第三方API服务对象
     */
    public static class OpenApiInfo {
        /**
         * Plain holder filled through setters, and every field except number and the maps may be
         * null when passed downstream.
         */
        String number;
        String url;
        String method;
        String charset;
        Map<String, Object> dataMap;
        Map<String, Object> cookiesMap;
        Map<String, Object> headersMap;
        String token;
        Integer timeOut;


        public Integer getTimeOut() {
            return timeOut;
        }

        public void setTimeOut(Integer timeOut) {
            this.timeOut = timeOut;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getMethod() {
            return method;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        public String getCharset() {
            return charset;
        }

        public void setCharset(String charset) {
            this.charset = charset;
        }

        public Map<String, Object> getDataMap() {
            return dataMap;
        }

        public void setDataMap(Map<String, Object> dataMap) {
            this.dataMap = dataMap;
        }

        public Map<String, Object> getCookiesMap() {
            return cookiesMap;
        }

        public void setCookiesMap(Map<String, Object> cookiesMap) {
            this.cookiesMap = cookiesMap;
        }

        public Map<String, Object> getHeadersMap() {
            return headersMap;
        }

        public void setHeadersMap(Map<String, Object> headersMap) {
            this.headersMap = headersMap;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }

}
