/*
 * Checked exception that carries a message, a cause, or both, handing each argument straight to
 * the matching Exception constructor.
 */
package kd.pmgt.pmbs.business.invoicecloud.exception;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 数电票异常类
 *
 */
@SdkDeprecated
public class InvoiceCloudException extends Exception {

    private static final long serialVersionUID = -1578826456044357527L;

    public InvoiceCloudException() {
    }

    /**
     * Also lets the caller switch off suppression and writable stack traces, as the four-argument
     * Exception constructor allows.
     */
    @SdkDeprecated
    public InvoiceCloudException(String message, Throwable cause, boolean enableSuppression,
                                 boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    @SdkDeprecated
    public InvoiceCloudException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvoiceCloudException(String message) {
        super(message);
    }

    public InvoiceCloudException(Throwable cause) {
        super(cause);
    }


}
