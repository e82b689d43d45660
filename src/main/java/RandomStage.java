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

   public void enter() {
      this.random = new Random();
      if(Game.tier == 0) {
         Game.laps = this.random.nextInt(2) + 1;
      } else if(Game.tier == 1) {
         Game.laps = this.random.nextInt(2) + 3;
      } else {
         Game.laps = this.random.nextInt(2) + 5;
      }

      super.enter();
      super.cameraMoving = false;
   }

   public void start() {
      super.start();
      super.nextActor = 1;
      this.stage = 1;
      this.hits = 0;
      this.phase = 0;
      super.cameraMoving = false;
      this.waiting = false;
      this.waitTime = 0;
      Game.difficulty = 3;
   }

   public void update() {
      if(!super.cameraMoving) {
         super.update();
         switch(super.state) {
         case 0:
            if(rider.countdown < 0 || rider.finishFraction > 1.0F) {
               if(rider.countdown < 0) {
                  this.hits = (rider.trackPos - 1) / track.segments.length + 1;
                  if(this.hits > 3) {
                     this.hits = 3;
                     return;
                  }

                  // A new lap was reached: bring in the next opponent and fly the camera over to it.
                  if(this.hits > this.stage && super.nextActor < actors.length) {
                     this.waiting = true;
                     super.cameraMoving = true;
                     this.stage = this.hits;
                     actors[super.nextActor].track = track;
                     actorSlots[super.nextActor + 1] = actors[super.nextActor];
                     actors[super.nextActor].placeAt(track.segments[10].position.xComponent, track.segments[10].position.yComponent, track.segments[10].position.zComponent, super.model);
                     camera.smoothFollow = false;
                     camera.setDirection(-actors[super.nextActor].posX + Scene.cameraNode.matrix[3], -actors[super.nextActor].posY + Scene.cameraNode.matrix[7] + 0.5F, -actors[super.nextActor].posZ + Scene.cameraNode.matrix[11]);
                     camera.setPosition(Scene.cameraNode.matrix[3], Scene.cameraNode.matrix[7], Scene.cameraNode.matrix[11]);
                     this.phase = 0;
                     camera.setDistance(20.0F);
                     actors[super.nextActor].delay = (track.segments.length - 1) * 10 * (this.hits - 1) + 20;
                     actors[super.nextActor].trackPos = track.segments.length * (this.hits - 1) + 12;
                     actors[super.nextActor].mode = super.nextActor + 2;
                     ++super.nextActor;
                  }
               }

               return;
            }

            Game.audio.pauseMidi();
            super.state = 4;
            if(rider.mode == 1) {
               super.scored = true;
               if(!Game.practice) {
                  int points = super.baseScore + super.bonusScore + Game.bikeBonus[Game.bikeIndex];
                  Game.score += points;
                  SaveData.totals[0] += points;
                  if(Game.tier == 0) {
                     SaveData.totals[1 + Game.bikeIndex] += points;
                     return;
                  }

                  if(Game.tier == 1) {
                     SaveData.totals[7 + Game.bikeIndex] += points;
                     return;
                  }

                  if(Game.tier == 2) {
                     SaveData.totals[13 + Game.bikeIndex] += points;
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
            actors[super.nextActor - 1].advance();
            if(camera.distance < 22.0F) {
               this.phase = 1;
               camera.targetDistance = 150.0F;
            }
            break;
         case 1:
            actors[super.nextActor - 1].advance();
            if(camera.distance > 140.0F) {
               this.phase = 2;
               camera.setDistance(20.0F);
               camera.setDistanceTo(rider.posX, rider.posY, rider.posZ);
            }
            break;
         case 2:
            rider.advance();
            if(camera.distance < 22.0F) {
               this.timer = 0;
               super.cameraMoving = false;
               camera.smoothFollow = true;
               camera.setPosition(0.0F, 0.0F, 0.0F);
               camera.updateCamera(1.0F);
            }
         }

      }
   }

   public void exit() {
      super.exit();
      Scene.graphics3D.releaseTarget();
   }

   public void render() {
      super.render();
      if(this.waiting) {
         this.waitTime += Scene.frameTime;
         if(this.waitTime < 2000) {
            Scene.menuText.drawString(42, (Game.screenWidth >> 1) - (Scene.menuText.stringWidth(42) >> 1), (Game.screenHeight >> 2) + 8);
            return;
         }

         this.waiting = false;
         this.waitTime = 0;
      }

   }

   public void dispose() {
      super.dispose();
   }
}
