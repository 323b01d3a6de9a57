package settings.store;

import cos.FloatValue;
import cos.IntValue;
import cos.Key;
import cos.ValueArray;
import cos.ValueStore;

import storage.StoreOwner;

/**
 * Reads and writes settings values kept in a value store.
 */
public class SettingsManager implements StoreOwner {
    public static final String TYPE_SINGLE = "S";
    public static final String TYPE_DOUBLE = "D";

    private final ValueStore store;

    /**
     * Initializes a new instance of this class with an empty store.
     */
    public SettingsManager() {
        // This constructor owns a fresh store. The other one keeps the passed reference, so writes
        // reach its other holders too.
        store = new ValueStore();
    }

    /**
     * Creates an instance over the given store.
     *
     * @param store Settings data to associate with
     *            this manager.
     */
    public SettingsManager(ValueStore store) {
        this.store = store;
    }

    /**
     * Obtains the underlying settings data of this manager.
     *
     * @return Settings data.
     */
    @Override
    public ValueStore getStore() {
        return store;
    }

    /**
     * Obtains the path property; a default one is stored when
     * it is missing.
     * 
     * @return Path definition.
     */
    public pattern.PathPattern getPath() {
        Key key = Key.PATH;
        // This throws ClassCastException if the value stored under PATH is not a ValueArray.
        ValueArray value = (ValueArray) store.getItem(key);

        // A missing path is written back with three defaults, so the first read changes the store.
        if (value == null) {
            value = new ValueArray();
            value.add(IntValue.PATH_DEFAULT);
            value.add(IntValue.PATH_DEFAULT);
            value.add(IntValue.PATH_DEFAULT);
            store.setItem(key, value);
        }

        // A new PathPattern is built on every call.
        return new pattern.PathPattern(value.toFloatArray(), pattern.PatternDefaults.DEFAULT);
    }

    /**
     * Obtains the current type.
     * 
     * @return Type mnemonic, {@link #TYPE_SINGLE} when unset.
     */
    public String getType() {
        String value = store.getString(Key.TYPE);

        // A null value falls back to TYPE_SINGLE without writing it back, unlike getPath and
        // getShape.
        if (value == null) {
            value = TYPE_SINGLE;
        }

        return value;
    }

    /**
     * Obtains the current scaling factor of this manager.
     *
     * @return Scale factor preference, 1 when unset.
     */
    public float getScale() {
        // The float falls back to 1.0 when no scale is stored.
        return store.getFloat(Key.SCALE, 1.0f);
    }

    /**
     * Obtains the shape of this manager; a default one is stored
     * when it is missing.
     *
     * @return The shape definition.
     */
    public shape.ShapeSpec getShape() {
        Key key = Key.SHAPE;
        // This throws ClassCastException if the value stored under SHAPE is not a ValueArray.
        ValueArray value = (ValueArray) store.getItem(key);

        if (value == null) {
            value = new ValueArray();
            value.add(IntValue.SHAPE_DEFAULT);
            store.setItem(key, value);
        }

        // The stored array is wrapped one level deeper, so ShapeSpec receives an array holding one
        // array.
        ValueArray outer = new ValueArray();
        outer.add(value);

        return new shape.ShapeSpec(outer);
    }

    public void setPath(pattern.PathPattern path) {
        // A null path leaves value null. Otherwise the coordinates are written in order, with the
        // key last if present.
        ValueArray value = null;

        if (path != null) {
            value = new ValueArray();
            value.items.clear();

            for (float coord : path.values) {
                value.add(new FloatValue(coord));
            }

            if (path.key != null) {
                value.add(path.key);
            }
        }

        store.setItem(Key.PATH, value);
    }

    public void setType(String type) {
        store.setString(Key.TYPE, type);
    }

    public void setScale(float scale) {
        store.setFloat(Key.SCALE, scale);
    }

    public void setShape(ValueArray shape) {
        if (shape == null) {
            shape = null;
        }

        // The array is stored as given, without the defaults or the wrapping that getShape
        // applies.
        store.setItem(Key.SHAPE, shape);
    }
}
