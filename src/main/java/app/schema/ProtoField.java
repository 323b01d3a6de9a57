package app.schema;

/** One field of a {@link ProtoMessage}: its name (in data), type, kind and number. */
public final class ProtoField {
    private final Data data;
    private final FieldType type;
    private final FieldKind kind;
    private final int id;

    public ProtoField(String name, FieldType type, FieldKind kind, int id) {
        this.data = new Data(name);
        this.type = type;
        this.kind = kind;
        this.id = id;
    }

    public Data getData() {
        return data;
    }

    public FieldType getType() {
        return type;
    }

    public FieldKind getKind() {
        return kind;
    }

    public int getId() {
        return id;
    }

    public static final class Data {
        private final String name;

        Data(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
