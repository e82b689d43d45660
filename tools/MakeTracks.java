import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Writes the track files src/main/resources/1.sp .. 6.sp that AssetLoader.loadTrack reads: a short
 * holding the number of floats, then the x, y, z floats of the control points of a closed loop
 * (Track makes (int) (distance / 10) segments between neighbours: 1015, 1413, 1162, 940, 1216 and 1234,
 * more than any segment index Level and CheckpointStage name). Tracks 1, 3 and 6 run through the star
 * positions of StarLevel; y lifts a few points into rises. On the stunt tracks (1, 3 and 5) the rises
 * become ramps: see ramps.
 * Run from the repository root: java tools/MakeTracks.java
 */
public class MakeTracks {
    static final int[][] POINTS = {
        { // track 1
            -396, 0, -938, -526, 0, -938, -709, 12, -939, -774, 22, -939, -821, 4, -939, -983, 15, -939,
            -1031, 0, -939, -1123, 0, -939, -1431, 0, -822, -1453, 0, -648, -1387, 0, -497, -1197, 0, -339,
            -1035, 0, -190, -873, 13, -375, -788, 25, -387, -734, 5, -392, -574, 21, -406, -533, 7, -409,
            -347, 7, -428, 0, 0, -311, 111, 0, -32, -117, 0, 212, -357, 0, 128, -556, 0, 109, -578, 0, 312,
            -424, 22, 499, -371, 25, 560, -333, 10, 595, -259, 16, 688, -219, 0, 729, -125, 0, 836, 72, 0, 933,
            199, 0, 772, 232, 0, 607, 381, 0, 439, 595, 0, 377, 723, 0, 352, 807, 0, 426, 964, 0, 453, 1107, 0, 603,
            1231, 0, 776, 1409, 0, 804, 1466, 0, 597, 1373, 10, 381, 1363, 24, 314, 1342, 0, 259, 1307, 12, 138,
            1271, 0, -17, 1213, 16, -239, 1190, 25, -319, 1175, 7, -367, 1142, 0, -455, 1056, 0, -727, 842, 0, -898,
            627, 0, -935, 290, 0, -936, -50, 0, -937 },
        { // track 2
            -7, 0, -1864, 441, 0, -1802, 644, 0, -1650, 768, 0, -1492, 887, 0, -1406, 1063, 0, -1418, 1302, 0, -1489,
            1547, 0, -1539, 1720, 0, -1501, 1766, 18, -1361, 1748, 0, -1304, 1705, 0, -1162, 1618, 0, -969,
            1603, 0, -827, 1709, 0, -730, 1904, 0, -630, 2092, 0, -465, 2169, 0, -103, 2092, 0, 259, 1904, 0, 424,
            1709, 0, 524, 1603, 0, 621, 1618, 0, 763, 1705, 20, 956, 1723, 0, 1013, 1766, 0, 1155, 1720, 0, 1295,
            1547, 0, 1333, 1302, 0, 1283, 1063, 0, 1212, 887, 0, 1200, 768, 0, 1286, 644, 0, 1444, 441, 0, 1596,
            -7, 0, 1658, -455, 0, 1596, -658, 0, 1444, -782, 0, 1286, -901, 0, 1200, -1077, 16, 1212, -1135, 0, 1229,
            -1316, 0, 1283, -1561, 0, 1333, -1734, 0, 1295, -1780, 0, 1155, -1719, 0, 956, -1632, 0, 763,
            -1617, 0, 621, -1723, 0, 524, -1918, 0, 424, -2106, 0, 259, -2183, 0, -103, -2106, 0, -465,
            -1918, 0, -630, -1723, 22, -730, -1679, 0, -771, -1617, 0, -827, -1632, 0, -969, -1719, 0, -1162,
            -1780, 0, -1361, -1734, 0, -1501, -1561, 0, -1539, -1316, 0, -1489, -1077, 0, -1418, -901, 0, -1406,
            -782, 0, -1492, -658, 0, -1650, -455, 0, -1802 },
        { // track 3
            -536, 0, -1566, -725, 0, -1566, -976, 0, -1566, -1161, 25, -1572, -1236, 0, -1576, -1483, 0, -1453,
            -1486, 0, -1172, -1346, 0, -1057, -1207, 5, -990, -1102, 22, -946, -958, 10, -876, -843, 0, -807,
            -688, 7, -749, -639, 7, -736, -554, 23, -688, -456, 0, -632, -350, 0, -538, -289, 0, -405, -363, 0, -307,
            -382, 6, -172, -437, 18, -78, -531, 4, 116, -602, 0, 263, -661, 7, 367, -737, 25, 502, -794, 0, 618,
            -867, 19, 810, -940, 0, 915, -946, 0, 1077, -946, 0, 1220, -880, 0, 1371, -738, 0, 1481, -507, 0, 1533,
            -430, 4, 1533, -355, 20, 1533, -272, 7, 1533, -112, 4, 1533, 10, 16, 1533, 60, 0, 1535, 251, 0, 1491,
            433, 0, 1369, 519, 0, 1112, 490, 7, 974, 490, 25, 870, 474, 0, 803, 473, 7, 683, 471, 0, 498,
            587, 0, 299, 790, 0, 229, 941, 12, 229, 1052, 25, 232, 1334, 0, 231, 1547, 0, -32, 1257, 0, -301,
            975, 25, -272, 876, 0, -267, 587, 0, -314, 471, 0, -545, 481, 9, -741, 491, 25, -844, 491, 0, -971,
            491, 6, -1131, 462, 0, -1434, 145, 0, -1584 },
        { // track 4
            1328, 0, -100, 1276, 0, -389, 1140, 0, -568, 977, 0, -691, 840, 0, -794, 753, 0, -914, 696, 0, -1068,
            624, 16, -1241, 584, 0, -1286, 494, 0, -1388, 290, 0, -1464, 30, 0, -1452, -300, 0, -1370,
            -586, 0, -1268, -773, 0, -1194, -958, 0, -1167, -1168, 0, -1172, -1393, 0, -1162, -1590, 0, -1097,
            -1712, 22, -959, -1721, 0, -900, -1740, 0, -767, -1695, 0, -554, -1632, 0, -345, -1603, 0, -100,
            -1632, 0, 145, -1695, 0, 354, -1740, 0, 567, -1712, 0, 759, -1590, 0, 897, -1393, 0, 962, -1168, 0, 972,
            -958, 18, 967, -899, 0, 976, -773, 0, 994, -586, 0, 1068, -300, 0, 1170, 30, 0, 1252, 290, 0, 1264,
            494, 0, 1188, 624, 0, 1041, 696, 0, 868, 753, 0, 714, 840, 0, 594, 977, 0, 491, 1140, 0, 368,
            1276, 0, 189 },
        { // track 5
            -1877, 0, 733, -1944, 0, 536, -1899, 0, 321, -1804, 20, 123, -1739, 0, -49, -1753, 0, -212,
            -1836, 20, -392, -1923, 0, -598, -1935, 0, -811, -1826, 0, -994, -1606, 20, -1115, -1547, 0, -1128,
            -1333, 20, -1174, -1074, 0, -1206, -867, 20, -1261, -701, 0, -1372, -535, 20, -1529, -333, 0, -1682,
            -87, 0, -1769, 172, 0, -1750, 406, 0, -1635, 593, 20, -1474, 754, 0, -1329, 930, 20, -1238, 1156, 0, -1195,
            1426, 16, -1159, 1484, 0, -1142, 1689, 0, -1082, 1877, 0, -939, 1944, 0, -742, 1899, 0, -527,
            1804, 20, -329, 1739, 0, -157, 1753, 0, 6, 1836, 20, 186, 1923, 0, 392, 1935, 0, 605, 1826, 0, 788,
            1606, 20, 909, 1333, 0, 968, 1074, 22, 1000, 1016, 0, 1015, 867, 0, 1055, 701, 20, 1166, 535, 0, 1323,
            333, 20, 1476, 87, 0, 1563, -172, 0, 1544, -406, 0, 1429, -593, 20, 1268, -754, 18, 1123, -807, 0, 1095,
            -930, 0, 1032, -1156, 20, 989, -1426, 0, 953, -1689, 0, 876 },
        { // track 6
            -380, 0, -765, -197, 0, -780, -6, 0, -775, 394, 0, -757, 760, 0, -680, 548, 0, -397, 397, 13, -277,
            331, 17, -220, 145, 12, -72, -2, 3, 26, -86, 16, 90, -269, 0, 259, -14, 0, 667, 315, 25, 446,
            454, 6, 303, 678, 18, 141, 824, 0, 22, 1011, 3, -136, 1224, 0, -160, 1355, 0, 70, 1358, 14, 216,
            1357, 9, 364, 1363, 19, 467, 1375, 0, 583, 1375, 17, 780, 1157, 0, 1015, 868, 8, 1015, 741, 22, 1015,
            492, 16, 1015, 207, 8, 1015, 82, 25, 1015, -165, 0, 1008, -419, 0, 899, -555, 0, 702, -618, 0, 502,
            -636, 18, 360, -678, 7, 161, -692, 15, -37, -866, 0, -245, -1144, 0, -93, -1135, 16, 155, -1134, 5, 409,
            -1128, 0, 595, -1270, 0, 760, -1410, 0, 595, -1383, 25, 353, -1444, 8, 60, -1425, 25, -49,
            -1411, 0, -220, -1411, 6, -392, -1411, 10, -505, -1500, 0, -720, -1324, 0, -774, -987, 12, -774,
            -880, 25, -774 },
    };

    static final float RAMP_HEIGHT = 65, RAMP_LENGTH = 120, RISE = 3, STEP = 40.5f, LIP = 10.5f;

    /**
     * Each lifted point on a straight stretch becomes the lip of a ramp RISE times as high as the
     * lift (about as high as the stars above it), at most RAMP_HEIGHT: the ground climbs to it over
     * RAMP_LENGTH * height / RAMP_HEIGHT (less beside a flat point, which stays low) and falls back
     * twice as steeply after it. Points on the track's curve every STEP units of chord (just over a
     * multiple of 10, so that the segment count holds), and one LIP after the lip, carry the shape.
     * At full speed a ramp launches the rider; a hop on its rise adds the climb to the jump.
     */
    static float[] ramps(int[] p) {
        int n = p.length / 3;
        float[] reach = new float[n];   // 0 where the point is no ramp top
        for (int i = 0; i < n; i++) {
            int h = (i + n - 1) % n, j = (i + 1) % n;
            float before = chord(p, h, i), after = chord(p, i, j);
            float turn = (p[3 * i] - p[3 * h]) * (p[3 * j] - p[3 * i]) + (p[3 * i + 2] - p[3 * h + 2]) * (p[3 * j + 2] - p[3 * i + 2]);
            if (p[3 * i + 1] > 0 && turn > 0.94f * before * after) {
                reach[i] = Math.min(Math.min(RAMP_LENGTH, RISE * p[3 * i + 1] * RAMP_LENGTH / RAMP_HEIGHT), Math.min(p[3 * h + 1] == 0 ? 0.8f * before : RAMP_LENGTH, p[3 * j + 1] == 0 ? 0.8f * after : RAMP_LENGTH));
            }
        }
        ArrayList<Float> out = new ArrayList<Float>();
        for (int i = 0; i < n; i++) {
            int h = (i + n - 1) % n, j = (i + 1) % n, k = (i + 2) % n;
            float d = chord(p, i, j);
            float[] last = {p[3 * i], reach[i] > 0 ? hill(reach[i], 0) : Math.max(hill(reach[h], 2 * chord(p, h, i)), hill(reach[j], d)), p[3 * i + 2]};
            for (float v : last) out.add(v);
            int start = out.size();
            for (int m = 1; m < 400 && (reach[i] > 0 || reach[j] > 0); m++) {
                float t = m / 400f;
                float[] q = {spline(p, h, i, j, k, 0, t), Math.max(hill(reach[i], 2 * t * d), hill(reach[j], (1 - t) * d)), spline(p, h, i, j, k, 2, t)};
                float dx = q[0] - last[0], dy = q[1] - last[1], dz = q[2] - last[2];
                float step = out.size() == start && reach[i] > 0 ? LIP : STEP;
                if (dx * dx + dy * dy + dz * dz >= step * step && (1 - t) * d >= STEP && (t * d < RAMP_LENGTH + STEP || (1 - t) * d < RAMP_LENGTH + STEP)) {
                    for (float v : q) out.add(v);
                    last = q;
                }
            }
        }
        float[] r = new float[out.size()];
        for (int i = 0; i < r.length; i++) r[i] = out.get(i);
        return r;
    }

    static float chord(int[] p, int a, int b) {
        return (float) Math.hypot(p[3 * b] - p[3 * a], p[3 * b + 2] - p[3 * a + 2]);
    }

    static float hill(float reach, float distance) {
        return reach > 0 ? RAMP_HEIGHT / RAMP_LENGTH * Math.max(0, reach - distance) : 0;
    }

    // Coordinate c of Vec3.catmullRom through points h, i, j, k at t.
    static float spline(int[] p, int h, int i, int j, int k, int c, float t) {
        float v0 = p[3 * h + c], v1 = p[3 * i + c], v2 = p[3 * j + c], v3 = p[3 * k + c];
        return 0.5f * (2 * v1 + (v2 - v0) * t + (2 * v0 - 5 * v1 + 4 * v2 - v3) * t * t + (-v0 + 3 * v1 - 3 * v2 + v3) * t * t * t);
    }

    public static void main(String[] args) throws Exception {
        for (int t = 0; t < POINTS.length; t++) {
            float[] p = new float[POINTS[t].length];
            for (int i = 0; i < p.length; i++) p[i] = POINTS[t][i];
            if (t % 2 == 0) p = ramps(POINTS[t]);
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream("src/main/resources/" + (t + 1) + ".sp"))) {
                out.writeShort(p.length);
                for (float v : p) out.writeFloat(v);
            }
        }
    }
}
