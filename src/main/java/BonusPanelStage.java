/*
 * Runs a timed bonus stage on top of Level, with a countdown of 100, 120 or 130 seconds and a
 * score target of 200, 250 or 300 depending on the world. update lowers the countdown each frame
 * until the player finishes. It ends the stage in mode 4 when time runs out or when the finished
 * player comes to rest, and it banks points into Game and SaveData only if the target was met with
 * time left. draw overlays the watch, a blinking hint image, the countdown and the bonus score.
 */
import javax.microedition.lcdui.Image;

public final class BonusPanelStage extends Level {

   /**
    * Indexed by Game.worldIndex, so only worlds 0 to 2 have a target.
    */
   private int[] scoreThresholds = new int[]{200, 250, 300};
   private int timer = 0;
   private Image hintImage = null;
   private int elapsed = 0;
   private int animTime = 0;


   public BonusPanelStage(int id) {
      super(0);
   }

   public void reset() {
      // Timer values are in milliseconds. resetRace repeats the same table and also loads the hint
      // image and sets place 1.
      if(Game.worldIndex == 0) {
         this.timer = 100000;
         Game.speedLevel = 1;
      } else if(Game.worldIndex == 1) {
         this.timer = 120000;
         Game.speedLevel = 3;
      } else {
         this.timer = 130000;
         Game.speedLevel = 5;
      }

      super.reset();
      Game.lapCount = 1;
      this.elapsed = 0;
      this.animTime = 0;
   }

   public void resetRace() {
      if(Game.worldIndex == 0) {
         this.timer = 100000;
         Game.speedLevel = 1;
      } else if(Game.worldIndex == 1) {
         this.timer = 120000;
         Game.speedLevel = 3;
      } else {
         this.timer = 130000;
         Game.speedLevel = 5;
      }

      super.resetRace();
      player.place = 1;
      Game.lapCount = 1;
      this.elapsed = 0;
      this.animTime = 0;

      try {
         this.hintImage = Image.createImage("/7s_StuntImg.png");
      } catch (Exception e) {
         ;
      }

   }

   public void update() {
      super.update();
      switch(super.mode) {
      case 0:
         // Below one second the countdown is zeroed, so in the same frame the success test below
         // sees timer == 0 and awards nothing.
         if(this.timer < 1000) {
            this.timer = 0;
            super.finished = false;
            Game.sound.pauseMidi();
            super.mode = 4;
         }

         // In the last ten seconds, elapsed drives the countdown blink in draw.
         if(this.timer < 10000 && player.finishTime <= 0) {
            this.elapsed += Scene.frameTime;
         }

         if(super.bonusHeight2 > 0) {
            this.animTime += Scene.frameTime;
         } else {
            this.animTime = 0;
         }

         if(player.finishTime >= 0 && player.speed <= 1.0F) {
            if(this.timer != 0 && super.bonusScore >= this.scoreThresholds[Game.worldIndex]) {
               if(super.bonusScore >= this.scoreThresholds[Game.worldIndex]) {
                  super.finished = true;
                  if(!Game.quickRace) {
                     // Worked example: in world 1 with slot 2, the points go to totals[0] and
                     // totals[9]; the per-slot entries of worlds 0, 1 and 2 start at 1, 7 and 13.
                     int points = super.hudBonusA + super.bonusScore + Game.eventPoints[Game.slot];
                     Game.totalScore += points;
                     SaveData.totals[0] += points;
                     if(Game.worldIndex == 0) {
                        SaveData.totals[1 + Game.slot] += points;
                     } else if(Game.worldIndex == 1) {
                        SaveData.totals[7 + Game.slot] += points;
                     } else if(Game.worldIndex == 2) {
                        SaveData.totals[13 + Game.slot] += points;
                     }
                  }
               }
            } else {
               super.finished = false;
            }

            Game.sound.pauseMidi();
            super.mode = 4;
         }

         // The countdown stops as soon as finishTime turns positive.
         if(player.finishTime <= 0) {
            this.timer -= Scene.frameTime;
         }
      case 4:
      default:
      }
   }

   public void lateUpdate() {
      super.lateUpdate();
      Scene.graphics3D.releaseTarget();
   }

   public void draw() {
      super.draw();
      if(super.mode == 0) {
         Scene.graphics.drawImage(watchImage, Game.screenWidth - 70, 18, 0);
         // While bonusHeight2 is positive, animTime climbs, so the hint shows for 400 ms, hides
         // until 800 ms and then restarts. Otherwise update holds animTime at 0 and the hint stays
         // visible.
         if(this.animTime <= 400) {
            Scene.graphics.drawImage(this.hintImage, Game.screenWidth - 68, 35, 0);
         } else if(this.animTime > 800) {
            this.animTime = 0;
         }

         // Blink the timer once time is running low.
         if(player.finishTime <= 0 && this.elapsed > 500) {
            // The countdown text is skipped from 500 to 1000 ms of each elapsed cycle, and then
            // the cycle restarts at 0.
            if(this.elapsed >= 1000) {
               this.elapsed = 0;
            }
         } else {
            drawTime(timeFont, this.timer, Game.screenWidth, 20);
         }

         Scene.hudText.drawIntRightAligned(super.bonusScore, Game.screenWidth - 1, 35);
      }

   }

   public void release() {
      this.scoreThresholds = null;
      this.hintImage = null;
      super.release();
   }
}
