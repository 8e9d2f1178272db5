/*
 * Runs a frame loop around one PetGame: start builds and initializes the game, update advances the
 * shared game time and updates then renders the game, and renderFrame repaints the shared canvas
 * and sleeps so frames take about 50 ms. Static fields hold the time, the last frame delta, a
 * bitmask of held keys and the pause and exit flags. pause saves the time and resume restores it,
 * so paused wall time never reaches the game.
 */
import javax.microedition.lcdui.Canvas;

public final class Clock
{
  public static int time;
  public static int frameDelta;
  private int pausedTime;
  private int lastTick;
  public static int lastKey;
  public static int keyState;
  public static int exitRequest;
  public static boolean paused;
  private PetGame game;

  public final int getFrameDelta()
  {
    return frameDelta;
  }

  public final void pressKey(int keyCode)
  {
    lastKey = BaseScreen.mapKeyCode(keyCode);
    // Each mapped key index owns one bit, so index 3 sets 8; releaseKey clears the same bit.
    keyState = keyState | 1 << lastKey;
    this.game.onKeyPressed(keyCode, lastKey);
  }

  public final void releaseKey(int keyCode)
  {
    keyState &= ~(1 << BaseScreen.mapKeyCode(keyCode));
  }

  private static int now()
  {
    return (int)System.currentTimeMillis();
  }

  public final void pause()
  {
    paused = true;
    keyState = 0;
    this.pausedTime = time;
    if (PetGame.statsOpen)
    {
      PetGame.dismissReward();
    }
  }

  public final void resume()
  {
    keyState = 0;
    time = this.pausedTime;
    // Resetting lastTick makes the first delta after resume measure from now, not from when the
    // pause began.
    this.lastTick = now();
    paused = false;
    if (PetGame.statsOpen) {
      GMIDlet.playMusic(9);
      return;
    }
    GMIDlet.playMusic(1);
  }

  public final boolean renderFrame()
  {
    try
    {
      Canvas canvas = BaseScreen.instance;
      canvas.repaint();
      canvas.serviceRepaints();
      int wait;
      // keep roughly 50 ms per frame: the wait is what is left after this frame's update
      if ((wait = 50 - (now() - this.lastTick)) > 0) {
        int delay = Math.min(50, wait);
        Thread.sleep(delay);
      } else {
        Thread.yield();
      }
    }
    catch (Exception e)
    {
    }
    if (exitRequest != 0) {
      return true;
    }
    return false;
  }

  private void updateFrameDelta()
  {
    int current = now();
    int elapsed = current - this.lastTick;
    this.lastTick = current;
    // A long stall counts as at most 125 ms: a 400 ms gap adds 125 to time, and a backward clock
    // step adds 0.
    frameDelta = MathUtil.clamp(elapsed, 0, 125);
    time = time + frameDelta;
  }

  public final synchronized void update()
  {
    if (paused) {
      return;
    }
    updateFrameDelta();
    updateGame();
    // Checked again because paused may be set while the game updates; the frame is then not
    // rendered.
    if (paused) {
      return;
    }
    this.game.render();
  }

  public final void start()
  {
    exitRequest = 0;
    this.lastTick = now();
    this.pausedTime = (time = 0);
    try
    {
      this.game = new PetGame(this, MainMenuScreen.track);
      this.game.init();
    }
    catch (Exception e)
    {
    }
  }

  public final void shutdown()
  {
    this.game.forceSave();
  }

  private void updateGame()
  {
    this.game.update();
  }
}
