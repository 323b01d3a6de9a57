/*
 * Enumerates five capture trigger kinds by activity, fragment or manual source.
 */
package app.session5;

public enum CaptureTrigger {
	ACTIVITY_MANUAL,
	ACTIVITY_AUTO,
	FRAGMENT_MANUAL,
	FRAGMENT_AUTO,
	MANUAL
}
