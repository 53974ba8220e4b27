/*
 * Empty abstract class with no members; it can be subclassed but not instantiated.
 */
package co.mellevel.lib.serverguard;

public abstract class ServerGuardStub {
}
