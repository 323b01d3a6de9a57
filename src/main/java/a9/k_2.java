package a9;

/** Request builder state: a url, b method, c headers builder, d body, e tags. */
public class k_2 {
    public Object a;
    public Object b;
    public Object c;
    public Object d;
    public Object e;
}
