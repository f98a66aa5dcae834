// Stand-in for the Facebook SDK 3 Graph object (com.facebook.model.GraphObject), which the served
// SDK 4 dropped (it hands out JSONObject). No response of the request stand-in holds one. Only the
// members the app calls.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {

    Object getProperty(String propertyName);

    JSONObject getInnerJSONObject();
}
