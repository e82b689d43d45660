/*
 * Simulates up to 30 textured particles on a fixed 33 ms step and draws each one as a
 * camera-facing quad around the player. update moves live particles and recycles expired ones
 * through spawnParticle. It then adds new ones, all within an emission budget of 15 particles per
 * second. spawnParticle either reuses a particle or removes it when no budget is left or emission
 * is stopped. stop halts emission so the system drains, and reset turns it back on. render reads
 * the camera transform and Level.player.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;

public final class ParticleSystem {

   private Vector particles;
   private Mesh mesh;
   private int maxParticles;
   private Vec3 origin;
   private float minLife;
   private float maxLife;
   private float startScale;
   private float endScale;
   private float size;
   private float minAngle;
   private float angleRange;
   private int[] blendColor;
   /**
    * Alpha lost over a full life: 255 falls to 17 at progress 1.
    */
   private int alphaA;
   private Random random;
   public boolean active;
   private boolean running;
   /**
    * Carries fractional particles between updates. Each update adds 0.495, so updates 1 and 2 emit
    * none, and update 3 emits one and keeps 0.485.
    */
   private float emitAccumulator;
   private int emitCount;
   /**
    * Budget already spent this update; respawns and new particles draw from the same emitCount.
    */
   private int emittedThisFrame;
   private Image2D texture;
   private static Transform tmpTransform = new Transform();


   public ParticleSystem(String imagePath) {
      this.maxParticles = 30;
      this.active = true;
      this.minLife = 1200.0F;
      this.maxLife = 1800.0F;
      this.minAngle = 0.0F;
      this.startScale = 0.5F;
      this.endScale = 1.75F;
      this.angleRange = 6.2831855F;
      this.size = 10.0F;
      this.blendColor = new int[]{255, 255, 255, 255};
      this.alphaA = 238;
      this.running = true;
      this.random = new Random();

      try {
         this.texture = new Image2D(Image2D.RGBA, Image.createImage(imagePath));
      } catch (Exception e) {
         System.out.println("texture loading" + e);
      }

      this.particles = new Vector(this.maxParticles);
      this.mesh = Game.createQuad(CompositingMode.ALPHA, true, false, PolygonMode.CULL_BACK, PolygonMode.SHADE_FLAT, false, this.texture);
      this.origin = new Vec3();
   }

   public void reset() {
      this.active = true;
      this.running = true;
      this.emitAccumulator = 0.0F;
   }

   public void stop() {
      this.active = false;
   }

   public void update() {
      if(this.running) {
         float emitRate = 15.0F;
         // The step is fixed rather than taken from Scene.frameTime, and age advances by the
         // matching 33 ms.
         float step = 0.033F;
         this.emitAccumulator += emitRate * step;
         this.emitCount = (int)this.emitAccumulator;
         this.emittedThisFrame = 0;

         int i;
         MotionState particle;
         for(i = 0; i < this.particles.size(); ++i) {
            if((particle = (MotionState)this.particles.elementAt(i)).age >= particle.lifetime) {
               this.spawnParticle(particle);
               // A removed particle shifts the later ones down, so i steps back to visit the
               // element that took its slot.
               if(!this.particles.contains(particle)) {
                  --i;
                  continue;
               }
            }

            particle.position.addScaled(particle.velocity, step);
            particle.velocity.addScaled(particle.acceleration, step);
            particle.velocity.scaleInPlace(0.99F);
            particle.age += 33.0F;
            // Example at progress 0.5: scale = 0.5 - (0.5 - 1.75) * 0.5 = 1.125, growing linearly
            // toward 1.75.
            float progress = particle.age / particle.lifetime;
            particle.scale = this.startScale;
            particle.scale -= (particle.scale - this.endScale) * progress;
            // Alpha fades out over the particle's life; RGB stays constant.
            particle.color = (int)(this.blendColor[0] - this.alphaA * progress) << 24 | (int)(this.blendColor[1] - progress * 0.0F) << 16 | (int)(this.blendColor[2] - progress * 0.0F) << 8 | (int)(this.blendColor[3] - progress * 0.0F);
         }

         if(this.active) {
            // Starts at emittedThisFrame so that new particles use only the budget left after
            // respawns, and stops at 30 live particles.
            for(i = this.emittedThisFrame; i < this.emitCount && this.particles.size() < this.maxParticles; ++i) {
               particle = new MotionState();
               this.particles.addElement(particle);
               this.spawnParticle(particle);
            }
         }

         // The whole emitCount is subtracted even when the cap or a stopped system left part of it
         // unspent.
         this.emitAccumulator = this.emitAccumulator - this.emitCount;
      }
   }

   // Re-emits the particle if this frame's budget allows, otherwise drops it.
   private void spawnParticle(MotionState particle) {
      if(this.emittedThisFrame < this.emitCount && this.active) {
         ++this.emittedThisFrame;
         if(Level.player != null) {
            Vec3 position = particle.position;
            // The offset starts at zero because render adds it to the player's coordinates.
            position.zComponent = 0.0F;
            position.yComponent = 0.0F;
            position.xComponent = 0.0F;
         }

         Vec3 velocity;
         if(Level.player != null) {
            (velocity = particle.velocity).set(-Level.player.rotation[2], -Level.player.rotation[6], -Level.player.rotation[10]);
            velocity.scaleInPlace(this.size);
         } else {
            // With no player, the direction is a point on the unit sphere in spherical
            // coordinates, with y equal to the cosine of the polar angle, scaled to speed 10.
            float azimuth = 6.2831855F * this.random.nextFloat();
            float polar = this.minAngle + this.random.nextFloat() * this.angleRange;
            (velocity = particle.velocity).xComponent = (float)(Math.cos(azimuth) * Math.sin(polar));
            velocity.yComponent = (float)Math.cos(polar);
            velocity.zComponent = (float)(Math.sin(azimuth) * Math.sin(polar));
            velocity.scaleInPlace(this.size);
         }

         particle.lifetime = this.random.nextFloat() * (this.maxLife - this.minLife) + this.minLife;
         particle.age = 0.0F;
         particle.scale = this.startScale;
         // Every particle references the same origin object as its acceleration, so a change to it
         // affects all of them.
         particle.acceleration = this.origin;
      } else {
         this.particles.removeElement(particle);
      }
   }

   public void render() {
      float[] matrix = new float[16];
      // Copying the camera transform keeps its rotation, so each quad faces the camera; only the
      // translation entries are replaced for each particle.
      CameraRig.transform.get(matrix);

      for(int i = 0; i < this.particles.size(); ++i) {
         MotionState particle;
         Vec3 position = (particle = (MotionState)this.particles.elementAt(i)).position;
         matrix[3] = Level.player.posX + position.xComponent;
         matrix[7] = Level.player.posY + position.yComponent;
         matrix[11] = Level.player.posZ + position.zComponent;
         tmpTransform.set(matrix);
         tmpTransform.postScale(particle.scale, particle.scale, particle.scale);
         // The mesh's vertex buffer serves all particles, so its color is set just before each
         // render call.
         this.mesh.getVertexBuffer().setDefaultColor(particle.color);
         Scene.graphics3D.render(this.mesh, tmpTransform);
      }

   }

   public void clear() {
      this.particles.removeAllElements();
   }

   public void release() {
      this.origin = null;
      this.particles = null;
      this.mesh = null;
      this.random = null;
      this.texture = null;
   }
}
