/*
 * Empty abstract class in the ad package, declaring no members at all.
 */
package co.mellevel.lib.ad;

public abstract class AdHolder {
}
