/*
 * Stand-in for the business platform's request context: each call of get() stands for one request
 * and carries a fresh trace id.
 */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return new RequestContext();
    }

    public String getTraceId() {
        return traceId;
    }
}
