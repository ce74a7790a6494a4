/*
 * Tapping hideCL fades the fadeCL overlay out over two seconds, and only when that fade ends does
 * the code attach the fifteen photo listeners and the send listener. A camera shot runs through
 * dispatchTakePictureIntent, which makes a file with createImageFile and records the pending slot
 * and URI. onActivityResult then stores that URI into its slot and asks the media scanner to index
 * the file. Slot URIs and the pending shot survive recreation through onSaveInstanceState and the
 * restore in onCreate. Sending gathers the filled slots in slot order with getUriPicsList and
 * hands them with the free text to sendEmailMultipleFiles.
 */
package com.cynoro.cynoro2.ui.car_accident;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cynoro.cynoro2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Collects accident photos and free text and shares them through an email chooser. Each photo
 * button passes a numeric slot id to pickerFromGalleryCamera, and setUriForButton maps slots 1 to
 * 15 onto the uri fields.
 */
public class CarAccidentActivity extends AppCompatActivity {
    /**
     * fadeCL is the overlay faded out by a tap on hideCL, after which the photo and send buttons
     * get their listeners.
     */
    ConstraintLayout fadeCL, cl1, cl2, cl3, cl4;
    Button hideCL, sendEmail;
    TextView freeText;
    /**
     * Photo buttons declared in slot order: picDriverLicense1 is slot 1 and picCarLicense3 is slot
     * 15, matching the ids passed to pickerFromGalleryCamera.
     */
    Button picDriverLicense1, picPolica1, picCarLicense1, picPlace, picPlace2, picPlace3, picHitterCar, picHitterCar2, picHitterCar3, picHittedCar, picHittedCar2, picHittedCar3, picDriverLicense3, picPolica3, picCarLicense3;
    /**
     * One URI per slot, null until a photo is taken for it. The same slot order is used by
     * setUriForButton, by the array saved in onSaveInstanceState and by getUriPicsList, so all of
     * them must change together when a slot is added.
     */
    Uri uriDriverLicense1, uriPolica1, uriCarLicense1, uriPlace, uriPlace2, uriPlace3, uriHitterCar, uriHitterCar2, uriHitterCar3, uriHittedCar, uriHittedCar2, uriHittedCar3, uriDriverLicense3, uriPolica3, uriCarLicense3;

    /**
     * Request codes that tell the two kinds of result apart in onActivityResult; a result with any
     * other request code is ignored there.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1111;
    static final int REQUEST_IMAGE_PICKER = 2222;
    /**
     * Absolute path of the file last made by createImageFile. galleryAddPic reads it to tell the
     * media scanner about the new photo, so it is also saved across recreation.
     */
    String currentPhotoPath;
    /**
     * Slot and URI of the photo that the camera is taking; the slot takes the URI once it is taken.
     */
    int currentPhotoSlot;
    Uri currentPhotoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_accident);
        // The bundle is non-null only when the activity is rebuilt. The pending shot must come
        // back here because onActivityResult reads currentPhotoSlot and currentPhotoUri as soon as
        // the camera result arrives.
        if (savedInstanceState != null) {
            currentPhotoPath = savedInstanceState.getString("currentPhotoPath");
            currentPhotoSlot = savedInstanceState.getInt("currentPhotoSlot");
            currentPhotoUri = savedInstanceState.getParcelable("currentPhotoUri");
            Parcelable[] uris = savedInstanceState.getParcelableArray("uris");
            // Array index i restores slot i + 1, so index 0 refills uriDriverLicense1 and index 14
            // refills uriCarLicense3; null entries leave a slot empty.
            for (int i = 0; i < uris.length; i++) {
                setUriForButton(i + 1, (Uri) uris[i]);
            }
        }

        fadeCL = findViewById(R.id.fadeCL);
        hideCL = findViewById(R.id.hideCL);
        cl1 = findViewById(R.id.cl1);
        cl2 = findViewById(R.id.cl2);
        cl3 = findViewById(R.id.cl3);
        cl4 = findViewById(R.id.cl4);
        sendEmail = findViewById(R.id.send);
        freeText = findViewById(R.id.freeText);

        picDriverLicense1 = findViewById(R.id.picDriverLicense);
        picPolica1 = findViewById(R.id.picPolica);
        picCarLicense1 = findViewById(R.id.picCarLicense);
        picPlace = findViewById(R.id.picPlace);
        picPlace2 = findViewById(R.id.picPlace2);
        picPlace3 = findViewById(R.id.picPlace3);
        picHitterCar = findViewById(R.id.picHitterCar);
        picHitterCar2 = findViewById(R.id.picHitterCar2);
        picHitterCar3 = findViewById(R.id.picHitterCar3);
        picHittedCar = findViewById(R.id.picHittedCar);
        picHittedCar2 = findViewById(R.id.picHittedCar2);
        picHittedCar3 = findViewById(R.id.picHittedCar3);
        picDriverLicense3 = findViewById(R.id.picDriverLicense3);
        picPolica3 = findViewById(R.id.picPolica3);
        picCarLicense3 = findViewById(R.id.picCarLicense3);


        fadeCL.setClickable(false);

        hideCL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Resetting visibility and alpha first means each tap restarts the fade from fully
                // opaque, running to fully transparent over 2000 ms.
                fadeCL.setVisibility(View.VISIBLE);
                fadeCL.setAlpha(1.0f);
                fadeCL.animate().alpha(0.0f).setDuration(2000)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The listeners are attached only here, so the photo and send
                                // buttons get no listener from this class until a fade has
                                // finished; a repeated tap replaces each listener with an
                                // identical one.
                                fadeCL.setVisibility(View.INVISIBLE);
                                // Each listener passes its fixed slot number, 1 to 15.
                                // pickerFromGalleryCamera hands it to the camera path, and through
                                // the result it reaches setUriForButton.
                                picDriverLicense1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        CarAccidentActivity.this.pickerFromGalleryCamera(1);
                                    }
                                });
                                picPolica1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        CarAccidentActivity.this.pickerFromGalleryCamera(2);
                                    }
                                });
                                picCarLicense1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        CarAccidentActivity.this.pickerFromGalleryCamera(3);
                                    }
                                });
                                picPlace.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        CarAccidentActivity.this.pickerFromGalleryCamera(4);
                                    }
                                });
                                picPlace2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        CarAccidentActivity.this.pickerFromGalleryCamera(5);
                                    }
                                });
                                picPlace3.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        CarAccidentActivity.this.pickerFromGalleryCamera(6);
                                    }
                                });
                                picHitterCar.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        CarAccidentActivity.this.pickerFromGalleryCamera(7);
                                    }
                                });
                                picHitterCar2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        CarAccidentActivity.this.pickerFromGalleryCamera(8);
                                    }
                                });
                                picHitterCar3.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        CarAccidentActivity.this.pickerFromGalleryCamera(9);
                                    }
                                });
                                picHittedCar.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        CarAccidentActivity.this.pickerFromGalleryCamera(10);
                                    }
                                });
                                picHittedCar2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        CarAccidentActivity.this.pickerFromGalleryCamera(11);
                                    }
                                });
                                picHittedCar3.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        CarAccidentActivity.this.pickerFromGalleryCamera(12);
                                    }
                                });
                                picDriverLicense3.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        CarAccidentActivity.this.pickerFromGalleryCamera(13);
                                    }
                                });
                                picPolica3.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        CarAccidentActivity.this.pickerFromGalleryCamera(14);
                                    }
                                });
                                picCarLicense3.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        CarAccidentActivity.this.pickerFromGalleryCamera(15);
                                    }
                                });

                                sendEmail.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // A null text becomes an empty body rather than failing on
                                        // toString.
                                        String text = freeText.getText() != null ? freeText.getText().toString() : "";
                                        // Only filled slots are attached, in slot order. The
                                        // recipient array is empty, so the address is left to the
                                        // chosen mail app.
                                        ArrayList<Uri> pics = getUriPicsList();
                                        CarAccidentActivity.sendEmailMultipleFiles(CarAccidentActivity.this, new String[]{}, "subject", text, pics);
                                    }
                                });

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                // On cancel the overlay is removed from layout with GONE, but no
                                // listeners are attached, so the buttons stay unwired until a
                                // later fade ends normally.
                                fadeCL.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
            }
        });

    }

    /**
     * Shows a two-item list: item 0 takes a photo into slot id, and any other item opens the
     * gallery picker. The slot id reaches only the camera branch; the gallery request carries just
     * its request code.
     */
    void pickerFromGalleryCamera(final int id) {
        new AlertDialog.Builder(this).setItems(new String[]{"צלם", "בחר מהגלריה"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    dispatchTakePictureIntent(id);
                } else {
                    startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_IMAGE_PICKER);
                }
            }
        }).show();
    }


    private void dispatchTakePictureIntent(int id) {
        // If no app can handle the capture intent, or the file cannot be created, the method
        // returns without starting anything, and the pending slot and URI keep their earlier
        // values.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // FileProvider turns the file into a content URI that the camera app can write to.
                // The authority, package name plus ".fileprovider", must match a provider declared
                // for this app, or getUriForFile fails.
                Uri photoURI = FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider",
                        photoFile);
                // The slot and URI are kept for the result, which only carries the request code
                // and not the slot id.
                currentPhotoSlot = id;
                currentPhotoUri = photoURI;
                // With EXTRA_OUTPUT the camera writes the full image into that file and need not
                // return it in the result data, which is why onActivityResult uses currentPhotoUri
                // rather than data.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Builds a prefix from "JPEG_", the current time to the second and "_". createTempFile appends
     * its own random part and ".jpg", so two shots in the same second still get different files in
     * the public Pictures directory. As a side effect it sets currentPhotoPath, which
     * galleryAddPic reads later.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Broadcasts a media scan request for currentPhotoPath as a file URI, so the new photo shows
     * up in the device gallery. It depends on createImageFile having set that path first.
     */
    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(currentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println(resultCode);
        System.out.println(requestCode);
        // Only a successful capture fills the slot. When a shot is cancelled nothing is stored,
        // and the slot keeps any earlier photo.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            setUriForButton(currentPhotoSlot, currentPhotoUri);
            galleryAddPic();
        } else if (requestCode == REQUEST_IMAGE_PICKER && resultCode == RESULT_OK) {
            // The picked image is resolved to a file path through the MediaStore DATA column and
            // then decoded to a bitmap.
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // Get the cursor
            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            // Move to first row
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String imgDecodableString = cursor.getString(columnIndex);
            cursor.close();

            Bitmap bm=BitmapFactory.decodeFile(imgDecodableString);

            OutputStream fOut = null;
            try {
                // The bitmap is re-encoded as PNG, for which the quality value 100 has no effect,
                // into the fixed file images/image.png under the cache directory, so each pick
                // overwrites the previous one.
                File file = new File(this.getCacheDir(), "images");
                System.out.println("start");
                boolean exists = file.exists();
                System.out.println(exists);
                // mkdirs reports whether it created the directory, so exists ends up true only if
                // the directory was already there or could be made.
                if (!exists) {
                    exists = file.mkdirs();
                }
                System.out.println(exists);
                // Only write the image if the cache directory is available
                if (exists) {
                    fOut = new FileOutputStream(file + "/image.png");
                    bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            // The content URI is built from the same fixed path whether or not the write above
            // ran. The chooser then opens with that single image as its only attachment.
            File imagePath = new File(this.getCacheDir(), "images");
            File newFile = new File(imagePath, "image.png");
            Uri contentUri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", newFile);
            System.out.println("IM HERE");
            System.out.println(contentUri);
            ArrayList<Uri> pics = new ArrayList<Uri>();
            pics.add(contentUri);
            sendEmailMultipleFiles(this, new String[]{}, "aa", "test", pics);

        }
    }

    /**
     * The camera app may take this activity's place; the photos and the pending shot come back
     * with it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate. The URI array is written in slot
        // order 1 to 15 because the restore maps index i to slot i + 1.
        super.onSaveInstanceState(outState);
        outState.putString("currentPhotoPath", currentPhotoPath);
        outState.putInt("currentPhotoSlot", currentPhotoSlot);
        outState.putParcelable("currentPhotoUri", currentPhotoUri);
        outState.putParcelableArray("uris", new Uri[]{uriDriverLicense1, uriPolica1, uriCarLicense1, uriPlace, uriPlace2, uriPlace3, uriHitterCar, uriHitterCar2, uriHitterCar3, uriHittedCar, uriHittedCar2, uriHittedCar3, uriDriverLicense3, uriPolica3, uriCarLicense3});
    }

    /**
     * Shares the text and every attachment URI in one ACTION_SEND_MULTIPLE intent wrapped in a
     * chooser. The message/rfc822 type narrows the chooser to apps that handle email, and
     * FLAG_ACTIVITY_NEW_TASK lets the call work from a context that is not an activity.
     */
    public static void sendEmailMultipleFiles(Context context, String[] emails, String subject, String message, ArrayList<Uri> attachments) {
        try {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            emailIntent.setType("message/rfc822");

            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
            // Lets the chosen app read the FileProvider content URIs in EXTRA_STREAM, which it
            // could not open otherwise.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            context.startActivity(Intent.createChooser(emailIntent, "בחר אפליקצית דוא״ל ..."));
        } catch (Exception e) {
            // The exception is logged and then rethrown, so failures still reach the caller.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Stores uri in the field for slot id. An id outside 1 to 15 matches no case and changes
     * nothing, and a null uri empties the slot, which is how the restore in onCreate clears slots
     * that were never filled.
     */
    void setUriForButton(int id, Uri uri) {
        switch (id) {
            case 1:
                uriDriverLicense1 = uri;
                break;
            case 2:
                uriPolica1 = uri;
                break;
            case 3:
                uriCarLicense1 = uri;
                break;
            case 4:
                uriPlace = uri;
                break;
            case 5:
                uriPlace2 = uri;
                break;
            case 6:
                uriPlace3 = uri;
                break;
            case 7:
                uriHitterCar = uri;
                break;
            case 8:
                uriHitterCar2 = uri;
                break;
            case 9:
                uriHitterCar3 = uri;
                break;
            case 10:
                uriHittedCar = uri;
                break;
            case 11:
                uriHittedCar2 = uri;
                break;
            case 12:
                uriHittedCar3 = uri;
                break;
            case 13:
                uriDriverLicense3 = uri;
                break;
            case 14:
                uriPolica3 = uri;
                break;
            case 15:
                uriCarLicense3 = uri;
                break;
        }
    }

    /**
     * Collects the non-null slot URIs in slot order. For example, with only slots 2 and 7 filled
     * the list is [uriPolica1, uriHitterCar]; with none filled it is empty, and the chooser still
     * opens with no attachments.
     */
    private ArrayList<Uri> getUriPicsList() {
        ArrayList<Uri> pics = new ArrayList<Uri>();
        if (uriDriverLicense1 != null) {
            pics.add(uriDriverLicense1);
        }
        if (uriPolica1 != null) {
            pics.add(uriPolica1);
        }
        if (uriCarLicense1 != null) {
            pics.add(uriCarLicense1);
        }
        if (uriPlace != null) {
            pics.add(uriPlace);
        }
        if (uriPlace2 != null) {
            pics.add(uriPlace2);
        }
        if (uriPlace3 != null) {
            pics.add(uriPlace3);
        }
        if (uriHitterCar != null) {
            pics.add(uriHitterCar);
        }
        if (uriHitterCar2 != null) {
            pics.add(uriHitterCar2);
        }
        if (uriHitterCar3 != null) {
            pics.add(uriHitterCar3);
        }
        if (uriHittedCar != null) {
            pics.add(uriHittedCar);
        }
        if (uriHittedCar2 != null) {
            pics.add(uriHittedCar2);
        }
        if (uriHittedCar3 != null) {
            pics.add(uriHittedCar3);
        }
        if (uriDriverLicense3 != null) {
            pics.add(uriDriverLicense3);
        }
        if (uriPolica3 != null) {
            pics.add(uriPolica3);
        }
        if (uriCarLicense3 != null) {
            pics.add(uriCarLicense3);
        }
        return pics;
    }

}
