/**
 * Holds no coordinates; the static block builds four instances and discards them.
 */
public final class Vec2 {

   static {
      new Vec2(0.0F, 0.0F);
      new Vec2(1.0F, 1.0F);
      new Vec2(1.0F, 0.0F);
      new Vec2(0.0F, 1.0F);
   }

   private Vec2(float x, float y) {
   }

   public Vec2() {
   }
}
