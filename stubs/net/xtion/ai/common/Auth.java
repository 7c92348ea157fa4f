/*
 * REPLACEMENT for the AI vendor's client (net.xtion.ai): where the AI server is and the access
 * key each request carries.
 */
package net.xtion.ai.common;

public class Auth {
    final String url;
    final String accessKey;

    private Auth(String url, String accessKey) {
        this.url = url;
        this.accessKey = accessKey;
    }

    public static Auth create(String url, String accessKey) {
        return new Auth(url, accessKey);
    }
}
