/*
 * Draws text from a bitmap font sheet by copying one cell per glyph out of a PNG image onto a MIDP
 * Graphics, and loads per-language text as rows of glyph indices from binary resources. The
 * constructor picks a small (style 1) or large (style 2) layout and fills per-glyph source x,
 * source y and width tables. It then loads the image and the rows for the language in
 * SaveData.language. Rows live in static arrays, one per style, so every instance of a style
 * shares them, and loadLanguage on any instance replaces them for all. Drawing walks a row's glyph
 * indices, advancing a pen by each glyph's width plus one pixel, and wraps after a space when
 * fitsWithinWidth finds the next word would cross Game.screenWidth - 10; codes 300 and 301, above
 * the glyph range, act as controls.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one font face's geometry plus the shared text rows; every draw goes to the Graphics handed
 * to the constructor.
 */
public final class ImageFont2 {
   /**
    * Font sheet loaded from "/<imageName>.png"; stays null if loading throws.
    */
   private Image image;
   /**
    * Left edge of each glyph's cell in the sheet, indexed by glyph number; the sheet has seven
    * cells per row, 20 pixels apart.
    */
   private short[] srcX;
   /**
    * Top edge of each glyph's cell; it steps once every seven glyphs, by 17 pixels in style 1 and
    * by 20 in style 2.
    */
   private short[] srcY;
   /**
    * Drawn width in pixels of each glyph; the pen moves right by this value plus one pixel of
    * spacing.
    */
   private byte[] widths;
   /**
    * Text rows for style 1, shared by all instances; each inner array is a sequence of glyph
    * indices, possibly mixed with the control codes 300 and 301.
    */
   private static short[][] rowsSmall;
   /**
    * Text rows for style 2, shared across instances in the same way as rowsSmall.
    */
   private static short[][] rowsLarge;
   /**
    * Height of the region copied for each glyph and the amount y moves on each line break: 15 for
    * style 1, 19 for style 2, 0 for any other style.
    */
   private int lineHeight;
   /**
    * Target of every draw; it is assigned only at the very end of the constructor.
    */
   private Graphics graphics;
   /**
    * 1 selects the small tables and rowsSmall, 2 the large tables and rowsLarge; any other value
    * leaves every table unset.
    */
   private int style;
   /**
    * Number of rows loadLanguage reads from the resource: 129 for style 1, 17 for style 2.
    */
   private int rowCount;
   private Random random;

   /**
    * Builds the glyph tables for the given style, loads the sheet image and the text rows, then
    * stores graphics. The order matters: loadLanguage reads rowCount and writes into the static
    * row array, both of which must already be set up for this style.
    */
   public ImageFont2(Graphics graphics, String imageName, int style) {
      this.image = null;
      this.graphics = null;
      this.style = 1;
      this.rowCount = 0;
      this.style = style;
      if(style == 1) {
         // Glyph n sits in column n % 7 of the sheet, so entry n is 20 * (n % 7); entries never
         // assigned stay 0, the first column. Example: glyph 26 gives 26 % 7 = 5, so x = 100.
         short[] xs = new short[147];
         xs[1] = 20;
         xs[2] = 40;
         xs[3] = 60;
         xs[4] = 80;
         xs[5] = 100;
         xs[6] = 120;
         xs[8] = 20;
         xs[9] = 40;
         xs[10] = 60;
         xs[11] = 80;
         xs[12] = 100;
         xs[13] = 120;
         xs[15] = 20;
         xs[16] = 40;
         xs[17] = 60;
         xs[18] = 80;
         xs[19] = 100;
         xs[20] = 120;
         xs[22] = 20;
         xs[23] = 40;
         xs[24] = 60;
         xs[25] = 80;
         xs[26] = 100;
         xs[27] = 120;
         xs[29] = 20;
         xs[30] = 40;
         xs[31] = 60;
         xs[32] = 80;
         xs[33] = 100;
         xs[34] = 120;
         xs[36] = 20;
         xs[37] = 40;
         xs[38] = 60;
         xs[39] = 80;
         xs[40] = 100;
         xs[41] = 120;
         xs[43] = 20;
         xs[44] = 40;
         xs[45] = 60;
         xs[46] = 80;
         xs[47] = 100;
         xs[48] = 120;
         xs[50] = 20;
         xs[51] = 40;
         xs[52] = 60;
         xs[53] = 80;
         xs[54] = 100;
         xs[55] = 120;
         xs[57] = 20;
         xs[58] = 40;
         xs[59] = 60;
         xs[60] = 80;
         xs[61] = 100;
         xs[62] = 120;
         xs[64] = 20;
         xs[65] = 40;
         xs[66] = 60;
         xs[67] = 80;
         xs[68] = 100;
         xs[69] = 120;
         xs[71] = 20;
         xs[72] = 40;
         xs[73] = 60;
         xs[74] = 80;
         xs[75] = 100;
         xs[76] = 120;
         xs[78] = 20;
         xs[79] = 40;
         xs[80] = 60;
         xs[81] = 80;
         xs[82] = 100;
         xs[83] = 120;
         xs[85] = 20;
         xs[86] = 40;
         xs[87] = 60;
         xs[88] = 80;
         xs[89] = 100;
         xs[90] = 120;
         xs[92] = 20;
         xs[93] = 40;
         xs[94] = 60;
         xs[95] = 80;
         xs[96] = 100;
         xs[97] = 120;
         xs[99] = 20;
         xs[100] = 40;
         xs[101] = 60;
         xs[102] = 80;
         xs[103] = 100;
         xs[104] = 120;
         xs[106] = 20;
         xs[107] = 40;
         xs[108] = 60;
         xs[109] = 80;
         xs[110] = 100;
         xs[111] = 120;
         xs[113] = 20;
         xs[114] = 40;
         xs[115] = 60;
         xs[116] = 80;
         xs[117] = 100;
         xs[118] = 120;
         xs[120] = 20;
         xs[121] = 40;
         xs[122] = 60;
         xs[123] = 80;
         xs[124] = 100;
         xs[125] = 120;
         xs[127] = 20;
         xs[128] = 40;
         xs[129] = 60;
         xs[130] = 80;
         xs[131] = 100;
         xs[132] = 120;
         xs[134] = 20;
         xs[135] = 40;
         xs[136] = 60;
         xs[137] = 80;
         xs[138] = 100;
         xs[139] = 120;
         xs[141] = 20;
         xs[142] = 40;
         xs[143] = 60;
         xs[144] = 80;
         xs[145] = 100;
         xs[146] = 120;
         this.srcX = xs;
         // Entry n is 17 * (n / 7), the sheet row of glyph n. Example: glyph 26 gives 26 / 7 = 3,
         // so y = 51.
         short[] ys = new short[147];
         ys[7] = 17;
         ys[8] = 17;
         ys[9] = 17;
         ys[10] = 17;
         ys[11] = 17;
         ys[12] = 17;
         ys[13] = 17;
         ys[14] = 34;
         ys[15] = 34;
         ys[16] = 34;
         ys[17] = 34;
         ys[18] = 34;
         ys[19] = 34;
         ys[20] = 34;
         ys[21] = 51;
         ys[22] = 51;
         ys[23] = 51;
         ys[24] = 51;
         ys[25] = 51;
         ys[26] = 51;
         ys[27] = 51;
         ys[28] = 68;
         ys[29] = 68;
         ys[30] = 68;
         ys[31] = 68;
         ys[32] = 68;
         ys[33] = 68;
         ys[34] = 68;
         ys[35] = 85;
         ys[36] = 85;
         ys[37] = 85;
         ys[38] = 85;
         ys[39] = 85;
         ys[40] = 85;
         ys[41] = 85;
         ys[42] = 102;
         ys[43] = 102;
         ys[44] = 102;
         ys[45] = 102;
         ys[46] = 102;
         ys[47] = 102;
         ys[48] = 102;
         ys[49] = 119;
         ys[50] = 119;
         ys[51] = 119;
         ys[52] = 119;
         ys[53] = 119;
         ys[54] = 119;
         ys[55] = 119;
         ys[56] = 136;
         ys[57] = 136;
         ys[58] = 136;
         ys[59] = 136;
         ys[60] = 136;
         ys[61] = 136;
         ys[62] = 136;
         ys[63] = 153;
         ys[64] = 153;
         ys[65] = 153;
         ys[66] = 153;
         ys[67] = 153;
         ys[68] = 153;
         ys[69] = 153;
         ys[70] = 170;
         ys[71] = 170;
         ys[72] = 170;
         ys[73] = 170;
         ys[74] = 170;
         ys[75] = 170;
         ys[76] = 170;
         ys[77] = 187;
         ys[78] = 187;
         ys[79] = 187;
         ys[80] = 187;
         ys[81] = 187;
         ys[82] = 187;
         ys[83] = 187;
         ys[84] = 204;
         ys[85] = 204;
         ys[86] = 204;
         ys[87] = 204;
         ys[88] = 204;
         ys[89] = 204;
         ys[90] = 204;
         ys[91] = 221;
         ys[92] = 221;
         ys[93] = 221;
         ys[94] = 221;
         ys[95] = 221;
         ys[96] = 221;
         ys[97] = 221;
         ys[98] = 238;
         ys[99] = 238;
         ys[100] = 238;
         ys[101] = 238;
         ys[102] = 238;
         ys[103] = 238;
         ys[104] = 238;
         ys[105] = 255;
         ys[106] = 255;
         ys[107] = 255;
         ys[108] = 255;
         ys[109] = 255;
         ys[110] = 255;
         ys[111] = 255;
         ys[112] = 272;
         ys[113] = 272;
         ys[114] = 272;
         ys[115] = 272;
         ys[116] = 272;
         ys[117] = 272;
         ys[118] = 272;
         ys[119] = 289;
         ys[120] = 289;
         ys[121] = 289;
         ys[122] = 289;
         ys[123] = 289;
         ys[124] = 289;
         ys[125] = 289;
         ys[126] = 306;
         ys[127] = 306;
         ys[128] = 306;
         ys[129] = 306;
         ys[130] = 306;
         ys[131] = 306;
         ys[132] = 306;
         ys[133] = 323;
         ys[134] = 323;
         ys[135] = 323;
         ys[136] = 323;
         ys[137] = 323;
         ys[138] = 323;
         ys[139] = 323;
         ys[140] = 340;
         ys[141] = 340;
         ys[142] = 340;
         ys[143] = 340;
         ys[144] = 340;
         ys[145] = 340;
         ys[146] = 340;
         this.srcY = ys;
         // Widths are indexed like srcX and srcY, so glyph n is drawn as a widths[n] by lineHeight
         // region starting at (srcX[n], srcY[n]).
         this.widths = new byte[]{(byte)3, (byte)3, (byte)5, (byte)9, (byte)9, (byte)11, (byte)9, (byte)3, (byte)4, (byte)5, (byte)11, (byte)7, (byte)3, (byte)6, (byte)3, (byte)6, (byte)9, (byte)3, (byte)8, (byte)8, (byte)9, (byte)8, (byte)9, (byte)8, (byte)9, (byte)9, (byte)3, (byte)3, (byte)8, (byte)8, (byte)8, (byte)8, (byte)11, (byte)9, (byte)8, (byte)8, (byte)9, (byte)8, (byte)8, (byte)9, (byte)8, (byte)3, (byte)7, (byte)8, (byte)7, (byte)10, (byte)8, (byte)9, (byte)8, (byte)10, (byte)9, (byte)9, (byte)7, (byte)8, (byte)9, (byte)13, (byte)9, (byte)9, (byte)8, (byte)4, (byte)7, (byte)5, (byte)7, (byte)4, (byte)7, (byte)7, (byte)7, (byte)7, (byte)7, (byte)6, (byte)7, (byte)7, (byte)3, (byte)5, (byte)7, (byte)3, (byte)9, (byte)7, (byte)8, (byte)7, (byte)7, (byte)6, (byte)7, (byte)6, (byte)7, (byte)8, (byte)11, (byte)8, (byte)7, (byte)7, (byte)6, (byte)3, (byte)6, (byte)9, (byte)9, (byte)8, (byte)9, (byte)9, (byte)9, (byte)9, (byte)8, (byte)8, (byte)8, (byte)8, (byte)8, (byte)4, (byte)4, (byte)5, (byte)5, (byte)8, (byte)9, (byte)9, (byte)9, (byte)9, (byte)8, (byte)8, (byte)8, (byte)8, (byte)9, (byte)8, (byte)7, (byte)7, (byte)7, (byte)7, (byte)7, (byte)7, (byte)7, (byte)7, (byte)7, (byte)7, (byte)4, (byte)4, (byte)5, (byte)5, (byte)7, (byte)8, (byte)8, (byte)8, (byte)8, (byte)8, (byte)7, (byte)7, (byte)7, (byte)7, (byte)7, (byte)7, (byte)7};
         this.rowCount = 129;
         // Allocating a fresh static array discards rows loaded earlier by any other style-1
         // instance until loadLanguage refills it.
         rowsSmall = new short[this.rowCount][];
         this.lineHeight = 15;
      } else if(style == 2) {
         // Same seven-column layout as style 1 but with 20-pixel sheet rows and fewer glyph
         // entries. Example: glyph 140 is column 140 % 7 = 0 and row 140 / 7 = 20, so its cell
         // starts at (0, 400).
         short[] xs = new short[143];
         xs[1] = 20;
         xs[2] = 40;
         xs[3] = 60;
         xs[4] = 80;
         xs[5] = 100;
         xs[6] = 120;
         xs[8] = 20;
         xs[9] = 40;
         xs[10] = 60;
         xs[11] = 80;
         xs[12] = 100;
         xs[13] = 120;
         xs[15] = 20;
         xs[16] = 40;
         xs[17] = 60;
         xs[18] = 80;
         xs[19] = 100;
         xs[20] = 120;
         xs[22] = 20;
         xs[23] = 40;
         xs[24] = 60;
         xs[25] = 80;
         xs[26] = 100;
         xs[27] = 120;
         xs[29] = 20;
         xs[30] = 40;
         xs[31] = 60;
         xs[32] = 80;
         xs[33] = 100;
         xs[34] = 120;
         xs[36] = 20;
         xs[37] = 40;
         xs[38] = 60;
         xs[39] = 80;
         xs[40] = 100;
         xs[41] = 120;
         xs[43] = 20;
         xs[44] = 40;
         xs[45] = 60;
         xs[46] = 80;
         xs[47] = 100;
         xs[48] = 120;
         xs[50] = 20;
         xs[51] = 40;
         xs[52] = 60;
         xs[53] = 80;
         xs[54] = 100;
         xs[55] = 120;
         xs[57] = 20;
         xs[58] = 40;
         xs[59] = 60;
         xs[60] = 80;
         xs[61] = 100;
         xs[62] = 120;
         xs[64] = 20;
         xs[65] = 40;
         xs[66] = 60;
         xs[67] = 80;
         xs[68] = 100;
         xs[69] = 120;
         xs[71] = 20;
         xs[72] = 40;
         xs[73] = 60;
         xs[74] = 80;
         xs[75] = 100;
         xs[76] = 120;
         xs[78] = 20;
         xs[79] = 40;
         xs[80] = 60;
         xs[81] = 80;
         xs[82] = 100;
         xs[83] = 120;
         xs[85] = 20;
         xs[86] = 40;
         xs[87] = 60;
         xs[88] = 80;
         xs[89] = 100;
         xs[90] = 120;
         xs[92] = 20;
         xs[93] = 40;
         xs[94] = 60;
         xs[95] = 80;
         xs[96] = 100;
         xs[97] = 120;
         xs[99] = 20;
         xs[100] = 40;
         xs[101] = 60;
         xs[102] = 80;
         xs[103] = 100;
         xs[104] = 120;
         xs[106] = 20;
         xs[107] = 40;
         xs[108] = 60;
         xs[109] = 80;
         xs[110] = 100;
         xs[111] = 120;
         xs[113] = 20;
         xs[114] = 40;
         xs[115] = 60;
         xs[116] = 80;
         xs[117] = 100;
         xs[118] = 120;
         xs[120] = 20;
         xs[121] = 40;
         xs[122] = 60;
         xs[123] = 80;
         xs[124] = 100;
         xs[125] = 120;
         xs[127] = 20;
         xs[128] = 40;
         xs[129] = 60;
         xs[130] = 80;
         xs[131] = 100;
         xs[132] = 120;
         xs[134] = 20;
         xs[135] = 40;
         xs[136] = 60;
         xs[137] = 80;
         xs[138] = 100;
         xs[139] = 120;
         xs[141] = 20;
         xs[142] = 40;
         this.srcX = xs;
         short[] ys = new short[143];
         ys[7] = 20;
         ys[8] = 20;
         ys[9] = 20;
         ys[10] = 20;
         ys[11] = 20;
         ys[12] = 20;
         ys[13] = 20;
         ys[14] = 40;
         ys[15] = 40;
         ys[16] = 40;
         ys[17] = 40;
         ys[18] = 40;
         ys[19] = 40;
         ys[20] = 40;
         ys[21] = 60;
         ys[22] = 60;
         ys[23] = 60;
         ys[24] = 60;
         ys[25] = 60;
         ys[26] = 60;
         ys[27] = 60;
         ys[28] = 80;
         ys[29] = 80;
         ys[30] = 80;
         ys[31] = 80;
         ys[32] = 80;
         ys[33] = 80;
         ys[34] = 80;
         ys[35] = 100;
         ys[36] = 100;
         ys[37] = 100;
         ys[38] = 100;
         ys[39] = 100;
         ys[40] = 100;
         ys[41] = 100;
         ys[42] = 120;
         ys[43] = 120;
         ys[44] = 120;
         ys[45] = 120;
         ys[46] = 120;
         ys[47] = 120;
         ys[48] = 120;
         ys[49] = 140;
         ys[50] = 140;
         ys[51] = 140;
         ys[52] = 140;
         ys[53] = 140;
         ys[54] = 140;
         ys[55] = 140;
         ys[56] = 160;
         ys[57] = 160;
         ys[58] = 160;
         ys[59] = 160;
         ys[60] = 160;
         ys[61] = 160;
         ys[62] = 160;
         ys[63] = 180;
         ys[64] = 180;
         ys[65] = 180;
         ys[66] = 180;
         ys[67] = 180;
         ys[68] = 180;
         ys[69] = 180;
         ys[70] = 200;
         ys[71] = 200;
         ys[72] = 200;
         ys[73] = 200;
         ys[74] = 200;
         ys[75] = 200;
         ys[76] = 200;
         ys[77] = 220;
         ys[78] = 220;
         ys[79] = 220;
         ys[80] = 220;
         ys[81] = 220;
         ys[82] = 220;
         ys[83] = 220;
         ys[84] = 240;
         ys[85] = 240;
         ys[86] = 240;
         ys[87] = 240;
         ys[88] = 240;
         ys[89] = 240;
         ys[90] = 240;
         ys[91] = 260;
         ys[92] = 260;
         ys[93] = 260;
         ys[94] = 260;
         ys[95] = 260;
         ys[96] = 260;
         ys[97] = 260;
         ys[98] = 280;
         ys[99] = 280;
         ys[100] = 280;
         ys[101] = 280;
         ys[102] = 280;
         ys[103] = 280;
         ys[104] = 280;
         ys[105] = 300;
         ys[106] = 300;
         ys[107] = 300;
         ys[108] = 300;
         ys[109] = 300;
         ys[110] = 300;
         ys[111] = 300;
         ys[112] = 320;
         ys[113] = 320;
         ys[114] = 320;
         ys[115] = 320;
         ys[116] = 320;
         ys[117] = 320;
         ys[118] = 320;
         ys[119] = 340;
         ys[120] = 340;
         ys[121] = 340;
         ys[122] = 340;
         ys[123] = 340;
         ys[124] = 340;
         ys[125] = 340;
         ys[126] = 360;
         ys[127] = 360;
         ys[128] = 360;
         ys[129] = 360;
         ys[130] = 360;
         ys[131] = 360;
         ys[132] = 360;
         ys[133] = 380;
         ys[134] = 380;
         ys[135] = 380;
         ys[136] = 380;
         ys[137] = 380;
         ys[138] = 380;
         ys[139] = 380;
         ys[140] = 400;
         ys[141] = 400;
         ys[142] = 400;
         this.srcY = ys;
         this.widths = new byte[]{(byte)3, (byte)6, (byte)8, (byte)15, (byte)15, (byte)17, (byte)15, (byte)6, (byte)8, (byte)7, (byte)10, (byte)14, (byte)6, (byte)9, (byte)6, (byte)10, (byte)15, (byte)6, (byte)13, (byte)13, (byte)15, (byte)14, (byte)15, (byte)14, (byte)14, (byte)14, (byte)6, (byte)6, (byte)13, (byte)13, (byte)13, (byte)14, (byte)18, (byte)15, (byte)14, (byte)13, (byte)14, (byte)13, (byte)13, (byte)14, (byte)13, (byte)6, (byte)11, (byte)13, (byte)11, (byte)16, (byte)13, (byte)15, (byte)14, (byte)15, (byte)14, (byte)14, (byte)12, (byte)13, (byte)15, (byte)21, (byte)14, (byte)14, (byte)13, (byte)8, (byte)10, (byte)8, (byte)12, (byte)12, (byte)12, (byte)11, (byte)12, (byte)11, (byte)10, (byte)12, (byte)11, (byte)6, (byte)8, (byte)12, (byte)6, (byte)16, (byte)11, (byte)12, (byte)12, (byte)12, (byte)10, (byte)12, (byte)10, (byte)11, (byte)13, (byte)17, (byte)12, (byte)11, (byte)11, (byte)9, (byte)6, (byte)9, (byte)15, (byte)15, (byte)14, (byte)15, (byte)15, (byte)15, (byte)15, (byte)13, (byte)13, (byte)13, (byte)13, (byte)13, (byte)7, (byte)8, (byte)8, (byte)8, (byte)13, (byte)15, (byte)15, (byte)15, (byte)13, (byte)13, (byte)13, (byte)13, (byte)14, (byte)13, (byte)12, (byte)12, (byte)12, (byte)12, (byte)11, (byte)11, (byte)11, (byte)11, (byte)11, (byte)7, (byte)7, (byte)8, (byte)8, (byte)11, (byte)12, (byte)12, (byte)12, (byte)12, (byte)11, (byte)11, (byte)11, (byte)11, (byte)11, (byte)11, (byte)9};
         this.rowCount = 17;
         // As in style 1, this replaces the shared array for every style-2 instance.
         rowsLarge = new short[this.rowCount][];
         this.lineHeight = 19;
      }

      // Created per instance; only drawRowJittered draws from it.
      this.random = new Random();

      try {
         // The resource path is "/" + imageName + ".png". On failure the exception is printed and
         // image stays null, so later drawRegion calls throw; only the methods that wrap
         // drawRegion in try keep going.
         this.image = Image.createImage(new StringBuffer().append("/").append(imageName).append(".png").toString());
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("ImageFont loading").append(e).toString());
      }

      // Language settings 0 and 1 both load index 0; any setting n above zero loads index n - 1.
      // Example: setting 3 loads index 2.
      if(SaveData.language == 0) {
         this.loadLanguage(0);
      } else {
         this.loadLanguage(SaveData.language - 1);
      }

      // Assigned last, so nothing in the constructor can draw.
      this.graphics = graphics;
   }

   /**
    * Replaces this style's shared rows with those of the given language. Indexes 0 to 4 pick one
    * of five resources per style, and the style-2 names carry a _Big suffix. Any exception, from
    * an unknown index, a missing resource or an early end of file, is caught and printed; rows
    * filled before the failure keep their new content while later rows keep what they held before.
    */
   public final void loadLanguage(int language) {
      InputStream input = null;

      try {
         if(this.style == 1) {
            switch(language) {
            case 0:
               input = this.getClass().getResourceAsStream("/7s_En.dat");
               break;
            case 1:
               input = this.getClass().getResourceAsStream("/7s_De.dat");
               break;
            case 2:
               input = this.getClass().getResourceAsStream("/7s_Fr.dat");
               break;
            case 3:
               input = this.getClass().getResourceAsStream("/7s_It.dat");
               break;
            case 4:
               input = this.getClass().getResourceAsStream("/7s_Esp.dat");
            }
         } else if(this.style == 2) {
            switch(language) {
            case 0:
               input = this.getClass().getResourceAsStream("/7s_En_Big.dat");
               break;
            case 1:
               input = this.getClass().getResourceAsStream("/7s_De_Big.dat");
               break;
            case 2:
               input = this.getClass().getResourceAsStream("/7s_Fr_Big.dat");
               break;
            case 3:
               input = this.getClass().getResourceAsStream("/7s_It_Big.dat");
               break;
            case 4:
               input = this.getClass().getResourceAsStream("/7s_Esp_Big.dat");
            }
         }

         // readShort takes two bytes as one big-endian signed value.
         DataInputStream data = new DataInputStream(input);

         // Each row is a list of glyph indices terminated by -1.
         short[] buffer = new short[1200];
         int row;
         int length;
         short value;
         if(this.style == 1) {
            for(row = 0; row < this.rowCount; ++row) {
               // Reading stops at the -1 terminator, which is not stored, so a row that is just -1
               // becomes a zero-length array. A row with more than 1200 entries overflows buffer
               // and ends loading through the catch.
               for(length = 0; (value = data.readShort()) != -1; ++length) {
                  buffer[length] = value;
               }

               // Each row is copied out at its exact length, which frees buffer for reuse on the
               // next row.
               rowsSmall[row] = new short[length];
               System.arraycopy(buffer, 0, rowsSmall[row], 0, length);
            }
         }

         if(this.style == 2) {
            for(row = 0; row < this.rowCount; ++row) {
               for(length = 0; (value = data.readShort()) != -1; ++length) {
                  buffer[length] = value;
               }

               rowsLarge[row] = new short[length];
               System.arraycopy(buffer, 0, rowsLarge[row], 0, length);
            }
         }

         data.close();
      } catch (Exception e) {
         Throwable error = e;
         e.printStackTrace();
         System.out.println("loading strings error");
         error.printStackTrace();
      }
   }

   /**
    * Draws stored row 39 from (x, y) with word wrap; the row argument is not read. After a wrap
    * the pen returns to column 5, not to x, and y moves down one lineHeight. Control codes are not
    * handled here, so the row is expected to hold only glyph indices.
    */
   public final void drawFixedRow(int row, int x, int y) {
      int penX = x;
      short[][] rows = null;
      if(this.style == 1) {
         rows = rowsSmall;
      }

      if(this.style == 2) {
         rows = rowsLarge;
      }

      for(int i = 0; i < rows[39].length; ++i) {
         int glyph = rows[39][i];

         try {
            // A failing draw is printed and skipped; the pen still advances past that glyph.
            this.graphics.drawRegion(this.image, this.srcX[glyph], this.srcY[glyph], this.widths[glyph], this.lineHeight, 0, penX, y, 0);
         } catch (Exception e) {
            System.out.println(new StringBuffer().append("drawRegion   ").append(e).toString());
         }

         penX += this.widths[glyph] + 1;
         // Wrapping is checked only right after a space (glyph 0, the character code 32 minus 32),
         // so one word wider than the screen is never split.
         if(glyph == 0 && !this.fitsWithinWidth(39, i + 1, penX)) {
            penX = 5;
            y += this.lineHeight;
         }
      }

   }

   /**
    * Same drawing and wrapping as drawFixedRow, but for the requested row, and each wrap returns
    * the pen to wrapX, letting the first line start at x while later lines align elsewhere.
    */
   public final void drawRowWrapped(int row, int x, int y, int wrapX) {
      int penX = x;
      short[][] rows = null;
      if(this.style == 1) {
         rows = rowsSmall;
      }

      if(this.style == 2) {
         rows = rowsLarge;
      }

      for(int i = 0; i < rows[row].length; ++i) {
         int glyph = rows[row][i];

         try {
            this.graphics.drawRegion(this.image, this.srcX[glyph], this.srcY[glyph], this.widths[glyph], this.lineHeight, 0, penX, y, 0);
         } catch (Exception e) {
            System.out.println(new StringBuffer().append("drawRegion   ").append(e).toString());
         }

         penX += this.widths[glyph] + 1;
         if(glyph == 0 && !this.fitsWithinWidth(row, i + 1, penX)) {
            penX = wrapX;
            y += this.lineHeight;
         }
      }

   }

   /**
    * Draws stored row 17 with word wrap, honouring both control codes, and reports whether the
    * text fit. Only x, y and indentX are read; row, maxY and skipLines are not, and the bottom
    * limit is a fixed 265. Returns false as soon as a break moves y past 265, leaving the rest
    * undrawn; true means the whole row was drawn.
    */
   public final boolean drawWrapped(int row, int x, int y, int maxY, int skipLines, int indentX) {
      int penX = x;
      short[][] rows = null;
      if(this.style == 1) {
         rows = rowsSmall;
      }

      if(this.style == 2) {
         rows = rowsLarge;
      }

      // Glyph code 300 forces a line break, 301 moves to the indent column.
      for(int i = 0; i < rows[17].length; ++i) {
         int glyph;
         if((glyph = rows[17][i]) == 300) {
            penX = x;
            y += this.lineHeight;
            // The check runs after the break, so a line at exactly y = 265 is still drawn. Example
            // with lineHeight 15 from y = 250: the first break gives 265 and drawing continues,
            // the next gives 280 and returns false.
            if(265 < y) {
               return false;
            }
         } else if(glyph == 301) {
            penX = indentX;
         } else {
            // There is no try here, so a failing draw propagates to the caller.
            this.graphics.drawRegion(this.image, this.srcX[glyph], this.srcY[glyph], this.widths[glyph], this.lineHeight, 0, penX, y, 0);
            penX += this.widths[glyph] + 1;
            if(glyph == 0 && !this.fitsWithinWidth(17, i + 1, penX)) {
               penX = x;
               y += this.lineHeight;
               if(265 < y) {
                  return false;
               }
            }
         }
      }

      return true;
   }

   /**
    * Draws a row with word wrap after first passing over skipLines lines without drawing them, so
    * long text can be scrolled; drawing stops at maxY - 10. Returns false if the text runs past
    * that limit and true once the row is finished, including when skipLines exceeds the row's line
    * count and nothing is drawn. Skipped lines do not move y, so the first visible line lands at
    * the given y.
    */
   public final boolean drawWrappedFrom(int row, int x, int y, int maxY, int skipLines) {
      short[][] rows = null;
      if(this.style == 1) {
         rows = rowsSmall;
      }

      if(this.style == 2) {
         rows = rowsLarge;
      }

      // index is shared by the skip loop and the draw loop, so drawing resumes exactly where
      // skipping stopped.
      int index = 0;
      int penX = x;

      // Skip the first lines without drawing them.
      if(skipLines > 0) {
         for(; index < rows[row].length; ++index) {
            short glyph = rows[row][index];
            if(glyph == 300) {
               penX = x;
               // Counting a break consumes the glyph that caused it, hence ++index before leaving,
               // so that glyph is not processed again by the draw loop.
               if(--skipLines <= 0) {
                  ++index;
                  break;
               }
            } else if(glyph != 301) {
               penX += this.widths[glyph] + 1;
               if(glyph == 0 && !this.fitsWithinWidth(row, index + 1, penX)) {
                  penX = x;
                  if(--skipLines <= 0) {
                     ++index;
                     break;
                  }
               }
            }
         }
      }

      int drawX = x;

      for(; index < rows[row].length; ++index) {
         short glyph;
         if((glyph = rows[row][index]) == 300) {
            drawX = x;
            y += this.lineHeight;
            // Example: maxY 280 and lineHeight 19 from y = 250; the first break gives 269, not
            // above 270, so drawing continues, and the next gives 288 and returns false.
            if(maxY - 10 < y) {
               return false;
            }
         } else if(glyph == 301) {
            // In this method 301 returns the pen to x instead of moving it to an indent column.
            drawX = x;
         } else {
            this.graphics.drawRegion(this.image, this.srcX[glyph], this.srcY[glyph], this.widths[glyph], this.lineHeight, 0, drawX, y, 0);
            drawX += this.widths[glyph] + 1;
            if(glyph == 0 && !this.fitsWithinWidth(row, index + 1, drawX)) {
               drawX = x;
               y += this.lineHeight;
               if(maxY - 10 < y) {
                  return false;
               }
            }
         }
      }

      return true;
   }

   /**
    * Decides whether the word starting at start still fits on the current line. It adds widths[g]
    * + 1 for each entry from start up to the end of the row, the next space (0) or the next 300,
    * then tests the total against Game.screenWidth - 10. Example on a screen 240 wide: pen at 200
    * and a word of widths 8, 9 and 7 gives 200 + 9 + 10 + 8 = 227, below 230, so no wrap.
    */
   private final boolean fitsWithinWidth(int row, int start, int penX) {
      short[][] rows = null;
      if(this.style == 1) {
         rows = rowsSmall;
      }

      if(this.style == 2) {
         rows = rowsLarge;
      }

      for(int i = start; i < rows[row].length && rows[row][i] != 0 && rows[row][i] != 300; ++i) {
         penX += this.widths[rows[row][i]] + 1;
      }

      // The comparison is strict, so a word ending exactly on the limit wraps; the 10-pixel margin
      // is measured from the screen edge whatever x the caller started from.
      if(penX < Game.screenWidth - 10) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Width in pixels of a row drawn on one line: the sum of widths[g] + 1 over every entry, which
    * includes the spacing after the last glyph. Example: two glyphs of widths 8 and 9 give 9 + 10
    * = 19. Wrapping is ignored and the row is expected to hold only glyph indices.
    */
   public final int rowWidth(int row) {
      short[][] rows = null;
      if(this.style == 1) {
         rows = rowsSmall;
      }

      if(this.style == 2) {
         rows = rowsLarge;
      }

      int width = 0;

      for(int i = rows[row].length - 1; i >= 0; --i) {
         width += this.widths[rows[row][i]] + 1;
      }

      return width;
   }

   /**
    * Draws value in decimal so its last digit ends at x, walking the text right to left and moving
    * x left by each glyph's width plus one before drawing it. Glyphs are found as character code
    * minus 32, so '0' maps to glyph 16 and '-' to glyph 13.
    */
   public final void drawIntRightAligned(int value, int x, int y) {
      String text;
      // The loop stops at i > 0, so the leading space is never drawn. Example: 42 becomes " 42",
      // and '2' (glyph 18) is drawn first, then '4' (glyph 20) to its left.
      for(int i = (text = new StringBuffer().append(" ").append(value).toString()).length() - 1; i > 0; --i) {
         int glyph = text.charAt(i) - 32;
         x -= this.widths[glyph] + 1;

         try {
            this.graphics.drawRegion(this.image, this.srcX[glyph], this.srcY[glyph], this.widths[glyph], this.lineHeight, 0, x, y, 0);
         } catch (Exception e) {
            System.out.println(new StringBuffer().append("drawRegion   ").append(e).toString());
         }
      }

   }

   /**
    * Measures how tall a row becomes under the wrapping rules the draw methods use, starting the
    * pen at x, without drawing anything. It starts at one lineHeight, so an empty row still counts
    * as one line, and adds one lineHeight per 300 and per wrap after a space; 301 is passed over.
    * Example in style 1: one forced break and one wrap give 15 + 15 + 15 = 45.
    */
   public final int wrappedHeight(int row, int x) {
      short[][] rows = null;
      if(this.style == 1) {
         rows = rowsSmall;
      }

      if(this.style == 2) {
         rows = rowsLarge;
      }

      int penX = x;
      int height = this.lineHeight;

      for(int i = 0; i < rows[row].length; ++i) {
         int glyph;
         if((glyph = rows[row][i]) == 300) {
            penX = x;
            height += this.lineHeight;
         } else if(glyph != 301) {
            penX += this.widths[glyph] + 1;
            if(glyph == 0 && !this.fitsWithinWidth(row, i + 1, penX)) {
               penX = x;
               height += this.lineHeight;
            }
         }
      }

      return height;
   }

   /**
    * Draws a millisecond count as MM:SS right to left from x, each digit 10 pixels left of the one
    * before and a 5-pixel step before the colon. Digits use glyph 16 + d and the colon glyph 26,
    * both character code minus 32, and the copied height is a fixed 16 rather than lineHeight.
    * Example: 125000 ms is 125 s, so minutes 2 and seconds 5, shown as 02:05 with the 5 at x - 10,
    * the colon at x - 25 and the leading 0 at x - 45.
    */
   public final void drawTime(int millis, int x, int y) {
      int seconds;
      // Integer division drops any remainder below one second; minutes above 99 show only their
      // last two digits, since only minutes % 10 and (minutes / 10) % 10 are drawn.
      int minutes = (seconds = millis / 1000) / 60;
      seconds %= 60;
      int glyph = 16 + seconds % 10;
      seconds /= 10;
      x -= 10;
      // None of these draws is wrapped in try, so a failure propagates to the caller.
      this.graphics.drawRegion(this.image, this.srcX[glyph], this.srcY[glyph], this.widths[glyph], 16, 0, x, y, 0);
      glyph = 16 + seconds % 10;
      x -= 10;
      this.graphics.drawRegion(this.image, this.srcX[glyph], this.srcY[glyph], this.widths[glyph], 16, 0, x, y, 0);
      x -= 5;
      this.graphics.drawRegion(this.image, this.srcX[26], this.srcY[26], this.widths[26], 16, 0, x, y, 0);
      glyph = 16 + minutes % 10;
      minutes /= 10;
      x -= 10;
      this.graphics.drawRegion(this.image, this.srcX[glyph], this.srcY[glyph], this.widths[glyph], 16, 0, x, y, 0);
      glyph = 16 + minutes % 10;
      x -= 10;
      this.graphics.drawRegion(this.image, this.srcX[glyph], this.srcY[glyph], this.widths[glyph], 16, 0, x, y, 0);
   }

   /**
    * Draws a row on a single line from (x, y) with no wrapping and no control-code handling, each
    * glyph placed one pixel after the previous glyph's width.
    */
   public final void drawRowAt(int row, int x, int y) {
      short[][] rows = null;
      if(this.style == 1) {
         rows = rowsSmall;
      }

      if(this.style == 2) {
         rows = rowsLarge;
      }

      for(int i = 0; i < rows[row].length; ++i) {
         int glyph = rows[row][i];

         try {
            this.graphics.drawRegion(this.image, this.srcX[glyph], this.srcY[glyph], this.widths[glyph], this.lineHeight, 0, x, y, 0);
         } catch (Exception e) {
            System.out.println(new StringBuffer().append("drawRegion   ").append(e).toString());
         }

         x += this.widths[glyph] + 1;
      }

   }

   /**
    * Same single-line layout as drawRowAt, but each glyph's y is shifted by nextInt(2) -
    * nextInt(2), which is -1, 0 or +1 with 0 twice as likely as either other value; calling it
    * again each frame makes the text shake.
    */
   public final void drawRowJittered(int row, int x, int y) {
      short[][] rows = null;
      if(this.style == 1) {
         rows = rowsSmall;
      }

      if(this.style == 2) {
         rows = rowsLarge;
      }

      for(int i = 0; i < rows[row].length; ++i) {
         int glyph = rows[row][i];

         try {
            // Unlike the other draw loops, a failure prints only the exception, without a prefix.
            this.graphics.drawRegion(this.image, this.srcX[glyph], this.srcY[glyph], this.widths[glyph], this.lineHeight, 0, x, y + this.random.nextInt(2) - this.random.nextInt(2), 0);
         } catch (Exception e) {
            System.out.println(e);
         }

         x += this.widths[glyph] + 1;
      }

   }
}
