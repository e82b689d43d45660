public final class MotionState
{
    public MotionState()
    {
        maxSpeedUp = 2000.0F;
        maxSpeedDown = 0.0F;
        damping = 2.0F;
        lane = -1;
        position = new Vec3();
        velocity = new Vec3();
        acceleration = new Vec3();
    }

    public Vec3 position;
    public Vec3 velocity;
    public Vec3 acceleration;
    float maxSpeedUp;
    float maxSpeedDown;
    float damping;
    int lane;
}
