/*
 * Checks NurbsCurve, ResourceCache and Renderer through their public calls only. The curve tests
 * build each record in memory with curve(), read it back and check span lookup, rejection of bad
 * records, and evaluation inside and outside the knots. The bundle tests open one jar written on
 * the fly and the "/bundle" resource. The camera test sets a 60 degree view and asks isInView
 * about points placed at known angles.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.microedition.lcdui.Image;

import javax.microedition.m3g.Group;

import org.junit.Test;

/** The level's curves, the bundles of models, and the camera's view test. */
public class LevelTest {

    /**
     * Writes a record as the kind byte, a short knot count, the int knots, a short float count and
     * the floats, then hands those bytes to NurbsCurve.read.
     */
    private static NurbsCurve curve(int kind, int[] knots, float[] points) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(kind);
        out.writeShort(knots.length);
        for (int knot : knots) {
            out.writeInt(knot);
        }
        out.writeShort(points.length);
        for (float point : points) {
            out.writeFloat(point);
        }
        NurbsCurve curve = new NurbsCurve();
        curve.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return curve;
    }

    /**
     * assertSame on the class means a subclass of the expected exception fails the test. fail()
     * throws an AssertionError, which is not a RuntimeException, so the catch below never hides an
     * accepted record.
     */
    private static void assertRejected(Class expected, int kind, int[] knots, float[] points) throws Exception {
        try {
            curve(kind, knots, points);
            fail("accepted");
        } catch (RuntimeException e) {
            assertSame(expected, e.getClass());
        }
    }

    @Test
    public void aCurveFindsItsSpanFromAnyHintAndClampsAtBothEnds() throws Exception {
        // Kind 0 takes three floats per knot, so four knots need twelve floats.
        NurbsCurve curve = curve(0, new int[] { 0, 100, 300, 600 }, new float[12]);
        assertEquals(600, curve.maxKnot());
        // Each row is t, the hint, then the expected span. Both t = 150 from hint 0 and t = 150
        // from hint 2 give span 1, which runs from knot 100 to knot 300. t = -5 clamps to span 0,
        // and t = 600 or 900 clamps to the last span, 2.
        int[][] cases = { { -5, 0, 0 }, { 0, 2, 0 }, { 150, 0, 1 }, { 150, 2, 1 }, { 299, 1, 1 }, { 300, 0, 2 }, { 600, 0, 2 }, { 900, 1, 2 } };
        for (int[] c : cases) {
            assertEquals("t " + c[0] + " from hint " + c[1], c[2], curve.findSpan(c[0], c[1]));
        }
    }

    @Test
    public void aCurveRejectsAnUnknownKindAMismatchedPointCountAndUnsortedKnots() throws Exception {
        assertRejected(IllegalArgumentException.class, 2, new int[] { 0, 1 }, new float[6]);
        // Two knots with eight floats is neither three nor four floats per knot.
        assertRejected(IllegalStateException.class, 0, new int[] { 0, 1 }, new float[8]);
        // Kind 1 needs four floats per knot, as the turn curve below shows, so six floats are
        // wrong for it.
        assertRejected(IllegalStateException.class, 1, new int[] { 0, 1 }, new float[6]);
        assertRejected(IllegalStateException.class, 0, new int[] { 5, 1 }, new float[6]);
        assertRejected(IllegalStateException.class, 0, new int[] { 5 }, new float[3]);
    }

    @Test
    public void aCurveInterpolatesPositionsAndRotationsWithinTheirSpan() throws Exception {
        // At t = 250 the span runs from (2,0,0) to (2,4,0) and the fraction is (250 - 100) / 200 =
        // 0.75. That gives y = 4 × 0.75 = 3.
        NurbsCurve path = curve(0, new int[] { 0, 100, 300 }, new float[] { 0, 0, 0, 2, 0, 0, 2, 4, 0 });
        Orientation pose = new Orientation();
        path.evaluate(pose, 50);
        assertEquals(1.0F, pose.m03, 1e-5F);
        path.evaluate(pose, 250);
        assertEquals(2.0F, pose.m03, 1e-5F);
        assertEquals(3.0F, pose.m13, 1e-5F);
        Vector3 step = new Vector3();
        path.evaluatePoint(250, step);
        assertEquals("the span's displacement", 4.0F, step.y, 1e-5F);

        float half = (float) Math.sqrt(0.5);
        // The two four-float keys are no turn and a quarter turn about z. Halfway between them the
        // facing is 45 degrees, which is (cos 45°, sin 45°).
        NurbsCurve turn = curve(1, new int[] { 0, 100 }, new float[] { 0, 0, 0, 1, 0, 0, half, half });
        turn.evaluate(pose, 50);
        Vector3 facing = new Vector3();
        pose.getDirection(facing);
        assertEquals("a quarter turn, halfway", Math.cos(Math.PI / 4), facing.x, 1e-3);
        assertEquals(Math.sin(Math.PI / 4), facing.y, 1e-3);
        assertEquals("the position is kept", 2.0F, pose.m03, 1e-5F);
    }

    @Test
    public void aCurveHoldsItsEndPointsPastItsKnotsAndAtARepeatedEndKnot() throws Exception {
        float[] points = { 0, 0, 0, 2, 0, 0, 2, 4, 0 };
        NurbsCurve path = curve(0, new int[] { 0, 100, 300 }, points);
        Orientation pose = new Orientation();
        path.evaluate(pose, 400);
        assertEquals("after the last knot", 4.0F, pose.m13, 1e-5F);
        path.evaluate(pose, -50);
        assertEquals("before the first knot", 0.0F, pose.m03, 1e-5F);
        // With the end knot repeated, t = 100 must give the last point, (2,4,0).
        curve(0, new int[] { 0, 100, 100 }, points).evaluate(pose, 100);
        assertEquals(4.0F, pose.m13, 1e-5F);
    }

    @Test(timeout = 10000)
    public void aBundleShorterThanItsSizeTableGivesNoEntryInsteadOfHanging() throws Exception {
        // The size table claims 100 bytes for an entry, but only a short follows it. The timeout
        // turns a loop that never ends into a test failure.
        File jar = File.createTempFile("bundle", ".jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new JarEntry("short"));
        DataOutputStream data = new DataOutputStream(out);
        data.writeShort(2);
        data.writeInt(100);
        data.writeInt(4);
        data.writeShort(0);
        data.close();
        // ResourceCache opens its bundle through its own class loader, so it is loaded by one that
        // holds the jar: there, as in the game's jar, skip answers 0 at the end of an entry.
        URL[] path = { jar.toURI().toURL(), ResourceCache.class.getProtectionDomain().getCodeSource().getLocation(),
                Image.class.getProtectionDomain().getCodeSource().getLocation() };
        // With a null parent, the system class path is never consulted, so "/short" is looked up
        // in the temporary jar.
        Class type = new URLClassLoader(path, null).loadClass("ResourceCache");
        Object cache = type.getConstructor(String.class, int.class).newInstance("/short", 1);
        assertNull(type.getMethod("get", int.class).invoke(cache, 1));
    }

    @Test
    public void aBundleFindsEachEntryPastEmptyOnesWhetherLoadedOneByOneOrAllAtOnce() throws Exception {
        ResourceCache single = new ResourceCache("/bundle", 1);
        // One cache decodes each entry on demand, and the other decodes them all first. The loop
        // requires both to give the same answers.
        ResourceCache all = new ResourceCache("/bundle", 1);
        all.preloadAll();
        for (ResourceCache cache : new ResourceCache[] { single, all }) {
            assertEquals(7, ((Group) cache.get(0)).getChild(0).getUserID());
            assertNull("an empty entry", cache.get(1));
            Group world = (Group) cache.get(2);
            assertEquals(2, world.getChildCount());
            assertEquals(9, world.getChild(1).getUserID());
        }
        // Twelve bytes that are not an M3G file must decode to null rather than throw.
        assertNull("not an M3G file", single.decode(0, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 }, 0, 12));
    }

    @Test
    public void aCameraPlacedByLookAtSeesWhatIsAheadWithinSixtyDegrees() throws Exception {
        Renderer renderer = Renderer.instance;
        renderer.setViewport(0, 0, 176, 176);
        renderer.setPerspective(MathUtil.toRadians(60.0F), 0.1F, 100.0F);
        Object camera = Emulator.field(renderer, "camera");
        assertEquals("Camera.setPerspective takes degrees", 60.0F, ((float[]) Emulator.field(camera, "projection"))[0], 1e-3F);

        renderer.lookAt(new Vector3(0, 0, 3), new Vector3(4, 0, 0), Vector3.UP);
        assertTrue("the point looked at", renderer.isInView(new Vector3(4, 0, 0), 0.1F));
        assertFalse("behind", renderer.isInView(new Vector3(-4, 0, 6), 0.1F));
        renderer.lookAt(new Vector3(0, 0, 3), new Vector3(4, 0, 3), Vector3.UP);
        // A 60 degree field reaches 30 degrees either side of the line of sight, so a point 40
        // degrees off it is out and one 20 degrees off it is in.
        assertFalse("40 degrees aside", renderer.isInView(new Vector3(5, 5 * (float) Math.tan(Math.toRadians(40)), 3), 0.1F));
        assertTrue("20 degrees aside", renderer.isInView(new Vector3(5, 5 * (float) Math.tan(Math.toRadians(20)), 3), 0.1F));
        // The centre is about 6.5 from the eye and 10 degrees beyond the edge of the view. It lies
        // about 6.5 × sin 10° ≈ 1.1 outside, so a radius of 2 reaches in.
        assertTrue("a sphere reaching into the view", renderer.isInView(new Vector3(5, 5 * (float) Math.tan(Math.toRadians(40)), 3), 2.0F));
    }
}
