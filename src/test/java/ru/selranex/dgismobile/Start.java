/*
 * Launches GrymMobileActivity once and reports what it built: the application class, whether the
 * splash logo and the map surface exist, the engine's open command, and every activity it started.
 * It then draws the window into a bitmap and writes a PNG. The optional start.uri property
 * switches the launch from the launcher intent to a VIEW intent.
 */
package ru.selranex.dgismobile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;

/**
 * The program's start: launches GrymMobileActivity as the launcher does (or with the data URI of
 * -Dstart.uri, as a browser would), prints what it holds and saves target/start.png.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    @Test
    public void start() throws Exception
    {
        String uri = System.getProperty("start.uri");
        // A property that is missing or empty both give the launcher intent.
        Intent intent = uri == null || uri.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // setup runs create, start and resume, so the splash and the map surface are in place
        // before they are inspected.
        GrymMobileActivity activity = Robolectric.buildActivity(GrymMobileActivity.class, intent)
                .setup().get();

        View decor = activity.getWindow().getDecorView();
        // The search starts from the window's root view, so it covers views placed above the
        // content.
        ViewGroup root = (ViewGroup) decor.getRootView();
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Splash shown: " + (root.findViewById(R.id.two_gis_logo) != null));
        System.out.println("Map surface added: " + (findMapSurface(root) != null));
        System.out.println("Open command for the engine: " + activity.getOpenCommand());
        ShadowActivity shadow = Shadows.shadowOf(activity);
        Intent started;
        // Drains and prints each activity that the launch started, in order.
        while ((started = shadow.getNextStartedActivity()) != null)
        {
            System.out.println("Started: " + started);
        }

        // An unlaid decor reports a size of zero, so 480x800 is used instead to keep the bitmap
        // non-empty.
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Under the NATIVE graphics mode this draw produces real pixels rather than a blank
        // bitmap.
        decor.draw(new Canvas(bitmap));
        // The target directory must already exist; otherwise opening the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png (" + width + "x" + height + ")");
    }

    /**
     * Depth-first search that returns the first MapSurfaceView found, or null when the tree has
     * none.
     */
    private static View findMapSurface(View view)
    {
        if (view instanceof MapSurfaceView)
            return view;
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                View found = findMapSurface(group.getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
