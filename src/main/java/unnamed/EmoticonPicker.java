/*
 * Grid screen for choosing one of 28 emoticon frames and inserting its tag into a TextBox or
 * TextField, plus static helpers that measure and draw text with such tags replaced by sprite
 * frames. The constructor lays out one sprite copy per frame in rows; handleKey moves the
 * selection with wraparound and paint draws the highlighted cell. onResult inserts the tag for the
 * select command and then restores the saved canvas window and the displayable that opened the
 * picker. A frame index and a position in codes are the same number, which ties the grid, the tag
 * text and the drawing helpers together.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class EmoticonPicker extends BaseScreen {

	private Vector cells = new Vector();

	private int selected;

	private String selectLabel = "select";

	private String backLabel = "back";

	private Object target;

	private int caretPos;

	private int padding;

	private int top;

	private int gridWidth;

	private int gridHeight;

	private int columns;

	private Displayable returnScreen;

	/**
	 * Captured from the canvas at construction so onResult can restore the window that was active
	 * before the picker opened.
	 */
	private BaseScreen savedScreen;

	/**
	 * Shared by every instance and by the static drawing helpers, which reframe and move it for
	 * each tag they draw.
	 */
	private static final AnimatedSprite sheet = new AnimatedSprite();

	public static final String[] codes;

	public EmoticonPicker(GameClient client, GameCanvas2 canvas, Object target, int caretPos, Displayable returnScreen) {
		super(client, canvas);
		this.text = "\u63d2\u5165\u8868\u60c5";
		this.target = target;
		this.returnScreen = returnScreen;
		this.savedScreen = canvas.currentWindow;
		this.caretPos = caretPos;
		Font font = GameCanvas2.getLargeFont();
		this.padding = 13;
		this.top = font.getHeight() + 2 + 4;
		this.gridWidth = canvas.getWidth() - 2 * this.padding;
		this.gridHeight = canvas.getHeight() - this.top - this.buttonHeight - 1 - 6;
		int cellWidth = 8 + sheet.getWidth();
		int cellHeight = 8 + sheet.getHeight();
		// Example: with padding 13, a 150-pixel grid and a 16-pixel sprite, cells are 24 wide and
		// (13 + 150) / 24 gives 6 columns, so the 28 frames fill rows 0 to 4.
		this.columns = (this.padding + this.gridWidth) / cellWidth;

		for (int frame = 0; frame < 28; ++frame) {
			int column = frame % this.columns;
			int row = frame / this.columns;
			AnimatedSprite cell;
			(cell = sheet.copy()).setFrame(frame);
			cell.setPosition(this.padding + column * cellWidth, this.top + row * cellHeight);
			this.cells.addElement(cell);
		}

		this.setButtons(this.selectLabel, 0, this.backLabel, 2);
		this.sink = this;
	}

	public final void onResult(String command) {
		if (this.selectLabel.endsWith(command)) {
			if (this.target instanceof TextBox) {
				TextBox textBox = (TextBox) this.target;
				boolean inserted = false;

				try {
					// A negative caretPos means the caller gave no position, so the text box's
					// current caret is used.
					if (this.caretPos < 0) {
						this.caretPos = textBox.getCaretPosition();
					}

					textBox.insert(this.buildEmoticonTag(), this.caretPos);
					inserted = true;
				} catch (Exception e) {
				}

				if (!inserted) {
					// Insertion failed: append the tag if it still fits
					String appended = new StringBuffer().append(textBox.getString()).append(this.buildEmoticonTag()).toString();
					if (appended.length() <= textBox.getMaxSize()) {
						textBox.setString(appended);
					}
				}
			} else if (this.target instanceof TextField) {
				TextField textField = (TextField) this.target;
				String appended = new StringBuffer().append(textField.getString()).append(this.buildEmoticonTag()).toString();
				if (appended.length() <= textField.getMaxSize()) {
					textField.setString(appended);
				}
			}
		} else {
			this.backLabel.endsWith(command);
		}

		// Runs for any command, so both select and back restore the saved window and return to the
		// opening displayable.
		this.display.currentWindow = this.savedScreen;
		this.listener.display.setCurrent(this.returnScreen);
		// When returning to a form, the edited text field is selected again.
		if (this.returnScreen instanceof Form) {
			if (this.target instanceof TextField) {
				this.display.selectItem((TextField) this.target, (Form) this.returnScreen);
			}
		}
	}

	public final boolean handleKey(int keyCode, int action) {
		super.handleKey(keyCode, action);
		int index = this.selected;
		switch (action) {
		case 1:
			// Example with 28 cells and 6 columns: there are 5 rows, so moving up from 5 gives -1,
			// column 5, index 29, which is past the end and steps back to 23.
			if ((index -= this.columns) < 0) {
				// Wrap to the same column in the last row
				int column = (index + this.columns) % this.columns;
				int rows = (this.cells.size() + this.columns - 1) / this.columns;
				index = (rows - 1) * this.columns + column;
				if (index >= this.cells.size()) {
					index -= this.columns;
				}
			}
			break;
		case 2:
			// Left from the first cell wraps to the last, and right from the last wraps to the
			// first.
			if (--index < 0) {
				index = this.cells.size() - 1;
			}
			break;
		case 5:
			index++;
			if (index >= this.cells.size()) {
				index = 0;
			}
			break;
		case 6:
			// Moving down past the end goes to the same column in the top row, e.g. with 6 columns
			// 27 + 6 = 33 becomes 33 % 6 = 3.
			if ((index += this.columns) >= this.cells.size()) {
				index = index % this.columns;
			}
			break;
		default:
			break;
		}

		this.selected = index;
		this.display.repaint();
		return true;
	}

	public final void paint(Graphics graphics) {
		super.paintFrame(graphics);
		super.paint(graphics);
		graphics.setColor(13431039);
		graphics.fillRoundRect(this.padding - 6, this.top - 4, this.gridWidth + 12, this.gridHeight + 8, 12, 12);
		graphics.setColor(4105696);
		graphics.drawRoundRect(this.padding - 6, this.top - 4, this.gridWidth + 12 - 2, this.gridHeight + 8, 12, 12);

		for (int i = 0; i < this.cells.size(); ++i) {
			AnimatedSprite cell = (AnimatedSprite) this.cells.elementAt(i);
			boolean isSelected = i == this.selected;
			int x = cell.getX();
			int y = cell.getY();
			int width = cell.getWidth();
			int height = cell.getHeight();
			// The selected cell uses a separate palette for its fill and its three nested
			// outlines.
			graphics.setColor(isSelected ? 15466360 : 7143423);
			graphics.fillRoundRect(x - 1, y - 1, width + 2, height + 2, 4, 4);
			graphics.setColor(isSelected ? 14614377 : 5699071);
			graphics.drawRoundRect(x - 1, y - 1, width + 2, height + 2, 4, 4);
			graphics.setColor(isSelected ? 9365062 : 1331598);
			graphics.drawRoundRect(x - 2, y - 2, width + 4, height + 4, 4, 4);
			graphics.setColor(isSelected ? 1334293 : 5658242);
			graphics.drawRoundRect(x - 3, y - 3, width + 6, height + 6, 4, 4);
			cell.paint(graphics);
		}
	}

	/**
	 * Builds the same '#' plus two-character code that splitEmoticon recognises, so the inserted
	 * text is later drawn back as this frame.
	 */
	private String buildEmoticonTag() {
		return new StringBuffer().append('#').append(codes[this.selected]).toString();
	}

	public static int getCellHeight() {
		return sheet.getHeight();
	}

	/**
	 * Linear search by equals; returns -1 when the code is absent.
	 */
	public static int indexOfCode(String code, String[] list) {
		for (int i = 0; i < list.length; ++i) {
			if (list[i].equals(code)) {
				return i;
			}
		}

		return -1;
	}

	public static int measureWidth(Font font, String text) {
		if (text == null) {
			return 0;
		} else {
			String[] parts;
			int width = 0;
			// Width is the leading text plus one sprite width for a found tag, then recursion over
			// the remainder for later tags; text with no known tag is just its string width.
			if ((parts = splitEmoticon(text)) != null && parts.length > 0) {
				width = 0 + font.stringWidth(parts[0]);
				if (parts.length > 1) {
					width += sheet.getWidth();
					if (parts.length > 2) {
						width += measureWidth(font, parts[2]);
					}
				}
			}

			return width;
		}
	}

	public static void drawEmoticonText(Graphics graphics, String text, int x, int y, int anchor) {
		if (text == null) {
			return;
		}
		String[] parts;
		if ((parts = splitEmoticon(text)) != null && parts.length > 0) {
			graphics.drawString(parts[0], x, y, anchor);
			if (parts.length > 1) {
				// The code comes from splitEmoticon, which only returns codes present in the
				// table, so a frame is always found here.
				int frame = indexOfCode(parts[1], codes);
				x += graphics.getFont().stringWidth(parts[0]);
				sheet.setFrame(frame);
				// Bit 16 is Graphics.TOP: top-anchored text draws the sprite at y, otherwise the
				// sprite is lifted by its height so its bottom sits at y.
				if ((anchor & 16) == 16) {
					sheet.setPosition(x, y);
				} else {
					sheet.setPosition(x, y - sheet.getHeight());
				}

				sheet.paint(graphics);
				int nextX = x + sheet.getWidth();
				if (parts.length > 2) {
					drawEmoticonText(graphics, parts[2], nextX, y, anchor);
				}
			}
		}
	}

	// Splits text around the first "#NN" tag naming a known emoticon code
	private static String[] splitEmoticon(String text) {
		int hashIndex;
		for (int start = 0; start + 1 < text.length(); start = hashIndex + 1) {
			// Character code 35 is '#'. A '#' in one of the last two positions cannot be followed
			// by two characters, so the text is returned whole.
			if ((hashIndex = text.indexOf(35, start)) == -1 || hashIndex >= text.length() - 2) {
				return new String[] { text };
			}

			String code = null;
			try {
				code = text.substring(hashIndex + 1, hashIndex + 3);
			} catch (Exception e) {
			}

			// Unknown codes are skipped and the search resumes after that '#'; e.g. "hi#41!"
			// splits into "hi", "41" and "!".
			if (indexOfCode(code, codes) != -1) {
				return new String[] { text.substring(0, hashIndex), code, text.substring(hashIndex + 3) };
			}
		}

		return new String[] { text };
	}

	static {
		// The sheet and code table are built once; the 28 codes match the 28 frames created in the
		// constructor, index for index.
		Image image = UiUtils.loadImages(new int[] { 26 })[0];
		sheet.setImage(image, 28);
		codes = new String[] { "40", "41", "42", "43", "44", "45", "46", "47", "48", "49", "50", "51", "52", "53",
				"54", "55", "56", "57", "58", "59", "60", "61", "62", "63", "64", "65", "66", "67" };
	}
}
