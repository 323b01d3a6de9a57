package codec;

public interface ValueFactory {
}
