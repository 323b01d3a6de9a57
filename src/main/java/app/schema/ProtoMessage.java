package app.schema;

import java.util.List;

/** A proto message description: its id and fields. */
public final class ProtoMessage {
    private final int id;
    private final List<ProtoField> fields;

    public ProtoMessage(int id, List<ProtoField> fields) {
        this.id = id;
        this.fields = fields;
    }

    public int getId() {
        return id;
    }

    public List<ProtoField> getFields() {
        return fields;
    }
}
