/*
 * Saves one downloaded photo into the photos directory, as raw bytes or re-encoded with an
 * altitude caption. It can also save a second copy that is rotated by the roll angle and cropped
 * to remove empty corners. Each written file gets selected EXIF tags copied from the original, a
 * model tag and, when enabled, GPS data, and is passed to the media scanner. Any failure is
 * reported and ends the run.
 */
package com.aldero.tellofpv.connection;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.support.media.ExifInterface;
import android.util.Log;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.util.ErrorReporter;
import com.aldero.tellofpv.util.Util;
import com.aldero.vgps.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

class PhotoConverter implements Runnable {

    /**
     * Copied verbatim from the original image into each written file; tags missing from the
     * original are only logged.
     */
    private static String[] EXIF_TAGS = new String[]{
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_SOFTWARE,
            ExifInterface.TAG_F_NUMBER,
            ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_EXPOSURE_PROGRAM,
            ExifInterface.TAG_EXPOSURE_BIAS_VALUE,
            ExifInterface.TAG_EXPOSURE_MODE,
            ExifInterface.TAG_MAX_APERTURE_VALUE,
            ExifInterface.TAG_METERING_MODE,
            ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM,
            ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY,
            ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_DATETIME_ORIGINAL,
    };
    private PhotoDownloader.Photo photo;
    private File outputDir;
    /**
     * When true, the rotated copy is written even if levelling is off or the roll is small.
     */
    private boolean keepRotatedCopy;

    public PhotoConverter(PhotoDownloader.Photo photo, boolean keepRotated) {
        this.photo = photo;
        this.outputDir = Util.getPhotosDir();
        this.keepRotatedCopy = keepRotated;
    }

    /**
     * Rotating leaves empty corners on the image, they are cropped away
     *
     * @param bitmap  image
     * @param rotateY rotation angle in degrees
     * @return rotated and cropped copy
     */
    private Bitmap rotateAndCrop(Bitmap bitmap, double rotateY) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final Matrix mtx = new Matrix();
        mtx.postRotate((float) rotateY);
        // Passing the rotation matrix enlarges the new bitmap to the rotated bounding box, and
        // this leaves empty corners.
        Bitmap nb = Bitmap.createBitmap(bitmap, 0, 0, width, height, mtx, true);
        float arb = width / (float) height;
        float arnb = nb.getWidth() / (float) nb.getHeight();
        // The crop angle is taken from getRoll, which is also the rotation angle passed in.
        double alpha = Math.abs(photo.getRoll()) * Math.PI / 180;
        // The largest upright rectangle with the source aspect ratio is kept. For example, with
        // 400x300 and 10 degrees: arb is 1.333, the divisor is 1.333·0.174 + 0.985 ≈ 1.216, cropY
        // ≈ 246.6 and cropX ≈ 328.8, centred in the enlarged bitmap. At 0 degrees nothing is
        // cropped.
        double cropY = (arb < 1) ? width / arnb : height;
        cropY /= (arb * Math.sin(alpha) + Math.cos(alpha));
        double cropX = arb * cropY;
        return Bitmap.createBitmap(nb, (int) ((nb.getWidth() - cropX) / 2),
                (int) ((nb.getHeight() - cropY) / 2),
                (int) cropX, (int) cropY);
    }

    /**
     * Adds altitude to the image
     *
     * @param bitmap the original photo
     * @return the image with added altitude text
     */
    private Bitmap drawAltitude(Bitmap bitmap, float altitude) {
        Canvas canvas;
        // An immutable bitmap cannot back a Canvas, so it is first copied onto a new mutable
        // bitmap of the same size and config.
        if (!bitmap.isMutable()) {
            Bitmap nb = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            canvas = new Canvas(nb);
            canvas.drawBitmap(bitmap, 0, 0, null);
            bitmap = nb;
        } else
            canvas = new Canvas(bitmap);

        // Text size scales with the image; for example, 3000 px tall gives 120 px text, placed 24
        // px in from the left and bottom edges.
        int fontSize = bitmap.getHeight() / 25;
        Paint paint = new Paint();
        paint.setColor(0xf9a602);
        paint.setAlpha(255);
        paint.setTextSize(fontSize);
        paint.setAntiAlias(true);
        String altString = AppPrefs.isImperialUnits() ?
                Util.formatResource(R.string.photo_altitude_format_imperial, Util.metersToFeet(altitude)) :
                Util.formatResource(R.string.photo_altitude_format_metric, altitude);
        canvas.drawText(altString, fontSize * 0.2f, bitmap.getHeight() - fontSize * 0.2f, paint);
        return bitmap;
    }

    /**
     * Collect EXIF data from various places
     *
     * @param originalExif original image
     * @param file new file
     */
    private void writeExif(ExifInterface originalExif, File file) {
        // Add original EXIF to photo
        try {
            // Reopens the file just written, since the bitmap or raw copy carries no EXIF of its
            // own.
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            for (String attr : EXIF_TAGS) {
                String val = originalExif.getAttribute(attr);
                if (val != null) {
                    exif.setAttribute(attr, val);
                } else
                    Log.d("PhotoConverter", "addExif: missing attribute " + attr);
            }

            exif.setAttribute(ExifInterface.TAG_MODEL,
                    "TelloFPV 1.5c-copilot " + Util.getFlightMode());
            // GPS position, bearing and altitude are added only when the preference is on and the
            // app is premium.
            if (AppPrefs.isPhotoAddGps() && TelloApp.getInstance().isPremium()) {
                exif.setGpsInfo(photo.getLocation());
                exif.setAttribute("GPSDestBearing", String.valueOf(photo.getHeading()));
                exif.setAltitude(photo.getAltitude());
            }
            // Rewrites the file with the new attributes.
            exif.saveAttributes();
        } catch (Exception e) {
            // it was just EXIF
            ErrorReporter.report(e);
        }
    }

    @Override
    public void run() {
        FileOutputStream out = null;
        try {
            // Nothing is written when the directory is not writable; the user only sees a message.
            if (outputDir.canWrite()) {
                InputStream in = photo.openStream();
                // The original EXIF is read once here and reused for both output files.
                ExifInterface originalExif = new ExifInterface(in);

                File file = photo.resolveFile(outputDir, false, false);
                // Any existing file at the target is replaced.
                file.delete();
                out = new FileOutputStream(file);
                // The photo is re-encoded when that preference is on, or when an altitude caption
                // is wanted for a photo whose getName is null; otherwise its bytes are copied
                // unchanged.
                if (AppPrefs.isPhotoReencode() || (AppPrefs.isPhotoAddAlt() && photo.getName() == null)) {
                    ByteBuffer data = photo.toBuffer();
                    // Decodes the full backing array up to its capacity.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data.array(), 0, data.capacity());
                    if (AppPrefs.isPhotoAddAlt() && photo.getName() == null) {
                        bitmap = drawAltitude(bitmap, photo.getAltitude());
                    }
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } else
                    photo.writeTo(out);
                out.flush();
                out.close();
                writeExif(originalExif, file);
                MediaScannerConnection.scanFile(TelloApp.getInstance().getAppContext(), new String[]{file.getAbsolutePath()}, null, null);
                // Checked after scanning, so the user hears about a missing file.
                if (!file.exists())
                    Util.showMessage("Failed to write photo file " + file.getAbsolutePath());
                // The levelled copy is written when levelling is on and the roll exceeds 3 degrees
                // either way, or when keepRotatedCopy asks for it. It is always re-encoded from
                // the original bytes.
                if ((AppPrefs.isPhotoLevel() && Math.abs(photo.getRoll()) > 3) || keepRotatedCopy) {
                    // Save rotated copy (optional)
                    file = photo.resolveFile(outputDir, true, false);
                    file.delete();
                    out = new FileOutputStream(file);

                    ByteBuffer data = photo.toBuffer();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data.array(), 0, data.capacity());
                    bitmap = rotateAndCrop(bitmap, photo.getRoll());
                    if (AppPrefs.isPhotoAddAlt() && photo.getName() == null) {
                        bitmap = drawAltitude(bitmap, photo.getAltitude());
                    }
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                    writeExif(originalExif, file);
                    MediaScannerConnection.scanFile(TelloApp.getInstance().getAppContext(), new String[]{file.getAbsolutePath()}, null, null);
                }

            } else
                Util.showMessage("No write access to " + outputDir.getAbsolutePath());
        } catch (Throwable e) {
            ErrorReporter.report(e);
            try {
                // A stream left open by the failure is closed; closing a closed one is harmless.
                out.close();
            } catch (Exception ignored) {
            }
        }
    }
}
