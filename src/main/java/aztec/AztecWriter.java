/*
 * Encodes a string as an Aztec symbol and scales it into a BitMatrix of the requested size. encode
 * reads optional hints for the charset, error correction percent and layer count. encodeInternal
 * checks the format and turns the text into bytes for the library encoder, and renderMatrix
 * enlarges each module by a whole-number factor and centres the result.
 */
package aztec;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.aztec.encoder.AztecCode;
import com.google.zxing.aztec.encoder.Encoder;
import com.google.zxing.common.BitMatrix;

public final class AztecWriter implements Writer {

  private static BitMatrix encodeInternal(String contents,
                                          BarcodeFormat format,
                                          int width,
                                          int height,
                                          Charset charset,
                                          int eccPercent,
                                          int layers) {
    if (format != BarcodeFormat.AZTEC) {
      throw new IllegalArgumentException("Can only encode AZTEC, but got " + format);
    }

    // String.getBytes replaces characters the charset cannot map with replacement bytes instead of
    // failing, so unsupported text is encoded in altered form.
    AztecCode code = Encoder.encode(contents.getBytes(charset), eccPercent, layers);
    return renderMatrix(code, width, height);
  }

  /**
   * Scales the encoded matrix up to the requested size and centres it.
   */
  private static BitMatrix renderMatrix(AztecCode code, int width, int height) {
    BitMatrix input = code.getMatrix();
    if (input == null) {
      throw new IllegalStateException();
    }

    int inputWidth = input.getWidth();
    int inputHeight = input.getHeight();
    // The output is never smaller than the symbol, so multiple is at least 1. Example: a 23×23
    // symbol requested at 100×80 gives multiple min(4, 3) = 3, leftPadding (100 - 69) / 2 = 15 and
    // topPadding (80 - 69) / 2 = 5, and the leftover pixels stay unset.
    int outputWidth = Math.max(width, inputWidth);
    int outputHeight = Math.max(height, inputHeight);

    int multiple = Math.min(outputWidth / inputWidth, outputHeight / inputHeight);
    int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
    int topPadding = (outputHeight - (inputHeight * multiple)) / 2;

    BitMatrix output = new BitMatrix(outputWidth, outputHeight);

    for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
      // Write the contents of this row of the bar code
      for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
        if (input.get(inputX, inputY)) {
          output.setRegion(outputX, outputY, multiple, multiple);
        }
      }
    }

    return output;
  }

  @Override
  public BitMatrix encode(String contents,
      BarcodeFormat format,
      int width,
      int height,
      Map<EncodeHintType,?> hints) {
    // Default error correction percentage
    int eccPercent = 33;

    // Default layer count
    int layers = 0;

    // ISO-8859-1 is used unless a CHARACTER_SET hint names another charset, and Charset.forName
    // throws for an unknown name. Integer.parseInt throws NumberFormatException if either numeric
    // hint is not an integer. A layer count of 0 leaves the choice of layers to the encoder.
    Charset charset = StandardCharsets.ISO_8859_1;
    if (hints != null) {
      if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
        charset = Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString());
      }

      if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
        // Use the encode hints for error correction percent
        eccPercent = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
      }

      if (hints.containsKey(EncodeHintType.AZTEC_LAYERS)) {
        // Use the encode hints for explicit layer count
        layers = Integer.parseInt(hints.get(EncodeHintType.AZTEC_LAYERS).toString());
      }
    }

    return encodeInternal(contents, format, width, height, charset, eccPercent, layers);
  }
}
