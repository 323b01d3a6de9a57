/*
 * Callback that receives a named parameter and its new enabled flag.
 */
package app.session5;

public interface BooleanEventListener {
    void onStateChanged(String parameter, boolean enabled);
}
