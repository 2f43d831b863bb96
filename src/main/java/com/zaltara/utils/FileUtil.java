/*
 * Handles attachment pictures and videos. It resolves a content Uri to a file path, builds
 * time-stamped file names in a ConsuMan folder under the public Pictures directory, decodes images
 * reduced toward 800 pixels, and saves bitmaps as JPEG. generateOutputMediaFile and saveBitmap
 * both call createFolder first, which requires mounted external storage and creates the folder
 * when it is missing. Its failures reach the caller as exceptions.
 */
package com.zaltara.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtil {

    /**
     * Type codes for generateOutputMediaFile and generateMediaFileName. Any value other than
     * MEDIA_TYPE_IMAGE gets the video prefix and the .mp4 extension.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Bounds for decodeSampledBitmapFromFile. The image shrinks by a whole-number factor toward
     * them rather than being resized to exactly these sizes.
     */
    private static final int CONSUMAN_IMAGE_WIDTH = 800;
    private static final int CONSUMAN_IMAGE_HEIGHT = 800;

    /**
     * On failure this returns null, which callers treat as no file. With no rows it returns "".
     */
    public static String getRealPathFromURI(Context pContext, Uri pContentUrl) {

        try {

            String[] proj = {MediaStore.Images.Media.DATA};

            // A null cursor makes the next line throw, which ends in the null return.
            Cursor cursor = pContext.getContentResolver().query(pContentUrl, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            String result = "";
            if(cursor.moveToNext()){ result = cursor.getString(column_index); }
            cursor.close();

            return result;

        } catch(Exception e) {

            return null;

        } //try

    } //getRealPathFromURI

    private static String createFolder(Context pContext) throws Exception {

        // Readable is checked before writable, so a read-only mount passes this check and fails
        // the writable check, which requires MEDIA_MOUNTED.
        if (!FileUtil.isExternalStorageReadable()) {
            throw new Exception("No se puede leer el almacenamiento externo");
        }

        if (!FileUtil.isExternalStorageWritable()) {
            throw new Exception("No se pude escribir el almacenamiento externo");
        }

        File folder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "ConsuMan");

        if (!folder.exists()){
            if (!folder.mkdirs()){
                throw new Exception("No se pudo crear el directorio para adjuntos");
            }
        }

        return folder.getPath();

    }

    public static File generateOutputMediaFile(Context pContext, int pType) throws Exception {

            String path = createFolder(pContext);

            String fileName = generateMediaFileName(pContext, pType);
            String extension = ".jpg";

            if(pType != MEDIA_TYPE_IMAGE){
                extension = ".mp4";
            }

            return new File(path + File.separator + fileName + extension);

    }

    private static String generateMediaFileName(Context pContext, int pType) {

        // Names have one-second resolution, so two calls in the same second produce the same name.
        // In that case saveBitmap deletes the earlier file and writes over it.
        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
        String prefix = "IMG_";

        if(pType != MEDIA_TYPE_IMAGE) {
            prefix = "VID_";
        }

        return prefix + timeStamp;

    }

    public static Bitmap decodeSampledBitmapFromFile(String pFilePath) {

        File file = new File(pFilePath);
        if (file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the dimensions into options and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pFilePath, options);

            int height = options.outHeight;
            int width = options.outWidth;

            // RGB_565 uses two bytes per pixel instead of four and drops alpha, to save memory.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            int inSampleSize = 1;

            if (height > FileUtil.CONSUMAN_IMAGE_HEIGHT) {
                inSampleSize = Math.round((float) height / (float) FileUtil.CONSUMAN_IMAGE_HEIGHT);

            }

            // The width test uses the factor from the height and, if the image is still too wide,
            // replaces that factor with the one from the width. For 2400x1800: the height gives
            // round(2.25) = 2, 2400/2 = 1200 is still over 800, so the factor becomes round(3.0) =
            // 3.
            if (width / inSampleSize > FileUtil.CONSUMAN_IMAGE_WIDTH) {
                inSampleSize = Math.round((float) width / (float) FileUtil.CONSUMAN_IMAGE_WIDTH);
            }

            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(pFilePath, options);
        } else {
            return null;
        }

    }

    public static String saveBitmap(Context pContext, Bitmap pBitmap) throws Exception {

        String folderPath = createFolder(pContext);
        String fileName = generateMediaFileName(pContext, MEDIA_TYPE_IMAGE);
        String filePath = folderPath + File.separator + fileName + ".jpg";

        File myFile = new File(filePath);
        if (myFile.exists()){
            myFile.delete();
        }

        try {
            // Errors while writing are printed and thrown on, so no path of a missing or partial
            // file is returned.
            FileOutputStream out = new FileOutputStream(myFile);
            // Quality 100 keeps the most detail at the cost of file size.
            pBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return filePath;
    }

    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

}
