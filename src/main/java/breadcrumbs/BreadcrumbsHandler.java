/*
 * Logs a fixed message when registering a handler for breadcrumbs events fails, and does nothing
 * else.
 */
package breadcrumbs;

import logging.AppLogger;

public class BreadcrumbsHandler implements BreadcrumbsListener {
    @Override
    public void onRegistrationError(AuthRequests requests) {
        AppLogger.getInstance().log("Could not register handler for breadcrumbs events.");
    }
}
