/*
 * Builds the graph on every call: the start centre is node 0, the goal centre is node 1, and each
 * other booth adds four corner nodes. Dijkstra then runs from node 0 until node 1 is settled, and
 * the route is read back through the predecessor links. Edges are tested as they are needed: two
 * nodes are joined when their segment enters no grown booth, weighted by straight-line distance.
 */
package me.welretor.ui.map;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Shortest route between two booth centres that keeps CLEARANCE away from every other booth:
 * Dijkstra over the visibility graph of the two centres and the corners of the grown booths.
 */
public class WayfinderDijkstraImpl implements Wayfinder {
    static final double CLEARANCE = 2;
    private static final double EPSILON = 1e-9;

    @Override
    public List<Coordinate> findPath(LocationViewModel from, LocationViewModel to, List<LocationViewModel> allBooths) {
        List<Coordinate> nodes = new ArrayList<>();
        nodes.add(center(from));
        nodes.add(center(to));
        // Obstacles are grown by half the clearance; the corner nodes lie a full clearance out,
        // so a route along a booth's side passes it without touching.
        List<double[]> obstacles = new ArrayList<>();
        for (LocationViewModel b : allBooths) {
            // The two end booths are not obstacles, because their centres lie inside them and
            // every edge out of either centre would be blocked.
            if (b.boothId.equals(from.boothId) || b.boothId.equals(to.boothId)) {
                continue;
            }
            double h = CLEARANCE / 2;
            // Stored as [left, top, right, bottom] in booth coordinates.
            obstacles.add(new double[] {b.x - h, b.y - h, b.x + b.width + h, b.y + b.height + h});
            // For example, three other booths give 2 + 3·4 = 14 nodes.
            for (double cx : new double[] {b.x - CLEARANCE, b.x + b.width + CLEARANCE}) {
                for (double cy : new double[] {b.y - CLEARANCE, b.y + b.height + CLEARANCE}) {
                    nodes.add(new Coordinate(cx, cy));
                }
            }
        }
        int n = nodes.size();
        double[] dist = new double[n];
        int[] prev = new int[n];
        boolean[] done = new boolean[n];
        Arrays.fill(dist, Double.POSITIVE_INFINITY);
        Arrays.fill(prev, -1);
        dist[0] = 0;
        while (true) {
            int u = -1;
            for (int i = 0; i < n; i++) {
                // Picks the reached, unsettled node with the least distance; on a tie the lower
                // index is kept.
                if (!done[i] && dist[i] < Double.POSITIVE_INFINITY && (u < 0 || dist[i] < dist[u])) {
                    u = i;
                }
            }
            // Stops when nothing reachable is left, or when the goal is the nearest unsettled
            // node, since its distance can no longer shrink.
            if (u < 0 || u == 1) {
                break;
            }
            done[u] = true;
            for (int v = 0; v < n; v++) {
                // Each settled node tests its segment to every unsettled node against every
                // obstacle, so a call costs about nodes² × obstacles checks.
                if (!done[v] && isClear(nodes.get(u), nodes.get(v), obstacles)) {
                    double d = dist[u] + Math.hypot(nodes.get(v).getX() - nodes.get(u).getX(), nodes.get(v).getY() - nodes.get(u).getY());
                    if (d < dist[v]) {
                        dist[v] = d;
                        prev[v] = u;
                    }
                }
            }
        }
        if (dist[1] == Double.POSITIVE_INFINITY) {
            return Collections.emptyList();
        }
        List<Coordinate> path = new ArrayList<>();
        // Walks back from the goal to node 0, whose prev is -1, then reverses the list so node 0
        // comes first.
        for (int i = 1; i >= 0; i = prev[i]) {
            path.add(nodes.get(i));
        }
        Collections.reverse(path);
        return path;
    }

    private static Coordinate center(LocationViewModel booth) {
        return new Coordinate(booth.x + booth.width / 2, booth.y + booth.height / 2);
    }

    private static boolean isClear(Coordinate a, Coordinate b, List<double[]> obstacles) {
        for (double[] r : obstacles) {
            if (crossesInterior(a, b, r)) {
                return false;
            }
        }
        return true;
    }

    /** Liang-Barsky clipping: does a stretch of the segment of non-zero length lie inside the rectangle? */
    private static boolean crossesInterior(Coordinate a, Coordinate b, double[] r) {
        double dx = b.getX() - a.getX();
        double dy = b.getY() - a.getY();
        double[] p = {-dx, dx, -dy, dy};
        double[] q = {a.getX() - r[0], r[2] - a.getX(), a.getY() - r[1], r[3] - a.getY()};
        double t0 = 0;
        double t1 = 1;
        for (int i = 0; i < 4; i++) {
            // For a segment parallel to this edge, lying outside it or on its line means no
            // overlap, so touching the grown rectangle's border is allowed.
            if (p[i] == 0) {
                if (q[i] <= 0) {
                    return false;
                }
            } else if (p[i] < 0) {
                t0 = Math.max(t0, q[i] / p[i]);
            } else {
                t1 = Math.min(t1, q[i] / p[i]);
            }
        }
        // Only a stretch of positive length counts, so grazing a corner is not a crossing. For
        // example, (0,5)→(10,5) against [2,0,4,10] gives t0 0.2 and t1 0.4, so it crosses.
        return t1 - t0 > EPSILON;
    }
}
