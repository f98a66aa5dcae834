// Stand-in for the Facebook SDK 3 Graph response (com.facebook.Response), which the served SDK 4
// replaced with GraphResponse. The request stand-in sends nothing, so a response carries no data.
// Only the members the app calls.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

    Response() {
    }

    /**
     * The answer's object; null, as no answer came.
     */
    public GraphObject getGraphObject() {
        return null;
    }

    /**
     * The answer's body; null, as no answer came.
     */
    public String getRawResponse() {
        return null;
    }
}
