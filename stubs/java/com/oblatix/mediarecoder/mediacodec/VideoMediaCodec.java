// Stand-in for the capture/encode library's video codec helper (com.oblatix.mediarecoder), which is
// not in the repository. Besides the HEVC encoder probe it writes the bitstream the encoder
// stand-ins hand out: Annex-B parameter sets (H.264 SPS/PPS, H.265 VPS/SPS/PPS) that carry the
// configured picture size, and key/delta frames whose payload never forms a start code.
package com.oblatix.mediarecoder.mediacodec;

import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class VideoMediaCodec {
    private static final byte[] START_CODE = {0, 0, 0, 1};
    private static final byte PAYLOAD = (byte) 0xAA;

    private VideoMediaCodec() {
    }

    /**
     * @return an H.265 encoder of the device, or null when the device has none
     */
    public static MediaCodec getVideoH265MediaCodec() throws IOException {
        String name = new MediaCodecList(MediaCodecList.REGULAR_CODECS)
                .findEncoderForFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1280, 720));
        return name == null ? null : MediaCodec.createByCodecName(name);
    }

    /**
     * @return the parameter sets, each with its start code: SPS, PPS for H.264; VPS, SPS, PPS for
     * H.265 (mime "video/hevc")
     */
    public static byte[][] createParameterSets(String mime, int width, int height) {
        if (MediaFormat.MIMETYPE_VIDEO_HEVC.equalsIgnoreCase(mime)) {
            return new byte[][]{hevcVps(), hevcSps(width, height), hevcPps()};
        }
        return new byte[][]{avcSps(width, height), avcPps()};
    }

    /**
     * @return one NAL unit with its start code: IDR (key) or non-IDR slice, payloadLength bytes after
     * the NAL header
     */
    public static byte[] createFrame(String mime, boolean keyFrame, int payloadLength) {
        byte[] header;
        if (MediaFormat.MIMETYPE_VIDEO_HEVC.equalsIgnoreCase(mime)) {
            header = keyFrame ? new byte[]{0x26, 0x01} : new byte[]{0x02, 0x01};
        } else {
            header = new byte[]{keyFrame ? (byte) 0x65 : (byte) 0x41};
        }
        byte[] frame = new byte[START_CODE.length + header.length + payloadLength];
        System.arraycopy(START_CODE, 0, frame, 0, START_CODE.length);
        System.arraycopy(header, 0, frame, START_CODE.length, header.length);
        for (int i = START_CODE.length + header.length; i < frame.length; i++) {
            frame[i] = PAYLOAD;
        }
        return frame;
    }

    /** H.264 7.3.2.1.1, Baseline profile, level 3.1 */
    private static byte[] avcSps(int width, int height) {
        Bits b = new Bits();
        b.u(8, 66);
        b.u(8, 0);
        b.u(8, 31);
        b.ue(0); // seq_parameter_set_id
        b.ue(0); // log2_max_frame_num_minus4
        b.ue(2); // pic_order_cnt_type
        b.ue(1); // max_num_ref_frames
        b.u(1, 0); // gaps_in_frame_num_value_allowed_flag
        int mbWidth = (width + 15) / 16;
        int mbHeight = (height + 15) / 16;
        b.ue(mbWidth - 1);
        b.ue(mbHeight - 1);
        b.u(1, 1); // frame_mbs_only_flag
        b.u(1, 1); // direct_8x8_inference_flag
        boolean crop = width % 16 != 0 || height % 16 != 0;
        b.u(1, crop ? 1 : 0);
        if (crop) {
            b.ue(0);
            b.ue((16 * mbWidth - width) / 2);
            b.ue(0);
            b.ue((16 * mbHeight - height) / 2);
        }
        b.u(1, 0); // vui_parameters_present_flag
        return nal(new byte[]{0x67}, b.trailingBits());
    }

    /** H.264 7.3.2.2 */
    private static byte[] avcPps() {
        Bits b = new Bits();
        b.ue(0); // pic_parameter_set_id
        b.ue(0); // seq_parameter_set_id
        b.u(1, 0); // entropy_coding_mode_flag
        b.u(1, 0); // bottom_field_pic_order_in_frame_present_flag
        b.ue(0); // num_slice_groups_minus1
        b.ue(0); // num_ref_idx_l0_default_active_minus1
        b.ue(0); // num_ref_idx_l1_default_active_minus1
        b.u(1, 0); // weighted_pred_flag
        b.u(2, 0); // weighted_bipred_idc
        b.se(0); // pic_init_qp_minus26
        b.se(0); // pic_init_qs_minus26
        b.se(0); // chroma_qp_index_offset
        b.u(1, 1); // deblocking_filter_control_present_flag
        b.u(1, 0); // constrained_intra_pred_flag
        b.u(1, 0); // redundant_pic_cnt_present_flag
        return nal(new byte[]{0x68}, b.trailingBits());
    }

    /** H.265 7.3.3, Main profile, level 3.1, one sub-layer */
    private static void profileTierLevel(Bits b) {
        b.u(2, 0); // general_profile_space
        b.u(1, 0); // general_tier_flag
        b.u(5, 1); // general_profile_idc
        b.u(32, 0x60000000L); // general_profile_compatibility_flag[1], [2]
        b.u(1, 1); // general_progressive_source_flag
        b.u(1, 0); // general_interlaced_source_flag
        b.u(1, 0); // general_non_packed_constraint_flag
        b.u(1, 1); // general_frame_only_constraint_flag
        b.u(43, 0);
        b.u(1, 0);
        b.u(8, 93); // general_level_idc
    }

    /** H.265 7.3.2.1 */
    private static byte[] hevcVps() {
        Bits b = new Bits();
        b.u(4, 0); // vps_video_parameter_set_id
        b.u(1, 1); // vps_base_layer_internal_flag
        b.u(1, 1); // vps_base_layer_available_flag
        b.u(6, 0); // vps_max_layers_minus1
        b.u(3, 0); // vps_max_sub_layers_minus1
        b.u(1, 1); // vps_temporal_id_nesting_flag
        b.u(16, 0xFFFF);
        profileTierLevel(b);
        b.u(1, 1); // vps_sub_layer_ordering_info_present_flag
        b.ue(1); // vps_max_dec_pic_buffering_minus1
        b.ue(0); // vps_max_num_reorder_pics
        b.ue(0); // vps_max_latency_increase_plus1
        b.u(6, 0); // vps_max_layer_id
        b.ue(0); // vps_num_layer_sets_minus1
        b.u(1, 0); // vps_timing_info_present_flag
        b.u(1, 0); // vps_extension_flag
        return nal(new byte[]{0x40, 0x01}, b.trailingBits());
    }

    /** H.265 7.3.2.2, 4:2:0 8 bit, no conformance window */
    private static byte[] hevcSps(int width, int height) {
        Bits b = new Bits();
        b.u(4, 0); // sps_video_parameter_set_id
        b.u(3, 0); // sps_max_sub_layers_minus1
        b.u(1, 1); // sps_temporal_id_nesting_flag
        profileTierLevel(b);
        b.ue(0); // sps_seq_parameter_set_id
        b.ue(1); // chroma_format_idc
        b.ue(width); // pic_width_in_luma_samples
        b.ue(height); // pic_height_in_luma_samples
        b.u(1, 0); // conformance_window_flag
        b.ue(0); // bit_depth_luma_minus8
        b.ue(0); // bit_depth_chroma_minus8
        b.ue(4); // log2_max_pic_order_cnt_lsb_minus4
        b.u(1, 1); // sps_sub_layer_ordering_info_present_flag
        b.ue(1); // sps_max_dec_pic_buffering_minus1
        b.ue(0); // sps_max_num_reorder_pics
        b.ue(0); // sps_max_latency_increase_plus1
        b.ue(0); // log2_min_luma_coding_block_size_minus3
        b.ue(1); // log2_diff_max_min_luma_coding_block_size
        b.ue(0); // log2_min_luma_transform_block_size_minus2
        b.ue(2); // log2_diff_max_min_luma_transform_block_size
        b.ue(0); // max_transform_hierarchy_depth_inter
        b.ue(0); // max_transform_hierarchy_depth_intra
        b.u(1, 0); // scaling_list_enabled_flag
        b.u(1, 0); // amp_enabled_flag
        b.u(1, 0); // sample_adaptive_offset_enabled_flag
        b.u(1, 0); // pcm_enabled_flag
        b.ue(0); // num_short_term_ref_pic_sets
        b.u(1, 0); // long_term_ref_pics_present_flag
        b.u(1, 0); // sps_temporal_mvp_enabled_flag
        b.u(1, 0); // strong_intra_smoothing_enabled_flag
        b.u(1, 0); // vui_parameters_present_flag
        b.u(1, 0); // sps_extension_present_flag
        return nal(new byte[]{0x42, 0x01}, b.trailingBits());
    }

    /** H.265 7.3.2.3.1 */
    private static byte[] hevcPps() {
        Bits b = new Bits();
        b.ue(0); // pps_pic_parameter_set_id
        b.ue(0); // pps_seq_parameter_set_id
        b.u(1, 0); // dependent_slice_segments_enabled_flag
        b.u(1, 0); // output_flag_present_flag
        b.u(3, 0); // num_extra_slice_header_bits
        b.u(1, 0); // sign_data_hiding_enabled_flag
        b.u(1, 0); // cabac_init_present_flag
        b.ue(0); // num_ref_idx_l0_default_active_minus1
        b.ue(0); // num_ref_idx_l1_default_active_minus1
        b.se(0); // init_qp_minus26
        b.u(1, 0); // constrained_intra_pred_flag
        b.u(1, 0); // transform_skip_enabled_flag
        b.u(1, 0); // cu_qp_delta_enabled_flag
        b.se(0); // pps_cb_qp_offset
        b.se(0); // pps_cr_qp_offset
        b.u(1, 0); // pps_slice_chroma_qp_offsets_present_flag
        b.u(1, 0); // weighted_pred_flag
        b.u(1, 0); // weighted_bipred_flag
        b.u(1, 0); // transquant_bypass_enabled_flag
        b.u(1, 0); // tiles_enabled_flag
        b.u(1, 0); // entropy_coding_sync_enabled_flag
        b.u(1, 0); // pps_loop_filter_across_slices_enabled_flag
        b.u(1, 0); // deblocking_filter_control_present_flag
        b.u(1, 0); // pps_scaling_list_data_present_flag
        b.u(1, 0); // lists_modification_present_flag
        b.ue(0); // log2_parallel_merge_level_minus2
        b.u(1, 0); // slice_segment_header_extension_present_flag
        b.u(1, 0); // pps_extension_present_flag
        return nal(new byte[]{0x44, 0x01}, b.trailingBits());
    }

    /**
     * Start code, NAL header, then the RBSP with emulation-prevention bytes (0x03 after two zero
     * bytes when the next byte is 0..3).
     */
    private static byte[] nal(byte[] header, byte[] rbsp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(START_CODE, 0, START_CODE.length);
        out.write(header, 0, header.length);
        int zeros = 0;
        for (byte value : rbsp) {
            int v = value & 0xFF;
            if (zeros >= 2 && v <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(v);
            zeros = v == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    /** MSB-first bit writer with Exp-Golomb codes. */
    private static final class Bits {
        private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
        private int mCurrent;
        private int mCount;

        void u(int bits, long value) {
            for (int i = bits - 1; i >= 0; i--) {
                mCurrent = (mCurrent << 1) | (int) ((value >> i) & 1);
                if (++mCount == 8) {
                    mOut.write(mCurrent);
                    mCurrent = 0;
                    mCount = 0;
                }
            }
        }

        void ue(int value) {
            long codeNum = value + 1L;
            int length = 64 - Long.numberOfLeadingZeros(codeNum);
            u(length - 1, 0);
            u(length, codeNum);
        }

        void se(int value) {
            ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        byte[] trailingBits() {
            u(1, 1);
            while (mCount != 0) {
                u(1, 0);
            }
            return mOut.toByteArray();
        }
    }
}
