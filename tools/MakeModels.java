/*
 * Builds minimal M3G files by appending objects to one buffer per instance. object numbers each
 * new object and returns its index. group and mesh compose objects whose children refer to indices
 * returned earlier. save closes the buffer with a World naming the root, then writes the
 * identifier, a header section and the object section. Objects must be made bottom-up, since each
 * reference is an index already returned. Each file needs a fresh instance, because the buffer and
 * the counter are never reset.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.File;
import java.util.zip.Adler32;

/**
 * Writes the placeholder M3G models into src/main/resources: each file is a World whose first
 * child is the node the game walks. Run from the repository root: java tools/MakeModels.java
 */
public class MakeModels {
    static final byte[] IDENTIFIER = {(byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};
    static final int[] CHUNKS = {11, 10, 14, 14, 14, 14}; // checkpoints.length - 1 for tracks 1..6

    ByteArrayOutputStream objects = new ByteArrayOutputStream();
    /**
     * Rebuilt by each save call and filled by section.
     */
    ByteArrayOutputStream out;
    int count = 1; // object 1 is the header

    public static void main(String[] args) throws IOException {
        // Creates the output folder so the file streams opened in save can succeed.
        new File("src/main/resources").mkdirs();
        for (int n = 1; n <= 4; n++) {
            MakeModels m = new MakeModels();
            // Calls run inner first. In a fresh instance the mesh takes indices 2 to 8, its group
            // 9, the empty groups 10 and 11, and the root 12; save's World is 13.
            m.save("bike" + n, m.group(m.group(m.mesh()), m.group(), m.group()));
        }
        for (int n = 1; n <= 6; n++) {
            for (String name : new String[] {"track", "env", "trees"}) {
                MakeModels m = new MakeModels();
                // One empty group per checkpoint chunk, for example 11 for track 1, all children
                // of the root.
                int[] chunks = new int[CHUNKS[n - 1]];
                for (int i = 0; i < chunks.length; i++) chunks[i] = m.group();
                m.save(name + n, m.group(chunks));
            }
        }
        MakeModels m = new MakeModels();
        m.save("7s_rider", m.group(m.mesh()));
        m = new MakeModels();
        m.save("shadow", m.group(m.mesh()));
        m = new MakeModels();
        m.save("7s_321go", m.group(m.group(), m.group(), m.group(), m.group()));
        m = new MakeModels();
        m.save("star", m.mesh());
        m = new MakeModels();
        m.save("7s_Garrage", m.group(m.mesh()));
        for (String name : new String[] {"7s_StartGate", "pointer", "checkPoint", "stareffect"}) {
            m = new MakeModels();
            m.save(name, m.group());
        }
    }

    // One object: type byte, length, data (Object3D fields first: user ID, no tracks, no parameters).
    int object(int type, int... bytes) {
        objects.write(type);
        // The length counts the three 4-byte Object3D fields plus the data; each int in bytes is
        // written as its low 8 bits.
        u32(objects, 12 + bytes.length);
        u32(objects, 0);
        u32(objects, 0);
        u32(objects, 0);
        for (int b : bytes) objects.write(b);
        // The first object gets index 2, after the header.
        return ++count;
    }

    // Transformable without transforms, then Node: rendering and picking on, alpha 255, scope -1, no alignment.
    static final int[] NODE = {0, 0, 1, 1, 255, 255, 255, 255, 255, 0};

    int group(int... children) {
        return object(9, concat(NODE, uint(children.length), uints(children)));
    }

    // A textured single triangle: 1x1 RGB Image2D, Texture2D, Appearance, positions, VertexBuffer, strip.
    int mesh() {
        // Format byte, not mutable, width 1, height 1, empty palette, then 3 pixel bytes for one
        // grey texel.
        int image = object(10, concat(new int[] {99, 0}, uint(1), uint(1), uint(0), uint(3), new int[] {192, 192, 192}));
        // No transforms, then the image, a black blend colour, blending 228 and filters 208 and
        // 210, which are FUNC_REPLACE, FILTER_BASE_LEVEL and FILTER_NEAREST in the stub Texture2D.
        int texture = object(17, concat(new int[] {0, 0}, uint(image), new int[] {0, 0, 0, 228, 241, 241, 208, 210}));
        int appearance = object(3, concat(new int[] {0}, uint(0), uint(0), uint(0), uint(0), uint(1), uint(texture)));
        // Byte components, 3 per vertex, a 2-byte count of 3 vertices, then the corners (0,0,0),
        // (1,0,0) and (0,1,0).
        int positions = object(20, 1, 3, 0, 3, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0);
        // Opaque white default colour, then the positions with zero bias and scale 1.0 as float
        // bits, and no normals, colours or texture coordinates.
        int buffer = object(21, concat(new int[] {255, 255, 255, 255}, uint(positions), uint(0), uint(0), uint(0),
                uint(Float.floatToIntBits(1)), uint(0), uint(0), uint(0)));
        // Implicit indices from 0 in one strip of length 3.
        int strip = object(11, concat(new int[] {0}, uint(0), uint(1), uint(3)));
        return object(14, concat(NODE, uint(buffer), uint(1), uint(strip), uint(appearance)));
    }

    void save(String name, int root) throws IOException {
        // The World goes last so that its references point back. It has one child, the root, and
        // no camera or background.
        object(22, concat(NODE, uint(1), uint(root), uint(0), uint(0)));
        byte[] body = objects.toByteArray();
        // The identifier takes 12 bytes. The header section takes 30: 1 scheme byte, 8 for the two
        // lengths, 17 for the header object and 4 for the checksum. The body section adds 13 bytes
        // around the body.
        int total = 12 + 30 + 13 + body.length;
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write(0);
        u32(header, 12);
        // Version 1.0, no external references, the file size given as both the total and the
        // approximate content size, and an empty authoring string written as its terminating 0.
        for (int b : concat(new int[] {1, 0, 0}, uint(total), uint(total), new int[] {0})) header.write(b);
        out = new ByteArrayOutputStream();
        out.write(IDENTIFIER);
        section(header.toByteArray());
        section(body);
        try (FileOutputStream file = new FileOutputStream("src/main/resources/" + name + ".m3g")) {
            out.writeTo(file);
        }
    }

    // Uncompressed section: scheme 0, total length, uncompressed length, objects, Adler32 checksum.
    void section(byte[] body) throws IOException {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(0);
        u32(s, 13 + body.length);
        u32(s, body.length);
        s.write(body, 0, body.length);
        Adler32 adler = new Adler32();
        adler.update(s.toByteArray());
        // The checksum covers everything already written in the section, including the scheme byte
        // and the lengths; the cast keeps all 32 bits.
        u32(s, (int) adler.getValue());
        s.writeTo(out);
    }

    static void u32(ByteArrayOutputStream s, int v) {
        // Little-endian; write keeps the low 8 bits of each shifted value.
        for (int i = 0; i < 4; i++) s.write(v >> 8 * i);
    }

    static int[] uint(int v) {
        // Same byte order as u32, with each value in 0..255.
        return new int[] {v & 255, v >> 8 & 255, v >> 16 & 255, v >>> 24};
    }

    static int[] uints(int[] values) {
        int[] r = new int[0];
        for (int v : values) r = concat(r, uint(v));
        return r;
    }

    static int[] concat(int[]... parts) {
        int n = 0;
        for (int[] p : parts) n += p.length;
        int[] r = new int[n];
        n = 0;
        for (int[] p : parts) {
            System.arraycopy(p, 0, r, n, p.length);
            n += p.length;
        }
        return r;
    }
}
