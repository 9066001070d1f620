/*
 * Copies one bundled asset into the app's private files directory and keeps its absolute path only
 * when the copied bytes hash to a stored Base64 digest. The constructor runs the copy at once and
 * stores the result in the final path field, with null for any failure or mismatch.
 * copyAssetToFile deletes any earlier copy and streams the asset through copyAndDigest, which
 * writes and hashes each chunk in one pass. It then compares the Base64 text of the hash with a
 * string built by StringDecoder.
 */
package app.detect;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AssetCopier {

    /**
     * copyAssetToFile does not read these three fields; it builds its asset name, file name and
     * expected digest inline from the same hex literals.
     */
    public static final String ASSET_NAME = StringDecoder.decode("CE47358BF2DF");
    public static final String FILE_NAME = StringDecoder.xorWithKey(StringDecoder.hexToBytes("CE453B"));
    public static final String EXPECTED_DIGEST = StringDecoder.xorWithKey(StringDecoder.hexToBytes("C2553D88E0C51672C0F0E020E4828051445EF00A1C4B66B4A5630C8F523298968F5131C0EFCB2B7FBBDCE868"));

    public final String path;

    /**
     * Catches what copyAssetToFile does not, such as a failure in getFilesDir outside its try
     * block, so construction never throws from the copy and path is left null instead.
     */
    public AssetCopier(Context context) {
        String result;
        try {
            result = copyAssetToFile(context);
        } catch (Exception e) {
            result = null;
        }
        path = result;
    }

    public String getPath() {
        return path;
    }

    // Copies the bundled asset into the files dir; the path is returned only when the copied bytes match the expected digest.
    public final String copyAssetToFile(final Context context) {
        File target = new File(context.getFilesDir(), StringDecoder.decode("CE453B"));
        // A leftover file that cannot be deleted ends the attempt, so an old copy is never
        // reported as the new one.
        if (target.exists() && !target.delete()) {
            return null;
        }
        try (InputStream in = context.getAssets().open(StringDecoder.xorWithKey(StringDecoder.hexToBytes("CE47358BF2DF")));
             FileOutputStream out = new FileOutputStream(target)) {
            byte[] digest = copyAndDigest(in, out);
            // NO_WRAP leaves out line breaks, so the encoded text can be compared with the stored
            // string using equals.
            String encoded = Base64.encodeToString(digest, Base64.NO_WRAP);
            // On a mismatch the bytes already written stay in the target file, but no path is
            // returned.
            if (StringDecoder.xorWithKey(StringDecoder.hexToBytes("C2553D88E0C51672C0F0E020E4828051445EF00A1C4B66B4A5630C8F523298968F5131C0EFCB2B7FBBDCE868")).equals(encoded)) {
                out.flush();
                return target.getAbsolutePath();
            }
        } catch (Exception e) {
            // Covers a missing asset, write errors and an unavailable digest algorithm.
            return null;
        }
        return null;
    }

    /**
     * Leaves both streams open, because the caller owns and closes them.
     */
    public final byte[] copyAndDigest(InputStream in, OutputStream out)
            throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(StringDecoder.decode("E96E18D5A5894A"));
        byte[] buffer = new byte[8192];
        int len;
        // read returns -1 at end of stream and cannot return 0 here because the buffer is not
        // empty. For example, a 20000-byte asset may arrive as 8192, 8192 and 3616 bytes, and each
        // chunk is written and hashed before the next read, so the digest covers exactly the bytes
        // written.
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
            digest.update(buffer, 0, len);
        }
        return digest.digest();
    }
}
