/*
 * Builds a posed arm and scythe as a list of parts, each a bar between two points with width,
 * depth, block name and an optional orientation axis. pose derives one side's geometry from a tick
 * and a target height, eases a poise phase from tick 140 over 25 ticks and a swing from tick 208
 * over 12, then lays out the arm, handle pieces and a 14-segment Bezier blade in the plane spanned
 * by planar and up, rotated about the hand. The quaternion helpers turn directions into rotations.
 */
package ru.calrarel.legacy.ernest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

final class ScytheRig {
    record V(double x, double y, double z) {
        V add(V o) {
            return new V(x + o.x, y + o.y, z + o.z);
        }
        V sub(V o) {
            return new V(x - o.x, y - o.y, z - o.z);
        }
        V mul(double k) {
            return new V(x * k, y * k, z * k);
        }
        double len() {
            return Math.sqrt(x * x + y * y + z * z);
        }
        V unit() {
            // A zero-length vector yields non-finite components.
            return mul(1 / len());
        }
        V cross(V o) {
            return new V(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x);
        }
    }
    record Part(String name, V a, V b, double width, double depth, String block, V normal) {
        Part(String name, V a, V b, double width, double depth, String block) {
            this(name, a, b, width, depth, block, null);
        }
    }
    record Q(double x, double y, double z, double w) {
        /**
         * Computes v + w*t + u×t with t = 2(u×v), which is a rotation when the quaternion is unit
         * length.
         */
        V rotate(V v) {
            V u = new V(x, y, z), t = u.cross(v).mul(2);
            return v.add(t.mul(w)).add(u.cross(t));
        }
    }
    /**
     * Rotates +Y onto the direction by the half-angle formula; for (1,0,0) this gives
     * (0,0,-0.707,0.707), -90° about Z. Directions near -Y would divide by a near-zero s, so a
     * 180° turn about X is used instead.
     */
    static Q align(V direction) {
        V d = direction.unit();
        if (d.y < -0.999999) return new Q(1, 0, 0, 0);
        double s = Math.sqrt(2 * (1 + d.y));
        return new Q(d.z / s, 0, -d.x / s, s / 2);
    }
    /**
     * Builds an orthonormal basis f, s = f×to, u = s×f and converts the matrix with columns s, f,
     * u to a quaternion, branching on the largest diagonal term to keep the divisor large;
     * parallel from and to give a zero cross product and non-finite output.
     */
    static Q align(V from, V to) {
        V f = from.unit(), s = f.cross(to).unit(), u = s.cross(f);
        double trace = s.x + f.y + u.z;
        if (trace > 0) { double n = 2 * Math.sqrt(1 + trace); return new Q((f.z-u.y)/n,(u.x-s.z)/n,(s.y-f.x)/n,n/4); }
        if (s.x > f.y && s.x > u.z) { double n = 2 * Math.sqrt(1+s.x-f.y-u.z); return new Q(n/4,(f.x+s.y)/n,(u.x+s.z)/n,(f.z-u.y)/n); }
        if (f.y > u.z) { double n = 2 * Math.sqrt(1+f.y-s.x-u.z); return new Q((f.x+s.y)/n,n/4,(u.y+f.z)/n,(u.x-s.z)/n); }
        double n = 2 * Math.sqrt(1+u.z-s.x-f.y); return new Q((u.x+s.z)/n,(u.y+f.z)/n,n/4,(s.y-f.x)/n);
    }
    /**
     * Clamped smoothstep: 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    static double smooth(double t) { t = Math.max(0, Math.min(1, t)); return t*t*(3-2*t); }
    /**
     * One coordinate of a cubic Bezier curve at parameter t.
     */
    static double bez(double p0,double p1,double p2,double p3,double t) { double i=1-t; return i*i*i*p0+3*i*i*t*p1+3*i*t*t*p2+t*t*t*p3; }

    static List<Part> pose(int side, int tick, double targetHeight) {
        boolean mirrored = side < 0;
        // mirror scales x by -side, so side is expected to be ±1; carve flips which way the blade
        // curls.
        double mirror = -side, carve = mirrored ? 1 : -1;
        V shoulder = new V(mirror * 2.05, 12.15, -0.45);
        V gripBase = new V(mirror * 3.25, mirrored ? 11.45 : 12.0, -5.6);
        V reach = new V(mirror * 6.5, 6.0 + targetHeight, 0).sub(gripBase);
        V planar = new V(reach.x, 0, reach.z).unit(), up = new V(0, 1, 0), sideAxis = planar.cross(up);
        double radial = Math.hypot(reach.x, reach.z), height = reach.y;
        // tx, ty is the shaft end in the swing plane: reach minus 4.6 outward, shifted vertically
        // by a side-specific offset.
        double tx = radial - 4.6, ty = height + (mirrored ? 10.1 : -5.2);
        double gripLength = Math.hypot(tx, ty);
        double handle = 5.4;
        // poise is 0 at tick 140, 0.5 at 152.5 and 1 from 165; swing is 0 up to tick 208 and 1
        // from 220.
        double poise = smooth((tick - 140) / 25.0), swing = smooth((tick - 208) / 12.0);
        // Rests at 18°, rises to 64° when fully poised, and returns to 0 as the swing completes;
        // the sign follows carve.
        double jointAngle = Math.toRadians(carve * (18 + 46 * poise) * (1 - swing));
        double cos = Math.cos(jointAngle), sin = Math.sin(jointAngle);
        V hand = gripBase.add(up.mul(0.35 * poise * (1 - swing))).add(planar.mul(-0.25 * poise * (1 - swing)));
        V elbow = new V(mirror * 2.9, mirrored ? 11.2 + poise * 0.6 * (1-swing) : 11.6 - poise * 0.45 * (1-swing), -2.6);
        // Maps coordinates in the scythe's plane to model space, rotated by the joint angle around the hand
        BiFunction<Double,Double,V> world = (x,y) -> hand.add(planar.mul(x*cos-y*sin)).add(up.mul(x*sin+y*cos));
        // Unit direction of the shaft in the plane.
        double gx = tx / gripLength, gy = ty / gripLength;
        V edge = world.apply(gx, gy).sub(hand);
        ArrayList<Part> parts = new ArrayList<>();
        parts.add(new Part("upper_arm", shoulder, elbow, 1.12, 1.23, "polished_andesite"));
        parts.add(new Part("forearm", elbow, hand, 0.95, 1.02, "smooth_stone"));
        // The hand spans 0.48 of the rotated shaft direction on each side of the hand point.
        parts.add(new Part("hand", hand.sub(edge.mul(.48)), hand.add(edge.mul(.48)), .85, .87, "polished_andesite"));
        parts.add(new Part("shaft", world.apply(-handle*gx,-handle*gy), world.apply(tx,ty), .44, .44, "polished_blackstone", sideAxis));
        parts.add(new Part("grip", world.apply(-.85*gx,-.85*gy), world.apply(.85*gx,.85*gy), .68, .68, "polished_andesite", sideAxis));
        parts.add(new Part("socket", world.apply(tx-gx*.95,ty-gy*.95), world.apply(tx+gx*.4,ty+gy*.4), .9, .84, "iron_block", sideAxis));
        parts.add(new Part("pommel", world.apply(-handle*gx,-handle*gy), world.apply((-handle+.65)*gx,(-handle+.65)*gy), .7, .7, "iron_block", sideAxis));
        // The blade curve runs from the shaft end (tx, ty) to (radial, height), the reach point
        // itself, bending toward the carve side through two control points.
        double c1x = tx + 4.7, c1y = ty + carve * 1.1, c2x = radial + 3.8, c2y = height + carve * 3.4;
        int segments = 14;
        for (int i = 0; i < segments; i++) {
            double u0 = i / (double) segments, u1 = (i + 1.0) / segments;
            V p0 = world.apply(bez(tx,c1x,c2x,radial,u0),bez(ty,c1y,c2y,height,u0));
            V p1 = world.apply(bez(tx,c1x,c2x,radial,u1),bez(ty,c1y,c2y,height,u1));
            V d = p1.sub(p0).unit(), n = d.cross(sideAxis).unit();
            // Width tapers from 2.05 at the base; the last segment starts at u0 = 13/14, giving
            // about 0.55.
            double blade = 2.05 - 1.68 * Math.pow(u0, 1.5);
            // Each segment is stretched 0.08 past both ends so neighbours overlap without gaps.
            V a = p0.sub(d.mul(.08)), b = p1.add(d.mul(.08));
            parts.add(new Part("blade_spine_" + i, a, b, blade, .32, "polished_andesite", sideAxis));
            // The cutting edge is offset along the curve normal by 39% of the local width, on the
            // carve side.
            V teeth = n.mul(carve * blade * .39);
            parts.add(new Part("blade_edge_" + i, a.add(teeth), b.add(teeth), blade * .24, .38, "iron_block", sideAxis));
        }
        parts.add(new Part("blade_tip", world.apply(radial,height), world.apply(radial-.42,height-carve*.65), .23, .24, "iron_block", sideAxis));
        return parts;
    }
}
