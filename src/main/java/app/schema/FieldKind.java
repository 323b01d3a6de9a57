package app.schema;

/** The label of a proto field. */
public enum FieldKind {
    OPTIONAL, REQUIRED, REPEATED
}
