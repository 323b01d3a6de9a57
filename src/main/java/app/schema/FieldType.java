package app.schema;

/** The value type of a proto field. */
public enum FieldType {
    INT32, INT64, BOOL, STRING, BYTES, MESSAGE
}
