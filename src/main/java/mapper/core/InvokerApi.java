package mapper.core;

public interface InvokerApi {
}
