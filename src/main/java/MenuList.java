/*
 * Shows a vertical list of MenuItems in a window that scrolls one item at a time. Items come in
 * through addItem or append, which wraps type 2 text into type 1 lines; layoutItems then sizes the
 * window and places the first focus. handleKey moves focus, cycles choice items and turns soft-key
 * commands into listener calls or a switch to another MenuList, and paint draws the title, labels,
 * arrows and visible items. topIndex and visibleCount define the window and are recomputed
 * whenever topIndex moves. The screen, focus sprite and repaint thread are static and shared by
 * every menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuList implements Runnable
{
  public static volatile Thread animThread;
  public static volatile boolean animating;
  public BaseScreen listener;
  public static BaseScreen screen;
  public static Sprite focusSprite;
  /**
   * When true, the up and down keys and the right command are ignored, and NUM5 no longer falls
   * back to the left command.
   */
  public boolean inputLocked;
  public MenuItem leftCommand;
  public MenuItem rightCommand;
  private String leftLabel;
  private String rightLabel;
  public int itemAnchor = Graphics.TOP | Graphics.RIGHT;
  public int contentX = 0;
  public int contentY = 0;
  public Vector items = new Vector();
  public Vector[] itemGroups;
  public int pageIndex;
  public boolean showLeftArrow;
  public boolean showRightArrow;
  public MenuItem focusedItem;
  /**
   * Index of the focused item; -1 before layoutItems runs and after it runs on an empty list.
   */
  public int focusIndex = -1;
  /**
   * First item in the visible window.
   */
  private int topIndex;
  /**
   * How many items from topIndex fit; -1 until computeVisibleCount runs.
   */
  private int visibleCount = -1;
  public int width;
  public int height;
  /**
   * When positive, replaces height - contentY as the space available for items.
   */
  public int maxHeight = -1;
  public int contentWidth;
  public boolean autoRepaint;
  public int titleImage = -1;
  public int titleText = -1;
  /**
   * Bit 0x2 draws every focusable item in state 3, 0x100 hides the focus sprite and 0x200 stops
   * focus from wrapping at either end.
   */
  public int flags;
  /**
   * Shared line drawn centered two font-3 lines above the bottom of every menu while non-null.
   */
  public static String statusText;

  public MenuList(int width, int height, int titleImage, int titleText)
  {
    this.width = width;
    this.contentWidth = width;
    this.height = height;
    if (titleImage >= 0)
    {
      this.titleImage = titleImage;
      // The title image, the title font line and a 4 pixel gap are taken off height, matching the
      // translations paint applies before drawing items.
      this.height -= GMIDlet.imageHeight(titleImage);
    }
    if (titleText >= 0)
    {
      this.titleText = titleText;
      this.height -= GMIDlet.fontHeight(3);
    }
    if ((titleText >= 0) || (titleImage >= 0))
      this.height -= 4;
    // Item x origin 30 pixels in from the right edge, e.g. 210 on a 240 wide menu.
    this.contentX = (width - 30);
  }

  public final void addItem(MenuItem item)
  {
    this.items.addElement(item);
    item.parent = this;
  }

  public final MenuItem append(int type, Object value)
  {
    MenuItem item;
    // Type 2 String data becomes one type 1 item per wrapped line, each with offsetY 2, and the
    // method returns null; a String[] is appended element by element.
    if ((type == 2) && (value != null))
    {
      if ((value instanceof String))
      {
        String text = (String)value;
        // An empty string still adds one item holding a single space.
        if (text.length() == 0)
        {
          item = new MenuItem(1, null, " ");
          item.offsetY = 2;
          this.items.addElement(item);
          return null;
        }
        int start = 0;
        int end;
        if ((end = text.indexOf("\n")) < 0)
          end = text.length();
        while (start < text.length())
        {
          // Each segment wraps to contentWidth minus 10 in font 3.
          String[] lines = wrapText(text.substring(start, end), this.contentWidth - 10, 3);
          for (int i = 0; i < lines.length; ++i)
          {
            item = new MenuItem(1, null, lines[i]);
            item.offsetY = 2;
            this.items.addElement(item);
          }
          start = end + 1;
          // Splitting "ab\ncd": the first segment ends at 2, the next starts at 3 and runs to the
          // length, 5. A trailing newline adds no empty line, since start then equals the length.
          if ((end = text.indexOf("\n", start)) < 0)
            end = text.length();
        }
      }
      else
      {
        int count = ((String[])value).length;
        for (int i = 0; i < count; ++i)
          this.append(2, ((String[])value)[i]);
      }
      return null;
    }
    // Any other type, or a null value, becomes one item parented to this list and returned to the
    // caller.
    item = new MenuItem(type, null, value);
    this.items.addElement(item);
    item.parent = this;
    return item;
  }

  public final void layoutItems()
  {
    // Resets the window to the top of the list.
    this.topIndex = 0;
    this.focusIndex = -1;
    this.computeVisibleCount();
    int limit = Math.min(this.visibleCount, this.items.size());
    while ((++this.focusIndex < limit) && (!((MenuItem)this.items.elementAt(this.focusIndex)).isSelectable()));
    if (this.focusIndex == limit)
      this.focusIndex = (limit - 1);
    if (this.focusIndex >= 0)
      this.focusedItem = ((MenuItem)this.items.elementAt(this.focusIndex));
    this.updateLabels();
  }

  private void computeVisibleCount()
  {
    int total = 0;
    int size = this.items.size();
    int available = this.height - this.contentY;
    if (this.maxHeight > 0)
      available = this.maxHeight;
    // One font-4 row, minus a pixel, is held back for the soft-key labels painted at the bottom.
    available -= (GMIDlet.fontHeight(4) - 1);
    int index = this.topIndex;
    if (!this.items.isEmpty())
      for (MenuItem item; index < size; ++index)
      {
        item = (MenuItem)this.items.elementAt(index);
        total += (item.measureHeight() + item.offsetY);
        // The item that overflows is not counted: with 100 pixels free and items 40 high, the
        // totals run 40, 80, 120, so visibleCount is 2.
        if (total > available)
          break;
      }
    this.visibleCount = (index - this.topIndex);
  }

  private void moveFocus(boolean up)
  {
    if (this.items.isEmpty())
      return;
    Object previous = null;
    if (up)
    {
      // The limit is one item above the window, so focus can step out of it and scroll it up by
      // one.
      int first = Math.max(0, this.topIndex - 1);
      // wrap around to the last item unless flag 0x200 is set
      if ((this.focusIndex == first) && ((this.flags & 0x200) == 0))
      {
        this.focusIndex = (this.items.size() - 1);
        this.focusedItem = ((MenuItem)this.items.elementAt(this.focusIndex));
        // Shows the last items using the previous visibleCount, then refits.
        this.topIndex = (this.items.size() - this.visibleCount);
        this.computeVisibleCount();
        this.updateLabels();
        return;
      }
      // Steps up one item at a time. Landing on an unselectable item just above a selectable one
      // returns to it and stops, so with item 4 unselectable and item 5 focused, up leaves focus
      // on 5; from an unselectable item it keeps climbing.
      while ((this.focusIndex > first) && (!((MenuItem)this.items.elementAt(--this.focusIndex)).isSelectable()))
        if (((MenuItem)this.items.elementAt(this.focusIndex + 1)).isSelectable())
        {
          ++this.focusIndex;
          break;
        }
      if (this.focusIndex < this.topIndex)
      {
        --this.topIndex;
        this.computeVisibleCount();
      }
    }
    else
    {
      // One past the window is allowed, so focus can leave it and scroll it down by one.
      int last = Math.min(this.items.size() - 1, this.topIndex + this.visibleCount);
      // wrap around to the first item unless flag 0x200 is set
      if ((this.focusIndex == last) && ((this.flags & 0x200) == 0))
      {
        this.focusIndex = 0;
        this.focusedItem = ((MenuItem)this.items.elementAt(this.focusIndex));
        this.topIndex = 0;
        this.computeVisibleCount();
        this.updateLabels();
        return;
      }
      while ((this.focusIndex < last) && (!((MenuItem)this.items.elementAt(++this.focusIndex)).isSelectable()));
      if (this.focusIndex >= this.topIndex + this.visibleCount)
      {
        ++this.topIndex;
        this.computeVisibleCount();
      }
    }
    this.focusedItem = ((MenuItem)this.items.elementAt(this.focusIndex));
    this.updateLabels();
  }

  public final void updateLabels()
  {
    this.leftLabel = null;
    this.rightLabel = null;
    if (this.focusedItem != null)
      if (this.focusedItem.type == 0)
      {
        if (this.focusedItem.textIds.length > 1)
          this.leftLabel = BaseScreen.texts[12].toUpperCase();
        else
          this.leftLabel = BaseScreen.texts[11].toUpperCase();
      }
      else if (this.focusedItem.type == 8)
        this.leftLabel = BaseScreen.texts[11].toUpperCase();
    if ((this.leftLabel == null) && (labelOf(this.leftCommand) != null))
      this.leftLabel = labelOf(this.leftCommand).toUpperCase();
    // The right label is hidden while the focused item is disabled, and handleKey then ignores the
    // right command too.
    if ((this.rightLabel == null) && ((this.focusedItem == null) || (!this.focusedItem.disabled)) && (labelOf(this.rightCommand) != null))
      this.rightLabel = labelOf(this.rightCommand).toUpperCase();
  }

  /**
   * A type 0 command with String data shows that string, and type 0 or 3 otherwise shows
   * texts[textIds[0]]. Every other type has no label.
   */
  private static String labelOf(MenuItem item)
  {
    if (item != null)
      if (item.type == 0)
      {
        if ((item.data instanceof String))
          return (String)item.data;

        return BaseScreen.texts[item.textIds[0]];
      }
      else
       if (item.type == 3)
        return BaseScreen.texts[item.textIds[0]];
    return null;
  }

  public final void handleKey(int keyCode)
  {
    MenuItem command = null;
    // keyCodes[8] or 8 moves down and keyCodes[7] or 2 moves up; both are ignored while
    // inputLocked.
    if (((keyCode == GMIDlet.keyCodes[8]) || (keyCode == Canvas.KEY_NUM8)) && (!this.inputLocked))
    {
      this.moveFocus(false);
      screen.repaint();
    }
    else if (((keyCode == GMIDlet.keyCodes[7]) || (keyCode == Canvas.KEY_NUM2)) && (!this.inputLocked))
    {
      this.moveFocus(true);
      screen.repaint();
    }
    else
    {
      if ((this.focusedItem != null))
      {
        if ((this.focusedItem.type == 0) || (this.focusedItem.type == 8))
        {
          // On a type 0 or 8 item these left, right and fire keys make the focused item the
          // command passed to the listener.
          if ((keyCode == GMIDlet.keyCodes[9]) || (keyCode == Canvas.KEY_NUM4) || (keyCode == Canvas.KEY_NUM6) || (keyCode == GMIDlet.keyCodes[10]) || (keyCode == GMIDlet.keyCodes[4]) || (keyCode == GMIDlet.keyCodes[11]) || (keyCode == GMIDlet.keyCodes[3]) || (keyCode == Canvas.KEY_NUM5))
          {
            // A type 8 item, or a type 0 item without choices, is issued only by the fire keys;
            // for left and right the command is cleared again below.
            command = this.focusedItem;
            // cycle through the item's choices
            if ((this.focusedItem.data instanceof Object[]) && (this.focusedItem.type == 0))
              if ((keyCode == GMIDlet.keyCodes[9]) || (keyCode == Canvas.KEY_NUM4))
              {
                // keyCodes[9] or 4 steps back with wraparound; every other key in the set, fire
                // keys included, steps forward. With 3 choices at index 0, back gives 2.
                --this.focusedItem.index;
                if (this.focusedItem.index < 0)
                  this.focusedItem.index = (((Object[])this.focusedItem.data).length - 1);
              }
              else
              {
                ++this.focusedItem.index;
                if (this.focusedItem.index == ((Object[])this.focusedItem.data).length)
                  this.focusedItem.index = 0;
              }
            else if ((this.focusedItem.textIds != null) && (this.focusedItem.textIds.length > 1) && (this.focusedItem.type == 0))
              if ((keyCode == GMIDlet.keyCodes[9]) || (keyCode == Canvas.KEY_NUM4))
              {
                // The same cycling runs over textIds when the data is not an array.
                --this.focusedItem.index;
                if (this.focusedItem.index < 0)
                  this.focusedItem.index = (this.focusedItem.textIds.length - 1);
              }
              else
              {
                ++this.focusedItem.index;
                if (this.focusedItem.index >= this.focusedItem.textIds.length)
                  this.focusedItem.index = 0;
              }
            else if ((keyCode == GMIDlet.keyCodes[9]) || (keyCode == Canvas.KEY_NUM4) || (keyCode == GMIDlet.keyCodes[10]) || (keyCode == Canvas.KEY_NUM6))
              command = null;
          }
          screen.repaint();
        }
      }
    }
    // Fire keys fall back to the left command when no item command was chosen; NUM5 does so only
    // while input is unlocked.
    if ((command == null) && ((keyCode == GMIDlet.keyCodes[3]) || (keyCode == GMIDlet.keyCodes[11]) || (keyCode == GMIDlet.keyCodes[4]) || ((!this.inputLocked) && (keyCode == Canvas.KEY_NUM5))) && (this.leftCommand != null))
      command = this.leftCommand;
    // keyCodes[12] triggers the right command unless input is locked or the focused item is
    // disabled.
    if ((command == null) && (keyCode == GMIDlet.keyCodes[12]) && (this.rightCommand != null) && (!this.inputLocked) && ((this.focusedItem == null) || (!this.focusedItem.disabled)))
      command = this.rightCommand;
    // A type 3 command opens a submenu: the listener hears of it first, then the shared screen
    // switches to the MenuList in data, and the command is cleared so the listener is not called a
    // second time.
    if ((command != null) && (command.type == 3))
    {
      if (this.listener != null)
        this.listener.handleCommand(command, this);
      screen.setScreen((MenuList)command.data);
      command = null;
    }
    if ((command != null) && (this.listener != null))
      this.listener.handleCommand(command, this);
  }

  public final void paint(Graphics graphics)
  {
    // The repaint thread is static: the first auto-repainting menu starts it, and painting any
    // menu without autoRepaint clears animThread, which ends the thread's loop.
    if (this.autoRepaint)
    {
      if (animThread == null)
      {
        animThread = new Thread(this);
        animThread.start();
      }
    }
    else
      animThread = null;
    // advance runs once per paint, whatever caused the repaint.
    if (focusSprite != null)
      focusSprite.advance();
    // Title parts shift the origin down by the same amounts the constructor took off height.
    if (this.titleImage >= 0)
    {
      GMIDlet.drawImage(this.titleImage, this.width >> 1, 4, Graphics.HCENTER | Graphics.TOP);
      graphics.translate(0, GMIDlet.imageHeight(this.titleImage));
    }
    if (this.titleText >= 0)
    {
      graphics.setColor(16734464);
      GMIDlet.drawText(3, BaseScreen.texts[this.titleText], this.width >> 1, 4, Graphics.HCENTER | Graphics.TOP);
      graphics.translate(0, GMIDlet.fontHeight(3));
    }
    if ((this.titleImage >= 0) || (this.titleText >= 0))
      graphics.translate(0, 4);
    int i;
    int j;
    if (statusText != null)
      GMIDlet.drawText(3, statusText, this.width >> 1, this.height - 1 - ( GMIDlet.fontHeight(3) << 1), Graphics.HCENTER | Graphics.TOP);
    if ((this.leftLabel != null) || (this.rightLabel != null))
    {
      // Each label hugs its own bottom corner.
      i = -graphics.getTranslateX() + 1;
      j = Graphics.BOTTOM | Graphics.LEFT;
      int k = graphics.getTranslateX() + this.width - 1;
      int l = Graphics.BOTTOM | Graphics.RIGHT;
      // swap the soft key labels when the left and right keys are mapped the same way
      if (GMIDlet.keyCodes[11] == GMIDlet.keyCodes[1])
      {
        int swap = i;
        i = k;
        k = swap;
        j = Graphics.BOTTOM | Graphics.RIGHT;
        l = Graphics.BOTTOM | Graphics.LEFT;
      }
      if (this.leftLabel != null)
        GMIDlet.drawText(4, this.leftLabel, i, this.height - 1, j);
      if (this.rightLabel != null)
        GMIDlet.drawText(4, this.rightLabel, k, this.height - 1, l);
    }
    i = this.width >> 1;
    boolean canScrollDown = this.hasNext();
    boolean canScrollUp = this.hasPrevious();
    if ((canScrollDown) || (canScrollUp) || (this.showLeftArrow) || (this.showRightArrow))
    {
      // j is the arrow image width. With both scroll arrows they sit side by side, down at center
      // - j and up at center; a lone arrow is centered. With j 10 and center 120 that gives 110
      // and 120, or 115 alone.
      j = GMIDlet.imageWidth(0);
      int arrowY = this.height - (GMIDlet.imageHeight(0) >> 1) - 2;
      if (canScrollDown)
        GMIDlet.drawImageFrame(0, 
          i + (canScrollUp ? -j : -(j >> 1)), 
        arrowY, 1, 2, 0, 1);
      if (canScrollUp)
        GMIDlet.drawImageFrame(0, 
          i + (canScrollDown ? 0 : -(j >> 1)), 
        arrowY, 1, 2, 0, 0);
      // Side arrows sit half an arrow width above the scroll arrows, the left at center - 2j and
      // the right at center + 1.5j.
      int sideY = arrowY - (j >> 1);
      if (this.showLeftArrow)
        GMIDlet.drawImageFrame(0, i - (j << 1), sideY, 2, 1, 0, 0);
      if (this.showRightArrow)
        GMIDlet.drawImageFrame(0, i + j + (j >> 1), sideY, 2, 1, 1, 0);
    }
    // From here the origin moves down by each item's offsetY plus height, and the loop stops after
    // visibleCount items.
    graphics.translate(this.contentX, this.contentY);
    int remaining = this.visibleCount;
    for (int index = this.topIndex; index < this.items.size(); ++index)
    {
      MenuItem item = (MenuItem)this.items.elementAt(index);
      // Only types 0, 8 and 9 show focus; selected is true just while the item paints.
      int focused = this.focusedItem != null ? ((item == this.focusedItem) && ((this.focusedItem.type == 0) || (this.focusedItem.type == 8) || (this.focusedItem.type == 9))) ? 1 : 0 : 0;
      item.selected = (focused != 0);
      if (item.type == 0)
      {
        // Image 12 marks type 0 items at a fixed x in absolute coordinates, a quarter of the item
        // height below its offset top; a caption moves it down by the font-3 height minus 3. The
        // saved translation is restored afterwards.
        int tx = graphics.getTranslateX();
        int ty = graphics.getTranslateY();
        graphics.translate(-tx, -ty);
        int offset = item.offsetY + (item.measureHeight() >> 2);
        if (item.captionText != -1)
          offset += GMIDlet.fontHeight(3) + 2 - 5;
        GMIDlet.drawImage(12, BaseScreen.itemMarkerX, ty + offset + 1, Graphics.VCENTER | Graphics.RIGHT);
        graphics.translate(tx - graphics.getTranslateX(), ty - graphics.getTranslateY());
      }
      // Drawn beside the focused item unless flag 0x100 is set, at an x that depends on the item
      // width; a caption shifts it down by half of the font-3 height plus 2.
      if ((focusSprite != null) && (focused != 0) && ((this.flags & 0x100) == 0))
      {
        int tx = graphics.getTranslateX();
        int ty = graphics.getTranslateY();
        graphics.translate(-tx, -ty);
        int offset = this.focusedItem.offsetY + (this.focusedItem.measureHeight() >> 2);
        if (this.focusedItem.captionText != -1)
          offset += GMIDlet.fontHeight(3) + 2 >> 1;
        focusSprite.paint(this.width - 30 + focusSprite.getWidth() - this.focusedItem.measureWidth() + 4, 
          ty + offset + 2);
        graphics.translate(tx - graphics.getTranslateX(), ty - graphics.getTranslateY());
      }
      // Flag 0x2 puts every focusable item in state 3; otherwise the item at focusIndex gets 1 and
      // the rest 0.
      if ((item.type == 0) || (item.type == 8) || (item.type == 9))
      {
        if (index == this.focusIndex)
          if ((this.flags & 0x2) != 0)
            item.drawState = 3;
          else
            item.drawState = 1;
        else if ((this.flags & 0x2) != 0)
          item.drawState = 3;
        else
          item.drawState = 0;
      }
      // Each item starts with the whole screen as clip, given in absolute terms.
      graphics.setClip(-graphics.getTranslateX(), -graphics.getTranslateY(), screen.getWidth(), screen.getHeight());
      if (item == this.focusedItem)
      {
        int itemWidth = this.focusedItem.measureWidth();
        int itemHeight = this.focusedItem.measureHeight();
        // Stores the focused item's position in absolute screen coordinates along with its drawn
        // size.
        this.focusedItem.screenX = (graphics.getTranslateX() + this.focusedItem.offsetX);
        this.focusedItem.screenY = (graphics.getTranslateY() + this.focusedItem.offsetY);
        this.focusedItem.drawWidth = itemWidth;
        this.focusedItem.drawHeight = itemHeight;
        // The masks split itemAnchor into its horizontal and its vertical part. With the default
        // TOP|RIGHT, screenX moves left by the full width and screenY stays.
        int horizontal = this.itemAnchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);
        int vertical = this.itemAnchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
        switch (horizontal) {
        case Graphics.HCENTER:
          this.focusedItem.screenX -= this.focusedItem.drawWidth / 2;
          break;
        case Graphics.RIGHT:
          this.focusedItem.screenX -= this.focusedItem.drawWidth;
        }
        switch (vertical) {
        case Graphics.BOTTOM:
          this.focusedItem.screenY -= this.focusedItem.drawHeight;
        }
      }
      item.paint(graphics, this.itemAnchor);
      item.selected = false;
      graphics.translate(0, item.offsetY + item.measureHeight());
      if (--remaining == 0)
        break;
    }
  }

  public static final String[] wrapText(String text, int maxWidth, int font)
  {
    // Text that fits comes back as one line. Otherwise it is walked one space-delimited word at a
    // time, with end at the next space and cut at the previous word end.
    if (GMIDlet.stringWidth(font, text) > maxWidth)
    {
      Vector lines = new Vector();
      int start = 0;
      int end = 1;
      int cut = 1;
      while (start < end) {
        // Once start..end no longer fits, cut is pulled back a character at a time until
        // start..cut fits, which splits a single overlong word by characters.
        if (GMIDlet.stringWidth(font, text.substring(start, end)) >= maxWidth) {
          for (; GMIDlet.stringWidth(font, text.substring(start, cut)) >= maxWidth; --cut);
          int space;
          // With a later space, the line ends at cut and the next starts at cut + 1. Without one,
          // cut moves back to just after the line's last space, keeping the closing words
          // together: at one unit per character, "aa bb cc" with maxWidth 6 gives "aa " and "bb
          // cc".
          if ((space = text.indexOf(32, cut + 1)) == -1) {
            int back = cut;
            while (back > start)
              if (text.charAt(--back) == ' ')
                break;
            if (back > start + 1)
              cut = back + 1;
            lines.addElement(text.substring(start, cut));
            start = cut;
          } else {
            lines.addElement(text.substring(start, cut));
            start = cut + 1;
          }
        } else if (end == text.length()) {
          lines.addElement(text.substring(start, end));
          break;
        }
        cut = end;
        // When no space remains, cut and end both jump to the end of the text.
        if ((end = text.indexOf(32, end + 1)) == -1)
        {
          cut = end = text.length();
        }
      }
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
    }
    return new String[] { text };
  }

  public final boolean hasPrevious()
  {
    if (this.topIndex > 0) {
      return true;
    }
    return false;
  }

  public final boolean hasNext()
  {
    // True while items remain below the window; paint uses this and hasPrevious for the scroll
    // arrows.
    if (this.topIndex + this.visibleCount < this.items.size()) {
      return true;
    }
    return false;
  }

  public final void run()
  {
    animating = true;
    // Repaints the shared screen every 100 ms until animThread is cleared, checking again after
    // the sleep so a cleared thread does not paint once more; animating is true only while this
    // loop runs.
    while (animThread != null) {
      try {
        Thread.sleep(100L);
      } catch (InterruptedException e) {
      }
      if (animThread == null) {
        break;
      }
      screen.repaint();
    }
    animating = false;
  }
}
