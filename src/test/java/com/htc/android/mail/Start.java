package com.htc.android.mail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Starts the program: builds the launcher activity that the manifest names, follows the screens
 * it opens on the way (at most a few), prints the texts the last window shows and saves its
 * screenshot as target/start.png. Run it with the README's start command; it is not part of the
 * test suite (its name matches none of surefire's patterns).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The first screen comes from the manifest's launcher entry rather than a fixed class, so
        // the run follows whatever the manifest names.
        Intent next = new Intent(Intent.ACTION_MAIN).setClassName("com.htc.android.mail", launcher());
        Activity activity = null;
        // The walk stops after 4 hops, even if each screen keeps starting the next. It also ends
        // when a screen starts nothing, or starts an intent that has no component. The first hop
        // always runs, so activity is never null after the loop.
        for (int hop = 0; next != null && next.getComponent() != null && hop < 4; hop++) {
            System.out.println("== screen: " + next.getComponent().getClassName());
            // As on a device, a screen that finishes in onCreate is neither started nor resumed.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).create();
            activity = screen.get();
            if (!activity.isFinishing()) {
                screen.start().postCreate(null).resume().visible();
            }
            // This takes the activity the screen started, if there is one, and that becomes the
            // next hop.
            next = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root, "");
        // A window that was never laid out has size 0. The size then falls back to 480 x 800,
        // because Bitmap.createBitmap rejects a width or height of 0.
        int width = root.getWidth() > 0 ? root.getWidth() : 480, height = root.getHeight() > 0 ? root.getHeight() : 800;
        // The view is measured and laid out again at exactly that size, so the drawing fills the
        // whole bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    /** The activity of the manifest's MAIN/LAUNCHER intent filter. */
    private static String launcher() throws Exception {
        // The path is relative to the working directory, which must be one level below the folder
        // that holds src/main.
        NodeList activities = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("../src/main/AndroidManifest.xml")).getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            NodeList categories = activity.getElementsByTagName("category");
            for (int j = 0; j < categories.getLength(); j++) {
                // The default DocumentBuilderFactory is not namespace aware, so the attribute is
                // looked up by its literal name, "android:name", prefix included.
                if ("android.intent.category.LAUNCHER".equals(((Element) categories.item(j)).getAttribute("android:name"))) {
                    String name = activity.getAttribute("android:name");
                    // A name starting with "." is relative to the package: ".Main" becomes
                    // "com.htc.android.mail.Main".
                    return name.startsWith(".") ? "com.htc.android.mail" + name : name;
                }
            }
        }
        // Throwing here, rather than returning null, makes a manifest without a launcher fail at
        // once.
        throw new IllegalStateException("no launcher activity in the manifest");
    }

    private static void printTexts(View view, String indent) {
        // A view that is not visible hides its whole subtree, so the walk does not descend into
        // it.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children get the same indent as their parent, so every text prints at one level.
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent);
        }
    }
}
