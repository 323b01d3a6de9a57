/*
 * A box that holds an ordered list of child boxes and serializes them in list order as its own
 * body. Its text form wraps the box's own description in braces and lists the children separated
 * by commas. Nested containers re-indent text that is already indented, so depth builds up two
 * spaces per level.
 */
package app.session5;

import mp4.BoxType;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;

public class ContainerBox extends Box {

    public final LinkedList children = new LinkedList();


    public ContainerBox(BoxType boxType) {
        super(boxType);
        int defaultValue = AbstractBox.DEFAULT_FLAGS;
    }

    @Override // app.session5.Box
    public void appendTo(StringBuilder sb) {
        super.appendTo(sb);
        sb.append(": {\n");
        appendChildren(sb);
        sb.append("\n}");
    }

    @Override // app.session5.Box
    public void writeBody(ByteBuffer byteBuffer) {
        // Children are written back to back in list order, with nothing between them.
        Iterator it = this.children.iterator();
        while (it.hasNext()) {
            ((Box) it.next()).writeTo(byteBuffer);
        }
    }

    // Appends the children separated by commas, each line indented by two spaces.
    public final void appendChildren(StringBuilder sb) {
        StringBuilder sb2 = new StringBuilder();
        Iterator it = this.children.iterator();
        while (it.hasNext()) {
            ((Box) it.next()).appendTo(sb2);
            if (it.hasNext()) {
                sb2.append(",\n");
            }
        }
        // The pattern prefixes two spaces to every line that ends in a newline. A trailing line
        // with no newline after it does not match and is left as it is.
        sb.append(sb2.toString().replaceAll("([^\n]*)\n", "  $1\n"));
    }
}
