import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

/**
 * Lazy-loading resource cache for a bundle of models or textures. Resources are only materialised into
 * objects on demand via {@link #get(int)} or all at once via {@link #preloadAll()}; the bundle stream is
 * scanned once on construction to register each entry's size and offset.
 *
 * <p><b>Bundle format</b></p>
 * <ul>
 * <li><code>[count:u16][size0:int][size1:int]...[sizeN:int]</code> — 2-byte count followed by a table of 4-byte sizes</li>
 * <li>Entry bytes — concatenated blobs, in the same order as the size table</li>
 * </ul>
 * <p>Zero-sized entries are supported and produce no asset in the cache.</p>
 *
 * <p><b>Asset kinds</b> (selected at construction via the {@code type} parameter)</p>
 * <ul>
 * <li>{@code 1} — each entry is an M3G stream; the first {@link World} it contains is cached</li>
 * <li>{@code 2} — each entry is an image file decoded into a {@link Texture2D}</li>
 * <li>any other value — entries decode to {@code null}</li>
 * </ul>
 *
 * <p><b>Stream handling</b></p>
 * <p>The asset stream is opened and closed for each operation; nothing is held open.</p>
 */
public final class ResourceCache {

    /** Resource path inside the JAR. */
    private String path;

    /** Asset kind selector (1 = world, 2 = texture). */
    private int type;

    /** Per-entry "should be loaded" flag, consulted by {@link #loadPending} to decide which entries to read. */
    private boolean[] loaded;

    /** Size (bytes) of each entry, read from the bundle header. */
    private int[] sizes;

    /** Byte offset of each entry from the start of the bundle stream. */
    private int[] offsets;

    /** Decoded objects, or {@code null} for entries that have not been loaded yet. */
    private Object[] objects;

    /**
     * Constructs the cache.
     *
     * @param path resource path inside the JAR
     * @param type 1 for M3G worlds, 2 for textures
     */
    public ResourceCache (String path, int type)
    {
        this.path = path;
        this.type = type;
        loadHeader();
    }

    /**
     * Reads the size table from the bundle stream and records each entry's size and offset. Closes the
     * stream before returning; all subsequent loads reopen the stream themselves.
     */
    private void loadHeader ()
    {
        InputStream in = getClass().getResourceAsStream(path);

        try {
            DataInputStream din = new DataInputStream(in);
            int count = din.readUnsignedShort();

            // All four arrays share this length, so every per-entry index that is valid in one
            // array is valid in the others.
            loaded = new boolean[count];
            sizes = new int[count];
            offsets = new int[count];
            objects = new Object[count];

            // first entry starts after the header: 2 bytes count + 4-byte size table
            int offset = 2 + 4 * count;

            for (int ii = 0; ii < count; ii++) {
                int size = din.readInt();
                sizes[ii] = size;
                offsets[ii] = offset;
                offset += size;
            }

        } catch (Exception ioe) {

            // abandon

        } finally {
            // If the resource is absent, in is null and this close throws. The inner catch
            // swallows that exception.
            try { in.close(); } catch (Exception e) { /* ignore failure on close */ }
        }
    }

    /** Marks every entry as {@code loaded}, then materialises them all in one sequential pass. */
    public final void preloadAll ()
    {
        // mark everything to load, then do one sequential pass
        for (int ii = 0, nn = sizes.length; ii < nn; ii++) {
            loaded[ii] = true;
        }
        loadPending();
    }

    /**
     * Materialises every entry that is flagged in {@link #loaded} but not yet present in {@link #objects}.
     * One pass: opens the bundle stream, walks it sequentially, reads+decodes entries that qualify, skips
     * the rest. Closes the stream on return.
     */
    private void loadPending ()
    {
        // find the largest blob we'll need to hold in memory for decode
        int buffSize = 0;

        for (int ii = 0, nn = sizes.length; ii < nn; ii++) {
            if (loaded[ii] && objects[ii] == null) {
                buffSize = Math.max(buffSize, sizes[ii]);
            }
        }

        if (buffSize == 0) {
            return; // nothing left to load
        }

        InputStream in = getClass().getResourceAsStream(path);

        // position in stream
        int bsize = 2 + 4 * sizes.length; // just past the size table

        try {

            // read sequentially, only processing those that are flagged for loading
            skipFully(in, bsize);

        } catch (Exception ioe) {

            // abandon, accept
        }

        try {

            // One buffer is reused for every entry. This holds only if decode does not keep the
            // array past the call, since the next entry overwrites it.
            byte[] buffer = new byte[buffSize];

            for (int ii = 0, nn = sizes.length; ii < nn; ii++) {
                int size;
                // A zero-sized entry has no bytes in the stream, so skipping it entirely keeps the
                // read position aligned.
                if ((size = sizes[ii]) != 0) {

                    if (loaded[ii] && objects[ii] == null) {

                        // read entry bytes into the shared buffer
                        readFully(in, buffer, 0, size);

                        // make object
                        objects[ii] = decode(ii, buffer, 0, size);

                    } else { // can skip
                        // Unwanted entries must still be consumed so that the following entry
                        // starts at the stream position.
                        skipFully(in, size);
                    }
                }
            }

        } catch (Exception ioe) {

            // abandon, accept
        }

        try {
            in.close();
        } catch (Exception e) {

            // swallow
        }
    }

    /**
     * Returns the cached resource for {@code ii}, loading it on demand. {@code null} for zero-sized
     * entries and for entries whose load or decode failed.
     */
    public final Object get (int ii)
    {
        // A zero-sized or failed entry stays null here, so every later get retries the load and
        // decode.
        Object res = objects[ii];

        if (res == null) {
            try {
                res = load(ii);
            } catch (Exception e) {

                // swallow
            }

            objects[ii] = res;
        }

        return res;
    }

    /** Reads entry {@code ii} directly through its own stream. */
    private Object load (int ii)
        throws IOException
    {
        int size;

        if ((size = sizes[ii]) == 0) {
            return null;
        }

        int bsize = offsets[ii];
        InputStream in = getClass().getResourceAsStream(path);
        byte[] fb = new byte[size];
        try {
            // Seeking to the entry's offset lets a single entry be read without walking through
            // the earlier blobs.
            skipFully(in, bsize);

            // read entry bytes
            readFully(in, fb, 0, size);
        } finally {
            in.close();
        }

        return decode(ii, fb, 0, size);
    }

    /**
     * Drains {@code amount} bytes from {@code in}. Throws {@link EOFException} at the end of the stream.
     *
     * @param in     stream to skip from
     * @param amount number of bytes to fully consume
     */
    private static void skipFully (InputStream in, int amount)
        throws IOException
    {
        while (amount > 0) {

            int read;

            // skip may return 0 at the end of the stream, so a single read then tells the end
            // from a skip that made no progress.
            if ((read = (int)in.skip(amount)) <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                read = 1;
            }

            amount -= read;
        }
    }

    /**
     * Reads {@code amount} bytes into {@code buff} starting at {@code offset}. Throws {@link EOFException}
     * if the stream ends before the read is complete, or {@link IndexOutOfBoundsException} for negative
     * {@code amount}.
     */
    private static void readFully (InputStream in, byte[] buff, int offset, int amount)
        throws IOException
    {
        if (amount < 0) {
            throw new IndexOutOfBoundsException();
        }

        int done = 0;

        while (done < amount) {

            int read;

            // A read that returns 0 likewise loops again. Only -1, meaning end of stream, ends the
            // read early.
            if ((read = in.read(buff, offset + done, amount - done)) < 0) {
                throw new EOFException();
            }

            done += read;
        }
    }

    /**
     * Decodes a single blob for entry {@code idx}. Returns {@code null} on failure — exceptions are
     * swallowed and translated to {@code null}.
     */
    public final Object decode (int idx, byte[] buff, int offset, int length)
    {
        try {
            if (type == 1) {
                return createWorld(idx, buff, offset, length);
            } else if (type == 2) {
                return createTexture(idx, buff, offset, length);
            } else {
                return null;
            }
        } catch (Exception e) {

            // swallow
            return null;
        }
    }

    /** Builds an {@link Image2D} from an image blob; the format is RGBA when the blob is detected as kind 1, else RGB. */
    private Object createImage (byte[] buff, int offset, int length)
        throws Exception
    {
        // The image is decoded from index 0 for length bytes, while the format probe below uses
        // offset. The two agree only when offset is 0.
        Image img = Image.createImage(buff, 0, length);

        int fmt;
        // RGB is the default for any format code other than 1.
        int imgFmt = Image2D.RGB;

        if ((fmt = MathUtil.imageFormat(buff, offset, length)) == 0) {
            imgFmt = Image2D.RGB;
        } else if (fmt == 1) {
            imgFmt = Image2D.RGBA;
        }

        return new Image2D(imgFmt, img);
    }

    /**
     * Loads an M3G blob and returns its world node.
     *
     * @param idx    entry index (unused)
     * @param bb     blob bytes
     * @param offset offset into {@code bb} where the M3G data starts
     * @param length length (unused)
     *
     * @return the first {@link World} among the loaded objects, or {@code null} if there is none
     */
    private Object createWorld (int idx, byte[] bb, int offset, int length)
        throws Exception
    {
        // Only the first World found is returned. Any other objects in the stream are dropped.
        Object3D[] oa = Loader.load(bb, offset);

        // return the first top-level world
        for (int ii = 0; ii < oa.length; ii++) {
            if (oa[ii] instanceof World) {
                return (World)oa[ii];
            }
        }

        return null;
    }

    /**
     * Decodes an image blob and wraps it as a {@link Texture2D}.
     *
     * @param idx    entry index (unused)
     * @param bb     blob bytes
     * @param offset offset into {@code bb}
     * @param length number of bytes
     */
    private Object createTexture (int idx, byte[] bb, int offset, int length)
        throws Exception
    {
        Image2D img = (Image2D)createImage(bb, offset, length);
        Texture2D t2 = new Texture2D(img);

        // FUNC_REPLACE makes the texture colour replace the lit surface colour instead of
        // modulating it.
        t2.setBlending(Texture2D.FUNC_REPLACE);

        return t2;
    }

}
