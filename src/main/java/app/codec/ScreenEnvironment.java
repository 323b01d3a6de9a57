package app.codec;

import com.google.android.material.textfield.k_2;

import java.nio.ByteBuffer;

/**
 * Software H.264 encoder (Baseline profile): every picture becomes one IDR frame whose
 * macroblocks carry their samples uncompressed (I_PCM), preceded by SPS and PPS, in Annex-B form
 * with 4-byte start codes. The kind and flag select this role.
 */
public final class ScreenEnvironment {
    public final int kind;
    public final boolean flag;
    private int idrPicId;

    public ScreenEnvironment(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }

    /** Encodes the YUV420J picture into out (from its position) and returns out ready to read. */
    public ByteBuffer convertToBuffer(k_2 picture, ByteBuffer out) {
        int width = picture.a;
        int height = picture.b;
        int mbWidth = (width + 15) >> 4;
        int mbHeight = (height + 15) >> 4;
        int start = out.position();

        Bits sps = new Bits();
        sps.u(66, 8);                       // profile_idc: Baseline
        sps.u(0xC0, 8);                     // constraint_set0/1 flags
        sps.u(40, 8);                       // level_idc 4.0
        sps.ue(0);                          // seq_parameter_set_id
        sps.ue(0);                          // log2_max_frame_num_minus4
        sps.ue(2);                          // pic_order_cnt_type
        sps.ue(0);                          // max_num_ref_frames
        sps.u(0, 1);                        // gaps_in_frame_num_value_allowed_flag
        sps.ue(mbWidth - 1);
        sps.ue(mbHeight - 1);
        sps.u(1, 1);                        // frame_mbs_only_flag
        sps.u(1, 1);                        // direct_8x8_inference_flag
        boolean crop = (width & 15) != 0 || (height & 15) != 0;
        sps.u(crop ? 1 : 0, 1);
        if (crop) {
            // 4:2:0 crops in units of two samples.
            sps.ue(0);
            sps.ue(((mbWidth << 4) - width) >> 1);
            sps.ue(0);
            sps.ue(((mbHeight << 4) - height) >> 1);
        }
        sps.u(0, 1);                        // vui_parameters_present_flag
        writeNal(out, 0x67, sps.trailing());

        Bits pps = new Bits();
        pps.ue(0);                          // pic_parameter_set_id
        pps.ue(0);                          // seq_parameter_set_id
        pps.u(0, 1);                        // entropy_coding_mode_flag (CAVLC)
        pps.u(0, 1);                        // bottom_field_pic_order_in_frame_present_flag
        pps.ue(0);                          // num_slice_groups_minus1
        pps.ue(0);                          // num_ref_idx_l0_default_active_minus1
        pps.ue(0);                          // num_ref_idx_l1_default_active_minus1
        pps.u(0, 1);                        // weighted_pred_flag
        pps.u(0, 2);                        // weighted_bipred_idc
        pps.se(0);                          // pic_init_qp_minus26
        pps.se(0);                          // pic_init_qs_minus26
        pps.se(0);                          // chroma_qp_index_offset
        pps.u(1, 1);                        // deblocking_filter_control_present_flag
        pps.u(0, 1);                        // constrained_intra_pred_flag
        pps.u(0, 1);                        // redundant_pic_cnt_present_flag
        writeNal(out, 0x68, pps.trailing());

        int[][] planes = (int[][]) picture.d;
        Bits slice = new Bits();
        slice.ue(0);                        // first_mb_in_slice
        slice.ue(7);                        // slice_type: I, all slices
        slice.ue(0);                        // pic_parameter_set_id
        slice.u(0, 4);                      // frame_num
        slice.ue(idrPicId);
        // Consecutive IDR pictures need different ids.
        idrPicId = (idrPicId + 1) & 0xFFFF;
        slice.u(0, 1);                      // no_output_of_prior_pics_flag
        slice.u(0, 1);                      // long_term_reference_flag
        slice.se(0);                        // slice_qp_delta
        slice.ue(1);                        // disable_deblocking_filter_idc
        int chromaWidth = (width + 1) >> 1;
        int chromaHeight = (height + 1) >> 1;
        for (int mbY = 0; mbY < mbHeight; mbY++) {
            for (int mbX = 0; mbX < mbWidth; mbX++) {
                slice.ue(25);               // mb_type I_PCM
                slice.align();
                pcm(slice, planes[0], width, height, mbX << 4, mbY << 4, 16);
                pcm(slice, planes[1], chromaWidth, chromaHeight, mbX << 3, mbY << 3, 8);
                pcm(slice, planes[2], chromaWidth, chromaHeight, mbX << 3, mbY << 3, 8);
            }
        }
        writeNal(out, 0x65, slice.trailing());

        out.limit(out.position());
        out.position(start);
        return out;
    }

    /**
     * size x size samples from (x0, y0); samples past the picture edge repeat the edge. A sample of 0
     * is written as 1 (pcm samples may not be 0), so black areas need no emulation prevention bytes
     * and a picture never outgrows 1.5 bytes a pixel plus headers.
     */
    private static void pcm(Bits bits, int[] plane, int width, int height, int x0, int y0, int size) {
        for (int y = 0; y < size; y++) {
            int row = Math.min(y0 + y, height - 1) * width;
            for (int x = 0; x < size; x++) {
                bits.u(Math.max(1, plane[row + Math.min(x0 + x, width - 1)] & 0xFF), 8);
            }
        }
    }

    /** Start code, NAL header, then the payload with emulation prevention bytes inserted. */
    private static void writeNal(ByteBuffer out, int header, Bits payload) {
        out.putInt(1);
        out.put((byte) header);
        int zeros = 0;
        for (int i = 0; i < payload.length; i++) {
            int value = payload.data[i] & 0xFF;
            if (zeros >= 2 && value <= 3) {
                out.put((byte) 3);
                zeros = 0;
            }
            out.put((byte) value);
            zeros = value == 0 ? zeros + 1 : 0;
        }
    }

    /** A big-endian bit writer. */
    private static final class Bits {
        byte[] data = new byte[1024];
        int length;
        int bitCount;

        void u(int value, int n) {
            for (int i = n - 1; i >= 0; i--) {
                if (length >= data.length) {
                    data = java.util.Arrays.copyOf(data, data.length * 2);
                }
                if (((value >> i) & 1) != 0) {
                    data[length] |= (byte) (0x80 >> bitCount);
                }
                if (++bitCount == 8) {
                    bitCount = 0;
                    length++;
                }
            }
        }

        void ue(int value) {
            int bits = 32 - Integer.numberOfLeadingZeros(value + 1);
            u(0, bits - 1);
            u(value + 1, bits);
        }

        void se(int value) {
            ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        void align() {
            while (bitCount != 0) {
                u(0, 1);
            }
        }

        Bits trailing() {
            u(1, 1);
            align();
            return this;
        }
    }
}
