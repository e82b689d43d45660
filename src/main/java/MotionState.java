/**
 * Holds position, velocity and acceleration vectors with a lifetime of 2000, an age, a scale of 2
 * and color -1, all set on construction.
 */
public final class MotionState
{
    public MotionState()
    {
        lifetime = 2000.0F;
        age = 0.0F;
        scale = 2.0F;
        color = -1;
        position = new Vec3();
        velocity = new Vec3();
        acceleration = new Vec3();
    }

    public Vec3 position;
    public Vec3 velocity;
    public Vec3 acceleration;
    float lifetime;
    float age;
    float scale;
    int color;
}
