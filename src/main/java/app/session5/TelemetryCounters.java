/*
 * Accumulates encoding telemetry in atomic counters and backend choices. At session end,
 * recordSessionComplete sends one event summarizing duration, frame count, average encode time,
 * failures, fallbacks and file size.
 */
package app.session5;

import java.util.concurrent.atomic.AtomicLong;

public final class TelemetryCounters {
	/**
	 * Must be set before recordSessionComplete; if it stays 0, the reported duration becomes the
	 * whole current epoch time.
	 */
	public long startTimeMs;
	public VideoDecoderType selectedBackend;
	public VideoDecoderType fallbackBackend;
	public final AtomicLong frameCount = new AtomicLong(0L);
	public final AtomicLong encodeTimeTotal = new AtomicLong(0L);
	public final AtomicLong failures = new AtomicLong(0L);
	public final AtomicLong fallbacks = new AtomicLong(0L);
	public final AtomicLong fileSizeBytes = new AtomicLong(0L);
	public final AtomicLong framesDropped;
	public final AtomicLong captureFrames;
	/** Captures that gave no frame. */
	public final AtomicLong skippedFrames;

	public TelemetryCounters() {
		new AtomicLong(0L);
		new AtomicLong(0L);
		new AtomicLong(0L);
		framesDropped = new AtomicLong(0L);
		skippedFrames = new AtomicLong(0L);
		new AtomicLong(0L);
		new AtomicLong(0L);
		captureFrames = new AtomicLong(0L);
	}

	public final void recordSessionComplete(long fileSize, boolean successful) {
		long sessionDurationMs = System.currentTimeMillis() - this.startTimeMs;
		AtomicLong frameCount = this.frameCount;
		// Integer division, with 0 when no frames were counted to avoid dividing by zero. For
		// example, 900 ms over 4 frames gives 225.
		long averageEncodeTimeMs = frameCount.get() > 0L ? this.encodeTimeTotal.get() / frameCount.get() : 0L;
		frameCount.get();
		TelemetryEvent event = new TelemetryEvent(0);
		// Fills the #event# placeholder in the event's message template with the event name.
		event.message = event.message.replace("#event#", "Encoding Session Complete");
		event.addField("site_of_error", "EncodingTelemetry::recordSessionComplete()");
		event.addField("successful", String.valueOf(successful));
		VideoDecoderType videoDecoderType = this.selectedBackend;
		// A null selected backend is reported as unknown, and a null fallback backend as none.
		event.addField("selected_backend", videoDecoderType != null ? videoDecoderType.name() : "unknown");
		VideoDecoderType videoDecoderType2 = this.fallbackBackend;
		event.addField("fallback_backend", videoDecoderType2 != null ? videoDecoderType2.name() : "none");
		event.addField("session_duration_ms", String.valueOf(sessionDurationMs));
		event.addField("frame_count", String.valueOf(frameCount.get()));
		event.addField("average_encode_time_ms", String.valueOf(averageEncodeTimeMs));
		event.addField("total_failures", String.valueOf(this.failures.get()));
		event.addField("total_fallbacks", String.valueOf(this.fallbacks.get()));
		event.addField("file_size_bytes", String.valueOf(fileSize));
		// Sends with argument 1 on success and 2 on failure.
		event.send(successful ? 1 : 2);
	}
}
