/*
 * Single shared instance of a RecordingStart subtype that adds no members.
 */
package app.session5;

public final class DefaultSink extends RecordingStart {
	public static final DefaultSink INSTANCE = new DefaultSink();
}
