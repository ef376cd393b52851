package com.google.a.i.b;

import com.google.a.c.g;
import com.google.a.c.i;
import com.google.a.c.k;
import com.google.a.e_2;
import com.google.a.f_2;
import com.google.a.j;
import com.google.a.p;
import com.google.a.q;

import java.util.Map;

/**
 * Works from three located points and the image in a. b is set on each call to a(Map) and reused
 * later by the search in a(float, int, int, float).
 */
public class c {

    private q b;
    private final com.google.a.c.b_2 a;

    public c(com.google.a.c.b_2 image) {
        this.a = image;
    }

    public final g a(Map<e_2, ?> hints) throws f_2, j {
        // A null hints map leaves b null. Otherwise b is whatever is stored under
        // NEED_RESULT_POINT_CALLBACK, which may also be null.
        b = hints == null ? null : (q) hints.get(e_2.NEED_RESULT_POINT_CALLBACK);
        return a(new e(a, b).a(hints));
    }

    protected final g a(f patternInfo) throws f_2, j {
        d topLeft = patternInfo.b();
        d topRight = patternInfo.c();
        d bottomLeft = patternInfo.a();
        float moduleSize = a(topLeft, topRight, bottomLeft);
        // A size below one pixel per module is rejected before it becomes a divisor in the
        // dimension estimate.
        if (moduleSize < 1.0F) {
            throw j.a();
        }
        int dimension = a(topLeft, topRight, bottomLeft, moduleSize);
        com.google.a.i.a.j version = com.google.a.i.a.j.a(dimension);
        int modulesBetweenCenters = version.d() - 7;
        a_2 alignmentPattern = null;
        if (version.b().length > 0) {
            // estimate the fourth corner and look for the alignment pattern near it
            float bottomRightX = topRight.a() - topLeft.a() + bottomLeft.a();
            float bottomRightY = topRight.b() - topLeft.b() + bottomLeft.b();
            // Pulls the estimate back toward topLeft by 3 modules of the span. For example,
            // modulesBetweenCenters of 18 gives 1 - 3/18 ≈ 0.83 of the way to the fourth corner.
            float correction = 1.0F - 3.0F / modulesBetweenCenters;
            int estimatedX = (int) (topLeft.a() + (bottomRightX - topLeft.a()) * correction);
            int estimatedY = (int) (topLeft.b() + correction * (bottomRightY - topLeft.b()));
            // Tries half-widths of 4, 8 and 16 modules. If all three fail, alignmentPattern stays
            // null and the three-point layout below is used.
            for (int allowance = 4; allowance <= 16; allowance <<= 1) {
                try {
                    alignmentPattern = a(moduleSize, estimatedX, estimatedY, (float) allowance);
                    break;
                } catch (j notFound) {
                    // retry with a larger search region
                }
            }
        }
        k transform = a(topLeft, topRight, bottomLeft, alignmentPattern, dimension);
        com.google.a.c.b_2 bits = a(this.a, transform, dimension);
        // The point order is bottomLeft, topLeft, topRight, followed by the extra point when one
        // was found.
        p[] points = alignmentPattern == null ? new p[]{bottomLeft, topLeft, topRight} : new p[]{bottomLeft, topLeft, topRight, alignmentPattern};
        return new g(bits, points);
    }

    private static k a(p topLeft, p topRight, p bottomLeft, p alignmentPattern, int dimension) {
        // Point centres sit 3.5 modules in from each edge. For dimension 21 the far centre is at
        // 17.5.
        float farEdge = dimension - 3.5F;
        float bottomRightY;
        float bottomRightX;
        float sourceBottomRight;
        if (alignmentPattern != null) {
            bottomRightX = alignmentPattern.a();
            bottomRightY = alignmentPattern.b();
            // With the extra point, the fourth source position moves 3 modules further in, for
            // example 14.5 for dimension 21.
            sourceBottomRight = farEdge - 3.0F;
        } else {
            // Without it, the fourth image point completes the parallelogram of the other three.
            bottomRightX = topRight.a() - topLeft.a() + bottomLeft.a();
            bottomRightY = topRight.b() - topLeft.b() + bottomLeft.b();
            sourceBottomRight = farEdge;
        }
        // Source positions and image points are listed in the same corner order: top-left,
        // top-right, bottom-right, bottom-left.
        return k.a(3.5F, 3.5F, farEdge, 3.5F, sourceBottomRight, sourceBottomRight, 3.5F, farEdge, topLeft.a(), topLeft.b(), topRight.a(), topRight.b(), bottomRightX, bottomRightY, bottomLeft.a(), bottomLeft.b());
    }

    private static com.google.a.c.b_2 a(com.google.a.c.b_2 image, k transform, int dimension) {
        return i.a().a(image, dimension, dimension, transform);
    }

    private static int a(p topLeft, p topRight, p bottomLeft, float moduleSize) throws j {
        // Averages both side lengths in modules and adds 7. For example, two sides of 14 modules
        // give 14 + 7 = 21.
        int dimension = (com.google.a.c.a.a_2.a(p.a(topLeft, topRight) / moduleSize) + com.google.a.c.a.a_2.a(p.a(topLeft, bottomLeft) / moduleSize)) / 2 + 7;
        // the dimension must be of the form 4n + 1
        switch (dimension & 3) {
            // Remainders 0 and 2 are moved by one to the nearest 4n + 1, so 20 becomes 21 and 22
            // becomes 21. Remainder 3 is rejected rather than guessed.
            case 0:
                dimension++;
                break;
            case 2:
                dimension--;
                break;
            case 3:
                throw j.a();
            default:
                break;
        }
        return dimension;
    }

    protected final float a(p topLeft, p topRight, p bottomLeft) {
        return (a(topLeft, topRight) + a(topLeft, bottomLeft)) / 2.0F;
    }

    /**
     * Each direction spans 7 modules. A NaN direction is dropped, so forward 70 and backward 72
     * give 142 / 14 ≈ 10.1 pixels per module. If both directions are NaN, the result is NaN.
     */
    private float a(p pattern, p otherPattern) {
        float forward = a((int) pattern.a(), (int) pattern.b(), (int) otherPattern.a(), (int) otherPattern.b());
        float backward = a((int) otherPattern.a(), (int) otherPattern.b(), (int) pattern.a(), (int) pattern.b());
        if (Float.isNaN(forward)) {
            return backward / 7.0F;
        }
        if (Float.isNaN(backward)) {
            return forward / 7.0F;
        }
        return (forward + backward) / 14.0F;
    }

    /**
     * Adds the run toward the target to the run in the opposite direction, so the start point sits
     * inside the measured span.
     */
    private float a(int fromX, int fromY, int toX, int toY) {
        float result = b(fromX, fromY, toX, toY);
        // mirror the line through the start point and clip it to the image
        int otherToX = fromX - (toX - fromX);
        int otherToY = 0;
        float scale;
        if (otherToX < 0) {
            // Shortens the mirrored line so it stops at column 0. For example, fromX 10 and toX 30
            // give otherToX -10 and scale 10 / 20 = 0.5, which halves the Y travel too.
            scale = (float) fromX / (fromX - otherToX);
            otherToX = 0;
        } else if (otherToX >= a.e()) {
            scale = (float) (a.e() - 1 - fromX) / (otherToX - fromX);
            otherToX = a.e() - 1;
        } else {
            scale = 1.0F;
        }
        float startY = fromY;
        int projectedY = (int) (startY - (toY - fromY) * scale);
        float scaleY;
        if (projectedY < 0) {
            // In this branch otherToY stays 0, the top row.
            scaleY = startY / (fromY - projectedY);
        } else if (projectedY >= a.f()) {
            scaleY = (float) (a.f() - 1 - fromY) / (projectedY - fromY);
            otherToY = a.f() - 1;
        } else {
            otherToY = projectedY;
            scaleY = 1.0F;
        }
        // Subtracts 1 because the start pixel is counted in both runs.
        return result + b(fromX, fromY, (int) (fromX + (otherToX - fromX) * scaleY), otherToY) - 1.0F;
    }

    private float b(int fromX, int fromY, int toX, int toY) {
        // walks the line (Bresenham) and measures the black-white-black run
        boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
        int majorStart;
        int majorEnd;
        int minorStart;
        int minorEnd;
        if (steep) {
            majorStart = fromY;
            majorEnd = toY;
            minorStart = fromX;
            minorEnd = toX;
        } else {
            majorStart = fromX;
            minorStart = fromY;
            majorEnd = toX;
            minorEnd = toY;
        }
        int majorDistance = Math.abs(majorEnd - majorStart);
        int minorDistance = Math.abs(minorEnd - minorStart);
        // Starting the error at minus half the major distance rounds the minor coordinate to the
        // nearest step.
        int error = -majorDistance / 2;
        int minorStep = -1;
        int majorStep;
        if (majorStart < majorEnd) {
            majorStep = 1;
        } else {
            majorStep = -1;
        }
        if (minorStart < minorEnd) {
            minorStep = 1;
        }
        int majorLimit = majorEnd + majorStep;
        int minor = minorStart;
        // state advances when the pixel value equals expectBlack: on false from state 0, and on
        // true from state 1. The next false at state 2 returns the distance from the start.
        int state = 0;
        for (int major = majorStart; major != majorLimit; major += majorStep) {
            int pixelX = steep ? minor : major;
            int pixelY = steep ? major : minor;
            boolean expectBlack;
            if (state == 1) {
                expectBlack = true;
            } else {
                expectBlack = false;
            }
            if (expectBlack == a.a(pixelX, pixelY)) {
                if (state == 2) {
                    return com.google.a.c.a.a_2.a(major, minor, majorStart, minorStart);
                }
                state++;
            }
            error += minorDistance;
            if (error > 0) {
                // Stops once the minor coordinate reaches its end, even if the major one has not.
                if (minor == minorEnd) {
                    break;
                }
                minor += minorStep;
                error -= majorDistance;
            }
        }
        // Reaching the end of the line while in the third region counts as finding it. Fewer
        // regions yield NaN.
        if (state == 2) {
            return com.google.a.c.a.a_2.a(majorLimit, minorEnd, majorStart, minorStart);
        }
        return Float.NaN;
    }

    protected final a_2 a(float moduleSize, int estimatedX, int estimatedY, float allowanceFactor) throws j {
        // The allowance is in pixels. Factor 4 with 10-pixel modules searches 40 pixels either
        // side, clipped to the image.
        int allowance = (int) (allowanceFactor * moduleSize);
        int left = Math.max(0, estimatedX - allowance);
        int width = Math.min(a.e() - 1, estimatedX + allowance) - left;
        float minimumSize = 3.0F * moduleSize;
        // A region narrower or shorter than three modules fails at once.
        if (width < minimumSize) {
            throw j.a();
        }
        int top = Math.max(0, estimatedY - allowance);
        int height = Math.min(a.f() - 1, estimatedY + allowance) - top;
        if (height < minimumSize) {
            throw j.a();
        }
        return new b_2(a, left, top, width, height, moduleSize, b).a();
    }
}
