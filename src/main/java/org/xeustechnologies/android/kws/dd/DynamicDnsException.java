/*
 * Unchecked exception carrying a readable message for dynamic DNS failures, so callers of update()
 * need not declare it.
 */
package org.xeustechnologies.android.kws.dd;

public class DynamicDnsException extends RuntimeException {

    public DynamicDnsException() {
    }

    public DynamicDnsException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public DynamicDnsException(String detailMessage) {
        super(detailMessage);
    }

    public DynamicDnsException(Throwable throwable) {
        super(throwable);
    }
}
