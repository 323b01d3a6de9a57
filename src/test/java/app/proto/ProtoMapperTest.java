package app.proto;

import static org.junit.Assert.assertEquals;

import app.schema.FieldKind;
import app.schema.FieldType;
import app.schema.ProtoField;
import app.schema.ProtoMessage;
import app.schema.ProtoSchema;
import app.schema.ProtoSchemaEntry;

import java.util.Arrays;

import org.junit.Test;

public class ProtoMapperTest {
    @Test
    public void buildsOneFinishedEntryPerFieldInOrder() {
        ProtoMessage message = new ProtoMessage(7, Arrays.asList(
                new ProtoField("name", FieldType.STRING, FieldKind.OPTIONAL, 1),
                new ProtoField("tags", FieldType.INT32, FieldKind.REPEATED, 2)));

        ProtoSchema schema = ProtoMapper.buildMessage(message);

        assertEquals(7, schema.id);
        assertEquals(2, schema.entries.size());
        ProtoSchemaEntry first = schema.entries.get(0);
        ProtoSchemaEntry second = schema.entries.get(1);
        assertEquals(Arrays.asList("name", FieldType.STRING, FieldKind.OPTIONAL, 1),
                Arrays.asList(first.name, first.type, first.kind, first.id));
        assertEquals(Arrays.asList("tags", FieldType.INT32, FieldKind.REPEATED, 2),
                Arrays.asList(second.name, second.type, second.kind, second.id));
    }
}
