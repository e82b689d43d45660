/*
 * Draws text and numbers from a bitmap font sheet, where each glyph index picks a source
 * rectangle, always 17 pixels tall, through the glyphX, glyphY and glyphWidth tables, and
 * Graphics.drawRegion copies it to the screen. The constructor loads the sheet, then reads sixteen
 * glyph-index lines for the saved language, then stores the Graphics that every draw method uses.
 * drawText walks a stored line rightwards from its x, while drawNumber and drawTime treat x as a
 * right edge and step leftwards. In both numeric methods digit d maps to glyph d + 2.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageFont
{

	public ImageFont(Graphics graphics1)
	{
		fontImage = null;
		// Sixteen line slots, matching the sixteen runs loadStrings reads.
		lines = new short[16][];
		try
		{
			fontImage = Image.createImage("/7s_headingFont.png");
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer("ImageFont loading")).append(exception).toString());
		}
		// Language values 0 and 1 both load table 0, and any larger value n loads table n - 1.
		if(SaveData.language == 0)
			loadStrings(0);
		else
			loadStrings(SaveData.language - 1);
		// Set last, so it is in place before any draw call, which all go through this shared
		// Graphics.
		graphics = graphics1;
	}

	/**
	 * Each line in the resource is a run of big-endian shorts ending at -1, and sixteen such runs
	 * fill lines[0..15]. A run longer than 35 values overflows the scratch array. A missing
	 * resource or an index outside 0..4 also fails, and that exception is caught and printed,
	 * leaving later lines unset. Example: shorts 5, 9, -1 give lines[j] = {5, 9}.
	 */
	public final void loadStrings(int i)
	{
		InputStream inputstream = null;
		try
		{
			switch(i)
			{
			case 0: // '\0'
				inputstream = getClass().getResourceAsStream("/7s_En_Head.dat");
				break;

			case 1: // '\001'
				inputstream = getClass().getResourceAsStream("7s_De_Head.dat");
				break;

			case 2: // '\002'
				inputstream = getClass().getResourceAsStream("7s_Fr_Head.dat");
				break;

			case 3: // '\003'
				inputstream = getClass().getResourceAsStream("7s_It_Head.dat");
				break;

			case 4: // '\004'
				inputstream = getClass().getResourceAsStream("7s_Esp_Head.dat");
				break;
			}
			DataInputStream datainputstream = new DataInputStream(inputstream);
			short word0 = 0;
			short aword0[] = new short[35];
			for(int j = 0; j < 16; j++)
			{
				int k = 0;
				while((word0 = datainputstream.readShort()) != -1) 
				{
					aword0[k] = word0;
					k++;
				}
				lines[j] = new short[k];
				// The copy has exactly k entries, so drawText can loop to lines[i].length without
				// meeting the -1 end marker.
				System.arraycopy(aword0, 0, lines[j], 0, k);
			}

			datainputstream.close();
		}
		catch(Exception exception)
		{
			System.out.println("loading strings error");
			exception.printStackTrace();
		}
	}

	/**
	 * Draws stored line i with its top-left at (j, k), since anchor 0 means TOP|LEFT. The pen
	 * moves right by each glyph width plus one pixel, even when a single drawRegion fails.
	 */
	public final void drawText(int i, int j, int k)
	{
		for(int l = 0; l < lines[i].length; l++)
		{
			short word0 = lines[i][l];
			try
			{
				graphics.drawRegion(fontImage, glyphX[word0], glyphY[word0], glyphWidth[word0], 17, 0, j, k, 0);
			}
			catch(Exception exception)
			{
				System.out.println((new StringBuffer("drawRegion   ")).append(exception).toString());
			}
			j += glyphWidth[word0] + 1;
		}

	}

	/**
	 * Right-aligns value i so its last glyph ends one pixel left of x = j. The leading space sits
	 * at index 0, which the loop stops before. Example: 205 gives " 205", and '5' (53 - 46 = glyph
	 * 7) is drawn first, then '0', then '2', with j moving left by width + 1 before each draw.
	 */
	public final void drawNumber(int i, int j, int k)
	{
		String s = (new StringBuffer(" ")).append(i).toString();
		for(int l = s.length() - 1; l > 0; l--)
		{
			int i1 = s.charAt(l) - 46;
			j -= glyphWidth[i1] + 1;
			try
			{
				graphics.drawRegion(fontImage, glyphX[i1], glyphY[i1], glyphWidth[i1], 17, 0, j, k, 0);
			}
			catch(Exception exception)
			{
				System.out.println((new StringBuffer("drawRegion   ")).append(exception).toString());
			}
		}

	}

	/**
	 * Draws a millisecond count as minutes and seconds, right to left from x = j, with fixed
	 * 10-pixel steps per digit and a 5-pixel step before glyph 12, which sits between the two
	 * fields. Example: 125000 ms gives 125 s, which is 2 minutes and 5 seconds, drawn as 5, 0,
	 * glyph 12, 2, 0.
	 */
	public final void drawTime(int i, int j, int k)
	{
		i /= 1000;
		int l = i / 60;
		i %= 60;
		int l1 = i % 10;
		int i1 = i / 10;
		l1 += 2;
		j -= 10;
		graphics.drawRegion(fontImage, glyphX[l1], glyphY[l1], glyphWidth[l1], 17, 0, j, k, 0);
		i1 += 2;
		j -= 10;
		graphics.drawRegion(fontImage, glyphX[i1], glyphY[i1], glyphWidth[i1], 17, 0, j, k, 0);
		j -= 5;
		graphics.drawRegion(fontImage, glyphX[12], glyphY[12], glyphWidth[12], 17, 0, j, k, 0);
		l1 = 2 + l % 10;
		i1 = l / 10;
		j -= 10;
		graphics.drawRegion(fontImage, glyphX[l1], glyphY[l1], glyphWidth[l1], 17, 0, j, k, 0);
		// Only two minute digits are shown, and the tens digit is taken modulo 10, so 100 minutes
		// or more wraps.
		i1 = 2 + i1 % 10;
		j -= 10;
		graphics.drawRegion(fontImage, glyphX[i1], glyphY[i1], glyphWidth[i1], 17, 0, j, k, 0);
	}

	private Image fontImage;
	/**
	 * Source x of each glyph cell in the sheet, indexed by glyph number, the same index used for
	 * glyphY and glyphWidth.
	 */
	private static short glyphX[] = {
			0, 20, 40, 60, 80, 100, 120, 0, 20, 40, 
			60, 80, 100, 120, 0, 20, 40, 60, 80, 100, 
			120, 0, 20, 40, 60, 80, 100, 120, 0, 20, 
			40, 60, 80, 100, 120, 0, 20, 40, 60, 80, 
			100, 120, 0, 20, 40, 60, 80, 100, 120, 0, 
			20, 40, 60, 80, 100, 120, 0, 20, 40, 60, 
			80, 100, 120, 0, 20, 40, 60, 80, 100, 120, 
			0, 20, 40, 60, 80, 100, 120, 0, 20, 40, 
			60, 80, 100, 120, 0, 20, 40, 60, 80, 100, 
			120, 0, 20, 40, 60, 80, 100, 120, 0, 20, 
			40, 60, 80, 100, 120, 0, 20, 40, 60, 80, 
			100, 120, 0
	};
	private static short glyphY[] = {
			0, 0, 0, 0, 0, 0, 0, 17, 17, 17, 
			17, 17, 17, 17, 34, 34, 34, 34, 34, 34, 
			34, 51, 51, 51, 51, 51, 51, 51, 68, 68, 
			68, 68, 68, 68, 68, 85, 85, 85, 85, 85, 
			85, 85, 102, 102, 102, 102, 102, 102, 102, 119, 
			119, 119, 119, 119, 119, 119, 136, 136, 136, 136, 
			136, 136, 136, 153, 153, 153, 153, 153, 153, 153, 
			170, 170, 170, 170, 170, 170, 170, 187, 187, 187, 
			187, 187, 187, 187, 204, 204, 204, 204, 204, 204, 
			204, 221, 221, 221, 221, 221, 221, 221, 238, 238, 
			238, 238, 238, 238, 238, 255, 255, 255, 255, 255, 
			255, 255, 272
	};
	private static byte glyphWidth[] = {
			3, 4, 7, 5, 7, 7, 7, 7, 7, 7, 
			7, 7, 3, 11, 9, 10, 11, 9, 8, 10, 
			12, 6, 6, 10, 9, 14, 12, 10, 9, 10, 
			10, 7, 11, 12, 11, 14, 10, 10, 10, 7, 
			8, 7, 8, 8, 6, 8, 9, 5, 4, 9, 
			5, 13, 9, 8, 8, 9, 7, 6, 6, 9, 
			8, 11, 9, 8, 8, 5, 11, 11, 11, 11, 
			10, 9, 9, 9, 9, 6, 6, 6, 6, 12, 
			10, 10, 10, 12, 12, 12, 12, 9, 7, 7, 
			7, 7, 7, 7, 8, 8, 8, 8, 5, 5, 
			5, 5, 9, 8, 8, 8, 8, 8, 9, 9, 
			9, 9, 8
	};
	/**
	 * Static like graphics, so all instances share the strings and Graphics set by the latest
	 * constructor or loadStrings call.
	 */
	private static short lines[][] = null;
	private static Graphics graphics = null;
}
