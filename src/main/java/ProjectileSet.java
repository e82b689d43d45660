/**
 * Moves a row of count items sideways across the screen, using static parallel arrays that must
 * hold at least count entries. launch places every item at one edge with its own speed, and
 * advance moves them once per call. active goes false when the last item stops at the far edge.
 */
public final class ProjectileSet {
    static int []xPositions; 
    static int []yPositions;
    static int []xLimits; 
    static int []speeds;
    static boolean active;
    static int count = 0;
    static int []buffer = new int[5];

    public static void launch(int direction) {
    	int i;
        active = true;
        
        switch (direction) {
        case -1:
        	  for (i = 0; i < count; i++) {
                 if (MenuScreen.nextState == 1)
                     yPositions[i] = Game.screenHeight - 60 - (count - i) * 15;
                 else
                     yPositions[i] = Game.screenHeight - 30 - (count - i) * 15;

                 xPositions[i] = Game.screenWidth; 
                 xLimits[i] = 0; 
                 // Lower indices are faster: with count 3, index 0 gets -8 and index 2 gets -6;
                 // rows stack 15 pixels apart, with index 0 highest.
                 speeds[i] = -5 + direction * (count - i);
             }
        	break;
        case 1:
        	 for (i = 0; i < count; i++) {
                 if (MenuScreen.menuState == 1) 
                     yPositions[i] = Game.screenHeight - 60 - (count - i) * 15; 
                 else 
                    yPositions[i] = Game.screenHeight - 30 - (count - i) * 15;
                 
                 xPositions[i] = 20; 
                 xLimits[i] = Game.screenWidth; 
                 speeds[i] = 5 + direction * (count - i); 
             }
        	 break;
        }

    }

    public static void advance() {
    	int i;
        for (i = 0; i < count; i++) {
            xPositions[i] += speeds[i] * 5;
            
            if (speeds[i] > 0) {
                if (xPositions[i] > xLimits[i]) {
                	xPositions[i] = xLimits[i]; 
                    speeds[i] = 0; 
                    
                    if (i == count - 1) 
                    	active = false; 
                }
            	
            } else {
                // Speed not positive: on passing the limit, turn around towards x = 20
                if (xPositions[i] < xLimits[i]) {
                	// Items sent left come back: from x 0 at speed 1 they move 5 per call to 5,
                	// 10, 15, 20, 25, then clamp to 20 and stop.
                	xPositions[i] = xLimits[i]; 
                    speeds[i] = 1; 
                    xLimits[i] = 20; 
                }
                
            }
        }
    }
}
