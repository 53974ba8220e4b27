package app.dns.result;

/**
 * One lookup outcome handed to a DnsResultCallback.
 */
public class DnsResult {
}
