/*
 * Models an MP4 box whose type holds a name and size, with subclasses writing the body bytes.
 * writeTo reserves an 8-byte header, lets writeBody fill the body, then back-fills the size and
 * name. collectByPath gathers boxes along a path of child names.
 */
package app.session5;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;

public abstract class Box {
	public final mp4.BoxType type;

	public Box(mp4.BoxType boxType) {
		this.type = boxType;
	}

	/**
	 * Consumes one path part per level, and a null part matches every child. An empty path
	 * collects this box, and a non-container with parts left collects nothing.
	 */
	public static void collectByPath(Box box, LinkedList<String> linkedList, LinkedList<Box> linkedList2) {
		if (linkedList.size() <= 0) {
			linkedList2.add(box);
			return;
		}
		String pathPart = linkedList.remove(0);
		if (box instanceof ContainerBox) {
			Iterator it = ((ContainerBox) box).children.iterator();
			while (it.hasNext()) {
				Box box2 = (Box) it.next();
				if (pathPart == null || pathPart.equals(box2.type.name)) {
					collectByPath(box2, linkedList, linkedList2);
				}
			}
		}
		// Puts the removed part back so sibling branches and the caller see the same path.
		linkedList.add(0, pathPart);
	}

	public void appendTo(StringBuilder builder) {
		builder.append("'" + this.type.name + "'");
	}

	public abstract void writeBody(ByteBuffer stream);

	public final void writeTo(ByteBuffer byteBuffer) {
		ByteBuffer byteBufferDuplicate = byteBuffer.duplicate();
		((Buffer) byteBuffer).position(byteBuffer.position() + Math.min(byteBuffer.remaining(), 8));
		writeBody(byteBuffer);
		long bodySize = byteBuffer.position() - byteBufferDuplicate.position() - 8;
		mp4.BoxType boxType = this.type;
		long previousSize = boxType.size;
		long totalSize = bodySize + (previousSize > 4294967296L ? 16L : 8L);
		boxType.size = totalSize;
		// Throws when the total passes 4294967296, since only 8 header bytes were reserved. For
		// example, a 100-byte body gives a total of 108, which is written as an int ahead of the
		// name bytes.
		if ((totalSize > 4294967296L ? 16L : 8L) != 8) {
			throw new AssertionError();
		}
		if (totalSize > 4294967296L) {
			byteBufferDuplicate.putInt(1);
		} else {
			byteBufferDuplicate.putInt((int) totalSize);
		}
		byteBufferDuplicate.put(RecordingUtils.stringToBytes(boxType.name));
		long size = boxType.size;
		if (size > 4294967296L) {
			byteBufferDuplicate.putLong(size);
		}
	}

	public final String toString() {
		StringBuilder sb = new StringBuilder();
		appendTo(sb);
		return sb.toString();
	}
}
