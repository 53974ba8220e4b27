package model;

import java.util.List;

/**
 * A show timing: the placement it shows and the timings loaded before and after it.
 */
public class ShowConfig {
    public String placement;
    /** "home_delay_show": refresh seconds of the home ads. */
    public int homeDelayShow;
    /** "delay_show": seconds the show may wait for a load. */
    public int delayShow;
    public int showTimeout;
    public int showTimeoutFirst;
    public String timingKey;
    /** Load timings started when this timing shows. */
    public List<String> beforeShowTimings;
    /** Load timings preloaded for this timing. */
    public List<String> afterShowTimings;
}
