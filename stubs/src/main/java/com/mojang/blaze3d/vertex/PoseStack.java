// Stand-in of Mojang's Blaze3D rendering library, written from this mod's calls.
package com.mojang.blaze3d.vertex;

import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.Deque;

/** A stack of 2D transforms (the z axis is ignored). */
public class PoseStack {
    private final Deque<AffineTransform> stack = new ArrayDeque<>();

    public PoseStack() { stack.push(new AffineTransform()); }

    public void pushPose() { stack.push(new AffineTransform(stack.peek())); }
    public void popPose() { if (stack.size() > 1) stack.pop(); }
    public void translate(double x, double y, double z) { stack.peek().translate(x, y); }
    public void translate(float x, float y, float z) { translate((double) x, (double) y, (double) z); }
    public void scale(float x, float y, float z) { stack.peek().scale(x, y); }
    public AffineTransform last() { return stack.peek(); }
}
