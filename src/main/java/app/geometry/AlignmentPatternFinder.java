/*
 * Finds the four corners of a dark region in a binary image. It starts from a small square around
 * a start point and pushes each side of the square outward until that side has crossed black
 * pixels and then lies on an all-white line. It then scans inward from each corner of the final
 * box along short diagonal cuts to find the nearest black pixel. Finally it nudges the four hits
 * by one pixel each. If any side reaches the image edge, or a corner scan finds no black, it
 * throws NotFoundException.
 */
package app.geometry;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

public final class AlignmentPatternFinder {

    private final BitMatrix image;
    private final int height;
    private final int width;
    /**
     * Inclusive bounds of the starting box, each half the allowance away from the start point;
     * find() works on local copies, so these fields never change after construction.
     */
    private final int top;
    private final int left;
    private final int bottom;
    private final int right;

    /**
     * For example, a 100x80 image gives start (50, 40) and half-allowance 5, so the box spans x
     * 45..55 and y 35..45.
     */
    public AlignmentPatternFinder(BitMatrix image) throws NotFoundException {
        this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
    }

    /**
     * Integer division halves the allowance, so 10 and 11 both give a margin of 5; a box that
     * crosses any image edge is rejected at once rather than in find().
     */
    public AlignmentPatternFinder(BitMatrix image, int allowance, int startX, int startY) throws NotFoundException {
        this.image = image;
        this.height = image.getHeight();
        this.width = image.getWidth();
        int halfAllowance = allowance / 2;
        this.left = startX - halfAllowance;
        this.right = startX + halfAllowance;
        this.top = startY - halfAllowance;
        this.bottom = startY + halfAllowance;
        if (this.top < 0 || this.left < 0 || this.bottom >= this.height || this.right >= this.width) {
            throw NotFoundException.getNotFoundInstance();
        }
    }

    /**
     * Moves each point one pixel along both axes, choosing the direction set by whether the first
     * argument lies left of the image's horizontal centre; e.g. width 100 and x 30 takes the first
     * branch because 30 < 50.0.
     */
    private ResultPoint[] sampleCorners(ResultPoint topLeft, ResultPoint bottomLeft, ResultPoint bottomRight, ResultPoint topRight) {
        float topLeftX = topLeft.getX();
        float topLeftY = topLeft.getY();
        float bottomLeftX = bottomLeft.getX();
        float bottomLeftY = bottomLeft.getY();
        float bottomRightX = bottomRight.getX();
        float bottomRightY = bottomRight.getY();
        float topRightX = topRight.getX();
        float topRightY = topRight.getY();
        if (topLeftX < this.width / 2.0f) {
            return new ResultPoint[]{
                    new ResultPoint(topRightX - 1.0f, topRightY + 1.0f),
                    new ResultPoint(bottomLeftX + 1.0f, bottomLeftY + 1.0f),
                    new ResultPoint(bottomRightX - 1.0f, bottomRightY - 1.0f),
                    new ResultPoint(topLeftX + 1.0f, topLeftY - 1.0f)
            };
        }
        return new ResultPoint[]{
                new ResultPoint(topRightX + 1.0f, topRightY + 1.0f),
                new ResultPoint(bottomLeftX + 1.0f, bottomLeftY - 1.0f),
                new ResultPoint(bottomRightX - 1.0f, bottomRightY + 1.0f),
                new ResultPoint(topLeftX - 1.0f, topLeftY - 1.0f)
        };
    }

    /**
     * When the flag is true it reads pixels (i, fixed), a row at y = fixed; when false it reads
     * (fixed, i), a column at x = fixed; both ranges include the end value.
     */
    private boolean hasBlackAcross(int from, int to, int fixed, boolean vertical) {
        if (vertical) {
            for (int i = from; i <= to; i++) {
                if (this.image.get(i, fixed)) {
                    return true;
                }
            }
            return false;
        }
        for (int i = from; i <= to; i++) {
            if (this.image.get(fixed, i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Samples only `distance` points, so the end point itself is never read; e.g. (10,20) to
     * (13,17) rounds sqrt(18) to 4 and tests (10,20), (11,19), (12,18), (12,18) after rounding the
     * 0.75 steps. A rounded length of 0 skips the loop and returns null.
     */
    private ResultPoint findBlackPointOnSegment(float x1, float y1, float x2, float y2) {
        int distance = MathUtils.round(MathUtils.distance(x1, y1, x2, y2));
        float deltaX = (x2 - x1) / distance;
        float deltaY = (y2 - y1) / distance;
        for (int i = 0; i < distance; i++) {
            int x = MathUtils.round((i * deltaX) + x1);
            int y = MathUtils.round((i * deltaY) + y1);
            if (this.image.get(x, y)) {
                return new ResultPoint(x, y);
            }
        }
        return null;
    }

    public ResultPoint[] find() throws NotFoundException {
        // Working copies of the box bounds, so find() leaves the constructor's box untouched.
        int localRight = this.right;
        int localBottom = this.bottom;
        int localLeft = this.left;
        int localTop = this.top;
        boolean reachedImageBorder = false;
        boolean blackFoundOnRight = false;
        boolean blackFoundOnLeft = false;
        boolean blackFoundOnBottom = false;
        boolean blackFoundOnTop = false;
        boolean blackFoundOnAnyPass = false;
        // Starts true so the outer loop runs at least once; each pass clears it and only a move
        // over black sets it again.
        boolean anyBorderMoved = true;
        // Push each border outwards until it no longer touches black, repeating while any border moved
        while (anyBorderMoved) {
            anyBorderMoved = false;
            // Each side keeps moving while it touches black or has not met black yet; it stops
            // only on a white line after having seen black, or at the image edge.
            boolean rightBorderBlack = true;
            while ((rightBorderBlack || !blackFoundOnRight) && localRight < this.width) {
                rightBorderBlack = hasBlackAcross(localTop, localBottom, localRight, false);
                if (rightBorderBlack) {
                    localRight++;
                    blackFoundOnRight = true;
                    anyBorderMoved = true;
                } else if (!blackFoundOnRight) {
                    localRight++;
                }
            }
            // A side that walked off the image means the region is not enclosed, so the search is
            // abandoned and find() throws below.
            if (localRight >= this.width) {
                reachedImageBorder = true;
                break;
            }
            boolean bottomBorderBlack = true;
            while ((bottomBorderBlack || !blackFoundOnBottom) && localBottom < this.height) {
                bottomBorderBlack = hasBlackAcross(localLeft, localRight, localBottom, true);
                if (bottomBorderBlack) {
                    localBottom++;
                    blackFoundOnBottom = true;
                    anyBorderMoved = true;
                } else if (!blackFoundOnBottom) {
                    localBottom++;
                }
            }
            if (localBottom >= this.height) {
                reachedImageBorder = true;
                break;
            }
            boolean leftBorderBlack = true;
            while ((leftBorderBlack || !blackFoundOnLeft) && localLeft >= 0) {
                leftBorderBlack = hasBlackAcross(localTop, localBottom, localLeft, false);
                if (leftBorderBlack) {
                    localLeft--;
                    blackFoundOnLeft = true;
                    anyBorderMoved = true;
                } else if (!blackFoundOnLeft) {
                    localLeft--;
                }
            }
            if (localLeft < 0) {
                reachedImageBorder = true;
                break;
            }
            boolean topBorderBlack = true;
            while ((topBorderBlack || !blackFoundOnTop) && localTop >= 0) {
                topBorderBlack = hasBlackAcross(localLeft, localRight, localTop, true);
                if (topBorderBlack) {
                    localTop--;
                    blackFoundOnTop = true;
                    anyBorderMoved = true;
                } else if (!blackFoundOnTop) {
                    localTop--;
                }
            }
            if (localTop < 0) {
                reachedImageBorder = true;
                break;
            }
            if (anyBorderMoved) {
                // Records that at least one pass pushed a side over black; a box that never
                // touched black fails the check below.
                blackFoundOnAnyPass = true;
            }
        }
        if (reachedImageBorder || !blackFoundOnAnyPass) {
            throw NotFoundException.getNotFoundInstance();
        }
        // Box width, used as the upper limit on how far each corner scan may cut inward.
        int diagonal = localRight - localLeft;
        ResultPoint bottomLeftBlackPoint = null;
        int distance = 1;
        // Cuts off the bottom-left corner with ever larger diagonals, from (left, bottom-d) to
        // (left+d, bottom), so the first black hit is the one nearest that corner; the other three
        // scans mirror this.
        while (bottomLeftBlackPoint == null && distance < diagonal) {
            bottomLeftBlackPoint = findBlackPointOnSegment(localLeft, localBottom - distance, localLeft + distance, localBottom);
            distance++;
        }
        if (bottomLeftBlackPoint == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        ResultPoint topLeftBlackPoint = null;
        int distance2 = 1;
        while (topLeftBlackPoint == null && distance2 < diagonal) {
            topLeftBlackPoint = findBlackPointOnSegment(localLeft, localTop + distance2, localLeft + distance2, localTop);
            distance2++;
        }
        if (topLeftBlackPoint == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        ResultPoint topRightBlackPoint = null;
        int distance3 = 1;
        while (topRightBlackPoint == null && distance3 < diagonal) {
            topRightBlackPoint = findBlackPointOnSegment(localRight, localTop + distance3, localRight - distance3, localTop);
            distance3++;
        }
        if (topRightBlackPoint == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        ResultPoint bottomRightBlackPoint = null;
        int distance4 = 1;
        while (bottomRightBlackPoint == null && distance4 < diagonal) {
            bottomRightBlackPoint = findBlackPointOnSegment(localRight, localBottom - distance4, localRight - distance4, localBottom);
            distance4++;
        }
        if (bottomRightBlackPoint == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        // The four hits go to sampleCorners in this argument order, and its result is the value of
        // find().
        return sampleCorners(bottomRightBlackPoint, bottomLeftBlackPoint, topRightBlackPoint, topLeftBlackPoint);
    }
}
