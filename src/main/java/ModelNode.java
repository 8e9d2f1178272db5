/**
 * Holds one drawn model instance's visibility, mode, transform and scale, and hands itself to its
 * SceneGraph to render; setMode throws while locked.
 */
public final class ModelNode
{
  public boolean locked;

  public boolean visible = true;

  public byte mode;

  public SceneGraph renderer;

  public Orientation transform = new Orientation();

  public float scale = 1.0F;

  public final void setMode(int mode)
  {
    if (locked) {
      throw new IllegalStateException();
    }
    this.mode = (byte)mode;
  }

  /**
   * Rendering work is delegated to the node's SceneGraph.
   */
  public final void apply()
  {
    renderer.apply(this);
  }
}
