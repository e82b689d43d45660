/*
 * Runs a three-lap race against three track riders in which one rival drops out at each new lap.
 * Each update turns the player's distance into a lap number. When a new lap begins, the rival with
 * the least progress since its start is removed, unless the player is last, which ends the race.
 * Once the player has a finish time and has slowed to speed 1 or less, a first place adds points
 * to the saved totals outside quick races, and mode 4 ends play. draw shows a banner for two
 * seconds after each lap change.
 */
import javax.microedition.m3g.Group;

public final class RaceScene extends Level
{

	public RaceScene(int i)
	{
		super(3);
		raceStage = 1;
		raceCleared = 0;
		blinkTimer = 0;
		showStage = false;
		Game.lapCount = 3;
	}

	/**
	 * Picks the speed level before the base reset runs: world 0 gives 2, world 1 gives 4, and any
	 * other world gives 6.
	 */
	public final void reset()
	{
		if(Game.worldIndex == 0)
			Game.speedLevel = 2;
		else
		if(Game.worldIndex == 1)
			Game.speedLevel = 4;
		else
			Game.speedLevel = 6;
		super.reset();
	}

	public final void resetRace()
	{
		raceStage = 1;
		raceCleared = 0;
		blinkTimer = 0;
		kartCount = 3;
		showStage = false;
		if(Game.worldIndex == 0)
			Game.speedLevel = 2;
		else
		if(Game.worldIndex == 1)
			Game.speedLevel = 4;
		else
			Game.speedLevel = 6;
		Level.rivals = null;
		// Three fresh riders fill karts slots 1 to 3. Each gets skin i % 4 and this scene's track.
		Level.rivals = new TrackRider[kartCount];
		Level.karts[1] = null;
		Level.karts[2] = null;
		Level.karts[3] = null;
		for(int i = 0; i < kartCount; i++)
		{
			Level.rivals[i] = new TrackRider(i % 4);
			Level.rivals[i].track = track;
			Level.karts[i + 1] = Level.rivals[i];
		}

		// The base reset runs only after the new rivals are in karts, so it works on them.
		super.resetRace();
		int j = 0;
		if(kartCount > 0)
		{
			// Gives the rivals, in order, the bike and rider images numbered 1 to 4, skipping the
			// player's bikeIndex. With bikeIndex 2, for example, the rivals get 1, 3 and 4.
			for(int k = 0; k < 4; k++)
			{
				if(k == Game.bikeIndex - 1)
					continue;
				AssetLoader.applyImage((Group)Level.rivals[j].model.getChild(0), (new StringBuffer("/bike")).append(k + 1).append(".png").toString(), 1);
				AssetLoader.applyImage((Group)Level.rivals[j].model.getChild(1), (new StringBuffer("/rider/")).append(k + 1).append(".png").toString(), 2);
				j++;
			}

		}
		System.gc();
	}

	public final void update()
	{
	    super.update();
		switch(mode)
		{
		case 0: // '\0'
		    // Finish means a recorded finish time and a speed of at most 1.
		    if (Level.player.finishTime >= 0 && Level.player.speed <= 1.0F)
		    {
		        if ((Level.player).place == 1)
		        {
		            finished = true;
		            int curScore;
		            if(!Game.quickRace)
		            {
		                // The win score is both HUD bonuses plus the event points of the current
		                // slot. It goes into the running score, totals[0] and one per-world total.
		                curScore = hudBonusB + hudBonusA + Game.eventPoints[Game.slot];
		                Game.totalScore += curScore;
		                SaveData.totals[0] += curScore;
		                if(Game.worldIndex == 0)
		                    SaveData.totals[Game.slot + 1] += curScore;
		                else if(Game.worldIndex == 1)
		                    SaveData.totals[Game.slot + 7] += curScore;
		                else if(Game.worldIndex == 2)
		                    SaveData.totals[Game.slot + 13] += curScore;
		            }
		        }
		        Game.sound.pauseMidi();
		        mode = 4;
		       
		    }
		    else
		    {
		        // Example: with 100 segments, distance 100 gives (99 / 100) + 1 = 1, and distance
		        // 101 gives lap 2.
		        raceCleared = (player.distanceTravelled - 1) / track.segments.length + 1;
		        if(raceCleared > 3)
		        {
		            raceCleared = 3;
		            return;
		        }
		        if(raceCleared > raceStage && raceCleared <= 3)
		        {
		            showStage = true;
		            raceStage = raceCleared;
		            // A place beyond the rival count means the player is last, so the race stops
		            // at this lap change.
		            if(player.place > kartCount)
		            {
		                Game.sound.pauseMidi();
		                mode = 4;
		                return;
		            }
		            int l = 0;
		            // Finds the rival with the smallest travelled minus startOffset. Ties keep the
		            // earlier index.
		            for(int k = 0; k < kartCount; k++)
		                if(Level.rivals[l].travelled - Level.rivals[l].startOffset > Level.rivals[k].travelled - Level.rivals[k].startOffset)
		                    l = k;

		            // The last active rival is moved into the removed one's slot, so only the
		            // first kartCount entries stay active after the decrement. Example: with 3
		            // rivals and rival 0 behind, rivals[0] becomes rivals[2] and kartCount becomes
		            // 2.
		            if(l != kartCount - 1)
		            {
		                Level.rivals[l] = Level.rivals[kartCount - 1];
		                Level.karts[l + 1] = Level.rivals[l];
		            }
		            kartCount--;
		        }
		    }
		
		}
	}

	public final void lateUpdate()
	{
		super.lateUpdate();
		// Runs after the base late update, so its work is done before the Graphics3D target is
		// released.
		Scene.graphics3D.releaseTarget();
	}

	public final void draw()
	{
	    super.draw();
        switch (this.mode) {
        case 0:
            // The banner is centred horizontally on row 43 of the menu text until blinkTimer
            // reaches 2000 ms. After that the flag and timer are cleared for the next lap change.
            if (this.showStage) {
                this.blinkTimer += Scene.frameTime;
                if (this.blinkTimer < 2000) {
                    Scene.menuText.drawRowAt(43, (Game.screenWidth >> 1)
                            - (Scene.menuText.rowWidth(43) >> 1),
                            (Game.screenHeight >> 2) + 8);
                    return;
                }
                this.showStage = false;
                this.blinkTimer = 0;
            }
            break;
        }
	}

	public final void release()
	{
	    super.release();
	}

	private int raceStage;
	private int raceCleared;
	private int blinkTimer;
	private boolean showStage;
}
