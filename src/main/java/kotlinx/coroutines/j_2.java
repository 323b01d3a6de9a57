package kotlinx.coroutines;

/** A job-like scope whose {@link #c()} tells whether it is still active. */
public interface j_2 {
    boolean c();
}
