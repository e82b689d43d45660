/*------------------------------------------------------------
3D VECTOR STRUCTURE
This final class holds x, y and z float components,
and contains inline methods for manipulation.
-------------------------------------------------------------*/

public final class Vec3
{
    /**
     * Components are public and changed in place by set, add, addInPlace, addScaled, scaleInPlace,
     * normalize and lerpTowards; plus, minus, scaled, negated, copy and the static helpers return
     * new vectors instead.
     */
    public float xComponent;
    public float yComponent;
    public float zComponent;

    public Vec3() {
        this(0,0,0);
    }

    /**
     * source must not be null; its three components are copied, so later changes to either vector
     * do not affect the other.
     */
    public Vec3(Vec3 source) {
        this(source.xComponent, source.yComponent, source.zComponent);
    }

    /**
     * Every constructor funnels through set.
     */
    public Vec3(float x, float y, float z) {
        set(x,y,z);
    }

    /*-----------------------------------------------
    Basic Vector Operations
    -----------------------------------------------*/

    public final Vec3 copy() {
        return new Vec3(this.xComponent, this.yComponent, this.zComponent);
    }

    public final Vec3 negated()  {
        Vec3 result = new Vec3();

        result.xComponent = -this.xComponent;
        result.yComponent = -this.yComponent;
        result.zComponent = -this.zComponent;

        return result;
    }

    /**
     * Components are compared with ==, so 0.0f equals -0.0f and a NaN component never equals
     * anything, not even itself.
     */
    public final boolean equals(Object object)  {
        if (!(object instanceof Vec3)) return false;
        Vec3 vector = (Vec3)object;

        if ( vector.xComponent == this.xComponent &&
            vector.yComponent == this.yComponent &&
            vector.zComponent == this.zComponent) {
            return true;
        }

        return false;
    }

    /**
     * Bit patterns of the three components are combined with the multiplier 31, so vectors that
     * equals accepts hash alike.
     */
    public final int hashCode() {
        // + 0.0f turns -0 into 0, which equals takes as the same component
        return (Float.floatToIntBits(this.xComponent + 0.0f) * 31 + Float.floatToIntBits(this.yComponent + 0.0f)) * 31 + Float.floatToIntBits(this.zComponent + 0.0f);
    }

    public final void set(float x, float y, float z) {
        this.xComponent = x;
        this.yComponent = y;
        this.zComponent = z;
    }

    public final void add(float x, float y, float z) {
        this.xComponent += x;
        this.yComponent += y;
        this.zComponent += z;
    }

    /**
     * Passing this vector itself doubles it.
     */
    public final void addInPlace(Vec3 vector) {
        this.add(vector.xComponent, vector.yComponent, vector.zComponent);
    }

    public final Vec3 plus(Vec3 vector) {
        return new Vec3(this.xComponent + vector.xComponent,
                this.yComponent + vector.yComponent,
                this.zComponent + vector.zComponent);
    }

    /**
     * Moves by vector times scale: (1, 2, 3) with (1, 0, 0) and scale 2 becomes (3, 2, 3).
     */
    public final void addScaled(Vec3 vector, float scale) {
        this.xComponent += vector.xComponent * scale;
        this.yComponent += vector.yComponent * scale;
        this.zComponent += vector.zComponent * scale;
    }

    /**
     * The result points from vector to this.
     */
    public final Vec3 minus(Vec3 vector) {
        return new Vec3(this.xComponent - vector.xComponent,
                this.yComponent - vector.yComponent,
                this.zComponent - vector.zComponent);
    }

    public final void scaleInPlace(float scale)  {
        this.xComponent *= scale;
        this.yComponent *= scale;
        this.zComponent *= scale;
    }

    public final Vec3 scaled(float scale) {
        return new Vec3(this.xComponent * scale,
                this.yComponent * scale,
                this.zComponent * scale);
    }

    public final float length() {
        return (float)Math.sqrt(this.xComponent * this.xComponent +
                this.yComponent * this.yComponent +
                this.zComponent * this.zComponent);
    }

    /**
     * A zero vector gives 0/0 for each component, which for floats is NaN rather than an
     * exception, so callers must pass a non-zero length.
     */
    public final void normalize()   {
        float len = length();

        this.xComponent /= len;
        this.yComponent /= len;
        this.zComponent /= len;
    }

    public final String toString() {
        return "(" + this.xComponent + ", " + this.yComponent + ", " + this.zComponent + ")";
    }

    /*-----------------------------------------------
    Utilities
    -----------------------------------------------*/

    public static float dot(Vec3 u, Vec3 v) {
        // The order of u and v does not change the result.
        return v.xComponent * u.xComponent + v.yComponent * u.yComponent + v.zComponent * u.zComponent;
    }

    /**
     * Right-handed: crossing (1, 0, 0) with (0, 1, 0) gives cx = 0, cy = 0, cz = 1, the z axis;
     * swapping u and v negates the result.
     */
    public static Vec3 cross(Vec3 u, Vec3 v) {
        float cx = u.yComponent * v.zComponent - u.zComponent * v.yComponent;
        float cy = u.zComponent * v.xComponent - u.xComponent * v.zComponent;
        float cz = u.xComponent * v.yComponent - u.yComponent * v.xComponent;

        return new Vec3(cx,cy,cz);
    }

    /*-----------------------------------------------
    Interpolation Methods
    -----------------------------------------------*/

    /* The curve runs from begin (t = 0) to end (t = 1); before and after are the points either side */
    public static Vec3 catmullRom(Vec3 before, Vec3 begin, Vec3 end, Vec3 after, float t) {
        // The weights give begin at t = 0 and end at t = 1: at t = 1 the before and after terms
        // cancel and 2·begin − 5·begin + 3·begin = 0, leaving 0.5 · 2 · end. The slope at begin is
        // half of end minus before, so the neighbours only shape the curve between them.
        Vec3 result = new Vec3();

        // Clamping keeps the result on the segment between begin and end instead of extrapolating.
        if (t < 0) t = 0;
        else if (t > 1) t = 1;

        float tSquared = t * t;
        float tCubed = tSquared * t;

        result.xComponent = 0.5f * (2.0f * begin.xComponent + (end.xComponent - before.xComponent) * t +
                (2.0f * before.xComponent - 5.0f * begin.xComponent + 4.0f * end.xComponent - after.xComponent) * tSquared +
                (-before.xComponent + 3.0f * begin.xComponent - 3.0f * end.xComponent + after.xComponent) * tCubed);

        result.yComponent = 0.5f * (2.0f * begin.yComponent + (end.yComponent - before.yComponent) * t +
                (2.0f * before.yComponent - 5.0f * begin.yComponent + 4.0f * end.yComponent - after.yComponent) * tSquared +
                (-before.yComponent + 3.0f * begin.yComponent - 3.0f * end.yComponent + after.yComponent) * tCubed);

        result.zComponent = 0.5f * (2.0f * begin.zComponent + (end.zComponent - before.zComponent) * t +
                (2.0f * before.zComponent - 5.0f * begin.zComponent + 4.0f * end.zComponent - after.zComponent) * tSquared +
                (-before.zComponent + 3.0f * begin.zComponent - 3.0f * end.zComponent + after.zComponent) * tCubed);

        return result;
    }

    /**
     * percent is not clamped: 0.5 gives the midpoint, while values outside 0 to 1 extrapolate
     * along the line.
     */
    public static Vec3 lerp(Vec3 begin, Vec3 end, float percent)     {
        return new Vec3(begin.xComponent + (end.xComponent - begin.xComponent) * percent,
                begin.yComponent + (end.yComponent - begin.yComponent) * percent,
                begin.zComponent + (end.zComponent - begin.zComponent) * percent);

    }

    /**
     * Same blend as lerp but written into this vector; calling it each frame with 0.1 closes a
     * tenth of the remaining gap every time, approaching end ever more slowly.
     */
    public final void lerpTowards(Vec3 end, float percent)
    {
        xComponent = (1.0f - percent) * xComponent + percent * end.xComponent;
        yComponent = (1.0f - percent) * yComponent + percent * end.yComponent;
        zComponent = (1.0f - percent) * zComponent + percent * end.zComponent;
    }
}
