package app.scar;

/**
 * Extends BaseMarker without adding any members.
 */
public interface ScarMarker extends BaseMarker {
}
