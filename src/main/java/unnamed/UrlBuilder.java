/*
 * Holds an HTTP request's URL, upper-cased method, body bytes and metadata table. The URL is
 * normalized when the object is built.
 */
package unnamed;

import java.util.Hashtable;

public final class UrlBuilder {
    public String url;
    public String method;
    public byte[] payload;
    public Hashtable metadata;

    public UrlBuilder(String baseUrl, String method, byte[] payload, Hashtable metadata) {
        this.normalizeUrl(baseUrl);
        this.method = method.toUpperCase();
        this.payload = payload;
        this.metadata = metadata;
    }

    private void normalizeUrl(String input) {
        this.url = UiUtils.replace(input, "&amp;", "&");
        this.url = UiUtils.replace(this.url, " ", "%20");
        if (!this.url.startsWith("http://") && !this.url.startsWith("https://")) {
            this.url = "http://" + this.url;
        }
    }
}
