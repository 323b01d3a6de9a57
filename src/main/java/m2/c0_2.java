package m2;

/** Media period id: a period uid, b ad group index, c ad index in the group, e next ad group index. */
public class c0_2 {
    public Object a;
    public int b;
    public int c;
    public int e;
}
