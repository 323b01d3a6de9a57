/*
 * Converts a ProtoMessage into a ProtoSchema, copying the message id and adding one entry per
 * field that holds the field's name, type, kind and id.
 */
package app.proto;

import com.google.crypto.tink.shaded.protobuf.h0_2;

import java.nio.charset.Charset;
import java.util.List;

import app.schema.FieldKind;
import app.schema.FieldType;
import app.schema.ProtoField;
import app.schema.ProtoMessage;
import app.schema.ProtoSchema;
import app.schema.ProtoSchemaEntry;

public abstract class ProtoMapper {
    public static final int ZERO = 0;

    static {
        // Resolves the UTF-8 charset; the result is not kept.
        Charset.forName("UTF-8");
    }

    /**
     * Entries follow the order of getFields, and an empty field list yields a schema that carries
     * only the id.
     */
    public static ProtoSchema buildMessage(ProtoMessage message){
        h0_2 messageBuilder = ProtoSchema.newBuilder();
        int id = message.getId();
        // f() is called on a builder before each static setter touches its b, both here and for
        // every entry.
        messageBuilder.f();
        ProtoSchema.setId((ProtoSchema) messageBuilder.b, id);
        for (ProtoField field : (List<ProtoField>) message.getFields()){
            h0_2 protoSchemaEntry = ProtoSchemaEntry.newBuilder();
            // The name comes from the field's data object, not from the field itself.
            String name = field.getData().getName();
            protoSchemaEntry.f();
            ProtoSchemaEntry.setName((ProtoSchemaEntry) protoSchemaEntry.b, name);
            FieldType type = field.getType();
            protoSchemaEntry.f();
            ProtoSchemaEntry.setType((ProtoSchemaEntry) protoSchemaEntry.b, type);
            FieldKind kind = field.getKind();
            protoSchemaEntry.f();
            ProtoSchemaEntry.setKind((ProtoSchemaEntry) protoSchemaEntry.b, kind);
            int fieldId = field.getId();
            protoSchemaEntry.f();
            ProtoSchemaEntry.setId((ProtoSchemaEntry) protoSchemaEntry.b, fieldId);
            // Each entry is finished and cast before it is appended to the message builder.
            ProtoSchemaEntry entry = (ProtoSchemaEntry) protoSchemaEntry.c();
            messageBuilder.f();
            ProtoSchema.addEntry((ProtoSchema) messageBuilder.b, entry);
        }
        return (ProtoSchema) messageBuilder.c();
    }
}
