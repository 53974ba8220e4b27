package guide;

/**
 * Guide shown after a failed or cancelled payment; the app registers one through FunctionProvider.
 */
public interface PayFailGuide {
    interface Listener {
    }
}
