package app.session5

/** What the container hands tagging as its timeline source (its touch-event processor); tagging only passes it on. */
typealias TimelineProvider = Any
