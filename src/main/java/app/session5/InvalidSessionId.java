/*
 * Status for a blank session ID: all instances are equal, share one fixed hash code and print as
 * InvalidInput.
 */
package app.session5;

public final class InvalidSessionId extends SessionStatus {
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return (obj instanceof InvalidSessionId) && "Session ID is blank".equals("Session ID is blank");
	}

	public final int hashCode() {
		return -2054335079;
	}

	public final String toString() {
		return "InvalidInput(reason=Session ID is blank)";
	}
}
