/*
 * Lets a screen pick a photo from the gallery or the camera, crop it to a square and receive the
 * result as a Bitmap through onPhotoReady. Both sources end in the same crop activity. A gallery
 * image is first copied as JPEG into photoFile, while a camera shot goes to a temp file that then
 * becomes photoFile. The host activity must pass its onActivityResult here, with request code 1
 * for the camera and 3 for the crop. An optional size limit from setMaxSize caps the bitmap handed
 * out.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public abstract class PhotoPicker {
    private static final String TAG = "PhotoPicker";

    private final AppCompatActivity activity;

    /**
     * Path of the image the crop works on. It starts as profile_photo.jpg in the app's files
     * directory and is replaced by the camera file after a shot.
     */
    private File photoFile;

    private File cameraFile;
    private boolean pending = false;
    /**
     * -1 means no size limit; only maxWidth is tested for it.
     */
    private int maxWidth = -1;
    private int maxHeight = -1;

    public PhotoPicker(AppCompatActivity activity)
    {
        this.activity = activity;

        photoFile = new File(activity.getFilesDir(), "profile_photo.jpg");
    }

    public void setMaxSize(int w, int h)
    {
        maxWidth = w;
        maxHeight = h;
    }

    private void startCrop()
    {
        BookUtils.log(TAG, "startCropImage");

        // The crop activity gets the image path and a 3:3 aspect, giving a square crop, and
        // reports back under request code 3.
        Intent intent = new Intent(activity, CropImage.class);
        intent.putExtra("image-path", photoFile.getPath());
        intent.putExtra("scale", true);

        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 3);

        activity.startActivityForResult(intent, 3);
    }

    public void handleGalleryUri(Uri uri)
    {
        if(uri != null)
        {
			BookUtils.log(TAG, "ACTIVITY_REQUEST_GALLERY: " + uri.getPath());
			try
			{
				// The gallery image is copied into photoFile first because the crop activity is
				// given a file path, not a content URI.
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
				BookUtils.saveBitmapAsJpeg(bitmap, photoFile);
				BookUtils.log(TAG, String.format(Locale.getDefault(),"bitmap size: %dx%d", bitmap.getWidth(), bitmap.getHeight()));
			} catch(FileNotFoundException e)
			{
				BookUtils.log(TAG, "FileNotFoundException");
				return;
			} catch(IOException e)
			{
				BookUtils.log(TAG, "IOException");
				return;
			}
            startCrop();
            pending = true;
        }
    }
    public void takeFromCamera()
    {
        try 
        {
            // The temp file sits in the app's files directory and is shared with the camera app
            // through a FileProvider URI with write permission granted, since the camera writes
            // the full image there.
            cameraFile = File.createTempFile("temp", ".jpg", activity.getFilesDir());

            Uri photoURI = FileProvider.getUriForFile(activity, "ru.taldenix.pocketschool.fileprovider", cameraFile);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            intent.putExtra("return-data", true);

            activity.startActivityForResult(intent, 1);
            pending = true;
        } catch (IOException e) 
        {
            BookUtils.log(getClass().getSimpleName(), "takeFromCamera exception: " + e);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        BookUtils.log(TAG, "parseResult, request code: " + requestCode + ", result code: " + resultCode);

        switch(requestCode)
        {
            case 1:

                BookUtils.log(TAG, "ACTIVITY_REQUEST_CAMERA");
                // A cancelled camera leaves the temp file empty: nothing to crop.
                if (resultCode != Activity.RESULT_OK || cameraFile == null) break;

                String imagePath = cameraFile.getAbsolutePath();

                BookUtils.log(TAG, "ACTIVITY_REQUEST_CAMERA imagePath: " + imagePath);

                // Points photoFile at the camera shot so that startCrop and the later crop result
                // both use it.
                photoFile = new File(imagePath);
                startCrop();
                break;
            case 3:

                BookUtils.log(TAG, "ACTIVITY_REQUEST_CROP");

                //from crop_image activity
                if(resultCode == Activity.RESULT_OK && data != null) 
                {
                    BookUtils.log(TAG, "result OK");

                    // The returned path only shows that the crop succeeded; the bitmap itself is
                    // read from photoFile.
                    String path = data.getStringExtra("image-path");
                    if(path == null)
                    {
                        BookUtils.log(TAG, "path is null");
                        return;
                    }
                    BookUtils.log(TAG, "path: " + photoFile.getPath());
                    Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getPath());

                    if(maxWidth == -1)
                        onPhotoReady(bitmap);
                    else
                    {
                        // Oversized images are scaled to exactly maxWidth by maxHeight, without
                        // keeping the ratio. With a 600x600 limit, 1200x900 becomes 600x600, while
                        // 500x400 passes through unchanged.
                        if(bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight)
                        {
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
                            onPhotoReady(scaledBitmap);
                        }
                        else
                        {
                            onPhotoReady(bitmap);
                        }
                    }

                    // pending is cleared only after a successful crop; a cancelled camera or crop
                    // leaves it set.
                    pending = false;
                }
                break;
        }
    }

    abstract public void onPhotoReady(Bitmap photo);
}
