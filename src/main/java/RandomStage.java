/*
 * Runs a three-lap race that starts with one rival and brings in another each time the player
 * begins a new lap, with a random speed level per world. update runs the normal race while hudFlag
 * is false. When a new lap is reached, it places the next rival, sets hudFlag and runs a
 * three-phase camera fly-by, skipping the base update until the camera is back on the player. draw
 * shows a banner for two seconds after each new rival, and points are banked only when the player
 * finishes first.
 */
import java.util.Random;

public final class RandomStage extends Level {

   private int stage = 1;
   private int hits = 0;
   private int phase = 0;
   private int timer;
   private boolean waiting;
   private int waitTime;
   private Random random;

   public RandomStage(int id) {
      super(3);
   }

   public void reset() {
      this.random = new Random();
      if(Game.worldIndex == 0) {
         // nextInt(2) gives 0 or 1, so world 0 gets speed 1 or 2, world 1 gets 3 or 4, and the
         // others get 5 or 6.
         Game.speedLevel = this.random.nextInt(2) + 1;
      } else if(Game.worldIndex == 1) {
         Game.speedLevel = this.random.nextInt(2) + 3;
      } else {
         Game.speedLevel = this.random.nextInt(2) + 5;
      }

      super.reset();
      super.hudFlag = false;
   }

   public void resetRace() {
      super.resetRace();
      super.kartCount = 1;
      this.stage = 1;
      this.hits = 0;
      this.phase = 0;
      super.hudFlag = false;
      this.waiting = false;
      this.waitTime = 0;
      Game.lapCount = 3;
   }

   public void update() {
      if(!super.hudFlag) {
         super.update();
         switch(super.mode) {
         case 0:
            if(player.finishTime < 0 || player.speed > 1.0F) {
               if(player.finishTime < 0) {
                  // Lap number from segments travelled: with 1000 segments, a distance of 1500
                  // gives 1499 / 1000 + 1 = 2.
                  this.hits = (player.distanceTravelled - 1) / track.segments.length + 1;
                  // Past the third lap the value is clamped and the frame ends without adding a
                  // rival.
                  if(this.hits > 3) {
                     this.hits = 3;
                     return;
                  }

                  // A new lap was reached: bring in the next opponent and fly the camera over to it.
                  if(this.hits > this.stage && super.kartCount < rivals.length) {
                     this.waiting = true;
                     super.hudFlag = true;
                     this.stage = this.hits;
                     rivals[super.kartCount].track = track;
                     // In karts, each rival sits one slot above its index in rivals.
                     karts[super.kartCount + 1] = rivals[super.kartCount];
                     rivals[super.kartCount].placeAt(track.segments[10].origin.xComponent, track.segments[10].origin.yComponent, track.segments[10].origin.zComponent, super.currentYawDeg);
                     cameraController.smoothFollow = false;
                     // The direction runs from the new rival to the camera, raised by 0.5 on y,
                     // and the camera keeps its current position.
                     cameraController.setDirection(-rivals[super.kartCount].posX + Scene.camera.matrix[3], -rivals[super.kartCount].posY + Scene.camera.matrix[7] + 0.5F, -rivals[super.kartCount].posZ + Scene.camera.matrix[11]);
                     cameraController.setPosition(Scene.camera.matrix[3], Scene.camera.matrix[7], Scene.camera.matrix[11]);
                     this.phase = 0;
                     cameraController.setDistance(20.0F);
                     // Puts the rival on the player's lap: with 1000 segments and hits 2,
                     // distanceTravelled becomes 1012 and travelled becomes 9990 + 20 = 10010.
                     rivals[super.kartCount].travelled = (track.segments.length - 1) * 10 * (this.hits - 1) + 20;
                     rivals[super.kartCount].distanceTravelled = track.segments.length * (this.hits - 1) + 12;
                     // The rival entered at kartCount 1 gets place 3, and the next one gets place
                     // 4.
                     rivals[super.kartCount].place = super.kartCount + 2;
                     ++super.kartCount;
                  }
               }

               return;
            }

            Game.sound.pauseMidi();
            super.mode = 4;
            // Only first place banks points, using the same per-world totals layout as the other
            // stages (1, 7 or 13 plus the slot).
            if(player.place == 1) {
               super.finished = true;
               if(!Game.quickRace) {
                  int points = super.hudBonusA + super.bonusScore + Game.eventPoints[Game.slot];
                  Game.totalScore += points;
                  SaveData.totals[0] += points;
                  if(Game.worldIndex == 0) {
                     SaveData.totals[1 + Game.slot] += points;
                     return;
                  }

                  if(Game.worldIndex == 1) {
                     SaveData.totals[7 + Game.slot] += points;
                     return;
                  }

                  if(Game.worldIndex == 2) {
                     SaveData.totals[13 + Game.slot] += points;
                  }
               }
            }

            return;
         case 4:
         default:
            return;
         }
      } else {
         this.timer += Scene.frameTime;
         switch(this.phase) {
         case 0:
            rivals[super.kartCount - 1].commit();
            // Phase 0 waits until the camera distance is under 22, then sets a target of 150 to
            // pull back.
            if(cameraController.distance < 22.0F) {
               this.phase = 1;
               cameraController.targetDistance = 150.0F;
            }
            break;
         case 1:
            rivals[super.kartCount - 1].commit();
            // Phase 1 waits until the pull-back passes 140, then sets the distance back to 20 and
            // passes the player's position to setDistanceTo.
            if(cameraController.distance > 140.0F) {
               this.phase = 2;
               cameraController.setDistance(20.0F);
               cameraController.setDistanceTo(player.posX, player.posY, player.posZ);
            }
            break;
         case 2:
            player.commit();
            if(cameraController.distance < 22.0F) {
               this.timer = 0;
               // Clearing hudFlag hands control back to the normal race update on the next frame.
               super.hudFlag = false;
               cameraController.smoothFollow = true;
               cameraController.setPosition(0.0F, 0.0F, 0.0F);
               cameraController.updateCamera(1.0F);
            }
         }

      }
   }

   public void lateUpdate() {
      super.lateUpdate();
      Scene.graphics3D.releaseTarget();
   }

   public void draw() {
      super.draw();
      if(this.waiting) {
         // The banner timer advances in draw, by Scene.frameTime on each drawn frame.
         this.waitTime += Scene.frameTime;
         if(this.waitTime < 2000) {
            Scene.menuText.drawRowAt(42, (Game.screenWidth >> 1) - (Scene.menuText.rowWidth(42) >> 1), (Game.screenHeight >> 2) + 8);
            return;
         }

         this.waiting = false;
         this.waitTime = 0;
      }

   }

   public void release() {
      super.release();
   }
}
