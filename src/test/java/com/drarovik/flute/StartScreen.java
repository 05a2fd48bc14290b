/*
 * Builds the launcher activity whose class name ends in the requested screen name, using the same
 * kind of intent the launcher would send. It then drains the services that setup started, prints
 * the visible texts and renders the decor view to a PNG. The services must be run before the
 * drawing so that any changes they make to the screen appear in both the printed text and the
 * image.
 */
package com.drarovik.flute;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does, from the launcher entry of the screen named by -Dscreen
 * (Audio584175 if none), prints the texts on the screen and writes a screenshot under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen
{
  @Test
  public void start() throws Exception
  {
    String screen = System.getProperty("screen", "Audio584175");
    System.setProperty("robolectric.bindRealServices", "true");
    Application app = RuntimeEnvironment.getApplication();
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
      .setPackage(app.getPackageName());
    ActivityInfo entry = null;
    // Matching on "." plus the name means a class whose simple name only ends with the screen name
    // is not picked. If several entries match, the last one wins.
    for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0))
      if (info.activityInfo.name.endsWith("." + screen))
        entry = info.activityInfo;
    if (entry == null)
      throw new IllegalArgumentException("No launcher entry for " + screen);

    // The new intent keeps the MAIN action and LAUNCHER category, and adds an explicit component
    // and NEW_TASK, as a launch from the home screen has.
    Intent intent = new Intent(launcher).setClassName(entry.packageName, entry.name)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // setup takes the activity through create, start, resume and visible, so the decor view has
    // been laid out before it is measured below.
    Activity activity = Robolectric.buildActivity(Class.forName(entry.name).asSubclass(Activity.class), intent)
      .setup().get();
    runStartedServices(app);

    View decor = activity.getWindow().getDecorView();
    System.out.println("Screen " + screen + " (" + entry.name + "), title: " + activity.getTitle());
    printTexts(decor);

    // The size comes from the laid-out decor view. Bitmap.createBitmap throws if the width or
    // height is 0.
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    // The path is relative to the working directory. The target folder must already exist, or
    // FileOutputStream throws.
    File file = new File("target", screen + ".png");
    try (OutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: " + file.getAbsolutePath());
  }

  /** Hands the intents the app started to real instances of their services until none are left. */
  private static void runStartedServices(Application app) throws ClassNotFoundException
  {
    // Idling first makes sure that starts posted during setup are queued before the loop reads
    // them.
    shadowOf(Looper.getMainLooper()).idle();
    Intent started;
    // The cap of 100 ends the loop if services keep starting one another. The counter i also
    // serves as the startId.
    for (int i = 1; i <= 100 && (started = shadowOf(app).getNextStartedService()) != null; i++) {
      Class<? extends Service> service = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
      // An IntentService is run through onHandleIntent and then destroyed. Any other service only
      // gets onStartCommand with flags 0.
      if (IntentService.class.isAssignableFrom(service))
        Robolectric.buildIntentService(service.asSubclass(IntentService.class), started).create().handleIntent().destroy();
      else
        Robolectric.buildService(service, started).create().startCommand(0, i);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static void printTexts(View view)
  {
    // A view that is not VISIBLE hides its whole subtree, so nothing below it is printed.
    if (view.getVisibility() != View.VISIBLE)
      return;
    // Empty texts are skipped. Buttons and edit fields are printed too, since they are TextView
    // subclasses.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0)
      System.out.println("  " + ((TextView) view).getText());
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        printTexts(((ViewGroup) view).getChildAt(i));
  }
}
