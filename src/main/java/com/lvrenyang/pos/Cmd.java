package com.lvrenyang.pos;

/**
 * ESC/POS printer commands. Each array is the command its name spells; the zero bytes are the
 * parameters that callers fill in before sending.
 */
public class Cmd {

    public static class ESCCmd {
        static final byte ESC = 0x1B;
        static final byte GS = 0x1D;
        static final byte FS = 0x1C;

        // ESC $ nL nH: absolute print position
        public static byte[] ESC_dollors_nL_nH = new byte[]{ESC, '$', 0x00, 0x00};
        // GS ! n: character width and height times
        public static byte[] GS_exclamationmark_n = new byte[]{GS, '!', 0x00};
        // ESC M n: character font
        public static byte[] ESC_M_n = new byte[]{ESC, 'M', 0x00};
        // GS E n: emphasized (bold) text
        public static byte[] GS_E_n = new byte[]{GS, 'E', 0x00};
        // ESC - n: underline
        public static byte[] ESC_line_n = new byte[]{ESC, '-', 0x00};
        // FS - n: underline for Kanji characters
        public static byte[] FS_line_n = new byte[]{FS, '-', 0x00};
        // ESC { n: upside-down printing
        public static byte[] ESC_lbracket_n = new byte[]{ESC, '{', 0x00};
        // GS B n: white/black reverse printing
        public static byte[] GS_B_n = new byte[]{GS, 'B', 0x00};
        // ESC V n: 90 degree clockwise rotation
        public static byte[] ESC_V_n = new byte[]{ESC, 'V', 0x00};
        // GS w n: QR code module width
        public static byte[] GS_w_n = new byte[]{GS, 'w', 0x00};
        // GS k m v r nL nH: QR code (m = 0x61), version, error correction level, data length
        public static byte[] GS_k_m_v_r_nL_nH = new byte[]{GS, 'k', 0x61, 0x00, 0x00, 0x00, 0x00};
    }
}
