/*
 * Callback for the welcome pages' next and finish buttons; action is passed on as given.
 */
package app.listener;

/**
 * Told by the welcome pages when their buttons are pressed.
 */
public interface WelcomeListener {
    void onNext(int action);

    void onFinish();
}
