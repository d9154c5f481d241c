// Stand-in for the simple-crop-image library's CropImage activity (eu.janmuller.android.simplecropimage),
// written from PhotoPicker's call. No interactive crop: it reads the image at the IMAGE_PATH extra,
// cuts the largest centred rectangle of the ASPECT_X:ASPECT_Y ratio, writes it back to the same path
// and finishes with RESULT_OK and the path in IMAGE_PATH (RESULT_CANCELED if the image can't be read).
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.OutputStream;

public class CropImage extends Activity {
    public static final String IMAGE_PATH = "image-path";
    public static final String SCALE = "scale";
    public static final String ASPECT_X = "aspectX";
    public static final String ASPECT_Y = "aspectY";
    private static final int MAX_SIDE = 2048;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String path = intent.getStringExtra(IMAGE_PATH);
        int aspectX = Math.max(1, intent.getIntExtra(ASPECT_X, 1));
        int aspectY = Math.max(1, intent.getIntExtra(ASPECT_Y, 1));
        if (path != null && crop(path, aspectX, aspectY)) {
            setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, path));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * The library's activity shows the picture with a frame the user moves and resizes. Here the
     * frame is set by arithmetic instead: a 1000x1000 image with aspectX 3 and aspectY 4 gives
     * 4000 > 3000, so cropW = 750, starting at x 125.
     */
    private static boolean crop(String path, int aspectX, int aspectY) {
        // Large photos are decoded at a power-of-two fraction so the longer side stays near MAX_SIDE.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE) options.inSampleSize *= 2;
        Bitmap source = BitmapFactory.decodeFile(path, options);
        if (source == null) return false;
        int w = source.getWidth(), h = source.getHeight();
        int cropW = w, cropH = h;
        if ((long) w * aspectY > (long) h * aspectX) {
            cropW = (int) ((long) h * aspectX / aspectY);
        } else {
            cropH = (int) ((long) w * aspectY / aspectX);
        }
        Bitmap cropped = Bitmap.createBitmap(source, (w - cropW) / 2, (h - cropH) / 2, Math.max(1, cropW), Math.max(1, cropH));
        boolean png = path.toLowerCase().endsWith(".png");
        try (OutputStream out = new FileOutputStream(path)) {
            return cropped.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            Log.w("CropImage", "crop: " + e);
            return false;
        }
    }
}
