/*
 * Holds one h0_2 value, created by j_2.a() each time an instance is built.
 */
package app.session5;

public final class ObservableState {
    public final kotlinx.coroutines.flow.h0_2 stateFlow = kotlinx.coroutines.flow.j_2.a();
}
