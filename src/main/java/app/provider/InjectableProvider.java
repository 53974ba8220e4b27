package app.provider;

import javax.inject.Provider;

/**
 * A {@link Provider} type used by the application.
 */
public interface InjectableProvider extends Provider {
}
