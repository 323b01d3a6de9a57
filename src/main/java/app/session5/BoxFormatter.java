package app.session5;

import java.lang.reflect.Field;

/**
 * Appends the named public fields of a box as "{name: value, ...}"; names the box lacks are left
 * out.
 */
public final class BoxFormatter {
    private BoxFormatter() {
    }

    public static void appendFields(Object box, StringBuilder builder, String... names) {
        builder.append('{');
        boolean first = true;
        for (String name : names) {
            Object value;
            try {
                Field field = box.getClass().getField(name);
                value = field.get(box);
            } catch (ReflectiveOperationException e) {
                continue;
            }
            if (!first) {
                builder.append(", ");
            }
            first = false;
            builder.append(name).append(": ").append(value);
        }
        builder.append('}');
    }
}
