/*
 * Config command carrying a delay in milliseconds; equality, hashing and text all depend on that
 * delay alone.
 */
package app.session5;

import text.TextFormat;

public final class ShortBreakConfig extends ConfigCommand {
	public final long delayMs;

	public ShortBreakConfig(long delayMs) {
		this.delayMs = delayMs;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ShortBreakConfig)) {
			return false;
		}
		ShortBreakConfig shortBreakConfig = (ShortBreakConfig) obj;
		// Two instances with the same delay are equal whatever their identity, which matches the
		// Long.hashCode used below.
		return this.delayMs == shortBreakConfig.delayMs;
	}

	@Override
	public final int hashCode() {
		return Long.hashCode(this.delayMs);
	}

	@Override
	public final String toString() {
		return TextFormat.concat(new StringBuilder("ConfigureShortBreak(delayMs="), this.delayMs, ')');
	}
}
