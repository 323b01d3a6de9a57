package kotlin.jvm.internal;

/** A class reference: the Java class a reflective proxy accepts. */
public final class d_2 {
    public final Class<?> jClass;

    public d_2(Class<?> jClass) {
        this.jClass = jClass;
    }
}
