/*
 * Writes a dref container box: a zero version-and-flags word and the child count, then each child
 * through ContainerBox.writeBody.
 */
package app.session5;

import java.nio.ByteBuffer;
import java.util.HashMap;

public final class DataReferenceBox extends ContainerBox {
	public static final int TYPE_DREF;

	static {
		TYPE_DREF = 0;
		new PlaceholderBox();
		HashMap hashMap = new HashMap();
		hashMap.put("url ", DataEntryUrlBox.class);
		int typeId = AbstractBox.DEFAULT_FLAGS;
		hashMap.put("alis", AbstractBox.class);
		hashMap.put("cios", AbstractBox.class);
	}

	public DataReferenceBox(mp4.BoxType boxType) {
		super(boxType);
	}

	@Override
	public final void writeBody(ByteBuffer byteBuffer) {
		byteBuffer.putInt(0);
		byteBuffer.putInt(this.children.size());
		super.writeBody(byteBuffer);
	}
}
