/*
 * Text node that splits its text into pages of lineLimit lines, wrapped at the node width, with
 * inline codes for new lines, colours and centred lines. All cursor state is static, so only one
 * pager may measure or paint at a time. measureText records up to 10 page start offsets. paintText
 * replays the text up to the current page's offset and draws from there.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextPager extends SceneNode
{
	public int lineLimit = -1;
	
	public static int textLength = 0;
	public static int charIndex = 0;
	public static int xPos = 0;
	public static int lineIndex = 0;
	public static int color = 0;
	public static char currentChar = 0;
	public static int lineStartX = 0;
	public static boolean centered = false;
	public static boolean measuring = false;
	
	public short[] pageStarts = new short[10];
	public int pageCount;
	public int pageIndex;
	
	public TextPager() 
	{
		super(5);
	}

	public final void updateNode()
	{
		if (lineLimit == -1) 
		{
			// Set on the first update: a 100-pixel height with 16-pixel lines gives 6, and the
			// value is never below 1.
			lineLimit = getSizeHeight() / GraphicsUtil.lineHeight;
			if (lineLimit < 1) lineLimit = 1;
		}
		super.updateNode();
	}
	
	private boolean nextGlyph()
	{
		if (lineIndex >= lineLimit) return false;
		if (super.text.length() == 0) return false;
		if (charIndex >= super.text.length()) return false;
		char ch;
		switch (ch = super.text.charAt(charIndex++)) 
		{
			// '|' starts a control code: n = new line, c = RGB color, m = centered line; "||" is a plain '|'
			case '|':
				if (charIndex >= super.text.length()) break;
				ch = super.text.charAt(charIndex++);
				if (ch == '|') break;
				switch (ch) 
				{
					case 'n':
						currentChar = 0;
						lineIndex++;
						xPos = 0;
						centered = false;
						return true;
					case 'c':
						// Six hex digits follow 'c' and become the RGB colour.
						color = Integer.parseInt(super.text.substring(charIndex, charIndex + 6), 16);
						charIndex += 6;
						currentChar = 0;
						return true;
					case 'm':
						currentChar = 0;
						if (xPos == 0) 
						{
							centered = true;
							xPos = measureCenterOffset();
							currentChar = 0;
						}
						return true;
				}
				return true;
		}
		lineStartX = xPos;
		currentChar = ch;
		int width = GraphicsUtil.font.charWidth(ch);
		xPos += width;
		// On overflow the glyph starts the next line at x 0, plus the centring offset on a centred
		// line; the method returns false when that line is past lineLimit.
		if (xPos > getSizeWidth()) 
		{
			if (++lineIndex >= lineLimit) return false;
			xPos = width;
			if (centered) xPos += measureCenterOffset();
			lineStartX = xPos - width;
		}
		return true;
	}
	
	/**
	 * Scans ahead to the end of the current line, halves the unused width, then restores the
	 * cursor: width 120 and a line of 80 give 20. measuring stops nested calls from wraps or 'm'
	 * codes.
	 */
	private int measureCenterOffset()
	{
		if (measuring) return 0;
		measuring = true;
		int startIndex = charIndex;
		int startX = xPos;
		int startLine = lineIndex;
		int startColor = color;
		int startLineX = lineStartX;
		int maxWidth = 0;
		
		while (nextGlyph()) 
		{
			if (lineIndex != startLine) break;
			maxWidth = xPos;
		}
		int offset = (getSizeWidth() - maxWidth) / 2;
		charIndex = startIndex;
		xPos = startX;
		lineIndex = startLine;
		color = startColor;
		lineStartX = startLineX;
		measuring = false;
		return offset;
	}
	
	public final void wrapText(int sizePerLine)
	{
	   this.contentHeight = lineLimit * sizePerLine;
	}

	public final void paintText(Graphics g)
	{
		textLength = pageStarts[pageIndex];
		color = textColor;
		charIndex = 0;
		// skip forward to the start of the current page
		while (charIndex < textLength) 
		{
		   // xPos and lineIndex are reset per glyph so the lineLimit check never stops the skip;
		   // colour codes before the page still take effect.
		   xPos = 0;
		   lineIndex = 0;
		   nextGlyph();
		}
		xPos = 0;
		lineIndex = 0;
		centered = false;
		while (nextGlyph()) 
		{
			if (currentChar != 0) 
			{
				g.setColor(color);
				g.setFont(GraphicsUtil.font);
				g.drawChar(currentChar, lineStartX, lineIndex * GraphicsUtil.lineHeight, 0);
			}
		}
	}
	
	private boolean advanceLine()
	{
		if (super.text.length() == 0) return false;
		charIndex = textLength;
		xPos = 0;
		lineIndex = 0;
		centered = false;
		while (nextGlyph()) 
		{
			if (charIndex == super.text.length()) return false;
		}
		// nextGlyph has already consumed the glyph that did not fit, so the next page starts one
		// character back, at that glyph.
		textLength = charIndex - 1;
		return true;
	}

	public final void measureText()
	{
		updateNode();
		textLength = 0;
		pageIndex = 0;
		int i;
		for (i = 0; i < pageStarts.length; i++) 
		{
			pageStarts[i] = (short) textLength;
			if (!advanceLine()) break;
		}
		// Three pages end with i at 2 and give pageCount 3; pageCount stays at 10 when every start
		// is used.
		pageCount = Math.min(i + 1, pageStarts.length);
	}
	
	public final boolean advancePage()
	{
		if (pageIndex < pageCount - 1) 
		{
			pageIndex++;
			return true;
		}
		return false;
	}
	
	/**
	 * Always returns true; past the last page it goes back to page 0 and runs the node's own
	 * isActive.
	 */
	public final boolean isActive()
	{
		if (!advancePage()) 
		{
		   pageIndex = 0;
		   super.isActive();
		}
		return true;
	}	
}
