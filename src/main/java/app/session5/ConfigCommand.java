package app.session5;

/** A recording configuration command (a short break, or none). */
public abstract class ConfigCommand {
}
