package app.schema;

import com.google.crypto.tink.shaded.protobuf.h0_2;

/** One field entry of a {@link ProtoSchema}. */
public final class ProtoSchemaEntry {
    public String name = "";
    public FieldType type;
    public FieldKind kind;
    public int id;

    public static h0_2 newBuilder() {
        return new h0_2(new ProtoSchemaEntry()) {
            @Override
            protected Object copy(Object message) {
                ProtoSchemaEntry from = (ProtoSchemaEntry) message;
                ProtoSchemaEntry to = new ProtoSchemaEntry();
                to.name = from.name;
                to.type = from.type;
                to.kind = from.kind;
                to.id = from.id;
                return to;
            }
        };
    }

    public static void setName(ProtoSchemaEntry entry, String name) {
        entry.name = name;
    }

    public static void setType(ProtoSchemaEntry entry, FieldType type) {
        entry.type = type;
    }

    public static void setKind(ProtoSchemaEntry entry, FieldKind kind) {
        entry.kind = kind;
    }

    public static void setId(ProtoSchemaEntry entry, int id) {
        entry.id = id;
    }
}
