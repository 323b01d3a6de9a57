package callbacks;

/** Supplies a result on demand; the caller runs it and posts the result on. */
public interface ResultSupplier<T> {
    T call() throws Exception;
}
