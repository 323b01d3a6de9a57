package codec;

public interface TypeAdapter {
}
