package oe;

/** The HTTP platform in use, read by the public suffix database. */
public class e_2 {
    public static volatile e_2 a;
}
