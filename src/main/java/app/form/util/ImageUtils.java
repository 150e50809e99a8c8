/*
 * Loads, downsamples, rotates and rewrites image files on Android. decodeScaled picks a sample
 * size and a density pair from the two densities, decodes the file, then passes the bitmap to
 * autoRotate, which reads the EXIF orientation. scaleAndSave writes that result back over the same
 * path as JPEG.
 */
package app.form.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class ImageUtils {

    public static Bitmap autoRotate(String filePath, Bitmap bitmap)
    {
        try
        {
            androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(filePath);

            // A missing tag reads as 1, which maps to no rotation.
            int orientation = exif.getAttributeInt("Orientation", 1);
            int rotation = rotationForOrientation(orientation);

            Matrix matrix = new Matrix();
            if (orientation != 0)
            {
                matrix.preRotate(rotation);
            }
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        } catch (Exception exception)
        {
            // Any failure returns the input unchanged; a null bitmap also lands here and comes
            // back null, which scaleAndSave checks for.
            Log.e("chat:", "error by autorotate " + exception.getMessage());
            return bitmap;
        }
    }

    // EXIF orientation values: 6 = rotated 90, 3 = rotated 180, 8 = rotated 270
    private static int rotationForOrientation(int orientation)
    {
        if (orientation == 6) return 90;
        if (orientation == 3) return 180;
        if (orientation == 8) return 270;
        return 0;
    }

    public static Size getImageSize(String filePath)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header, so no pixels are allocated; outWidth and outHeight are -1 if
        // decoding fails.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return new Size(options.outWidth, options.outHeight);
    }

    public static boolean scaleAndSave(String filePath, int screenDensity, int targetBitmapDensity)
    {
        Bitmap bitmap = decodeScaled(filePath, screenDensity, targetBitmapDensity);
        if (bitmap == null) return false;

        try
        {
            File bitmapFile = new File(filePath);
            FileOutputStream outputStream = new FileOutputStream(bitmapFile);
            // Overwrites the source file at quality 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.flush();
            outputStream.close();
            return true;

        } catch (Exception exception)
        {
            Log.e("chat:", "error by saving file: " + exception.getMessage());
            return false;
        }
    }

    public static Bitmap decodeScaled(String filePath, int screenDensity, int targetBitmapDensity)
    {
        // Doubles scaleDown until the target density divided by it is at most the screen density,
        // then halves it back. E.g. target 480, screen 160: scaleDown goes 2, then 4, then back to
        // 2, giving inSampleSize 2 and inTargetDensity 320. Halving and then scaling 480 to 320
        // yields one third, the 160/480 ratio. If the target is at most the screen density,
        // scaleDown ends at 0.
        int scaleDown = 1;
        int density = targetBitmapDensity;
        while (density > screenDensity)
        {
            scaleDown *= 2;
            density = targetBitmapDensity / scaleDown;
        }
        scaleDown = scaleDown / 2;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = true;
        options.inSampleSize = scaleDown;
        options.inDensity = targetBitmapDensity;
        options.inTargetDensity = screenDensity * scaleDown;

        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        return autoRotate(filePath, bitmap);
    }

    public static class Size {
        public int width = 0;
        public int height = 0;

        public Size(int width, int height)
        {
            this.width = width;
            this.height = height;
        }
    }
}
