/*
 * Stand-in for Facebook's sign-in service (see com.facebook.Session): every answer is one page.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class Response {

    public enum PagingDirection {
        NEXT,
        PREVIOUS
    }

    private final FacebookRequestError error;

    Response(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public Request getRequestForPagedResults(PagingDirection direction) {
        // Always null here; the SDK pages through further results.
        return null;
    }

    public <T> List<T> getGraphObjectListAs(Class<T> graphObjectClass) {
        return new ArrayList<T>();
    }
}
