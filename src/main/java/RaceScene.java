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
		Game.difficulty = 3;
	}

	public final void applyDifficulty()
	{
		if(Game.league == 0)
			Game.lapCount = 2;
		else
		if(Game.league == 1)
			Game.lapCount = 4;
		else
			Game.lapCount = 6;
		super.applyDifficulty();
	}

	public final void reset()
	{
		raceStage = 1;
		raceCleared = 0;
		blinkTimer = 0;
		riderCount = 3;
		showStage = false;
		if(Game.league == 0)
			Game.lapCount = 2;
		else
		if(Game.league == 1)
			Game.lapCount = 4;
		else
			Game.lapCount = 6;
		Level.riders = null;
		Level.riders = new TrackRider[riderCount];
		Level.actors[1] = null;
		Level.actors[2] = null;
		Level.actors[3] = null;
		for(int i = 0; i < riderCount; i++)
		{
			Level.riders[i] = new TrackRider(i % 4);
			Level.riders[i].modelGroup = trackModel;
			Level.actors[i + 1] = Level.riders[i];
		}

		super.reset();
		int j = 0;
		if(riderCount > 0)
		{
			for(int k = 0; k < 4; k++)
			{
				if(k == Game.playerBike - 1)
					continue;
				AssetLoader.applyImage((Group)Level.riders[j].group.getChild(0), (new StringBuffer("/bike")).append(k + 1).append(".png").toString(), 1);
				AssetLoader.applyImage((Group)Level.riders[j].group.getChild(1), (new StringBuffer("/rider/")).append(k + 1).append(".png").toString(), 2);
				j++;
			}

		}
		System.gc();
	}

	public final void update()
	{
	    super.update();
		switch(state)
		{
		case 0: // '\0'
		    if (Level.leader.lap >= 0 && Level.leader.distance <= 1.0F)
		    {
		        if ((Level.leader).place == 1)
		        {
		            completed = true;
		            int curScore;
		            if(!Game.practice)
		            {
		                curScore = basePoints + timeBonus + Game.trackBonus[Game.trackIndex];
		                Game.score += curScore;
		                SaveData.totals[0] += curScore;
		                if(Game.league == 0)
		                    SaveData.totals[Game.trackIndex + 1] += curScore;
		                else if(Game.league == 1)
		                    SaveData.totals[Game.trackIndex + 7] += curScore;
		                else if(Game.league == 2)
		                    SaveData.totals[Game.trackIndex + 13] += curScore;
		            }
		        }
		        Game.sound.stop();
		        state = 4;
		       
		    }
		    else
		    {
		        raceCleared = (leader.segment - 1) / trackModel.segments.length + 1;
		        if(raceCleared > 3)
		        {
		            raceCleared = 3;
		            return;
		        }
		        if(raceCleared > raceStage && raceCleared <= 3)
		        {
		            showStage = true;
		            raceStage = raceCleared;
		            if(leader.place > riderCount)
		            {
		                Game.sound.stop();
		                state = 4;
		                return;
		            }
		            int l = 0;
		            for(int k = 0; k < riderCount; k++)
		                if(Level.riders[l].totalDistance - Level.riders[l].travelled > Level.riders[k].totalDistance - Level.riders[k].travelled)
		                    l = k;

		            if(l != riderCount - 1)
		            {
		                Level.riders[l] = Level.riders[riderCount - 1];
		                Level.actors[l + 1] = Level.riders[l];
		            }
		            riderCount--;
		        }
		    }
		
		}
	}

	public final void release()
	{
		super.release();
		Scene.graphics3D.releaseTarget();
	}

	public final void render()
	{
	    super.render();
        switch (this.state) {
        case 0:
            if (this.showStage) {
                this.blinkTimer += Scene.frameTime;
                if (this.blinkTimer < 2000) {
                    Scene.menuText.drawString(43, (Game.screenWidth >> 1)
                            - (Scene.menuText.getStringWidth(43) >> 1),
                            (Game.screenHeight >> 2) + 8);
                    return;
                }
                this.showStage = false;
                this.blinkTimer = 0;
            }
            break;
        }
	}

	public final void finish()
	{
	    super.finish();
	}

	private int raceStage;
	private int raceCleared;
	private int blinkTimer;
	private boolean showStage;
}
