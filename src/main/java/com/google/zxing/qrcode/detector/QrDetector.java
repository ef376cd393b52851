/*
 * Builds a square bit grid of a QR symbol from a binary image. detect finds the three
 * finder-pattern centres, then processFinderPatternInfo estimates the module size from
 * black-white-black runs between those centres and rounds the module count to a valid dimension.
 * For versions that have alignment patterns, it searches for one near the predicted fourth corner,
 * growing the search region each time. A perspective transform from module coordinates to image
 * coordinates then drives the grid sampling. detect must run first so that resultPointCallback is
 * set before the alignment search reads it.
 */
package com.google.zxing.qrcode.detector;

import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.PerspectiveTransform;
import com.google.zxing.common.detector.MathUtils;
import com.google.zxing.qrcode.decoder.Version;

import java.util.Map;

/**
 * Works from three located points and the image. resultPointCallback is set on each call to
 * detect(Map) and reused later by the search in findAlignmentInRegion.
 */
public class QrDetector {

    /**
     * Written only by detect and read by findAlignmentInRegion, so calling
     * processFinderPatternInfo directly uses whatever the last detect call stored, or null.
     */
    private ResultPointCallback resultPointCallback;
    private final BitMatrix image;

    public QrDetector(BitMatrix image) {
        this.image = image;
    }

    /**
     * The finder stage gets the same callback as the later alignment search, so both report
     * candidate points to one listener.
     */
    public final DetectorResult detect(Map<DecodeHintType, ?> hints) throws FormatException, NotFoundException {
        // A null hints map leaves resultPointCallback null. Otherwise it is whatever is stored
        // under NEED_RESULT_POINT_CALLBACK, which may also be null.
        resultPointCallback = hints == null ? null : (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
        return processFinderPatternInfo(new FinderPatternFinder(image, resultPointCallback).find(hints));
    }

    /**
     * Fails with NotFoundException when the module size or dimension cannot be derived. A failed
     * alignment search never fails the whole call; it only drops the fourth point.
     */
    protected final DetectorResult processFinderPatternInfo(FinderPatternInfo patternInfo) throws FormatException, NotFoundException {
        FinderPattern topLeft = patternInfo.getTopLeft();
        FinderPattern topRight = patternInfo.getTopRight();
        FinderPattern bottomLeft = patternInfo.getBottomLeft();
        float moduleSize = calculateModuleSize(topLeft, topRight, bottomLeft);
        // The comparison is false for NaN, so only a measured size below one pixel is rejected
        // here.
        if (moduleSize < 1.0F) {
            throw NotFoundException.getNotFoundInstance();
        }
        int dimension = computeDimension(topLeft, topRight, bottomLeft, moduleSize);
        // The rounded dimension picks a provisional version, and that version's own dimension, not
        // the measured one, sets the centre-to-centre module count. For example, dimension 33
        // gives 33 - 7 = 26.
        Version version = Version.getProvisionalVersionForDimension(dimension);
        int modulesBetweenCenters = version.getDimensionForVersion() - 7;
        AlignmentPattern alignmentPattern = null;
        // Versions with no alignment centres skip the search, and the transform falls back to the
        // parallelogram corner.
        if (version.getAlignmentPatternCenters().length > 0) {
            // estimate the fourth corner and look for the alignment pattern near it
            float bottomRightX = topRight.getX() - topLeft.getX() + bottomLeft.getX();
            // The fourth corner completes a parallelogram: topRight + bottomLeft - topLeft.
            float bottomRightY = topRight.getY() - topLeft.getY() + bottomLeft.getY();
            // Pulls the estimate back toward topLeft, because the alignment centre sits 3 modules
            // inside the far corner. With 26 modules the factor is 1 - 3/26 ≈ 0.885.
            float correction = 1.0F - 3.0F / modulesBetweenCenters;
            int estimatedX = (int) (topLeft.getX() + (bottomRightX - topLeft.getX()) * correction);
            int estimatedY = (int) (topLeft.getY() + correction * (bottomRightY - topLeft.getY()));
            // Tries regions of 4, 8 and 16 module sizes around the estimate. If all three throw,
            // alignmentPattern stays null.
            for (int allowance = 4; allowance <= 16; allowance <<= 1) {
                try {
                    alignmentPattern = findAlignmentInRegion(moduleSize, estimatedX, estimatedY, allowance);
                    break;
                } catch (NotFoundException notFound) {
                    // retry with a larger search region
                }
            }
        }
        PerspectiveTransform transform = createTransform(topLeft, topRight, bottomLeft, alignmentPattern, dimension);
        BitMatrix bits = sampleGrid(image, transform, dimension);
        // The result points are ordered bottomLeft, topLeft, topRight, then the alignment pattern
        // when one was found.
        ResultPoint[] points = alignmentPattern == null ? new ResultPoint[]{bottomLeft, topLeft, topRight} : new ResultPoint[]{bottomLeft, topLeft, topRight, alignmentPattern};
        return new DetectorResult(bits, points);
    }

    /**
     * Maps module-space corners to image points. Finder centres sit 3.5 modules in from the edges,
     * so for dimension 33 farEdge is 29.5. An alignment centre is mapped 3 modules further in
     * (26.5, 26.5); otherwise the estimated corner maps to (29.5, 29.5).
     */
    private static PerspectiveTransform createTransform(ResultPoint topLeft, ResultPoint topRight, ResultPoint bottomLeft, ResultPoint alignmentPattern, int dimension) {
        float farEdge = dimension - 3.5F;
        float bottomRightY;
        float bottomRightX;
        float sourceBottomRight;
        if (alignmentPattern != null) {
            bottomRightX = alignmentPattern.getX();
            bottomRightY = alignmentPattern.getY();
            sourceBottomRight = farEdge - 3.0F;
        } else {
            bottomRightX = topRight.getX() - topLeft.getX() + bottomLeft.getX();
            bottomRightY = topRight.getY() - topLeft.getY() + bottomLeft.getY();
            sourceBottomRight = farEdge;
        }
        return PerspectiveTransform.quadrilateralToQuadrilateral(3.5F, 3.5F, farEdge, 3.5F, sourceBottomRight, sourceBottomRight, 3.5F, farEdge, topLeft.getX(), topLeft.getY(), topRight.getX(), topRight.getY(), bottomRightX, bottomRightY, bottomLeft.getX(), bottomLeft.getY());
    }

    private static BitMatrix sampleGrid(BitMatrix image, PerspectiveTransform transform, int dimension) throws NotFoundException {
        return GridSampler.getInstance().sampleGrid(image, dimension, dimension, transform);
    }

    private static int computeDimension(ResultPoint topLeft, ResultPoint topRight, ResultPoint bottomLeft, float moduleSize) throws NotFoundException {
        // The two side lengths in modules are averaged, and 7 is added for the half-patterns
        // beyond the centres. For example, distances 200 and 204 at module size 8 round to 25 and
        // 26; (25+26)/2 = 25, plus 7 gives 32, and 32 & 3 = 0 bumps it to 33.
        int dimension = (MathUtils.round(ResultPoint.distance(topLeft, topRight) / moduleSize) + MathUtils.round(ResultPoint.distance(topLeft, bottomLeft) / moduleSize)) / 2 + 7;
        // the dimension must be of the form 4n + 1
        switch (dimension & 3) {
            // Remainder 0 moves up one and remainder 2 moves down one, onto the nearest value of
            // the form 4n+1.
            case 0:
                dimension++;
                break;
            case 2:
                dimension--;
                break;
            // Remainder 3 sits equally far from both neighbours of the form 4n+1, so the dimension
            // is rejected.
            case 3:
                throw NotFoundException.getNotFoundInstance();
            default:
                break;
        }
        return dimension;
    }

    /**
     * Averages the estimates measured along the top edge and the left edge.
     */
    protected final float calculateModuleSize(ResultPoint topLeft, ResultPoint topRight, ResultPoint bottomLeft) {
        return (calculateModuleSizeOneWay(topLeft, topRight) + calculateModuleSizeOneWay(topLeft, bottomLeft)) / 2.0F;
    }

    /**
     * Each both-ways run spans one whole finder pattern, 7 modules wide. Dividing a single run by
     * 7, or the sum of two runs by 14, gives pixels per module. If one direction yields NaN, only
     * the other is used.
     */
    private float calculateModuleSizeOneWay(ResultPoint pattern, ResultPoint otherPattern) {
        float forward = sizeOfBlackWhiteBlackRunBothWays((int) pattern.getX(), (int) pattern.getY(), (int) otherPattern.getX(), (int) otherPattern.getY());
        float backward = sizeOfBlackWhiteBlackRunBothWays((int) otherPattern.getX(), (int) otherPattern.getY(), (int) pattern.getX(), (int) pattern.getY());
        if (Float.isNaN(forward)) {
            return backward / 7.0F;
        }
        if (Float.isNaN(backward)) {
            return forward / 7.0F;
        }
        return (forward + backward) / 14.0F;
    }

    /**
     * Measures from the start point toward the target, then in the mirrored direction. The
     * mirrored end is scaled back to stay inside the image, and the two lengths are added.
     */
    private float sizeOfBlackWhiteBlackRunBothWays(int fromX, int fromY, int toX, int toY) {
        float result = sizeOfBlackWhiteBlackRun(fromX, fromY, toX, toY);
        // mirror the line through the start point and clip it to the image
        int otherToX = fromX - (toX - fromX);
        // Stays 0 when the mirrored Y falls above the image.
        int otherToY = 0;
        float scale;
        // For example, fromX 10 and toX 50 mirror to -30. The line is then scaled by 10/40 = 0.25
        // so that it ends at x = 0.
        if (otherToX < 0) {
            scale = (float) fromX / (fromX - otherToX);
            otherToX = 0;
        } else if (otherToX >= image.getWidth()) {
            scale = (float) (image.getWidth() - 1 - fromX) / (otherToX - fromX);
            otherToX = image.getWidth() - 1;
        } else {
            scale = 1.0F;
        }
        float startY = fromY;
        int projectedY = (int) (startY - (toY - fromY) * scale);
        float scaleY;
        if (projectedY < 0) {
            scaleY = startY / (fromY - projectedY);
        } else if (projectedY >= image.getHeight()) {
            scaleY = (float) (image.getHeight() - 1 - fromY) / (projectedY - fromY);
            otherToY = image.getHeight() - 1;
        } else {
            otherToY = projectedY;
            scaleY = 1.0F;
        }
        // The shared start point is counted once by taking one off the sum.
        return result + sizeOfBlackWhiteBlackRun(fromX, fromY, (int) (fromX + (otherToX - fromX) * scaleY), otherToY) - 1.0F;
    }

    /**
     * Returns the distance from the start to the pixel that ends a black-white-black sequence, or
     * NaN if the line ends first. Reaching the end while in the last black part counts as a full
     * run.
     */
    private float sizeOfBlackWhiteBlackRun(int fromX, int fromY, int toX, int toY) {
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
        // A Bresenham error term starting at minus half the major distance rounds each minor step
        // to the nearest pixel.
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
        // One past the end, so the loop also visits the end pixel.
        int majorLimit = majorEnd + majorStep;
        int minor = minorStart;
        // State 0 seeks white after the starting black, state 1 seeks black, and state 2 seeks
        // white. The first white in state 2 returns.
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
            if (expectBlack == image.get(pixelX, pixelY)) {
                if (state == 2) {
                    return MathUtils.distance(major, minor, majorStart, minorStart);
                }
                state++;
            }
            error += minorDistance;
            // The break stops the walk once the minor axis has reached its end.
            if (error > 0) {
                if (minor == minorEnd) {
                    break;
                }
                minor += minorStep;
                error -= majorDistance;
            }
        }
        if (state == 2) {
            return MathUtils.distance(majorLimit, minorEnd, majorStart, minorStart);
        }
        return Float.NaN;
    }

    /**
     * Clips a square of allowanceFactor module sizes per side around the estimate to the image.
     * Module size 8 with factor 4 gives ±32 pixels, and each clipped side must still span at least
     * 3 modules (24 pixels).
     */
    protected final AlignmentPattern findAlignmentInRegion(float moduleSize, int estimatedX, int estimatedY, float allowanceFactor) throws NotFoundException {
        int allowance = (int) (allowanceFactor * moduleSize);
        int left = Math.max(0, estimatedX - allowance);
        int width = Math.min(image.getWidth() - 1, estimatedX + allowance) - left;
        float minimumSize = 3.0F * moduleSize;
        if (width < minimumSize) {
            throw NotFoundException.getNotFoundInstance();
        }
        int top = Math.max(0, estimatedY - allowance);
        int height = Math.min(image.getHeight() - 1, estimatedY + allowance) - top;
        if (height < minimumSize) {
            throw NotFoundException.getNotFoundInstance();
        }
        return new AlignmentPatternFinder(image, left, top, width, height, moduleSize, resultPointCallback).find();
    }
}
