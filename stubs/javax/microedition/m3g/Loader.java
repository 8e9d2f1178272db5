// Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves. It reads the
// section and object framing of an M3G file and builds a World holding one Mesh for each Mesh
// object, with the object's user ID; nothing else of the file is used.
package javax.microedition.m3g;

import java.io.IOException;

public class Loader {

    private static final byte[] IDENTIFIER = {
        (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A
    };
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_MESH = 14;

    public static Object3D[] load(byte[] data, int offset) throws IOException {
        for (int i = 0; i < IDENTIFIER.length; i++) {
            if (data[offset + i] != IDENTIFIER[i]) {
                throw new IOException("not an M3G file");
            }
        }
        World world = new World();
        int pos = offset + IDENTIFIER.length;
        int fileEnd = data.length;
        while (pos < fileEnd) {
            // Compressed sections throw here, unlike M3G, which inflates them with zlib.
            if (data[pos] != 0) {
                throw new IOException("compressed sections are not supported");
            }
            int sectionEnd = pos + readInt(data, pos + 1) - 4;
            pos += 9;
            while (pos < sectionEnd) {
                int type = data[pos];
                int length = readInt(data, pos + 1);
                pos += 5;
                if (type == TYPE_HEADER) {
                    // version (2 bytes), external references flag, then the total file size
                    fileEnd = offset + readInt(data, pos + 3);
                } else if (type == TYPE_MESH) {
                    Mesh mesh = new Mesh();
                    mesh.userID = readInt(data, pos);
                    world.children.addElement(mesh);
                }
                pos += length;
            }
            // The Adler-32 checksum is skipped here, unlike M3G, which rejects a mismatch.
            pos = sectionEnd + 4;
        }
        return new Object3D[] { world };
    }

    private static int readInt(byte[] data, int pos) {
        return (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF) << 16
                | (data[pos + 3] & 0xFF) << 24;
    }
}
