package unnamed;

import java.util.Hashtable;

public final class UrlBuilder {
    private String url;

    public UrlBuilder(String baseUrl, String method, byte[] payload, Hashtable metadata) {
        this.normalizeUrl(baseUrl);
        method.toUpperCase();
    }

    private void normalizeUrl(String input) {
        this.url = UiUtils.replace(input, "&amp;", "&");
        this.url = UiUtils.replace(this.url, " ", "%20");
        if (!this.url.startsWith("http://")) {
            this.url = "http://" + this.url;
        }
    }
}
