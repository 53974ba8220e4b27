package app.listener;

/**
 * Receives the result code of a background task.
 */
public interface ResultListener {

    void onResult(int result);
}
