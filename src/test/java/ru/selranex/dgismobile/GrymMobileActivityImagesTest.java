/*
 * Robolectric tests of how GrymMobileActivity passes images to the native engine: picked gallery
 * images, a camera photo and recent images. A Gallery provider registered under
 * MediaStore.AUTHORITY serves the media rows and file contents. setUp sets native pointer 1 and
 * drains the activity starts made during launch. Each test then reads, from the Calls record, the
 * single path string handed to the native method, with multiple paths joined by ';'.
 */
package ru.selranex.dgismobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.Calls;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GrymMobileActivityImagesTest
{
    /** The media store host: rows of (DATA, date_modified); opens every image as one JPEG. */
    public static class Gallery extends ContentProvider
    {
        /**
         * Each row holds a path and a modification time as a Long. These are static so the test
         * and the provider instance that Robolectric creates share them.
         */
        static final List<Object[]> rows = new ArrayList<>();
        static File image;
        /**
         * Volatile because openFile runs on whichever thread reads the image, and the test checks
         * it afterwards from the main thread.
         */
        static volatile Thread reader;

        @Override
        public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal)
        {
            List<Object[]> sorted = new ArrayList<>(rows);
            // Only a sort on DATE_MODIFIED is honoured; any other sort, or none, keeps insertion
            // order.
            String[] sort = args != null ? args.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS) : null;
            if (sort != null && sort[0].equals(MediaStore.Images.Media.DATE_MODIFIED))
            {
                int direction = args.getInt(ContentResolver.QUERY_ARG_SORT_DIRECTION);
                // The comparison is negated for descending order, so with times 0 to 201 sorted
                // descending, the row with time 201 comes first.
                sorted.sort((a, b) -> Long.compare((Long) a[1], (Long) b[1])
                        * (direction == ContentResolver.QUERY_SORT_DIRECTION_DESCENDING ? -1 : 1));
            }
            // Without QUERY_ARG_LIMIT every row is returned; taking min() keeps subList from
            // failing when the limit exceeds the row count.
            int limit = args != null ? args.getInt(ContentResolver.QUERY_ARG_LIMIT, sorted.size()) : sorted.size();
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : sorted.subList(0, Math.min(limit, sorted.size())))
                cursor.addRow(row);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode)
                throws java.io.FileNotFoundException
        {
            // Recorded so the test can check that the copy was read off the main thread.
            reader = Thread.currentThread();
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        /**
         * The older query form forwards with no Bundle, so its rows come back unsorted and
         * unlimited.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return query(u, p, (Bundle) null, null); }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private GrymMobileActivity activity;
    private ShadowActivity shadow;

    @Before
    public void setUp()
    {
        Calls.reset();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        activity = Robolectric.buildActivity(GrymMobileActivity.class).setup().get();
        activity.setActivityUtilPtr(1);
        shadow = shadowOf(activity);
        // Discards the starts queued during setup, so the next getNextStartedActivityForResult in
        // a test returns the one the test caused.
        while (shadow.getNextStartedActivityForResult() != null) { }
        // rows is static and outlives each test, so it is emptied here.
        Gallery.rows.clear();
    }

    /**
     * Asserts that the named native method was called exactly once, with pointer 1L first and a
     * non-null string second, and returns that string.
     */
    private String engineSaw(String method)
    {
        List<Object[]> calls = Calls.of("GrymMobileActivity." + method);
        assertEquals(1, calls.size());
        assertEquals(1L, calls.get(0)[0]);
        assertNotNull(calls.get(0)[1]);
        return (String) calls.get(0)[1];
    }

    @Test
    public void pickedImagesReachEngineAsCopiesWithExif() throws Exception
    {
        // From API 30 each picked image is copied from its content, EXIF included.
        Gallery.image = new File(activity.getFilesDir(), "picked.jpg");
        try (OutputStream out = new FileOutputStream(Gallery.image))
        {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(Gallery.image.getPath());
        // A non-default orientation tag is written so that the copies can be checked for carrying
        // the EXIF data.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();

        activity.requestFileImages("Photos", true);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(4, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // Two picked URIs arrive in ClipData, and the provider serves the same JPEG for both, so
        // two copies are expected.
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://media/external/images/media/7"));
        clip.addItem(new ClipData.Item(Uri.parse("content://media/external/images/media/8")));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, picked);
        // The images are copied off the main thread; wait for the engine to get them.
        for (long end = System.currentTimeMillis() + 10000; Calls.of("GrymMobileActivity.nativeImageFilesRecieved").isEmpty()
                && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(Looper.getMainLooper().getThread(), Gallery.reader);

        String[] paths = engineSaw("nativeImageFilesRecieved").split(";");
        assertEquals(2, paths.length);
        for (String path : paths)
        {
            File copy = new File(Uri.parse(path).getPath());
            // Each path must be a file URI whose file is non-empty and sits in a directory named
            // photo.
            assertTrue(path, path.startsWith("file://") && copy.getParent().endsWith("/photo") && copy.length() > 0);
            assertEquals("6", new ExifInterface(copy.getPath()).getAttribute(ExifInterface.TAG_ORIENTATION));
        }
    }

    @Test
    public void cameraPhotoIsWrittenThroughFileProvider() throws Exception
    {
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // Registers an activity that answers ACTION_IMAGE_CAPTURE with the default category, so
        // the capture intent has somewhere to resolve.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);

        String requested = activity.requestCameraPhoto();
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(3, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI uses the app's FileProvider authority. The three bytes written through it
        // must land in the file whose path requestCameraPhoto returned.
        assertEquals("ru.selranex.urbi.sharefileprovider", output.getAuthority());
        try (OutputStream out = activity.getContentResolver().openOutputStream(output))
        {
            out.write(new byte[] { 1, 2, 3 });
        }
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, null);

        assertEquals(requested, engineSaw("nativeImageCaptureRecieved"));
        assertEquals(3, new File(Uri.parse(requested).getPath()).length());
    }

    @Test
    public void recentImagesAreNewestFirstAndLimited()
    {
        // Creates 202 rows with times 0 to 201; the row with time 5 has a null path.
        for (long i = 0; i < 202; i++)
            Gallery.rows.add(new Object[] { i == 5 ? null : "/sdcard/DCIM/" + i + ".jpg", i });

        activity.requestRecentFileImages();

        String[] paths = engineSaw("nativeRecentImageFilesRecieved").split(";");
        // The newest 200 rows by time are 201 down to 2, and the null path at 5 is dropped, which
        // leaves 199 entries. The list therefore runs from 201.jpg to 2.jpg, each given as a file
        // URI.
        assertEquals(199, paths.length);
        assertEquals("file:///sdcard/DCIM/201.jpg", paths[0]);
        assertEquals("file:///sdcard/DCIM/2.jpg", paths[198]);
    }
}
