/*
 * Marker annotation with no members and the default class-file retention.
 */
package co.mellevel.lib.serverguard;

public @interface FieldKeeper {
}
