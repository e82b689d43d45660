import javax.microedition.lcdui.Image;

public final class BonusPanelStage extends Level {

   private int[] scoreThresholds = new int[]{200, 250, 300};
   private int timer = 0;
   private Image hintImage = null;
   private int elapsed = 0;
   private int animTime = 0;


   public BonusPanelStage(int id) {
      super(0);
   }

   public void enter() {
      if(Game.tier == 0) {
         this.timer = 100000;
         Game.laps = 1;
      } else if(Game.tier == 1) {
         this.timer = 120000;
         Game.laps = 3;
      } else {
         this.timer = 130000;
         Game.laps = 5;
      }

      super.enter();
      Game.difficulty = 1;
      this.elapsed = 0;
      this.animTime = 0;
   }

   public void start() {
      if(Game.tier == 0) {
         this.timer = 100000;
         Game.laps = 1;
      } else if(Game.tier == 1) {
         this.timer = 120000;
         Game.laps = 3;
      } else {
         this.timer = 130000;
         Game.laps = 5;
      }

      super.start();
      rider.mode = 1;
      Game.difficulty = 1;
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
      switch(super.state) {
      case 0:
         if(this.timer < 1000) {
            this.timer = 0;
            super.scored = false;
            Game.audio.pauseMidi();
            super.state = 4;
         }

         if(this.timer < 10000 && rider.countdown <= 0) {
            this.elapsed += Scene.frameTime;
         }

         if(super.airTime > 0) {
            this.animTime += Scene.frameTime;
         } else {
            this.animTime = 0;
         }

         if(rider.countdown >= 0 && rider.finishFraction <= 1.0F) {
            if(this.timer != 0 && super.bonusScore >= this.scoreThresholds[Game.tier]) {
               if(super.bonusScore >= this.scoreThresholds[Game.tier]) {
                  super.scored = true;
                  if(!Game.practice) {
                     int points = super.baseScore + super.bonusScore + Game.bikeBonus[Game.bikeIndex];
                     Game.score += points;
                     SaveData.totals[0] += points;
                     if(Game.tier == 0) {
                        SaveData.totals[1 + Game.bikeIndex] += points;
                     } else if(Game.tier == 1) {
                        SaveData.totals[7 + Game.bikeIndex] += points;
                     } else if(Game.tier == 2) {
                        SaveData.totals[13 + Game.bikeIndex] += points;
                     }
                  }
               }
            } else {
               super.scored = false;
            }

            Game.audio.pauseMidi();
            super.state = 4;
         }

         if(rider.countdown <= 0) {
            this.timer -= Scene.frameTime;
         }
      case 4:
      default:
      }
   }

   public void exit() {
      super.exit();
      Scene.graphics3D.releaseTarget();
   }

   public void render() {
      super.render();
      if(super.state == 0) {
         Scene.graphics.drawImage(panelImage, Game.screenWidth - 70, 18, 0);
         if(this.animTime <= 400) {
            Scene.graphics.drawImage(this.hintImage, Game.screenWidth - 68, 35, 0);
         } else if(this.animTime > 800) {
            this.animTime = 0;
         }

         // Blink the timer once time is running low.
         if(rider.countdown <= 0 && this.elapsed > 500) {
            if(this.elapsed >= 1000) {
               this.elapsed = 0;
            }
         } else {
            drawTimer(font, this.timer, Game.screenWidth, 20);
         }

         Scene.hudText.drawNumber(super.bonusScore, Game.screenWidth - 1, 35);
      }

   }

   public void dispose() {
      this.scoreThresholds = null;
      this.hintImage = null;
      super.dispose();
   }
}
