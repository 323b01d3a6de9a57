package codec;

public interface ResourceAdapter {
}
