package model;

import java.util.List;

/**
 * The ad-id groups of one placement in a load timing.
 */
public class PlacementGroup {
    /** The placement name. */
    public String name;
    /** Groups of ad ids; null when no group was valid. */
    public List<List<String>> groups;
    /** Load the ads of a group one after another instead of together. */
    public boolean serialInGroup;
}
