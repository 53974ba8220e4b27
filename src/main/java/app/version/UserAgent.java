/*
 * Supplies a user-agent string through its single method, getUserAgent.
 */
package app.version;

public interface UserAgent {
  String getUserAgent();
}
