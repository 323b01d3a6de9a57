/*
 * Single shared instance of a ConfigCommand subtype with no members.
 */
package app.session5;

public final class NoOpTelemetry extends ConfigCommand {
	public static final NoOpTelemetry INSTANCE = new NoOpTelemetry();
}
