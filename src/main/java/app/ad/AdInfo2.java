/*
 * Holds one ad entry whose values are set only through the constructors: an id and key, plus a
 * URL, type and priority that the two-argument constructor leaves null.
 */
package app.ad;

public class AdInfo2 {
    private String id;
    private String key;
    private String url;
    private String type;
    private Integer priority;


    public AdInfo2(String id, String key, String url, String type, Integer priority) {
        this.id = id;
        this.key = key;
        this.url = url;
        this.type = type;
        this.priority = priority;
    }

    /**
     * Priority stays a null Integer here, so callers that unbox it must check for null first.
     */
    public AdInfo2(String id, String key) {
        this(id, key, null, null, null);
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public Integer getPriority() {
        return priority;
    }
}
