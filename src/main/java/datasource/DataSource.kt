package datasource

/** A data source the delegate stands for. */
interface DataSource
