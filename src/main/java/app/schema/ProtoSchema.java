package app.schema;

import com.google.crypto.tink.shaded.protobuf.h0_2;

import java.util.ArrayList;
import java.util.List;

/** A message's id and one entry per field. */
public final class ProtoSchema {
    public int id;
    public final List<ProtoSchemaEntry> entries = new ArrayList<>();

    public static h0_2 newBuilder() {
        return new h0_2(new ProtoSchema()) {
            @Override
            protected Object copy(Object message) {
                ProtoSchema from = (ProtoSchema) message;
                ProtoSchema to = new ProtoSchema();
                to.id = from.id;
                to.entries.addAll(from.entries);
                return to;
            }
        };
    }

    public static void setId(ProtoSchema schema, int id) {
        schema.id = id;
    }

    public static void addEntry(ProtoSchema schema, ProtoSchemaEntry entry) {
        schema.entries.add(entry);
    }
}
