package app.ad.error.model;

/**
 * One file an ad needs: its remote url, the path its cache file is named after, whether it is kept
 * permanently, and the name an HTML creative refers to it by.
 */
public class AdResource {
    public final String url;
    public final String path;
    public final boolean permanent;
    public final String name;

    public AdResource(String url, String path, boolean permanent, String name) {
        this.url = url;
        this.path = path;
        this.permanent = permanent;
        this.name = name;
    }

    /**
     * A non-permanent resource named key at the url value.
     */
    public static AdResource create(String key, String value) {
        return new AdResource(value, value, false, key);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AdResource)) {
            return false;
        }
        AdResource other = (AdResource) o;
        return permanent == other.permanent && (url == null ? other.url == null : url.equals(other.url));
    }

    @Override
    public int hashCode() {
        return (url == null ? 0 : url.hashCode()) * 2 + (permanent ? 1 : 0);
    }
}
