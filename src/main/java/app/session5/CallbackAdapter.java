/*
 * Adapts the two ResultCallback2 events, a session start event and an upload failure, onto one
 * stored target object. For uploader types, a start either untracks the uploader's file (type 0)
 * or runs success handling (type 1), and a stop reports the failure to the uploader. For any other
 * type, both events resume a coroutine continuation with the event.
 */
package app.session5;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

/**
 * The type value picks the behavior of both callbacks: 0 and 1 treat onError as a
 * ModularFileUploader, and any other value treats it as a CancellableContinuation.
 */
public final class CallbackAdapter implements ResultCallback2 {
	public final int type;
	public final Object onError;

	/**
	 * The object must match the class that the type expects, or the cast fails only when a
	 * callback arrives.
	 */
	public CallbackAdapter(Object obj, int i) {
		this.type = i;
		this.onError = obj;
	}

	@Override
	public final void onSessionStarted(SessionStartEvent sessionStartEvent) {
		int i = this.type;
		Object obj = this.onError;
		switch (i) {
			case 0:
				// Type 0 ignores the start event and only removes the uploader's file from its
				// upload store.
				ModularFileUploader modularFileUploader = (ModularFileUploader) obj;
				modularFileUploader.uploadStore.untrack(modularFileUploader.file);
				return;
			case 1:
				ModularFileUploader modularFileUploader2 = (ModularFileUploader) obj;
				try {
					// keeps the IOException handler below valid for the compiler
					if (false) {
						throw (IOException) null;
					}
					// An IOException here becomes a VALIDATION UploadFailure that carries the
					// exception message, or a default text when the message is null, and the
					// failure is then logged.
					modularFileUploader2.handleSuccess(sessionStartEvent);
					return;
				} catch (IOException e) {
					ModularFileUploader.handleUploadFailure(modularFileUploader2, new UploadFailure(null, e.getMessage() != null ? e.getMessage() : "Upload post-processing failed", ErrorCategory.VALIDATION, false, e, null, Collections.emptyMap(), null));
					// The two replacements produce "[FAIL] File Upload: post-success handling
					// failed".
					String message = "[#status#] #method#".replace("#method#", "File Upload: post-success handling failed").replace("#status#", "FAIL");
					File file = modularFileUploader2.file;
					// A null file is logged as "unknown" rather than failing the error path.
					String fileName = file != null ? file.getAbsolutePath() : "unknown";
					HashMap details = new HashMap();
					details.put("file_name", fileName);
					details.put("error", e.getMessage());
					RecordingUtils.logError(message, details);
					return;
				} finally {
					modularFileUploader2.getClass();
				}
			default:
				kotlinx.coroutines.CancellableContinuation continuation = (kotlinx.coroutines.CancellableContinuation) obj;
				// The continuation is resumed only while it is active; otherwise the event is
				// dropped.
				if (continuation.isActive()) {
					continuation.resumeWith(util.lazy.i.constructor_impl(sessionStartEvent));
					return;
				}
				return;
		}
	}

	@Override
	public final void onSessionStopped(UploadFailure uploadFailure) {
		int i = this.type;
		Object obj = this.onError;
		switch (i) {
			case 0:
				// Type 0 forwards the failure unchanged, with no extra handling.
				ModularFileUploader.handleUploadFailure((ModularFileUploader) obj, uploadFailure);
				return;
			case 1:
				ModularFileUploader modularFileUploader = (ModularFileUploader) obj;
				try {
					ModularFileUploader.handleUploadFailure(modularFileUploader, uploadFailure);
					return;
				} finally {
					modularFileUploader.getClass();
				}
			default:
				kotlinx.coroutines.CancellableContinuation continuation = (kotlinx.coroutines.CancellableContinuation) obj;
				// Same active check as for a start event: an inactive continuation drops the
				// failure.
				if (continuation.isActive()) {
					continuation.resumeWith(util.lazy.i.constructor_impl(uploadFailure));
					return;
				}
				return;
		}
	}
}
