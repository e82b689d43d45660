import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrigTableTest {

    @Test
    public void angleIsHeadingOfXZAndClamps() {
        // angle(x, z) of a unit direction is its heading atan2(x, z) in all four quadrants; |x| beyond 1 clamps to +-90
        for (int d = -170; d < 180; d += 20) {
            double r = Math.toRadians(d);
            assertEquals(d, TrigTable.angle((float) Math.sin(r), (float) Math.cos(r)), 0.2);
        }
        assertEquals(90, TrigTable.angle(2, 1), 0.1);
        assertEquals(-90, TrigTable.angle(-2, -1), 0.1);
    }
}
