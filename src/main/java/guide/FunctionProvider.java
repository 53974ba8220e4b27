package guide;

import app.webpay.WebPayUi;

import java.util.function.Supplier;

/**
 * Registry of the UI pieces the host app lends to the paywall: the web pay UI (built anew for each
 * request).
 */
public abstract class FunctionProvider {
    private static volatile Supplier<WebPayUi> webPayUiProvider;

    public static void setWebPayUiProvider(Supplier<WebPayUi> provider) {
        webPayUiProvider = provider;
    }

    public static WebPayUi getWebPayUi() {
        Supplier<WebPayUi> provider = webPayUiProvider;
        return provider == null ? null : provider.get();
    }

    /**
     * This app has no pay-fail guide, so there is none to give.
     */
    public static PayFailGuide getPayFailGuide() {
        return null;
    }
}
