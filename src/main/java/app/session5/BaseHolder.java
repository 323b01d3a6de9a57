package app.session5;

/** Base of the stateless shared instances (DefaultInstance). */
public abstract class BaseHolder {
}
