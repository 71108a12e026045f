import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text with the phone's fonts: 0 menu text, 1 the highlighted menu item, 2 body
 * text, 3 numbers.
 */
public class TextRenderer {
	/**
	 * Indexed by the selectFont argument, in step with colors; both arrays must keep the same
	 * length.
	 */
	static final Font[] fonts = {
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL) };
	static final int[] colors = { 0xffffff, 0xffdd00, 0xffffff, 0xffee88 };

	Font font = fonts[0];
	int color = colors[0];
	int lineHeight = font.getHeight();
	int width;
	int height;

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void selectFont(int index) {
		font = fonts[index];
		color = colors[index];
		lineHeight = font.getHeight();
	}

	public int measureWidth(String text) {
		return font.stringWidth(text);
	}

	public void drawString(Graphics g, String text, int x, int y) {
		g.setFont(font);
		g.setColor(color);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void drawCentered(Graphics g, String text, int y, int width) {
		// Text wider than width gets a negative x and is clipped on both sides.
		drawString(g, text, (width - measureWidth(text)) / 2, y);
	}

	/**
	 * Draws a line from the left quarter of the given width.
	 */
	public void drawLeft(Graphics g, String text, int y, int width) {
		drawString(g, text, width / 4, y);
	}

	/**
	 * Wraps text at spaces and line breaks to fit between left and right, and draws the lines that
	 * fit above bottom: align 2 centres them, 3 puts them against the right, any other value
	 * against the left. With g null nothing is drawn. Returns the y below the last line.
	 */
	public int drawWrapped(Graphics g, String text, int left, int top, int right, int bottom, int align) {
		int y = top;
		int start = 0;
		// Using <= means text ending in a line break gives a trailing empty line. Empty text still
		// takes one line, returning top + lineHeight.
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String paragraph = text.substring(start, end);
			do {
				int cut = paragraph.length();
				// Backs off to the last space before cut, or one character when there is none past
				// position 0, so a word too long for a line is broken mid-word.
				while (cut > 0 && measureWidth(paragraph.substring(0, cut)) > right - left) {
					int space = paragraph.lastIndexOf(' ', cut - 1);
					cut = space > 0 ? space : cut - 1;
				}
				// At least one character per line, so the loop advances even when one character is
				// wider than the box.
				if (cut == 0) {
					cut = 1;
				}
				// An empty paragraph still advances y by one line.
				if (paragraph.length() == 0) {
					cut = 0;
				}
				String line = paragraph.substring(0, cut);
				// Lines below bottom are skipped but still counted, so the return value measures
				// the whole text.
				if (g != null && y + lineHeight <= bottom) {
					int x = left;
					if (align == 2) {
						x = left + (right - left - measureWidth(line)) / 2;
					} else if (align == 3) {
						x = right - measureWidth(line);
					}
					drawString(g, line, x, y);
				}
				y += lineHeight;
				// trim drops the spaces at the break and any leading ones on the next line.
				paragraph = paragraph.substring(cut).trim();
			} while (paragraph.length() > 0);
			start = end + 1;
		}
		return y;
	}
}
