package app.session5;

import java.util.HashMap;
import java.util.Map;

/** Picture converters by source layout, then by target layout. */
public final class ConverterRegistry {
    public static final Map<ColorFormat, Map<ColorFormat, Object>> converters = new HashMap<>();

    static {
        Map<ColorFormat, Object> fromRgb = new HashMap<>();
        fromRgb.put(ColorFormat.YUV420J, new YuvConverter());
        converters.put(ColorFormat.RGB, fromRgb);
        Map<ColorFormat, Object> fromYuv = new HashMap<>();
        fromYuv.put(ColorFormat.RGB, new YuvToRgbConverter());
        converters.put(ColorFormat.YUV420J, fromYuv);
    }

    private ConverterRegistry() {
    }
}
