/*
 * Callback that reports whether the next screen change may lead to a pattern request on return.
 */
package app.listener;

/**
 * Told by MoreFragment, before each click is handled, whether leaving for it may ask for the
 * pattern on coming back: false for the app's own screens, true for links.
 */
public interface LockListener {
    void onItemSelected(boolean canLock);
}
