/*
 * Decodes an Aztec symbol in up to two attempts with one detector built from the bitmap's black
 * matrix: first detect(false), then detect(true) only if the first attempt produced no result.
 * Each attempt detects, records the points and decodes. The result is wrapped in a Result with its
 * points, format AZTEC and the current time, plus byte segments and error correction level when
 * the decoder supplies them.
 */
package aztec;

import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.aztec.detector.Detector;
import com.google.zxing.common.DecoderResult;

public final class AztecReader implements Reader {

  /**
   * Decodes an Aztec code from the given bitmap.
   *
   * @param image the bitmap
   * @param hints decoding hints
   * @return {@link Result} encapsulating the decoded Aztec Code.
   */
  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints) throws NotFoundException, FormatException {
    Detector detector = new Detector(image.getBlackMatrix());
    DecoderResult decoderResult = null;
    ResultPoint[] points = null;
    // Exceptions from the first attempt are kept so they can be rethrown if the second attempt
    // also fails.
    FormatException formatException = null;
    NotFoundException notFoundException = null;

    try {
      AztecDetectorResult detects = detector.detect(false);
      points = detects.getPoints();
      Decoder decoder = new Decoder();
      decoderResult = decoder.decode(detects);
    } catch (NotFoundException e) {
      notFoundException = e;
    } catch (FormatException e) {
      formatException = e;
    }
    //failure, try detecting again with the flag set
    if (decoderResult == null) {
      try {
        AztecDetectorResult detects = detector.detect(true);
        points = detects.getPoints();
        Decoder decoder = new Decoder();
        decoderResult = decoder.decode(detects);
      } catch (NotFoundException | FormatException e) {
        // When both attempts fail, a NotFoundException from the first attempt is thrown first,
        // then its FormatException. The second attempt's exception is thrown only when the first
        // threw neither.
        if (notFoundException != null) {
          throw notFoundException;
        }
        if (formatException != null) {
          throw formatException;
        }
        throw e;
      }
    }
    if (hints != null) {
      ResultPointCallback rpcb = (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
      if (rpcb != null) {
        // points is set here, because decoderResult was assigned by the same attempt that set
        // points.
        for (ResultPoint point : points) {
          rpcb.foundPossibleResultPoint(point);
        }
      }
    }

    Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), decoderResult.getNumBits(), points, BarcodeFormat.AZTEC, System.currentTimeMillis());

    List<byte[]> byteSegments = decoderResult.getByteSegments();
    if (byteSegments != null) {
      result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
    }
    String eCLevel = decoderResult.getECLevel();
    if (eCLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, eCLevel);
    }
    return result;
  }

  /**
   * Keeps no state between decodes, so there is nothing to clear.
   */
  @Override
  public void reset() {
    // do nothing
  }

}
