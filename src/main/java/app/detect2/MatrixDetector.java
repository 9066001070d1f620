package app.detect2;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GridSampler;
import app.geometry.MathUtils;
import com.google.zxing.common.detector.WhiteRectangleDetector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * <p>Detects a matrix code in an image.</p>
 */
public final class MatrixDetector {

  /**
   * Also the source for the sampled bits and for the transition counts along each side.
   */
  private final BitMatrix image;
  private final WhiteRectangleDetector patternFinder;

  /**
   * Creates a detector for the given image.
   *
   * @throws NotFoundException if the corner detector cannot be created for the image
   */
  public MatrixDetector(BitMatrix image) throws NotFoundException {
    this.image = image;

    patternFinder = new WhiteRectangleDetector(image);

  }

  /**
   * <p>Detects a matrix code in an image.</p>
   *
   * @return {@link DetectorResult} with the sampled bits and the corner points
   * @throws NotFoundException if no matrix code can be found
   */
  public DetectorResult detect() throws NotFoundException {

    // The four points are used in the order the finder returns them. Only the choice of pairs
    // below depends on that order.
    ResultPoint[] patterns = patternFinder.detect();

    ResultPoint topLeft = patterns[0];
    ResultPoint topRight   = patterns[1];
    ResultPoint bottomLeft   = patterns[2];
    ResultPoint bottomRight   = patterns[3];

    // The four sides of the quadrilateral: top, left, right and bottom edge. Diagonals are never
    // measured.
    List<TransitionResult> transitions = new ArrayList<TransitionResult>(4);
    transitions.add(countTransitions(topLeft, topRight));
    transitions.add(countTransitions(topLeft, bottomLeft));
    transitions.add(countTransitions(topRight, bottomRight));
    transitions.add(countTransitions(bottomLeft, bottomRight));
    // Ascending by transition count, despite the comparator's name. The two sides with the fewest
    // colour changes come first.
    Collections.sort(transitions, new DistanceComparator());

    // Sort by number of transitions. The first two have the fewest transitions

    TransitionResult ca = transitions.get(0);
    TransitionResult cd = transitions.get(1);

    // Count how often each end point of these two lines occurs
    Map<ResultPoint, Integer> tmpPoint = new HashMap<ResultPoint, Integer>();
    // If the two quietest sides are adjacent, their shared corner counts 2 and the other two count
    // 1. If they are opposite sides, all four points count 1, no count-2 point exists, and the
    // check below throws.
    incrementCount(tmpPoint, ca.getFrom());
    incrementCount(tmpPoint, ca.getTo());
    incrementCount(tmpPoint, cd.getFrom());
    incrementCount(tmpPoint, cd.getTo());

    // The point shared by both lines is the corner between them
    ResultPoint middleA = null;
    ResultPoint middleB = null;
    ResultPoint middleC = null;

    Set<Entry<ResultPoint, Integer>> set = tmpPoint.entrySet();

    for (Entry<ResultPoint, Integer> entry : set) {
      ResultPoint key = entry.getKey();
      Integer value = entry.getValue();

      // Points that count 1 go into middleA and middleC in HashMap iteration order, which is not
      // defined. orderBestPatterns below fixes their order.
      if (value == 2) {
        middleB = key;
      } else {
        if (middleA == null) {
          middleA = key;
        } else {
          middleC = key;
        }
      }
    }

    if (middleA == null || middleB == null || middleC == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    ResultPoint[] corners = new ResultPoint[3];
    corners[0] = middleA;
    corners[1] = middleB;
    corners[2] = middleC;

    // Puts the point facing the longest pairwise distance (the shared corner) in slot 1. It swaps
    // slots 0 and 2 when needed to give a fixed winding, so A and C no longer depend on map order.
    ResultPoint.orderBestPatterns(corners);

    middleA = corners[0];
    middleB = corners[1];
    middleC = corners[2];

    // Reuses topLeft for the fourth corner, the one point not among the three counted. Exactly one
    // of the four is absent, so the last branch needs no check of its own.
    if (tmpPoint.containsKey(topLeft)) {
      if (!tmpPoint.containsKey(topRight)) {
        topLeft = topRight;
      } else if (!tmpPoint.containsKey(bottomLeft)) {
        topLeft = bottomLeft;
      } else {
        topLeft = bottomRight;
      }
    }

    // Side lengths in modules are estimated from the transitions between the fourth corner and its
    // two neighbours.
    int dimensionTop = countTransitions(middleC, topLeft).getTransitions();
    int dimensionRight = countTransitions(middleA, topLeft).getTransitions();


    //Make sure the dimensions are always even
    if ((dimensionTop & 0x01) == 1) {
      dimensionTop += 1;
    }
    dimensionTop += 2;


    //Make sure the dimensions are always even
    if ((dimensionRight & 0x01) == 1) {
      dimensionRight += 1;
    }
    dimensionRight += 2;

    BitMatrix bits;

    // Square symbols use this
    if ((4 * dimensionTop) < (7 * dimensionRight) && (4 * dimensionRight) < (7 * dimensionTop)) {
      // The matrix is square

      ResultPoint correctedTopRight = correctedPoint(middleB, middleA, middleC, topLeft, Math.min(dimensionRight,dimensionTop));
      // With null, neither candidate lay inside the image, so the fourth corner found earlier is
      // kept.
      if (correctedTopRight != null) {
        topLeft = correctedTopRight;
      }
      int transitionsX = countTransitions(middleC, topLeft).getTransitions();
      int transitionsY = countTransitions(middleA, topLeft).getTransitions();
      // Use the larger transition count, plus one
      transitionsX = Math.max(transitionsX,transitionsY);
      // One more than the larger count, then made even. For example, counts 11 and 12 give 13,
      // then 14, on both sides.
      transitionsX++;

      dimensionTop = transitionsX;
      dimensionRight = transitionsX;

      //Make sure the dimensions are always even
      if ((dimensionTop & 0x01) == 1) {
        dimensionTop += 1;
        dimensionRight += 1;
      }

      // Corner order must match the grid mapping in sampleGrid: middleC, then middleB, middleA and
      // the fourth corner.
      bits = sampleGrid(image, middleC, middleB, middleA, topLeft, dimensionTop, dimensionRight);
    }
    else {
      // The matrix is rectangular

      ResultPoint correctedTopRight = correctedPointWithSizes(middleB, middleA, middleC, topLeft, dimensionTop, dimensionRight);
      if (correctedTopRight != null) {
        topLeft = correctedTopRight;
      }
      // Count the transitions again from the corrected point
      int transitionsX = countTransitions(middleC, topLeft).getTransitions();
      int transitionsY = countTransitions(middleA, topLeft).getTransitions();


      // Rectangular sides are each rounded up to even on their own, with no extra +1 or +2.
      if ((transitionsX & 0x01) == 1) {
        transitionsX += 1;
      }

      if ((transitionsY & 0x01) == 1) {
        transitionsY += 1;
      }

      dimensionTop = transitionsX;
      dimensionRight = transitionsY;

      bits = sampleGrid(image, middleC, middleB, middleA, topLeft, dimensionTop, dimensionRight);
    }

    // Result points are in the same order as passed to sampleGrid.
    return new DetectorResult(bits, new ResultPoint[] {middleC, middleB, middleA, topLeft});
  }

  /**
   * Calculates a corrected position of the fourth corner for a square matrix,
   * or null if neither candidate lies inside the image.
   */
  private ResultPoint correctedPoint(ResultPoint topLeft, ResultPoint middleB, ResultPoint bottomLeft, ResultPoint bottomRight, int dimension) {

    // The parameter names differ from the caller's: here topLeft is the caller's middleB, middleB
    // is middleA, bottomLeft is middleC and bottomRight is the fourth corner.
    float corr;
    float norm;
    float cos;
    float sin;
    ResultPoint c1;
    ResultPoint c2;

    // corr is one module width: a side's length divided by the module count. The candidate moves
    // that far outward along the unit direction from bottomLeft to the corner.
    corr = distance(topLeft, middleB) / (float) dimension;
    // A zero norm gives NaN or infinite coordinates. These fail every comparison in isInImage, so
    // that candidate is dropped.
    norm = distance(bottomLeft, bottomRight);
    cos = (bottomRight.getX() - bottomLeft.getX()) / norm;
    sin = (bottomRight.getY() - bottomLeft.getY()) / norm;

    c1 = new ResultPoint(bottomRight.getX() + corr * cos, bottomRight.getY() + corr * sin);

    corr = distance(topLeft, bottomLeft) / (float) dimension;
    norm = distance(middleB, bottomRight);
    cos = (bottomRight.getX() - middleB.getX()) / norm;
    sin = (bottomRight.getY() - middleB.getY()) / norm;

    c2 = new ResultPoint(bottomRight.getX() + corr * cos, bottomRight.getY() + corr * sin);

    if (!isInImage(c1)) {
      if (isInImage(c2)) {
        return c2;
      }
      return null;
    }
    if (!isInImage(c2)) {
      return c1;
    }

    // Prefers the candidate whose two side transition counts are closest to equal, as a square
    // needs. On a tie c1 wins.
    int l1 = Math.abs(countTransitions(bottomLeft, c1).getTransitions() -
            countTransitions(middleB, c1).getTransitions());
    int l2 = Math.abs(countTransitions(bottomLeft, c2).getTransitions() -
            countTransitions(middleB, c2).getTransitions());

    return l1 <= l2 ? c1 : c2;
  }

  /**
   * Calculates a corrected position of the fourth corner for a rectangular matrix,
   * or null if neither candidate lies inside the image.
   */
  private ResultPoint correctedPointWithSizes(ResultPoint topLeft, ResultPoint middleB, ResultPoint bottomLeft, ResultPoint bottomRight, int dimensionX, int dimensionY) {

    float corr;
    float norm;
    float cos;
    float sin;

    ResultPoint c1;
    ResultPoint c2;

    // Same shift as correctedPoint, but each direction uses its own module count.
    corr = distance(topLeft, middleB) / (float) dimensionX;
    norm = distance(bottomLeft, bottomRight);
    cos = (bottomRight.getX() - bottomLeft.getX()) / norm;
    sin = (bottomRight.getY() - bottomLeft.getY()) / norm;

    c1 = new ResultPoint(bottomRight.getX() + corr * cos, bottomRight.getY() + corr * sin);

    corr = distance(topLeft, bottomLeft) / (float) dimensionY;
    norm = distance(middleB, bottomRight);
    cos = (bottomRight.getX() - middleB.getX()) / norm;
    sin = (bottomRight.getY() - middleB.getY()) / norm;

    c2 = new ResultPoint(bottomRight.getX() + corr * cos, bottomRight.getY() + corr * sin);

    if (!isInImage(c1)) {
      if (isInImage(c2)) {
        return c2;
      }
      return null;
    }
    if (!isInImage(c2)) {
      return c1;
    }

    // Prefers the candidate whose counts differ least, in total, from the expected dimensions. On
    // a tie c1 wins.
    int l1 = Math.abs(dimensionX - countTransitions(bottomLeft, c1).getTransitions()) +
            Math.abs(dimensionY - countTransitions(middleB, c1).getTransitions());
    int l2 = Math.abs(dimensionX - countTransitions(bottomLeft, c2).getTransitions()) +
            Math.abs(dimensionY - countTransitions(middleB, c2).getTransitions());

    return l1 <= l2 ? c1 : c2;
  }

  /**
   * Rounded distance between two points.
   */
  private static int distance(ResultPoint a, ResultPoint b) {
    // Rounded to an int, so the module widths derived from it lose the fraction.
    int result = MathUtils.round(ResultPoint.distance(a, b));
    return result;
  }

  /**
   * Increments the Integer associated with a key by one.
   */
  private static void incrementCount(Map<ResultPoint, Integer> tmpPoint,
                                     ResultPoint key) {
    Integer value = tmpPoint.get(key);
    tmpPoint.put(key, value == null ? 1 : value + 1);
  }

  /**
   * Whether the point lies inside the image.
   */
  private boolean isInImage(ResultPoint point) {
    // Points with NaN coordinates fail these comparisons and count as outside.
    return point.getX() >= 0 && point.getX() < image.getWidth() && point.getY() > 0 && point.getY() < image.getHeight();
  }

  /**
   * <p>Samples the image for the matrix bits between the four corner points.</p>
   */
  private static BitMatrix sampleGrid(BitMatrix image,
                                      ResultPoint bottomLeft,
                                      ResultPoint initialPatternB,
                                      ResultPoint middle,
                                      ResultPoint right,
                                      int I, int J) throws NotFoundException {
    GridSampler sampler = GridSampler.getInstance();

    return sampler.sampleGrid(
        image,
        I,
        J,
        0.5f,
        0.5f,
        I - 0.5f,
        0.5f,
        I - 0.5f,
        J - 0.5f,
        0.5f,
        J - 0.5f,
        bottomLeft.getX(),
        bottomLeft.getY(),
        right.getX(),
        right.getY(),
        middle.getX(),
        middle.getY(),
        initialPatternB.getX(),
        initialPatternB.getY());
  }

  /**
   * Counts the number of black/white transitions between two points, using something like Bresenham's algorithm.
   */
  private TransitionResult countTransitions(ResultPoint from, ResultPoint to) {

    // Truncates to whole pixels before stepping.
    int fromX = (int) from.getX();
    int fromY = (int) from.getY();
    int toX = (int) to.getX();
    int toY = (int) to.getY();
    // Swaps axes on steep lines so the loop always steps along the longer axis, one pixel at a
    // time.
    boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
    if (steep) {
      int temp = fromX;
      fromX = fromY;
      fromY = temp;
      temp = toX;
      toX = toY;
      toY = temp;
    }

    int dx = Math.abs(toX - fromX);
    int dy = Math.abs(toY - fromY);
    // Starting the error at -dx/2 makes the minor axis step near the halfway points, as in
    // Bresenham.
    int error = -dx / 2;
    int ystep = fromY < toY ? 1 : -1;
    int xstep = fromX < toX ? 1 : -1;
    int transitions = 0;
    // The start pixel sets the initial colour. Each later change adds one, so black-white-black
    // gives 2. The loop stops before the end pixel.
    boolean inBlack = image.get(steep ? fromY : fromX, steep ? fromX : fromY);

    for (int x = fromX, y = fromY; x != toX; x += xstep) {

      boolean isBlack = image.get(steep ? y : x, steep ? x : y);
      if (isBlack != inBlack) {
        transitions++;
        inBlack = isBlack;
      }
      error += dy;
      if (error > 0) {
        // Keeps y from running past the target on the minor axis.
        if (y == toY) {
          break;
        }
        y += ystep;
        error -= dx;
      }
    }

    return new TransitionResult(from, to, transitions);
  }

  /**
   * Two points and the number of black/white transitions between them.
   */
  private static final class TransitionResult {
    private final ResultPoint from;
    private final ResultPoint to;
    private final int transitions;

    private TransitionResult(ResultPoint from, ResultPoint to, int transitions) {
      this.from = from;
      this.to = to;
      this.transitions = transitions;
    }

    ResultPoint getFrom() {
      return from;
    }

    ResultPoint getTo() {
      return to;
    }

    int getTransitions() {
      return transitions;
    }

    @Override
    public String toString() {
      return from + "/" + to + '/' + transitions;
    }
  }

  /**
   * <p>Simple class to provide comparison for two TransitionResult values.</p>.
   */
  private static final class DistanceComparator implements Serializable, Comparator<TransitionResult> {
    @Override
    public int compare(TransitionResult a, TransitionResult b) {
      // Counts are never negative and are bounded by line length, so the subtraction cannot
      // overflow.
      return a.getTransitions() - b.getTransitions();
    }
  }

}
