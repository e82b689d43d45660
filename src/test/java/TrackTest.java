import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrackTest {

    static Track ring(float rise, int width) {
        Vec3[] p = new Vec3[60];
        for (int i = 0; i < 60; i++) {
            p[i] = new Vec3(1000 * (float) Math.sin(i * Math.PI / 30), i >= 20 && i < 20 + width ? rise : 0, 1000 * (float) Math.cos(i * Math.PI / 30));
        }
        return new Track(p);
    }

    @Test
    public void splineIsClosedOrthonormalOnePerTenUnits() {
        // 60 spans of 104.7 units give 10 segments each, evenly spaced round the closed loop, with upright orthonormal axes
        Basis[] s = ring(0, 0).segments;
        assertEquals(600, s.length);
        for (int i = 0; i < 600; i++) {
            Basis b = s[i];
            float[] e = {b.axisX.length() - 1, b.axisY.length() - 1, b.axisZ.length() - 1, Vec3.dot(b.axisX, b.axisY), Vec3.dot(b.axisY, b.axisZ), Vec3.dot(b.axisZ, b.axisX)};
            for (int k = 0; k < 6; k++) {
                assertEquals(0, e[k], 2e-3);
            }
            assertTrue(b.axisY.yComponent > 0.8f);
            assertEquals(10.47f, s[(i + 1) % 600].origin.minus(b.origin).length(), 0.05f);
        }
    }

    @Test
    public void loopOnlyWhereSteepRiseMeetsMatchingFall() {
        // a rise of more than twice its run followed by a matching fall becomes a loop (track runs backwards and straight up); a gentler rise or a plateau does not
        float[][] cases = {{300, 1, 1}, {200, 1, 0}, {300, 2, 0}};
        for (int c = 0; c < 3; c++) {
            boolean back = false, steep = false;
            for (Basis b : ring(cases[c][0], (int) cases[c][1]).segments) {
                back |= b.axisZ.xComponent * b.origin.zComponent - b.axisZ.zComponent * b.origin.xComponent < -100;
                steep |= b.axisZ.yComponent > 0.99f;
            }
            assertEquals(cases[c][2] > 0, back);
            assertEquals(cases[c][2] > 0, steep);
        }
    }

    @Test
    public void findSegmentWalksBothWaysWrapsAndGivesUp() {
        // finds the segment whose span holds the point from either side and across the start, sets segmentT, and returns -1 beyond its attempts; positionAt gives the point on the spline
        Track t = ring(0, 0);
        Basis[] s = t.segments;
        Vec3 mid = s[7].origin.plus(s[8].origin).scaled(0.5f);
        int[] from = {7, 50, 580};
        for (int i = 0; i < 3; i++) {
            Actor.segmentT = -1;
            assertEquals(7, t.findSegment(mid, from[i]));
            assertEquals(0.5f, Actor.segmentT, 0.01f);
        }
        assertEquals(599, t.findSegment(s[599].origin.plus(s[0].origin).scaled(0.5f), 3));
        assertEquals(-1, t.findSegment(s[300].origin, 0));
        assertEquals(0, t.positionAt(7, 0.5f, null).minus(mid).length(), 0.1f);
    }
}
