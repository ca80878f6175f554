// Stand-in for the Box SDK (not served; the Box cloud can't be reached): app keys and the API base URL.
package com.box.androidsdk.content;

public class BoxConfig {
    public static String CLIENT_ID;
    public static String CLIENT_SECRET;
    public static String REDIRECT_URL;
    /** Where the API calls go; system property "box.base.url", a local server by default. */
    public static String BASE_URL = System.getProperty("box.base.url", "http://127.0.0.1:8095/2.0");
}
