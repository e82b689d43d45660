// ============================================================
// Basis.java - Coordinate basis (origin + 3 axis vectors)
// ============================================================
public class Basis extends Object {

    public Vec3 origin;   // basis origin in world coords
    public Vec3 axisX;    // local X axis (default: 1,0,0)
    public Vec3 axisY;    // local Y axis (default: 0,1,0)
    public Vec3 axisZ;    // local Z axis (default: 0,0,1)

    private Basis() {
    }

    /**
     * Returns the dot product of axis with (to - from),
     * i.e. the component of that offset along the axis.
     */
    public static float project(Vec3 from, Vec3 to, Vec3 axis) {
        Vec3 offset = to.minus(from);
        float dot = Vec3.dot(axis, offset);
        return dot;
    }

    public Basis(Vec3 origin) {
        super();
        this.origin = origin;
        axisX = new Vec3(1.0F, 0.0F, 0.0F);
        axisY = new Vec3(0.0F, 1.0F, 0.0F);
        axisZ = new Vec3(0.0F, 0.0F, 1.0F);
    }
}
