/*
 * Draws and drives a scrolling icon bar at the bottom of the screen, which holds either the main
 * actions or a list of places. rebuildItems fills the item arrays from slotOrder for the current
 * mode. handleKey starts a slide or activates the middle item. update advances the slide, the
 * show/hide slide-in and the blink timer, and paint draws the icons around the selected one plus
 * its label and arrows. Activating an item calls back into PetGame and may switch mode, which
 * rebuilds the items; the visibility animation is static, so show and hide act on every instance
 * at once.
 */
import javax.microedition.lcdui.Graphics;

// Carousel menu: the scrolling choice bar at the bottom of the screen
public final class CarouselMenu {

  /**
   * Item ids per mode in display order; row 0 is the main menu and row 1 the places submenu, where
   * ids 14 to 21 become PetGame.cursor 0 to 7 and 22 goes back to the main menu.
   */
  public static final int[][] slotOrder = {
    {0, 1, 2, 3, 5, 6, 7, 4},
    {14, 15, 16, 17, 18, 19, 20, 21, 22},
  };

  private int itemHeight;
  private int gap;
  /**
   * Pixels left unclipped on each side of the bar.
   */
  private int marginX = 15;
  private int itemCount;
  private int selectedIndex;
  private int activeIndex;
  private int mode;  // 0 = main menu, 1 = submenu
  private int[] itemIds;  // icon frame indices
  private String[] itemLabels;  // text labels
  /**
   * Pixel offset of a slide in progress; zero means idle, positive moves toward the previous item
   * and negative toward the next.
   */
  private int scrollOffset;
  private int visibleCount;
  /**
   * Blink cycle for the middle item: frame 0 draws it and -1 skips it.
   */
  private final int[] indicatorFrames = {0, -1};
  public static int[] itemSizes;
  private int indicator;
  private int indicatorIndex;
  private int[] itemFrames;
  private int[] itemSpans;
  public static int itemSize;
  private int tickAccumulator;

  private PetGame listener;

  /**
   * Static, so the shown state and the slide that show and hide start are shared by all instances.
   */
  private static boolean visible;
  private static int animCounter;
  private static int animState;

  public CarouselMenu(PetGame listener) {
    this.listener = listener;
    clearItems();
    initLayout();
    rebuildItems();
    show();
  }

  private void initLayout() {
    int width = BaseScreen.screenWidth;
    tickAccumulator = 0;
    indicator = 0;
    itemFrames = new int[1];
    itemSpans = new int[1];
    itemSizes = new int[1];

    for (int i = 0; i < 1; i++) {
      // Image 17 is six square frames wide, so the frame size is its width over 6 and its row
      // count is its height over that size.
      itemSizes[i] = GMIDlet.imageWidth(17 + i) / 6;
      itemFrames[i] = 6;
      itemSpans[i] = GMIDlet.imageHeight(17 + i) / itemSizes[i];
    }

    itemSize = itemSizes[0];
    // One item fewer than fits leaves room for gaps; a 176-pixel screen with 30-pixel items gives
    // visibleCount 4 and gap (176 - 120) / 3 = 18. visibleCount - 1 must not be zero, so the
    // screen must be at least three items wide.
    visibleCount = width / itemSize - 1;
    gap = (width - itemSize * visibleCount) / (visibleCount - 1);
    itemHeight = itemSize;
  }

  public final boolean isVisible() {
    // True from the moment show is called, even while sliding in, and false as soon as hide
    // starts.
    return visible && animState != 0;
  }

  public final void setSelectedIndex(int index) {
    selectedIndex = index;
    // Setting the index activates that item at once.
    activateSelected();
  }

  /**
   * Wraps by at most one itemCount; with 5 items, -1 gives 4 and 5 gives 0, but 11 gives -1, which
   * paint leaves as an empty position.
   */
  public final int wrapIndex(int i) {
    int wrapped = i;
    if (i >= itemCount) wrapped = i - itemCount;
    if (i < 0) wrapped = i + itemCount;
    return (wrapped < itemCount && wrapped >= 0) ? wrapped : -1;
  }

  private void clearItems() {
    itemIds = null;
    itemLabels = null;
    itemCount = 0;
    scrollOffset = 0;
    selectedIndex = 0;
    activeIndex = -1;
  }

  public static final void show() {
    if (animState == 1) return;
    animState = 1;
    animCounter = 10;
    visible = true;
  }

  public static final void hide() {
    if (animState == 0) return;
    animState = 0;
    animCounter = 10;
  }

  public final void setMode(int mode) {
    // Clearing here sets selectedIndex to 0, so rebuildItems carries no old selection into the
    // other mode.
    if (mode != this.mode) clearItems();
    this.mode = mode;
    rebuildItems();
  }

  // Rebuilds the menu items
  public final void rebuildItems() {
    // Saved before clearItems zeroes it, so a rebuild within one mode keeps the same position
    // selected.
    int previous = selectedIndex;
    clearItems();

    // the mode's base items
    for (int i = 0; i < slotOrder[mode].length; i++) {
      int slot;
      switch (slot = slotOrder[mode][i]) {
        // Ids 19 to 21 keep their order but take their labels rotated by one.
        case 19: slot = 20; break;
        case 20: slot = 21; break;
        case 21: slot = 19; break;
      }
      addItem(slotOrder[mode][i], MainMenuScreen.menuTexts[slot - 0]);
    }

    if (mode == 0) {
      // one more item, picked by the current place
      switch (PetGame.cursor) {
        case 0:
          addItem(9, MainMenuScreen.menuTexts[9]);
          break;
        case 1:
          if (PetGame.ill) {
            addItem(10, MainMenuScreen.menuTexts[10]);
          }
          break;
        case 4:
        case 6:
          addItem(12, MainMenuScreen.menuTexts[12]);
          break;
        case 7:
          addItem(11, MainMenuScreen.menuTexts[11]);
          break;
        case 2:
        case 3:
        case 5:
          addItem(13, MainMenuScreen.menuTexts[13]);
          break;
      }
    }

    // The bar appears at once, with no slide-in.
    visible = true;
    animCounter = 0;
    animState = 1;

    // Falls back to the first item when the list got shorter, e.g. when the illness item is no
    // longer added.
    if (previous >= itemIds.length) {
      selectedIndex = 0;
    } else {
      selectedIndex = previous;
    }

    if (mode == 1) {
      // In the submenu, item i has id 14 + i, so the current place's index is PetGame.cursor.
      selectedIndex = PetGame.cursor;
    }
  }

  public final void addItem(int itemId, String label) {
    // Each call copies the items into arrays one longer.
    if (itemIds == null) itemIds = new int[0];
    if (itemLabels == null) itemLabels = new String[0];
    if (itemCount == 0) selectedIndex = 0;

    int[] ids = new int[itemCount + 1];
    String[] labels = new String[itemCount + 1];
    System.arraycopy(itemIds, 0, ids, 0, itemCount);
    System.arraycopy(itemLabels, 0, labels, 0, itemCount);

    itemIds = null;
    itemLabels = null;
    itemIds = ids;
    itemLabels = labels;

    itemIds[itemCount] = itemId;
    itemLabels[itemCount] = label;
    itemCount++;
  }

  public final void handleKey(int key) {
    // Keys are ignored while hidden unless a slide is still running.
    if (!visible && scrollOffset == 0) return;

    switch (key) {
      case 1:
        // Activation waits until the slide ends, so it acts on the settled selection.
        if (scrollOffset == 0) {
          activateSelected();
        }
        break;
      case 2:
        scrollDown();
        break;
      case 3:
        scrollUp();
        break;
    }
  }

  private void scrollUp() {
    // Starts a slide only when idle; update then keeps it moving.
    if (scrollOffset != 0) return;
    scrollOffset -= 8;
  }

  private void scrollDown() {
    if (scrollOffset != 0) return;
    scrollOffset += 8;
  }

  private void activateSelected() {
    activeIndex = selectedIndex;
    int id = itemIds[activeIndex];

    switch (mode) {
      case 0:
        int target = -1;
        // Reset first, so only the cases that set it leave a selection behind.
        PetGame.selected = -1;

        switch (id) {
          case 0:  // to the submenu
            setMode(1);
            break;
          case 1:
            listener.resetAction();
            break;
          case 2:
            // Ids 2 to 8 feed with target id - 2.
            target = 0;
            break;
          case 3:
            target = 1;
            break;
          case 4:
            target = 2;
            break;
          case 5:
            target = 3;
            break;
          case 6:
            target = 4;
            break;
          case 7:
            target = 5;
            break;
          case 8:
            target = 6;
            break;
          case 9:
            listener.handleCommand(2);
            break;
          case 10:
            listener.handleCommand(1);
            break;
          case 11:
            PetGame.selected = activeIndex;
            listener.handleCommand(0);
            break;
          case 12:
            PetGame.selected = activeIndex;
            listener.handleCommand(3);
            break;
          case 13:
            PetGame.selected = activeIndex;
            listener.handleCommand(4);
            break;
        }

        if (target != -1) {
          PetGame.selected = activeIndex;
          listener.feedItem(0, target);
        }
        break;

      case 1:
        if (id == 22) {  // back to the main menu
          setMode(0);
        } else {
          listener.enterStateWithTimer(0, 3);
          // Stored before setMode(0) so the rebuilt main menu picks its extra item for the new
          // place.
          PetGame.cursor = id - 14;
          setMode(0);
        }
        break;
    }

    activeIndex = -1;
  }

  public final void update(int delta) {
    // Once started, a slide grows 8 pixels per call in its direction; with itemSize 30 and gap 18
    // it completes on the fifth call after the key.
    if (scrollOffset > 0) scrollOffset += 8;
    if (scrollOffset < 0) scrollOffset -= 8;

    // A full step moves the selection by one and wraps; a positive slide selects the previous
    // item.
    if (scrollOffset >= itemSize + gap) {
      scrollOffset = 0;
      selectedIndex--;
      if (selectedIndex < 0) selectedIndex = itemCount - 1;
    }

    if (scrollOffset <= -(itemSize + gap)) {
      scrollOffset = 0;
      selectedIndex++;
      if (selectedIndex >= itemCount) selectedIndex = 0;
    }

    if (animCounter != 0) {
      // Runs from 10 to 0 in five calls; visibility turns off only when a hide finishes, so the
      // bar is drawn while it slides away.
      animCounter -= 2;
      if (animCounter <= 0) {
        animCounter = 0;
        visible = (animState == 1);
      }
    }

    tickAccumulator += delta;
    // Every 300 delta units the indicator toggles between 0 and -1; subtracting keeps the
    // remainder so the rhythm does not drift.
    if (tickAccumulator >= 300) {
      tickAccumulator -= 300;
      indicatorIndex++;
      if (indicatorIndex >= indicatorFrames.length) indicatorIndex = 0;
      indicator = indicatorFrames[indicatorIndex];
    }
  }

  public final void paint(Graphics graphics) {
    if (!visible) return;

    int left = 0;
    int top = 0;
    int baseY = BaseScreen.screenHeight - itemHeight;

    if (animCounter != -1) {
      // Drop below the resting row: showing goes from 20 pixels down to 0, hiding from 0 to 20.
      baseY += (animState == 1 ? animCounter * 2 : (10 - animCounter) * 2);
    }

    // visibleCount / 2 + 1 unless visibleCount / 2 is 0; visibleCount 4 gives 3.
    int rows = visibleCount / 2 == 0 ? visibleCount / 2 : visibleCount / 2 + 1;
    // Left edge of position 0: with a 176-pixel screen, 30-pixel items and gap 18 this is 88 - 144
    // - 15 = -71, so position 3 starts at 73 and is centered; scrollOffset shifts the whole row.
    int startX = (BaseScreen.screenWidth >> 1) + scrollOffset - (itemSize + gap) * rows - (itemSize >> 1);
    int startY = baseY;

    graphics.setClip(marginX, startY, BaseScreen.screenWidth - (marginX << 1), itemHeight);

    // One extra position on each side is drawn so items sliding in are already there; the clip
    // hides what lies outside the margins.
    for (int pos = 0; pos < visibleCount + 2; pos++) {
      int index;
      // The first position is visibleCount / 2 + 1 before the selection, so the middle position
      // shows selectedIndex.
      if ((index = wrapIndex(selectedIndex - visibleCount / 2 - 1 + pos)) != -1) {
        // The middle position is the selected item; it blinks with the indicator frame.
        if (pos == (visibleCount + 2) / 2) {
          if (indicator != -1) {
            int offset = (itemSizes[indicator] >> 1) - (itemSizes[indicator] - itemSize >> 1);
            GMIDlet.drawFrame(GMIDlet.images[17 + indicator], startX + offset, startY + offset,
              itemFrames[indicator], itemSpans[indicator], itemIds[index]);
          }
        } else {
          int offset = itemSizes[0] >> 1;
          GMIDlet.drawFrame(GMIDlet.images[17], startX + offset, startY + offset,
            itemFrames[0], itemSpans[0], itemIds[index]);
        }
      }
      startX += itemSize + gap;
    }

    // the label
    int centerX = BaseScreen.screenWidth >> 1;
    int labelY = baseY - GMIDlet.imageHeight(7) - 2;
    // The clip is widened again so the label above the bar is not cut off.
    graphics.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);

    GMIDlet.drawText(3, itemLabels[selectedIndex], centerX, labelY + 1, Graphics.HCENTER | Graphics.TOP);

    // the left and right arrows
    int half = GMIDlet.stringWidth(3, itemLabels[selectedIndex]) >> 1;
    GMIDlet.drawImageFrame(7, centerX - half - 10 - (GMIDlet.imageWidth(7) >> 1), labelY, 2, 1, 0, 0);
    GMIDlet.drawImageFrame(7, centerX + half + 10, labelY, 2, 1, 1, 0);
  }
}
