/*
 * Carries a page address, a socket address and a content map as plain mutable fields with no
 * validation or defaults, so each value is null until set.
 */
package kd.pmgt.pmbs.business.invoicecloud;

import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class IFrameParam {

    private String url;

    private String socketUrl;

    /**
     * Held by reference: setContent stores the caller's map and getContent returns that same
     * instance.
     */
    private Map<String,Object> content;

    @SdkDeprecated
    public String getUrl() {
        return url;
    }
    @SdkDeprecated
    public void setUrl(String url) {
        this.url = url;
    }
    @SdkDeprecated
    public String getSocketUrl() {
        return socketUrl;
    }
    @SdkDeprecated
    public void setSocketUrl(String socketUrl) {
        this.socketUrl = socketUrl;
    }

    public Map<String, Object> getContent() {
        return content;
    }

    public void setContent(Map<String, Object> content) {
        this.content = content;
    }
}
