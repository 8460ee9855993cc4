/*
 * Builds and classifies cache file names. A resource maps to a name with one prefix for permanent
 * and another for temporary resources, and its completion marker is that name plus ".success".
 * typeOf sorts any stored name back into these kinds.
 */
package a.b.a.a.file;

import app.ad.error.LongPathHasher;
import app.ad.error.model.AdResource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResourceNames {
    /**
     * Captures the last dot and the word characters after it at the end of the path:
     * "ads/clip.mp4" gives ".mp4", while "ads/v.1/x" gives no match.
     */
    public static final Pattern EXTENSION_PATTERN = Pattern.compile("(\\.\\w+)$");

    public enum ResourceType {
        UNKNOWN,
        SDK_VERSION,
        PERMANENT_RESOURCE,
        TEMPORARY_RESOURCE,
        SUCCESS,
        USER_SETTING,
    }

    /**
     * ".success" is tested before the prefixes, so a marker for a permanent resource counts as
     * SUCCESS and never as PERMANENT_RESOURCE.
     */
    public static ResourceType typeOf(String name) {
        if (name.equals("sdk.version")) {
            return ResourceType.SDK_VERSION;
        }
        if (name.endsWith(".success")) {
            return ResourceType.SUCCESS;
        }
        if (ResourceNames.isPermanent(name)) {
            return ResourceType.PERMANENT_RESOURCE;
        }
        if (ResourceNames.isTemporary(name)) {
            return ResourceType.TEMPORARY_RESOURCE;
        }
        return ResourceType.UNKNOWN;
    }

    /**
     * When LongPathHasher.mapPath returns null, every non-alphanumeric character becomes "_". The
     * extension is still appended, so a temporary "ads/v.mp4" becomes "res-6.ads_v_mp4.mp4".
     */
    public static String fileName(AdResource resource) {
        String prefix = resource.permanent ?
                "res-5." :
                "res-6.";
        String mappedPath = LongPathHasher.mapPath(resource.path);
        if (mappedPath == null) {
            mappedPath = resource.path.replaceAll("[^a-zA-Z0-9]", "_");
        }
        Matcher m = EXTENSION_PATTERN.matcher(resource.path);
        String ext = m.find() ? m.group(1) : "";
        return prefix + mappedPath + ext;
    }

    // removes the ".success" suffix
    public static String stripSuffix(String name) {
        // 8 is the length of ".success". The name must end with it, and a name shorter than 8
        // characters throws StringIndexOutOfBoundsException.
        return name.substring(0, name.length()
                - 8);
    }

    /**
     * Inverse of stripSuffix: stripSuffix(toSuccessName(n)) returns n.
     */
    public static String toSuccessName(String name) {
        return name + ".success";
    }

    public static boolean isPermanent(String name) {
        return name.startsWith("res-5.") &&
                !name.endsWith(".success");
    }

    public static boolean isTemporary(String name) {
        return name.startsWith("res-6.") &&
                !name.endsWith(".success");
    }
}
