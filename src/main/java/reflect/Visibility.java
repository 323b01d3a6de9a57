package reflect;

public enum Visibility {
    PUBLIC, PROTECTED, INTERNAL, PRIVATE
}
