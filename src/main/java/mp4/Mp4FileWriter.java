package mp4;

import android.media.MediaCodec;
import android.media.MediaFormat;

import app.session5.AvcConfigBox;
import app.session5.ByteBufferAtom;
import app.session5.ChunkEntry;
import app.session5.ChunkOffset64Box;
import app.session5.ContainerBox;
import app.session5.DataEntryUrlBox;
import app.session5.DataReferenceBox;
import app.session5.DiagnosticMessage;
import app.session5.FileChannelWrapper;
import app.session5.FileTypeBox;
import app.session5.HandlerBox;
import app.session5.MediaHeaderBox;
import app.session5.RecordingUtils;
import app.session5.SampleChunkWriter;
import app.session5.SampleSizeBox;
import app.session5.TimeToSampleBox;
import app.session5.TimeConverter;
import app.session5.TimeToSampleEntry;
import app.session5.TrackHeaderBox;
import app.session5.VideoFileWriter;

import com.uxcam.screenaction.log.Verbose;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Writes a single-track H.264 MP4 file with the SDK's own boxes: 'ftyp', the samples in 'mdat' (one
 * chunk each, through SampleChunkWriter), and at finish the 'moov' header that indexes them. Samples
 * arrive as Annex-B access units and are stored length-prefixed; SPS and PPS go to the 'avcC' box.
 */
public final class Mp4FileWriter implements VideoFileWriter {
    public final File outputFile;
    public final FileChannelWrapper channel;
    public final SampleChunkWriter track;
    private final ArrayList<Long> timestampsUs = new ArrayList<>();
    private final ArrayList<Integer> syncSamples = new ArrayList<>();
    /** The time (µs) the last sample is shown until; -1: as long as the sample before it. */
    public long endUs = -1;
    private final long created = System.currentTimeMillis();
    private MediaFormat format;
    private long mdatOffset;
    private boolean finished;

    public Mp4FileWriter(File outputFile) throws IOException {
        this.outputFile = outputFile;
        File parent = outputFile.getParentFile();
        if (parent != null && !parent.exists()) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }
        RandomAccessFile file = new RandomAccessFile(outputFile, "rw");
        file.setLength(0);
        this.channel = new FileChannelWrapper(file.getChannel());
        this.track = new SampleChunkWriter(channel, 1);
        ByteBuffer head = ByteBuffer.allocate(64);
        new FileTypeBox("isom", Arrays.asList("isom", "iso2", "avc1", "mp41")).writeTo(head);
        mdatOffset = head.position();
        // The mdat size is written at finish, once the samples are in.
        head.putInt(0).put(RecordingUtils.stringToBytes("mdat"));
        head.flip();
        channel.write(head);
    }

    @Override
    public File getFile() {
        return outputFile;
    }

    @Override
    public void setFormat(MediaFormat format) {
        this.format = format;
    }

    @Override
    public void writeSample(long ptsUs, ByteBuffer data, int flags) throws IOException {
        if (finished) {
            throw new IllegalStateException("Cannot write sample after the file is finished");
        }
        ByteBuffer units = data.duplicate();
        ByteBuffer sample = ByteBuffer.allocate(units.remaining() + 64);
        for (ByteBuffer nal = RecordingUtils.findNalUnit(units); nal != null; nal = RecordingUtils.findNalUnit(units)) {
            int type = nal.get(nal.position()) & 0x1f;
            // SPS (7) and PPS (8) live in the avcC box.
            if (type != 7 && type != 8) {
                sample.putInt(nal.remaining()).put(nal);
            }
        }
        sample.flip();
        track.chunkBuffers.add(sample);
        track.flushChunk(1);
        track.sampleCount++;
        if ((flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
            syncSamples.add(timestampsUs.size() + 1);
        }
        timestampsUs.add(ptsUs);
    }

    @Override
    public void finish() throws IOException {
        if (finished) return;
        finished = true;
        Verbose.debugD(new DiagnosticMessage(this, 6), Verbose.LogTag.SCREEN_RECORDING);
        long mdatEnd = channel.channel.position();
        ByteBuffer size = ByteBuffer.allocate(4);
        size.putInt(0, (int) (mdatEnd - mdatOffset));
        channel.channel.write(size, mdatOffset);
        channel.channel.position(mdatEnd);

        int samples = track.sampleSizeTable.b;
        ByteBuffer out = ByteBuffer.allocate(4096 + samples * 28);
        movieBox(samples).writeTo(out);
        out.flip();
        channel.write(out);
    }

    @Override
    public void close() throws IOException {
        try {
            finish();
        } finally {
            channel.close();
        }
    }

    /** moov: mvhd, and one video trak whose sample table indexes the chunks written to mdat. */
    private ContainerBox movieBox(int samples) {
        int width = format != null ? format.getInteger(MediaFormat.KEY_WIDTH) : 0;
        int height = format != null ? format.getInteger(MediaFormat.KEY_HEIGHT) : 0;

        // Durations in ms; the last sample lasts until endUs, else as long as the one before it (1 s when alone).
        int[] durations = new int[samples];
        for (int i = 0; i < samples; i++) {
            long nextUs = i + 1 < samples ? timestampsUs.get(i + 1) : endUs;
            durations[i] = nextUs >= 0 ? (int) ((nextUs - timestampsUs.get(i)) / 1000L) : (i > 0 ? durations[i - 1] : 1000);
        }
        ArrayList<TimeToSampleEntry> runs = new ArrayList<>();
        long duration = 0;
        for (int i = 0; i < samples; i++) {
            duration += durations[i];
            int count = 1;
            while (i + 1 < samples && durations[i + 1] == durations[i]) {
                count++;
                i++;
                duration += durations[i];
            }
            runs.add(new TimeToSampleEntry(count, durations[i]));
        }

        ContainerBox stbl = new ContainerBox(new BoxType("stbl"));
        stbl.children.add(atom("stsd", sampleDescription(width, height)));
        stbl.children.add(new TimeToSampleBox(runs.toArray(new TimeToSampleEntry[0])));
        ByteBuffer stss = ByteBuffer.allocate(8 + syncSamples.size() * 4);
        stss.putInt(0).putInt(syncSamples.size());
        for (int syncSample : syncSamples) {
            stss.putInt(syncSample);
        }
        stbl.children.add(atom("stss", stss));
        ByteBuffer stsc = ByteBuffer.allocate(8 + track.chunkEntries.size() * 12);
        stsc.putInt(0).putInt(track.chunkEntries.size());
        for (Object item : track.chunkEntries) {
            ChunkEntry entry = (ChunkEntry) item;
            stsc.putInt((int) entry.firstChunk).putInt(entry.sampleCount).putInt(entry.sampleDescriptionIndex);
        }
        stbl.children.add(atom("stsc", stsc));
        stbl.children.add(new SampleSizeBox(Arrays.copyOf(track.sampleSizeTable.a, samples)));
        stbl.children.add(new ChunkOffset64Box(Arrays.copyOf(track.chunkOffsets.values, track.chunkOffsets.size)));

        TrackHeaderBox vmhd = new TrackHeaderBox(new BoxType("vmhd"));
        vmhd.flags = 1;
        DataEntryUrlBox url = new DataEntryUrlBox();
        // Flag 1: the media data is in this file.
        url.flags = 1;
        DataReferenceBox dref = new DataReferenceBox(new BoxType("dref"));
        dref.children.add(url);
        ContainerBox dinf = new ContainerBox(new BoxType("dinf"));
        dinf.children.add(dref);
        ContainerBox minf = new ContainerBox(new BoxType("minf"));
        minf.children.add(vmhd);
        minf.children.add(dinf);
        minf.children.add(stbl);

        ContainerBox mdia = new ContainerBox(new BoxType("mdia"));
        mdia.children.add(new MediaHeaderBox(1000, duration, created, created));
        mdia.children.add(new HandlerBox("mhlr", "vide"));
        mdia.children.add(minf);

        ByteBuffer tkhd = ByteBuffer.allocate(84);
        // Version 0, flags enabled | in movie; times, track 1, duration, layer, group, volume, matrix, size.
        tkhd.putInt(3).putInt(TimeConverter.toBoxTime(created)).putInt(TimeConverter.toBoxTime(created)).putInt(1).putInt(0)
                .putInt((int) duration).putLong(0).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0);
        putMatrix(tkhd);
        tkhd.putInt(width << 16).putInt(height << 16);
        ContainerBox trak = new ContainerBox(new BoxType("trak"));
        trak.children.add(atom("tkhd", tkhd));
        trak.children.add(mdia);

        ByteBuffer mvhd = ByteBuffer.allocate(100);
        // Version 0; times, timescale 1000, duration, rate 1.0, volume 1.0, matrix, next track id 2.
        mvhd.putInt(0).putInt(TimeConverter.toBoxTime(created)).putInt(TimeConverter.toBoxTime(created)).putInt(1000)
                .putInt((int) duration).putInt(0x10000).putShort((short) 0x100).put(new byte[10]);
        putMatrix(mvhd);
        mvhd.put(new byte[24]).putInt(2);
        ContainerBox moov = new ContainerBox(new BoxType("moov"));
        moov.children.add(atom("mvhd", mvhd));
        moov.children.add(trak);
        return moov;
    }

    /** stsd with one 'avc1' entry (visual sample entry fields, then its avcC). */
    private ByteBuffer sampleDescription(int width, int height) {
        ArrayList<ByteBuffer> sps = new ArrayList<>();
        ArrayList<ByteBuffer> pps = new ArrayList<>();
        ByteBuffer csd0 = format != null ? format.getByteBuffer("csd-0") : null;
        ByteBuffer csd1 = format != null ? format.getByteBuffer("csd-1") : null;
        if (csd0 != null && csd0.hasRemaining()) sps.add(csd0.duplicate());
        if (csd1 != null && csd1.hasRemaining()) pps.add(csd1.duplicate());
        // The SPS payload (after its header byte) starts with profile_idc, constraint flags, level_idc.
        int profile = sps.isEmpty() ? 66 : sps.get(0).get(sps.get(0).position()) & 0xff;
        int level = sps.isEmpty() || sps.get(0).remaining() < 3 ? 30 : sps.get(0).get(sps.get(0).position() + 2) & 0xff;
        ByteBuffer avc1 = ByteBuffer.allocate(512 + (csd0 != null ? csd0.remaining() : 0) + (csd1 != null ? csd1.remaining() : 0));
        avc1.put(new byte[6]).putShort((short) 1).put(new byte[16]).putShort((short) width).putShort((short) height)
                .putInt(0x480000).putInt(0x480000).putInt(0).putShort((short) 1).put(new byte[32])
                .putShort((short) 24).putShort((short) -1);
        new AvcConfigBox(profile, level, sps, pps).writeTo(avc1);
        avc1.flip();
        ByteBuffer stsd = ByteBuffer.allocate(avc1.remaining() + 16);
        stsd.putInt(0).putInt(1);
        atom("avc1", avc1).writeTo(stsd);
        stsd.flip();
        return stsd;
    }

    private static ByteBufferAtom atom(String type, ByteBuffer body) {
        if (body.position() != 0) body.flip();
        return new ByteBufferAtom(new BoxType(type), body);
    }

    private static void putMatrix(ByteBuffer buffer) {
        buffer.putInt(0x10000).putInt(0).putInt(0).putInt(0).putInt(0x10000).putInt(0).putInt(0).putInt(0).putInt(0x40000000);
    }
}
