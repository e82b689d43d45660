// ============================================================
// TrigTable.java - Precomputed arcsin table (1030 entries)
// ============================================================
public final class TrigTable {

    // indexed by sine * 1024, each storing the angle (degrees) whose sine = index/1024
    private static final float[] asinTable = new float[1030];
    static {
        int i = asinTable.length;
        while (i-- > 0) {
            float low = 0.0F;
            float high = 90F;
            float mid = 0.0F;
            // binary search for angle whose sine = i/1024 to within 0.01 degrees
            while (high - low > 0.01D) {
                mid = (high + low) / 2.0F;
                float sine = (float) java.lang.Math.sin(java.lang.Math.toRadians(mid));
                if (sine > (float) i / 1024F) {
                    high = mid;
                } else {
                    low = mid;
                }
            }
            asinTable[i] = mid;
        }
    }

    /**
     * Fast arcsin lookup. Uses the sign of the sine and a phase flag to compute the angle.
     * phase > 0 means positive branch; phase <= 0 means the mirrored branch.
     */
    public static float angle(float sine, float phase) {
        // negative sine: angle = -table(-sine) or table(-sine) - 180
        if (sine < 0.0F) {
            if (sine < -1F) {
                sine = -1F;
            }
            if (phase > 0.0F) {
                float negated = -asinTable[(int) (-sine * 1024F)];
                return negated;
            } else {
                float base = asinTable[(int) (-sine * 1024F)];
                float mirrored = -180F + base;
                return mirrored;
            }
        }
        // positive sine: angle = table(sine) or 180 - table(sine)
        if (sine > 1.0F) {
            sine = 1.0F;
        }
        if (phase > 0.0F) {
            float direct = asinTable[(int) (sine * 1024F)];
            return direct;
        } else {
            float base = asinTable[(int) (sine * 1024F)];
            float mirrored = 180F - base;
            return mirrored;
        }
    }
}
