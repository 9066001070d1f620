/*
 * Turns a luminance image into a black-and-white BinaryMatrix with local thresholds and caches the
 * result on the instance. getBlackMatrix hands images narrower or shorter than 40 pixels to the
 * parent HistogramBinarizer and cuts larger ones into 8x8 pixel blocks. computeBlockThresholds
 * gives each block a black point from its pixels. binarizeBlocks then averages the black points of
 * a 5x5 window of blocks, and fillBlackPixels marks pixels at or below that average. Blocks are
 * handled row by row, left to right, which the flat-block rule needs because it reads the upper
 * and left neighbours already computed.
 */
package imaging.binarize;

import java.lang.reflect.Array;

import com.google.zxing.NotFoundException;
import com.google.zxing.Binarizer;
import com.google.zxing.LuminanceSource;

public final class ThresholdBinarizer extends HistogramBinarizer {
    /**
     * Filled by the first getBlackMatrix call and returned unchanged by later calls.
     */
    private BinaryMatrix matrix;

    public ThresholdBinarizer(LuminanceSource source) {
        super(source);
    }

    // One black point per 8x8 block; flat blocks take min / 2, or their neighbours' value if that is higher.
    private static int[][] computeBlockThresholds(byte[] inputImage, int subWidth, int subHeight, int width, int height) {
        // A zero-filled int[subHeight][subWidth] grid of black points.
        int[][] blackPoints = (int[][]) Array.newInstance(Integer.TYPE, new int[]{subHeight, subWidth});
        int maxYOffset = height - 8;
        int maxXOffset = width - 8;
        for (int y2 = 0; y2 < subHeight; y2++) {
            int yOffset = y2 << 3;
            if (yOffset > maxYOffset) {
                yOffset = maxYOffset;
            }
            for (int x2 = 0; x2 < subWidth; x2++) {
                int xOffset = x2 << 3;
                // Edge blocks are pulled back inside the image, e.g. width 100 puts the last block
                // at 96, moved to 92, overlapping its neighbour.
                if (xOffset > maxXOffset) {
                    xOffset = maxXOffset;
                }
                int yOffset2 = (yOffset * width) + xOffset;
                int min = 255;
                int max = 0;
                int sum = 0;
                int y = 0;
                while (true) {
                    if (y >= 8) {
                        break;
                    }
                    for (int x = 0; x < 8; x++) {
                        // Masking with 255 turns the signed byte into a luminance from 0 to 255.
                        int pixel = inputImage[yOffset2 + x] & 255;
                        sum += pixel;
                        if (pixel < min) {
                            min = pixel;
                        }
                        if (pixel > max) {
                            max = pixel;
                        }
                    }
                    // Once a row pushes the range above 24, the remaining rows are only summed,
                    // since min and max can no longer change the outcome.
                    if (max - min > 24) {
                        y++;
                        yOffset2 += width;
                        while (y < 8) {
                            for (int x = 0; x < 8; x++) {
                                sum += inputImage[yOffset2 + x] & 255;
                            }
                            y++;
                            yOffset2 += width;
                        }
                    } else {
                        y++;
                        yOffset2 += width;
                    }
                }
                // Shifting by 6 divides the sum of 64 pixels, giving the block mean.
                int average = sum >> 6;
                if (max - min <= 24) {
                    average = min / 2;
                    if (y2 > 0 && x2 > 0) {
                        // The left neighbour counts twice: up 100, left 80 and up-left 60 give 80,
                        // so a flat block with min 70 takes 80 while one with min 90 keeps 45.
                        int averageNeighborBlackPoint = ((blackPoints[y2 - 1][x2] + (blackPoints[y2][x2 - 1] * 2)) + blackPoints[y2 - 1][x2 - 1]) / 4;
                        if (min < averageNeighborBlackPoint) {
                            average = averageNeighborBlackPoint;
                        }
                    }
                }
                blackPoints[y2][x2] = average;
            }
        }
        return blackPoints;
    }

    // Each block is thresholded against the mean black point of the surrounding 5x5 blocks.
    private static void binarizeBlocks(byte[] inputImage, int subWidth, int subHeight, int width, int height, int[][] blackPoints, BinaryMatrix matrix) {
        int maxYOffset = height - 8;
        int maxXOffset = width - 8;
        for (int y = 0; y < subHeight; y++) {
            int yOffset = y << 3;
            if (yOffset > maxYOffset) {
                yOffset = maxYOffset;
            }
            // Clamping keeps the 5x5 window inside the grid; at 40 pixels there are 5 blocks, so
            // every block uses the same full window.
            int top = clamp(y, 2, subHeight - 3);
            for (int x = 0; x < subWidth; x++) {
                int xOffset = x << 3;
                if (xOffset > maxXOffset) {
                    xOffset = maxXOffset;
                }
                int left = clamp(x, 2, subWidth - 3);
                int sum = 0;
                for (int z = -2; z <= 2; z++) {
                    int[] blackRow = blackPoints[top + z];
                    sum += blackRow[left - 2] + blackRow[left - 1] + blackRow[left] + blackRow[left + 1] + blackRow[left + 2];
                }
                // Integer division by 25 gives the window's mean black point.
                fillBlackPixels(inputImage, xOffset, yOffset, sum / 25, width, matrix);
            }
        }
    }

    private static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    private static void fillBlackPixels(byte[] inputImage, int xOffset, int yOffset, int threshold, int stride, BinaryMatrix matrix) {
        int yOffset2 = (yOffset * stride) + xOffset;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                // Pixels equal to the threshold count as black; set is the only matrix call here.
                if ((inputImage[yOffset2 + x] & 255) <= threshold) {
                    matrix.set(xOffset + x, yOffset + y);
                }
            }
            yOffset2 += stride;
        }
    }

    @Override
    public BinaryMatrix getBlackMatrix() throws NotFoundException {
        BinaryMatrix matrix2 = this.matrix;
        if (matrix2 != null) {
            return matrix2;
        }
        LuminanceSource source = getSource();
        int width = source.getWidth();
        int height = source.getHeight();
        if (width < 40 || height < 40) {
            // Small images skip block thresholding, whose window needs at least 5 blocks per side,
            // and cache the parent's matrix instead.
            this.matrix = super.getBlackMatrix();
        } else {
            byte[] inputImage = source.getMatrix();
            int subWidth = width >> 3;
            // A partial block rounds the count up: width 100 gives 12 full blocks plus one, so 13.
            if ((width & 7) != 0) {
                subWidth++;
            }
            int subHeight = height >> 3;
            if ((height & 7) != 0) {
                subHeight++;
            }
            int[][] blackPoints = computeBlockThresholds(inputImage, subWidth, subHeight, width, height);
            BinaryMatrix newMatrix = new BinaryMatrix(width, height);
            binarizeBlocks(inputImage, subWidth, subHeight, width, height, blackPoints, newMatrix);
            this.matrix = newMatrix;
        }
        return this.matrix;
    }

    @Override
    public Binarizer createBinarizer(LuminanceSource source) {
        // Each source gets a new instance, so a cached matrix is never shared between sources.
        return new ThresholdBinarizer(source);
    }
}
