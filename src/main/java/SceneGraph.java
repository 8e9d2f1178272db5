/*
 * Serves as the base type for models parsed from byte data, plus static M3G helpers shared by all
 * models. initStates must run first: it creates shared culling and compositing modes, the world
 * and texture caches, and fills the three-slot models table from the "/shaders" resource. The
 * helpers copy matrices between Orientation and Transform through one static 16-float buffer, test
 * a Transformable for an identity pose, and search a Group tree for a Mesh by user id.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

public abstract class SceneGraph
{
  public static Transform tempTransform;

  /**
   * Scratch storage overwritten by each helper call, so values must be used before the next call.
   */
  private static final float[] vectorBuf;

  private static final float[] matrixBuf;

  public static PolygonMode noCullMode;

  public static PolygonMode backCullMode;

  public static CompositingMode additiveMode;

  public static CompositingMode alphaMode;

  public static CompositingMode alphaTestMode;

  public static ResourceCache modelCache;

  public static ResourceCache textureCache;

  public static SceneGraph[] models;

  static
  {
    tempTransform = new Transform();
    vectorBuf = new float[4];
    matrixBuf = new float[16];
  }

  /**
   * Reads one model from data at offset with length bytes left and returns the offset just past
   * what it read; loadModels chains records this way.
   */
  public abstract int parse(byte[] data, int offset, int length);

  /**
   * Does nothing unless a subclass overrides it.
   */
  public void apply(ModelNode node) {}

  public static final boolean isIdentity(Transformable transformable)
  {
    float[] values = vectorBuf;
    transformable.getScale(values);
    if ((values[0] == 1.0F) && (values[1] == 1.0F) && (values[2] == 1.0F))
    {
      // M3G getOrientation puts the angle first, so a zero angle means no rotation whatever the
      // axis.
      transformable.getOrientation(values);
      if (values[0] != 0.0F) {
        return false;
      }
      transformable.getTranslation(values);
      if ((values[0] == 0.0F) && (values[1] == 0.0F) && (values[2] == 0.0F))
        return true;
      return false;
    }
    return false;
  }

  public static final void setMatrix(Transform transform, Orientation matrix)
  {
    // Row-major order, as Transform.set expects, so m03, m13 and m23 land in the translation
    // column.
    matrixBuf[0] = matrix.m00;
    matrixBuf[1] = matrix.m01;
    matrixBuf[2] = matrix.m02;
    matrixBuf[3] = matrix.m03;
    matrixBuf[4] = matrix.m10;
    matrixBuf[5] = matrix.m11;
    matrixBuf[6] = matrix.m12;
    matrixBuf[7] = matrix.m13;
    matrixBuf[8] = matrix.m20;
    matrixBuf[9] = matrix.m21;
    matrixBuf[10] = matrix.m22;
    matrixBuf[11] = matrix.m23;
    matrixBuf[12] = matrix.m30;
    matrixBuf[13] = matrix.m31;
    matrixBuf[14] = matrix.m32;
    matrixBuf[15] = matrix.m33;
    transform.set(matrixBuf);
  }

  public static final void getMatrix(Orientation matrix, Transform transform)
  {
    // Inverse of setMatrix through the same buffer.
    transform.get(matrixBuf);
    matrix.setFromArray(matrixBuf);
  }

  /**
   * The blended modes skip depth writes so they do not hide geometry drawn after them. An alpha
   * threshold of 1.0 keeps only fully opaque pixels.
   */
  public static final void initStates()
  {
    backCullMode = new PolygonMode();
    backCullMode.setCulling(PolygonMode.CULL_BACK);
    noCullMode = new PolygonMode();
    noCullMode.setCulling(PolygonMode.CULL_NONE);
    additiveMode = new CompositingMode();
    additiveMode.setBlending(CompositingMode.ALPHA_ADD);
    additiveMode.setDepthWriteEnable(false);
    alphaMode = new CompositingMode();
    alphaMode.setBlending(CompositingMode.ALPHA);
    alphaMode.setDepthWriteEnable(false);
    alphaTestMode = new CompositingMode();
    alphaTestMode.setAlphaThreshold(1.0F);
    // Cache ids 1 and 2 go with the /models and /textures resources; getWorld and getTexture read
    // from them.
    modelCache = new ResourceCache("/models", 1);
    textureCache = new ResourceCache("/textures", 2);
    loadModels();
  }

  private static void loadModels()
  {
    String path = "/shaders";
    InputStream in = SceneGraph.class.getResourceAsStream(path);
    try
    {
      DataInputStream stream = new DataInputStream(in);
      // The resource starts with an unsigned 16-bit length, then that many bytes. The record count
      // is a short at byte 2 of those bytes, so records start at byte 4.
      int size = stream.readUnsignedShort();
      byte[] data = new byte[size];
      stream.readFully(data);
      int offset = 0;
      offset += 2;
      int count = MathUtil.readShort(data, 2);
      offset += 2;

      models = new SceneGraph[3];

      for (int i = 0; i < count; ++i)
      {
        // Each record is a kind byte, a slot byte, then a payload whose end parse returns. Only
        // kind 0 is known; another kind, a slot outside 0 to 2 or a read failure ends loading,
        // keeping the slots already filled. A missing resource fails the first read, so models is
        // not assigned.
        int kind = MathUtil.readUnsignedByte(data, offset++);
        int slot = MathUtil.readUnsignedByte(data, offset++);
        switch (kind) {
        case 0:
          SceneGraph model = new ModelSprite();
          // size - offset is the byte count left for this record and those after it.
          offset = model.parse(data, offset, size - offset);
          models[slot] = model;
          break;
        default:
          throw new IllegalStateException();
        }
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      try
      {
        in.close();
      }
      catch (Exception e)
      {
      }
    }
  }

  public static final SceneGraph getModel(int index)
  {
    // Valid only after initStates has loaded the table; indexes run 0 to 2.
    return models[index];
  }

  public static final Texture2D getTexture(int index)
  {
    return (Texture2D)textureCache.get(index);
  }

  public static final Mesh findMesh(Group group, int userId)
  {
    // Direct children are checked before any recursion into child Groups, so a direct child wins
    // over any deeper match; returns null if nothing matches.
    int count = group.getChildCount();
    Node child;
    for (int i = 0; i < count; ++i)
    {
      child = group.getChild(i);
      if ((child.getUserID() == userId) && ((child instanceof Mesh)))
      {
        return (Mesh)child;
      }
    }

    for (int i = 0; i < count; ++i)
    {
      child = group.getChild(i);
      Mesh mesh;
      if (((child instanceof Group)) && ((mesh = findMesh((Group)child, userId)) != null))
        return mesh;
    }
    return null;
  }

  public static final World getWorld(int index)
  {
    return (World)modelCache.get(index);
  }

  public static final void clearCaches(int[] models, int[] textures)
  {
    modelCache.preloadAll();
    textureCache.preloadAll();
  }
}
