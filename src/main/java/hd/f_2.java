package hd;

import kotlin.coroutines.Continuation;

/**
 * The continuation a suspended frame resumes when its function completes.
 */
public interface f_2 extends Continuation<Object> {
}
