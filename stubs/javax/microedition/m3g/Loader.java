// Stand-in for the M3G renderer (JSR 184): keeps state, draws nothing.
package javax.microedition.m3g;

import java.io.IOException;
import java.util.Vector;

// Reads uncompressed M3G files holding Group, World, Mesh, VertexBuffer, VertexArray,
// TriangleStripArray, Appearance, Texture2D and Image2D objects.
public class Loader {
    private static final byte[] IDENTIFIER = {(byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};
    private byte[] data;
    private int pos;
    private Vector objects = new Vector();
    private Vector referenced = new Vector();

    /**
     * Unlike M3G's loader, a compressed section or any object type not listed throws IOException
     * here.
     */
    public static Object3D[] load(byte[] data, int offset) throws IOException {
        Loader loader = new Loader();
        loader.data = data;
        loader.pos = offset + 12;
        for (int i = 0; i < 12; i++)
            if (data[offset + i] != IDENTIFIER[i]) throw new IOException("not an M3G file");
        loader.objects.addElement(null); // index 0 is the null reference
        while (loader.pos < data.length) loader.readSection();
        Vector roots = new Vector();
        for (int i = 1; i < loader.objects.size(); i++) {
            Object o = loader.objects.elementAt(i);
            if (o != null && !loader.referenced.contains(o)) roots.addElement(o);
        }
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    private void readSection() throws IOException {
        int end = pos;
        if (u8() != 0) throw new IOException("compressed section");
        end += u32();
        u32(); // uncompressed length
        while (pos < end - 4) {
            int type = u8();
            int next = u32();
            next += pos;
            objects.addElement(readObject(type));
            pos = next;
        }
        pos = end; // the checksum is not verified
    }

    private Object3D readObject(int type) throws IOException {
        switch (type) {
        case 0: // header: version, external references flag, sizes, authoring field
            return null;
        case 3:
            Appearance appearance = new Appearance();
            readObject3D();
            // Layer and the compositing mode, fog, polygon mode and material references are
            // skipped, not set on the appearance as M3G does.
            pos += 17; // layer, compositing mode, fog, polygon mode, material
            for (int i = 0, n = u32(); i < n; i++) appearance.setTexture(i, (Texture2D) ref());
            return appearance;
        case 9:
            Group group = new Group();
            readGroup(group);
            return group;
        case 10:
            readObject3D();
            int format = u8();
            boolean mutable = u8() != 0;
            int width = u32();
            int height = u32();
            byte[] pixels = null;
            if (!mutable) {
                pos += u32(); // palette
                pixels = new byte[u32()];
                System.arraycopy(data, pos, pixels, 0, pixels.length);
            }
            return new Image2D(format, width, height, pixels);
        case 11:
            readObject3D();
            int encoding = u8();
            int first = 0;
            int[] indices = null;
            if (encoding < 128) first = encoding == 0 ? u32() : encoding == 1 ? u8() : u16();
            else {
                indices = new int[u32()];
                for (int i = 0; i < indices.length; i++) indices[i] = encoding == 128 ? u32() : encoding == 129 ? u8() : u16();
            }
            int[] lengths = new int[u32()];
            for (int i = 0; i < lengths.length; i++) lengths[i] = u32();
            return indices == null ? new TriangleStripArray(first, lengths) : new TriangleStripArray(indices, lengths);
        case 14:
            Mesh mesh = new Mesh(null, (IndexBuffer) null, null);
            readNode(mesh);
            mesh.vertices = (VertexBuffer) ref();
            int count = u32();
            mesh.submeshes = new IndexBuffer[count];
            mesh.appearances = new Appearance[count];
            for (int i = 0; i < count; i++) {
                mesh.submeshes[i] = (IndexBuffer) ref();
                mesh.appearances[i] = (Appearance) ref();
            }
            return mesh;
        case 17:
            Texture2D texture = new Texture2D(null);
            readTransformable(texture);
            texture.setImage((Image2D) ref());
            // Blend color and wrapping are skipped, not set on the texture as in M3G.
            pos += 3; // blend color
            texture.setBlending(u8());
            pos += 2; // wrapping S, T
            texture.setFiltering(u8(), u8());
            return texture;
        case 20:
            readObject3D();
            int componentSize = u8();
            int components = u8();
            u8(); // encoding; the values are not kept
            return new VertexArray(u16(), components, componentSize);
        case 21:
            VertexBuffer buffer = new VertexBuffer();
            readObject3D();
            pos += 4; // default color
            VertexArray positions = (VertexArray) ref();
            float[] bias = {f32(), f32(), f32()};
            buffer.setPositions(positions, f32(), bias);
            ref(); // normals
            ref(); // colors
            for (int i = 0, n = u32(); i < n; i++) {
                VertexArray texCoords = (VertexArray) ref();
                float[] texBias = {f32(), f32(), f32()};
                buffer.setTexCoords(i, texCoords, f32(), texBias);
            }
            return buffer;
        case 22:
            World world = new World();
            readGroup(world);
            // Both references are read but not applied to the world, unlike M3G.
            ref(); // active camera
            ref(); // background
            return world;
        }
        throw new IOException("unsupported object type " + type);
    }

    private void readObject3D() {
        // The user ID and user parameters are discarded; M3G keeps them on the object.
        u32(); // user ID
        for (int n = u32(); n > 0; n--) ref(); // animation tracks
        for (int n = u32(); n > 0; n--) {
            u32();
            pos += u32();
        }
    }

    private void readTransformable(Transformable t) {
        readObject3D();
        if (u8() != 0) {
            t.setTranslation(f32(), f32(), f32());
            t.setScale(f32(), f32(), f32());
            t.setOrientation(f32(), f32(), f32(), f32());
        }
        if (u8() != 0) {
            float[] m = new float[16];
            for (int i = 0; i < 16; i++) m[i] = f32();
            Transform transform = new Transform();
            transform.set(m);
            t.setTransform(transform);
        }
    }

    private void readNode(Node node) {
        readTransformable(node);
        node.setRenderingEnable(u8() != 0);
        // These node settings are skipped, not applied as M3G's loader would.
        pos += 6; // picking, alpha factor, scope
        if (u8() != 0) pos += 10; // alignment
    }

    private void readGroup(Group group) {
        readNode(group);
        for (int n = u32(); n > 0; n--) group.addChild((Node) ref());
    }

    private Object3D ref() {
        Object3D o = (Object3D) objects.elementAt(u32());
        if (o != null) referenced.addElement(o);
        return o;
    }

    private int u8() {
        return data[pos++] & 0xFF;
    }

    private int u16() {
        return u8() | u8() << 8;
    }

    private int u32() {
        return u16() | u16() << 16;
    }

    private float f32() {
        return Float.intBitsToFloat(u32());
    }
}
