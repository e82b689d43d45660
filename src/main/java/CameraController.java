/**
 * Places a follow camera each frame and aims Scene.camera at a target point, with world up.
 * Callers set the target with setTarget, a heading with setDirection and a wanted range with
 * setDistance, then call one update method per frame with the frame time. updateCamera and
 * updateSmoothCamera ease distance toward targetDistance and put the goal distance along the
 * heading, 8 above the target's height. updateFixedCamera instead starts from the camera's current
 * matrix and heads for a goal set by setDesiredPosition.
 */
public final class CameraController {
    /**
     * Current range, eased toward targetDistance; it starts at minDistance, so the camera first
     * pulls out toward 20.
     */
    float distance; 
    float targetDistance;
    private float smoothing; 
    private float gain; 
    private float minDistance; 
    private float maxDistance;
    private Vec3 desiredPosition;
    private Vec3 offset; 
    private Vec3 velocity; 
    private Vec3 direction; 
    private Vec3 cameraPosition;
    private float delta; 
    private float blend;

    public boolean smoothFollow = true;

    public CameraController() {
        smoothing = 1.0f; 
        gain = 1.0f;
        minDistance = 2.0f; 
        maxDistance = 30.0f; 
        targetDistance = 20.0f;
        
        offset = new Vec3();
        direction = new Vec3();
        desiredPosition = new Vec3();
        velocity = new Vec3();
        cameraPosition = new Vec3();
        distance = minDistance;
    }

    /**
     * Clamps into 2..30, so 45 becomes 30 and 0.5 becomes 2; distance follows on later updates.
     */
    public final void setDistance(float dist) {
        
        if (dist > maxDistance)
        	targetDistance = maxDistance;
        
        else if (dist < minDistance) 
            targetDistance = minDistance;
        
        else 
            targetDistance = dist;
    }

    public final void setTarget(float x, float y, float z) {
    	offset.set(x, y, z);
    }

    /**
     * Sets distance itself, unclamped, to the gap between the stored camera position and the given
     * point.
     */
    public final void setDistanceTo(float x, float y, float z) {
        float dx = x - cameraPosition.xComponent;
        float dy = y - cameraPosition.yComponent; 
        float dz = z - cameraPosition.zComponent;
        distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
    public final void setPosition(float x, float y, float z) {
        cameraPosition.xComponent = x; 
        cameraPosition.yComponent = y; 
        cameraPosition.zComponent = z;
    }

    public final void setDesiredPosition(float x, float y, float z) {
    	desiredPosition.xComponent = x; 
    	desiredPosition.yComponent = y; 
    	desiredPosition.zComponent = z;
    }

    /**
     * Normalized so the goal lands distance units from the target along this heading.
     */
    public final void setDirection(float x, float y, float z) {
    	direction.set(x, y, z);
    	direction.normalize();
    }

    public final void updateCamera(float dt) {
        // blend is the share of the way covered this frame, capped at 1 so a long frame reaches
        // the goal rather than passing it.
        blend = dt * gain;
        if (blend > 1.0f) blend = 1.0f; 
        // With target 20, distance 2, dt 0.1 and smoothing 1, delta is 1.8 and distance becomes
        // 3.8.
        delta = targetDistance - distance; 
        delta *= dt * smoothing;
        distance += delta;
        velocity.xComponent = distance * direction.xComponent; 
        velocity.yComponent = distance * direction.yComponent; 
        velocity.zComponent = distance * direction.zComponent;
        desiredPosition.xComponent = velocity.xComponent; 
        desiredPosition.yComponent = 8.0f + offset.yComponent; 
        desiredPosition.zComponent = velocity.zComponent;
        cameraPosition.lerpTowards(desiredPosition, blend);
        // The eye adds the target's x and z to the eased position, but its height is fixed at 5
        // above the target instead of the eased height.
        Scene.camera.lookAt(cameraPosition.xComponent + offset.xComponent, 5.0f + offset.yComponent, cameraPosition.zComponent + offset.zComponent, offset.xComponent, offset.yComponent, offset.zComponent, 0.0f, 1.0f, 0.0f);
    }

    public final void updateSmoothCamera(float dt) {
        blend = dt * gain; 
        if (blend > 1.0F) blend = 1.0F;
        
        delta = targetDistance - distance; 
        delta *= dt * smoothing;
        distance += delta;

        velocity.xComponent = distance * direction.xComponent; 
        velocity.yComponent = distance * direction.yComponent; 
        velocity.zComponent = distance * direction.zComponent;
        
        desiredPosition.xComponent = velocity.xComponent + offset.xComponent; 
        desiredPosition.yComponent = 8.0f + offset.yComponent; 
        desiredPosition.zComponent = velocity.zComponent + offset.zComponent;
        
        // With smoothFollow set the camera snaps straight to the goal; otherwise it moves blend of
        // the way there.
        if (smoothFollow) {
            cameraPosition.set(desiredPosition.xComponent, desiredPosition.yComponent, desiredPosition.zComponent);
        } else {
            cameraPosition.lerpTowards(desiredPosition, blend);
        }
        
        Scene.camera.lookAt(cameraPosition.xComponent, cameraPosition.yComponent, cameraPosition.zComponent, offset.xComponent, offset.yComponent, offset.zComponent, 0.0f, 1.0f, 0.0f);
    }

    public final void updateFixedCamera(float dt) {
        blend = dt * gain; 
        if (blend > 1.0f) blend = 1.0f;
        
        // Starts from elements 3, 7 and 11 of the scene camera's matrix, so movement continues
        // from wherever the camera was last placed.
        cameraPosition.set(Scene.camera.matrix[3], Scene.camera.matrix[7], Scene.camera.matrix[11]);
        cameraPosition.lerpTowards(desiredPosition, blend);
        Scene.camera.lookAt(cameraPosition.xComponent, cameraPosition.yComponent, cameraPosition.zComponent, offset.xComponent, offset.yComponent, offset.zComponent, 0.0f, 1.0f, 0.0f);
    }
}
