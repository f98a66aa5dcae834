/*
 * Lets the user pick a photo from the camera, the gallery or a Facebook picker, and can pass it
 * through a system crop activity. It then hands one scaled Bitmap to a PhotoSelectorListener and
 * dismisses. onCreateDialog either starts a source at once or shows a chooser. Camera and gallery
 * results arrive in onActivityResult and Facebook URLs arrive in onFacebookPhotoSelected. Both
 * paths write the image to a cache temp file and call sendCrop, whose CROP_PICTURE result reads
 * the cropped temp file. setResult and onCancel delete both temp files.
 */
package com.nortaria.android.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.setting.SettingController;
import com.nortaria.android.fragment.facebook.FacebookPhotoDialog;
import com.nortaria.android.fragment.facebook.FacebookPhotoSelectorFragment;
import com.nortaria.android.utils.BitmapUtils;
import com.nortaria.android.utils.FileUtils;
import com.nortaria.android.utils.LogUtils;
import com.nortaria.android.utils.PermissionUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

public class DialogPhotoSelector extends DialogFragment
        implements FacebookPhotoSelectorFragment.OnFacebookPhotoSelectListener {

    /**
     * onActivityResult dispatches on these request codes. Any other code is forwarded to child
     * fragments, except SELECT_FACEBOOK_PICTURE, which is dropped.
     */
    private static final int SELECT_PICTURE = 1;
    private static final int CAPTURE_PICTURE = 2;
    private static final int SELECT_FACEBOOK_PICTURE = 3;
    private static final int CROP_PICTURE = 4;
    /**
     * This code is passed to PermissionUtils.hasPermission in loadCamera. A grant that comes back
     * with this code in onRequestPermissionsResult runs loadCamera again.
     */
    private final int PERMISSION_REQUEST_CODE_CAMERA = 70;

    /**
     * These names are static, so every instance shares one pair. onCreate overwrites both, and
     * onSaveInstanceState stores them so that a recreated fragment reads the file the camera or
     * cropper wrote.
     */
    private static String TEMP_PIC_NAME = "shary.jpg";
    private static String TEMP_PIC_CROPPED_NAME = "shary_crop.jpg";

    private int maxW;
    /**
     * maxW and maxH bound the decoded bitmap and, when an aspect is fixed, the crop output size.
     * An aspectX below 0 means sendCrop sets no size or aspect.
     */
    private int maxH = 600;
    private int aspectX;
    private int aspectY = -1;
    private boolean useCrop = true;
    /**
     * An empty mode shows the chooser list. CAMERA, GALLERY or FACEBOOK start that source
     * directly.
     */
    private String mode = "";

    private PhotoSelectorListener listener;

    public interface PhotoSelectorListener {
        void onSelected(Bitmap bitmap);
    }

    /**
     * Sets aspect to -1, so the crop is free-form, with crop on and no mode, so the chooser is
     * shown.
     */
    public static DialogPhotoSelector newInstance(int maxW, int maxH, PhotoSelectorListener
            listener) {
        DialogPhotoSelector f = new DialogPhotoSelector();

        Bundle args = new Bundle();
        args.putInt("MAXW", maxW);
        args.putInt("MAXH", maxH);
        args.putInt("APX", -1);
        args.putInt("APY", -1);
        args.putBoolean("CROP", true);
        f.setArguments(args);

        f.setListener(listener);

        return f;
    }

    /**
     * Fixed-aspect variant. For example, (600, 600, 1, 1, l) asks the cropper for a 1:1 output of
     * 600x600.
     */
    public static DialogPhotoSelector newInstance(int maxW, int maxH, int aspectX, int aspectY,
                                                  PhotoSelectorListener listener) {
        DialogPhotoSelector f = new DialogPhotoSelector();

        Bundle args = new Bundle();
        args.putInt("MAXW", maxW);
        args.putInt("MAXH", maxH);
        args.putInt("APX", aspectX);
        args.putInt("APY", aspectY);
        args.putBoolean("CROP", true);
        f.setArguments(args);

        f.setListener(listener);

        return f;
    }

    /**
     * The only variant that sets a mode or can turn cropping off. With crop false, the scaled
     * bitmap goes straight to the listener.
     */
    public static DialogPhotoSelector newInstance(String mode, int maxW, int maxH, int aspectX, int aspectY, boolean crop, PhotoSelectorListener
            listener) {
        DialogPhotoSelector f = new DialogPhotoSelector();

        Bundle args = new Bundle();
        args.putString("MODE", mode);
        args.putInt("MAXW", maxW);
        args.putInt("MAXH", maxH);
        args.putInt("APX", aspectX);
        args.putInt("APY", aspectY);
        args.putBoolean("CROP", crop);
        f.setArguments(args);

        f.setListener(listener);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Shary_DialogTransParent);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mode = bundle.getString("MODE");
            maxW  = bundle.getInt("MAXW");
            maxH = bundle.getInt("MAXH");
            aspectX = bundle.getInt("APX");
            aspectY = bundle.getInt("APY");
            useCrop = bundle.getBoolean("CROP");

            // MODE is absent for the first two newInstance variants, and getString then returns
            // null. Replacing it with "" keeps the later mode.equals calls from throwing.
            if (mode == null)
                mode = "";
        }

        // A first onCreate renames the static temp files with a millisecond prefix, such as
        // <millis>_temp.jpg; a recreated fragment keeps the names it had.
        if (savedInstanceState != null && savedInstanceState.getString("TEMP_PIC") != null) {
            TEMP_PIC_NAME = savedInstanceState.getString("TEMP_PIC");
            TEMP_PIC_CROPPED_NAME = savedInstanceState.getString("TEMP_PIC_CROPPED");
        } else {
            TEMP_PIC_NAME = new Date().getTime() + "_temp.jpg";
            TEMP_PIC_CROPPED_NAME = new Date().getTime() + "_cropped_temp.jpg";
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("TEMP_PIC", TEMP_PIC_NAME);
        outState.putString("TEMP_PIC_CROPPED", TEMP_PIC_CROPPED_NAME);
    }

    private void setListener(PhotoSelectorListener listener) {
        this.listener = listener;
    }

    private void setResult(Bitmap bitmap) {
        // The temp files are deleted before the listener runs. The bitmap is already decoded in
        // memory, so it does not depend on those files.
        removeCacheFile();
        if (listener != null)
            listener.onSelected(bitmap);
        dismiss();
    }

    private void removeCacheFile() {
        File cacheFile = new File(mFileCachePath, TEMP_PIC_NAME);
        if (cacheFile.exists())
            cacheFile.delete();
        File croppedCacheFile = getFileForCropped();
        if (croppedCacheFile.exists())
            croppedCacheFile.delete();
    }

    private File getFileForCropped() {
        File file = new File(mFileCachePath, TEMP_PIC_CROPPED_NAME);
        // Creates the cache directory if needed so the crop activity can write to this path.
        file.getParentFile().mkdirs();
        return file;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling by back or by touching outside also removes any half-finished temp files.
        removeCacheFile();
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder baseBuilder = new AlertDialog.Builder(getActivity());
        Dialog dialog;

        // In direct modes this empty transparent dialog is what gets returned. The launched
        // camera, gallery or Facebook dialog supplies the visible UI.
        dialog = baseBuilder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_transparent);
        dialog.getWindow().setWindowAnimations(R.style.dialog_animation_center_expand);

        if (mode.equals("CAMERA")) {
            loadCamera();
        } else if (mode.equals("GALLERY")) {
            loadGallery();
        } else if (mode.equals("FACEBOOK")) {
            loadFacebook();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_title_select_photo);
            builder.setSingleChoiceItems(
                    getActivity().getResources().getStringArray(R.array.select_photo), -1,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int item) {
                            // Item indexes follow the order of R.array.select_photo: 0 is camera,
                            // 1 is gallery and 2 is Facebook. Any other index does nothing.
                            if (item == 0) {
                                loadCamera();
                            } else if (item == 1) {
                                loadGallery();
                            } else if (item == 2) {
                                loadFacebook();
                            }
                        }
                    });

            dialog = builder.create();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().setWindowAnimations(R.style.dialog_animation_center_expand);
        }

        return (AlertDialog) dialog;
    }

    private void loadCamera() {
        // Without the permission nothing is launched here, and the permission result callback
        // retries.
        if (PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE_CAMERA)) {
            try {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // The camera writes into this cache file through a Uri from FileUtils.
                // onActivityResult later reopens the same file by TEMP_PIC_NAME.
                File file = new File(mFileCachePath, TEMP_PIC_NAME);

                Uri outputFileUri = FileUtils.getUriFromFile(getContext(), file);

                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

                startActivityForResult(intent, CAPTURE_PICTURE);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getContext(), "No Camera", Toast.LENGTH_SHORT).show();
                // With no camera app the dialog closes, so in chooser mode the list closes too.
                dismiss();
            }
        }
    }

    private void loadGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        // Any app that answers ACTION_GET_CONTENT for images can reply. Its content Uri comes back
        // in the result intent.
        startActivityForResult(intent, SELECT_PICTURE);
    }

    private void loadFacebook() {
        FacebookPhotoDialog dialog = new FacebookPhotoDialog();
        // The dialog is shown through the child fragment manager, so onActivityResult forwards its
        // unknown request codes to it.
        dialog.show(getChildFragmentManager(), "facebook_photo_dialog");
    }


    /**
     * This is initialized at construction from the application context, so it is ready before any
     * lifecycle method reads it.
     */
    private File mFileCachePath = SharyApplication.getContext().getCacheDir();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.log("facebook:onActivityResult:2");
        if (requestCode == SELECT_PICTURE || requestCode == CAPTURE_PICTURE) {
            try {
                Bitmap thumbnail = null;
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inSampleSize = 2;

                if (resultCode == Activity.RESULT_OK) {
                    Uri u = null;
                    if (requestCode == SELECT_PICTURE) {
                        // For the gallery, the picked image's Uri comes from the result intent. A
                        // null intent throws here, and the catch below only prints the exception.
                        u = data.getData();
                    } else if (requestCode == CAPTURE_PICTURE) {
                        // For the camera, the photo is in the temp file named when the capture
                        // started.
                        u = Uri.fromFile(new File(mFileCachePath, TEMP_PIC_NAME));

                        // If the save-photo setting is on, the original capture is also copied
                        // into MediaStore with its taken, added and modified times set to now.
                        if (SettingController.getSavePhotoSetting(getActivity())) {
                            Uri dataUri = Uri.parse(MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), u.getPath(), null, null));
                            if (dataUri != null) {
                                ContentValues cv = new ContentValues();
                                cv.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
                                cv.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis());
                                cv.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, System.currentTimeMillis());
                                getActivity().getContentResolver().
                                        update(dataUri, cv, null, null);
                            }
                        }
                    }

                    // The source is decoded within maxW x maxH through BitmapUtils. The scaled
                    // result then overwrites the temp file as a quality-100 JPEG, so the cropper
                    // starts from the scaled image.
                    thumbnail = BitmapUtils.getBitmapOrientationNormal(getActivity(), u, maxW, maxH);

                    File f = new File(mFileCachePath, TEMP_PIC_NAME);

                    // write the bytes in file
                    FileOutputStream out = new FileOutputStream(f);
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();

                    // If sendCrop starts a crop, the result waits for CROP_PICTURE; otherwise the
                    // scaled bitmap is delivered now.
                    if (!sendCrop(f))
                        setResult(thumbnail);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (requestCode == CROP_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                // The cropper wrote to the file that getFileForCropped supplied, and it is decoded
                // with the same size bounds.
                Uri u = Uri.fromFile(new File(mFileCachePath, TEMP_PIC_CROPPED_NAME));
                Bitmap selected = BitmapUtils.getBitmapOrientationNormal(getActivity(), u, maxW, maxH);
                setResult(selected);
            } else {
                // In direct mode the dialog has nothing to show after a cancelled crop, so it
                // closes. In chooser mode it stays open for another pick.
                if (!mode.equals(""))
                    dismissAllowingStateLoss();
            }
        } else if (requestCode == SELECT_FACEBOOK_PICTURE) {
            // ignored here, not passed on to child fragments
        } else {
            // Child fragments, like the Facebook photo dialog, get any request code not handled
            // above.
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    /**
     * The Target is held in a field so it stays reachable while Picasso loads into it. The
     * downloaded bitmap goes through the same temp-file and crop path as camera and gallery
     * images.
     */
    Target imageDownload = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            File file = new File(mFileCachePath, TEMP_PIC_NAME);
            file.getParentFile().mkdirs();

            LogUtils.log("path:" + file.getParentFile().getPath());

            Uri uri = BitmapUtils.saveBitmapToFile(bitmap, file);
            if (uri != null) {
                // Without a crop, the saved file is decoded at full size, with no maxW or maxH
                // bound, and delivered.
                if (!sendCrop(file)) {
                    Bitmap thumbnail = null;
                    try {
                        thumbnail = BitmapFactory.decodeStream(new FileInputStream(file), null, null);
                        setResult(thumbnail);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    @Override
    public void onFacebookPhotoSelected(String url) {
        // mode is never null after onCreate, so an empty URL dismisses in every mode.
        if (url == null || url.equals("")) {
            if (mode != null) {
                dismissAllowingStateLoss();
            }
        } else {
            // Loading is asynchronous, and the result arrives in imageDownload.onBitmapLoaded.
            Picasso.with(getActivity()).load(url).into(imageDownload);
        }
    }

    @Override
    public void onCancelled() {
        // Like a cancelled crop, a cancelled Facebook pick closes only a direct-mode dialog.
        if (!mode.equals(""))
            dismissAllowingStateLoss();
    }

    private boolean sendCrop(File file) {
        if (useCrop == true) {
            Uri sourceUri = FileUtils.getUriFromFile(getContext(), file);
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(sourceUri, "image/*");
            // If no activity answers the crop action, this returns false, and callers then deliver
            // the uncropped bitmap.
            List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, 0);

            int size = list.size();
            if (size != 0) {
                intent.putExtra("scale", true);

                // Only a fixed aspect also fixes the output size. For example, aspectX 1, aspectY
                // 1 and 600x600 ask for a square 600-pixel result, while -1 leaves both to the
                // cropper.
                if (aspectX >= 0) {
                    intent.putExtra("outputX", maxW);
                    intent.putExtra("outputY", maxH);
                    intent.putExtra("aspectX", aspectX);
                    intent.putExtra("aspectY", aspectY);
                }

                // The cropped file gets a name separate from the source, so the cropper never
                // overwrites the image it is reading.
                File outputFile = getFileForCropped();
                Uri outputUri = FileUtils.getUriFromFile(getContext(), outputFile);

                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);

                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

                // The output Uri is a file Uri from FileUtils, so the cropping app needs a grant
                // before it can write the result there.
                addWritePermissionToIntent(intent, outputUri);

                startActivityForResult(intent, CROP_PICTURE);

                return true;
            }
        }

        return false;
    }

    private void addWritePermissionToIntent(Intent intent, Uri outputUri) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Each activity that resolves the crop intent is granted read and write access to the
        // output Uri, so the grant covers whichever cropper runs.
        List<ResolveInfo> resInfoList = getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            getContext().grantUriPermission(packageName, outputUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a granted result for the camera request code retries the capture. A denial leaves
        // the dialog as it is.
        if (requestCode == PERMISSION_REQUEST_CODE_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadCamera();
        }
    }
}
