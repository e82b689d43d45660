/*
 * Wraps an M3G node with its own row-major 4x4 matrix, which starts as identity and keeps its
 * translation in entries 3, 7 and 11. render and the scale, rotate and translate helpers all load
 * that matrix into one static Transform shared by every instance. Each of them sets the Transform
 * fresh before use.
 */
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

public final class SceneNode {

   private static Transform tmpTransform = new Transform();
   protected float[] matrix;
   protected Node node;
   private int animTime;


   public SceneNode(Node node) {
      this.matrix = new float[16];
      this.node = null;
      this.animTime = 0;
      this.node = node;
      this.matrix[0] = 1.0F;
      this.matrix[5] = 1.0F;
      this.matrix[10] = 1.0F;
      this.matrix[15] = 1.0F;
   }

   public SceneNode() {
      this.matrix = new float[16];
      this.node = null;
      this.animTime = 0;
      this.matrix[0] = 1.0F;
      this.matrix[5] = 1.0F;
      this.matrix[10] = 1.0F;
      this.matrix[15] = 1.0F;
   }

   public void render() {
      try {
         tmpTransform.set(this.matrix);
         // Rendering exceptions are printed and the caller carries on with the frame.
         Scene.graphics3D.render(this.node, tmpTransform);
      } catch (Exception e) {
         System.out.println("Render Exception " + e);
      }

   }

   // Advances the animation by one frame and renders it; returns false once a second has passed.
   public boolean playAnimation(int step) {
      // Time is capped at 1000 ms, so once this returns false, later calls keep returning false
      // without rendering until resetAnimation.
      this.animTime += Scene.frameTime;
      if(this.animTime > 1000) {
         this.animTime = 1000;
         return false;
      } else {
         try {
            this.node.animate(this.animTime);
            tmpTransform.set(this.matrix);
            Scene.graphics3D.render(this.node, tmpTransform);
         } catch (Exception e) {
            System.out.println("Render Exception " + e);
         }

         return true;
      }
   }

   public void resetAnimation() {
      // Needs a node; the no-argument constructor leaves it null.
      this.node.animate(0);
      this.animTime = 0;
   }

   public void scale(float x, float y, float z) {
      tmpTransform.set(this.matrix);
      // Post-multiplying applies the scale in the node's local frame, ahead of the existing
      // rotation and translation.
      tmpTransform.postScale(x, y, z);
      tmpTransform.get(this.matrix);
   }

   public void rotate(float angle, float x, float y, float z) {
      tmpTransform.set(this.matrix);
      tmpTransform.postRotate(angle, x, y, z);
      tmpTransform.get(this.matrix);
   }

   public void translate(float x, float y, float z) {
      tmpTransform.set(this.matrix);
      tmpTransform.postTranslate(x, y, z);
      tmpTransform.get(this.matrix);
   }

   public void setPosition(float x, float y, float z) {
      this.matrix[3] = x;
      this.matrix[7] = y;
      this.matrix[11] = z;
   }

   public void identity() {
      // Resets only the upper-left 3x3, so the position in entries 3, 7 and 11 is kept.
      this.matrix[0] = 1.0F;
      this.matrix[5] = 1.0F;
      this.matrix[10] = 1.0F;
      this.matrix[1] = 0.0F;
      this.matrix[2] = 0.0F;
      this.matrix[4] = 0.0F;
      this.matrix[6] = 0.0F;
      this.matrix[8] = 0.0F;
      this.matrix[9] = 0.0F;
   }
}
