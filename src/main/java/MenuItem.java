import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One entry of a MenuList. Type 0 is a choice or button: an image from data and the label
 * texts[textIds[index]], with the caption texts[captionText] above it unless captionText is -1.
 * Type 1 is a line of text, the String in data. Type 3 is a command that switches to the
 * MenuList in data.
 */
public final class MenuItem {

    private static final int FONT = 1;
    private static final int TEXT_FONT = 3;
    private static final int GAP = 2;

    public int type;
    public int[] textIds;
    public Object data;
    public int index;
    public MenuList parent;
    public int offsetX;
    public int offsetY;
    public boolean disabled;
    public int captionText = -1;
    public boolean selected;
    public int drawState;
    public int screenX;
    public int screenY;
    public int drawWidth;
    public int drawHeight;

    public MenuItem(int type, int[] texts, Object data) {
        this.type = type;
        this.textIds = texts;
        this.data = data;
    }

    public MenuItem(int type, int text, Object data) {
        this(type, new int[] { text }, data);
    }

    public MenuItem(int type, int text) {
        this(type, text, null);
    }

    public final boolean isSelectable() {
        // Only enabled type 0 items take the cursor; text and command items are skipped.
        return type == 0 && !disabled;
    }

    private String label() {
        // Type 1 needs a String in data. The other types need index to lie inside textIds.
        return type == 1 ? (String) data : BaseScreen.texts[textIds[index]];
    }

    private int imageWidth() {
        // GAP keeps the label clear of the image. With no image the label starts at the left edge.
        return data instanceof Image ? ((Image) data).getWidth() + GAP : 0;
    }

    private int captionHeight() {
        return captionText != -1 ? GMIDlet.fontHeight(TEXT_FONT) + GAP : 0;
    }

    public final int measureWidth() {
        if (type == 1) {
            return GMIDlet.stringWidth(TEXT_FONT, label());
        }
        // The caption is not measured, so a caption wider than the label can stick out of the
        // item.
        return imageWidth() + GMIDlet.stringWidth(FONT, label());
    }

    public final int measureHeight() {
        if (type == 1) {
            return GMIDlet.fontHeight(TEXT_FONT);
        }
        int height = GMIDlet.fontHeight(FONT);
        if (data instanceof Image) {
            height = Math.max(height, ((Image) data).getHeight());
        }
        return height + captionHeight();
    }

    /** Draws the item at (offsetX, offsetY), placed on that point by the anchor's horizontal part. */
    public final void paint(Graphics g, int anchor) {
        int width = measureWidth();
        int left = offsetX;
        // RIGHT is checked before HCENTER. An anchor with neither is placed as LEFT.
        if ((anchor & Graphics.RIGHT) != 0) {
            left -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            left -= width / 2;
        }
        int top = offsetY;
        // Type 1 draws only its text: no caption, no image, no highlight.
        if (type == 1) {
            GMIDlet.drawText(TEXT_FONT, label(), left, top, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (captionText != -1) {
            GMIDlet.drawText(TEXT_FONT, BaseScreen.texts[captionText], left, top, Graphics.TOP | Graphics.LEFT);
            top += captionHeight();
        }
        // The height of the image-and-label row, without the caption.
        int height = measureHeight() - captionHeight();
        // 0 draws no box; 1 and any other value pick the two highlight colours.
        if (drawState != 0) {
            g.setColor(drawState == 1 ? 0xEA3451 : 0xFE6C87);
            // The box reaches GAP pixels past each side and 1 pixel above and below the row.
            g.fillRoundRect(left - GAP, top - 1, width + 2 * GAP, height + 2, 8, 8);
        }
        if (data instanceof Image) {
            g.drawImage((Image) data, left, top + height / 2, Graphics.LEFT | Graphics.VCENTER);
        }
        GMIDlet.drawText(FONT, label(), left + imageWidth(), top + height / 2, Graphics.LEFT | Graphics.VCENTER);
    }
}
