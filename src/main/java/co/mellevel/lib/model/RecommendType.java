package co.mellevel.lib.model;

/**
 * LEVEL_1 marks a server the list recommends; LEVEL_0 is every other one.
 */
public enum RecommendType {
    LEVEL_0,
    LEVEL_1
}
