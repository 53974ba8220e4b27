/*
 * Holds no settings; FetchTasks.create accepts it but picks a fetcher by type alone.
 */
package app.fetch;

public class FetchConfig {
}
