package mapper.core;

public interface FormatterApi {
}
