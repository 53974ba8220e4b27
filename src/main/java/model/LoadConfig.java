package model;

import java.util.List;

/**
 * A load timing: which placements to preload, in which groups, and how fast.
 */
public class LoadConfig {
    /** The timing name. */
    public String placement;
    /** Seconds between two serial groups ("serial_timeout"). */
    public int serialTimeout;
    /** Keep loading later groups even when an earlier ad is ready ("serial_continue_pull"). */
    public boolean serialContinuePull;
    /** One entry per placement; null when no placement matched. */
    public List<PlacementGroup> placementGroups;
}
