/*
 * Runs a checkpoint stage on top of Level, with three checkpoints per world at fixed track segment
 * indices, each with its own time allowance and each drawn as a 3D marker. update counts whole
 * seconds alongside a shrinking millisecond limit while the player races. It records the seconds
 * taken at each checkpoint, arms the next checkpoint, and ends the stage in mode 4 on a timeout or
 * when the finished player stops. lateUpdate renders the markers up to the current checkpoint, and
 * draw overlays the hint and the countdown. resetRace resets the index, flags and hint image,
 * which reset leaves alone.
 */
import javax.microedition.lcdui.Image;

public final class CheckpointStage extends Level {

   /**
    * Segment indices into track.segments; they are also compared with player.distanceTravelled to
    * detect passing.
    */
   private int[] checkpointX;
   /**
    * Allowance for each checkpoint in seconds; limit holds the current one in milliseconds.
    */
   private int[] checkpointTimes;
   private SceneNode[] checkpoints;
   private int[] collected;
   private int index = 0;
   private int limit;
   private float timeAccum;
   private float msAccum;
   private boolean failed;
   private boolean showHint;
   private int hintTimer = 0;
   private Image hintImage = null;


   public CheckpointStage(int id) {
      super(0);
      Game.lapCount = 1;
      this.hintTimer = 0;
   }

   public void reset() {
      if(Game.worldIndex == 0) {
         Game.speedLevel = 2;
         // resetRace assigns its own arrays, whose last entry for worlds 0 and 1 is five segments
         // lower (1387 and 917). The markers built here use these values.
         this.checkpointX = new int[]{347, 920, 1392};
         this.checkpointTimes = new int[]{33, 65, 38};
      } else if(Game.worldIndex == 1) {
         Game.speedLevel = 4;
         this.checkpointX = new int[]{259, 642, 922};
         this.checkpointTimes = new int[]{27, 41, 30};
      } else {
         Game.speedLevel = 6;
         this.checkpointX = new int[]{590, 970, 1205};
         this.checkpointTimes = new int[]{59, 43, 30};
      }

      this.hintTimer = 0;
      super.reset();
      this.checkpoints = new SceneNode[3];
      this.collected = new int[3];

      for(int i = 0; i < this.checkpoints.length; ++i) {
         this.checkpoints[i] = new SceneNode(AssetLoader.loadModel("/checkPoint.m3g"));
         this.checkpoints[i].setPosition(track.segments[this.checkpointX[i]].origin.xComponent, track.segments[this.checkpointX[i]].origin.yComponent, track.segments[this.checkpointX[i]].origin.zComponent);
         // Entries 0, 4 and 8 form the first column of the row-major matrix, so the marker's local
         // X axis is laid along the segment's Z axis.
         this.checkpoints[i].matrix[0] = track.segments[this.checkpointX[i]].axisZ.xComponent;
         this.checkpoints[i].matrix[4] = track.segments[this.checkpointX[i]].axisZ.yComponent;
         this.checkpoints[i].matrix[8] = track.segments[this.checkpointX[i]].axisZ.zComponent;
      }

      this.limit = this.checkpointTimes[this.index] * 1000;
      this.timeAccum = 0.0F;
      this.msAccum = 0.0F;
   }

   public void update() {
      super.update();
      switch(super.mode) {
      case 0:
         if(this.limit < 10000) {
            this.hintTimer += Scene.frameTime;
         }

         // timeAccum counts whole seconds while limit holds the remaining milliseconds. With a 33
         // s allowance, after 32 s have been counted this trips once fewer than 32 ms remain.
         if(this.timeAccum > (float)this.limit) {
            this.failed = true;
            super.finished = false;
            Game.sound.pauseMidi();
            super.mode = 4;
         } else if(this.failed) {
            super.finished = false;
            Game.sound.pauseMidi();
            super.mode = 4;
         }

         // The player has finished and slowed to a crawl. The result is success unless a timeout
         // was flagged, and either way the stage ends.
         if(player.finishTime >= 0 && player.speed <= 1.0F) {
            if(this.timeAccum > (float)this.limit) {
               this.failed = true;
               super.finished = false;
               Game.sound.pauseMidi();
               super.mode = 4;
            } else if(this.failed) {
               super.finished = false;
               Game.sound.pauseMidi();
               super.mode = 4;
            } else {
               super.finished = true;
               if(!Game.quickRace) {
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

            Game.sound.pauseMidi();
            super.mode = 4;
            return;
         }

         // msAccum collects frame milliseconds and turns each full 1000 into one second of
         // timeAccum, keeping the remainder. For example, 980 plus a 50 ms frame gives one second
         // with 30 left over.
         if(!super.awaitingRespawn && player.finishTime < 0) {
            this.msAccum += (float)Scene.frameTime;
            if(this.msAccum >= 1000.0F) {
               ++this.timeAccum;
               this.msAccum -= 1000.0F;
            }
         }

         // The hint window runs from 20 segments before the checkpoint to 22 after it, which is
         // wider than the 2-before to 12-after window that counts as passing.
         if(player.finishTime < 0 && player.distanceTravelled < this.checkpointX[this.index] + 22 && player.distanceTravelled > this.checkpointX[this.index] - 20) {
            this.showHint = true;
         }

         // Passing the current checkpoint: record its time and arm the next one.
         if(this.checkpointX.length > this.index && player.distanceTravelled < this.checkpointX[this.index] + 12 && player.distanceTravelled > this.checkpointX[this.index] - 2) {
            if(this.timeAccum > (float)this.limit) {
               this.failed = true;
            }

            // At the last checkpoint the index does not advance, so while the player stays in its
            // window the time is rewritten and the accumulators zeroed every frame.
            this.collected[this.index] = (int)this.timeAccum;
            this.timeAccum = 0.0F;
            this.msAccum = 0.0F;
            if(this.index < this.collected.length - 1) {
               ++this.index;
               // The new allowance replaces whatever was left of the previous one, so unused time
               // does not carry over.
               this.limit = this.checkpointTimes[this.index] * 1000;
               this.hintTimer = 0;
            }
         }

         if(!super.awaitingRespawn && player.finishTime < 0) {
            // limit counts down in frame time and pauses during awaitingRespawn, like the seconds
            // counter above.
            this.limit -= Scene.frameTime;
         }
      case 1:
      case 2:
      case 3:
      default:
      }
   }

   public void draw() {
      if(super.mode == 0 && this.showHint) {
         // Drawn before super.draw, so the base HUD paints over it. showHint is cleared here, so
         // the image appears only on frames where update found the player near a checkpoint.
         Scene.graphics.drawImage(this.hintImage, (Game.screenWidth >> 1) - (this.hintImage.getWidth() >> 1), Game.screenHeight >> 2, 0);
         this.showHint = false;
      }

      super.draw();
      if(super.mode == 0) {
         Scene.graphics.drawImage(watchImage, Game.screenWidth - 70, 19, 0);
         // Under ten seconds hintTimer advances, so the countdown shows for 500 ms and then hides
         // for the next 500 of each cycle.
         if(this.hintTimer <= 500) {
            drawTime(timeFont, this.limit, Game.screenWidth, 21);
            return;
         }

         if(this.hintTimer >= 1000) {
            this.hintTimer = 0;
         }
      }

   }

   public void lateUpdate() {
      super.lateUpdate();

      // Renders every passed checkpoint plus the current one before the 3D target is released.
      for(int i = 0; i <= this.index; ++i) {
         this.checkpoints[i].render();
      }

      Scene.graphics3D.releaseTarget();
   }

   public void resetRace() {
      if(Game.worldIndex == 0) {
         Game.speedLevel = 2;
         this.checkpointX = new int[]{347, 920, 1387};
         this.checkpointTimes = new int[]{33, 65, 38};
      } else if(Game.worldIndex == 1) {
         Game.speedLevel = 4;
         this.checkpointX = new int[]{259, 642, 917};
         this.checkpointTimes = new int[]{27, 41, 30};
      } else {
         Game.speedLevel = 6;
         this.checkpointX = new int[]{590, 970, 1205};
         this.checkpointTimes = new int[]{59, 43, 30};
      }

      super.resetRace();

      try {
         this.hintImage = Image.createImage("/7s_ckpt.png");
      } catch (Exception e) {
         ;
      }

      player.place = 1;
      this.index = 0;
      this.limit = this.checkpointTimes[this.index] * 1000;
      this.failed = false;
      this.timeAccum = 0.0F;
      this.msAccum = 0.0F;
      this.hintTimer = 0;
      this.showHint = false;
   }

   public void release() {
      super.release();
      this.checkpoints = null;
      this.checkpointX = null;
      this.checkpointTimes = null;
      this.collected = null;
      this.hintImage = null;
   }
}
