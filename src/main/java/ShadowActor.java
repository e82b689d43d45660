/*
 * Draws a shadow model on the track under the actor, using a model loaded once per instance whose
 * first child is lifted one unit.
 */
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;

public final class ShadowActor extends Actor
{
    private Group shadowModel;
    ShadowActor(int bike)
    {
        super(bike);

        shadowModel = null;
        shadowModel = (Group)AssetLoader.loadModel("/shadow.m3g");
        ((Transformable)shadowModel.getChild(0)).translate(0.0F, 1.0F, 0.0F);
}

    public final void renderShadow()
    {
        super.renderShadow();
        if (!this.hidden)
        {
            float[] mat = new float[16];
            this.modelTransform.get(mat);
            // Index 7 of the row-major matrix is the y translation. It is replaced so the shadow
            // sits 2 units above the current segment's origin, and postScale then keeps y unscaled
            // while scaling x and z by element 8.
            mat[7] = this.track.segments[this.segmentIndex].origin.yComponent + 2;
            Transform t = new Transform();
            t.set(mat);
            t.postScale(mat[8], 1.0F, mat[8]);
            Scene.graphics3D.render(shadowModel, t);
        }
    }
   
    
}
