package datasource

/** A status update of a data source. */
class SourceStatus
