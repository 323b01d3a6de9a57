/*
 * Writes an MP4 co64 box: a flags word, the entry count, then each chunk offset as an 8-byte long.
 */
package app.session5;

import java.nio.ByteBuffer;

public final class ChunkOffset64Box extends FullBox {
	public final long[] chunkOffsets;

	public ChunkOffset64Box(long[] chunkOffsets) {
		super(new mp4.BoxType("co64", 0));
		this.chunkOffsets = chunkOffsets;
	}

	@Override
	public final void writeBody(ByteBuffer byteBuffer) {
		// Keeps only the low 24 bits of flags, so the top byte of this word is always written as
		// 0.
		byteBuffer.putInt(this.flags & 0xFFFFFF);
		long[] offsets = this.chunkOffsets;
		byteBuffer.putInt(offsets.length);
		for (long offset : offsets) {
			byteBuffer.putLong(offset);
		}
	}
}
