/*
 * Gathers the app's shared static helpers: posting work to the main looper, a background handler
 * thread, a thread pool or plain threads; showing toasts and alert dialogs; playing sounds;
 * formatting units; writing a flight log as a KML file and handing it to viewer, maps or share
 * intents; and trial, region and signature checks that set a time span. init must run first, since
 * most helpers read appContext, the unit format strings or the sound pool it sets up. Dialogs also
 * need setDialogContext. Dialog and toast code hops to the main thread through postMain, and a new
 * dialog cancels the one stored in alertDialog.
 */
package com.aldero.tellofpv.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.ColorUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.BaseActivity;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.TimestampFormats;
import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.core.AppCore;
import com.aldero.tellofpv.flightlog.FlightLog;
import com.aldero.tellofpv.flightlog.FlightSample;
import com.aldero.vgps.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * All members are static, so the contexts, the current dialog, the sound ids and the flags are
 * process-wide state that every caller shares.
 */
public class Util
{

    /**
     * Assigned on the handler thread itself once its looper is ready, so it stays null right after
     * start() until that callback has run; the post helpers fall back to a new thread in the
     * meantime.
     */
    private static Handler backgroundHandler;
    private static Handler foregroundHandler;

    private static HandlerThread backgroundThread = new HandlerThread("TFPV-bckgrd")
    {
        @Override
        protected void onLooperPrepared()
        {
            super.onLooperPrepared();
            // The thread priority is read from a preference when the looper is prepared, not when
            // the thread object is created.
            Thread.currentThread().setPriority(AppPrefs.getIntDefault(AppPrefs.PrefKey.EXPT_BACKGROUND));
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    };
    /**
     * Same pattern as the background thread: foregroundHandler stays null until this thread has
     * been started and its looper prepared.
     */
    private static HandlerThread foregroundThread = new HandlerThread("TFPV-foregrd")
    {
        @Override
        protected void onLooperPrepared()
        {
            super.onLooperPrepared();
            Thread.currentThread().setPriority(AppPrefs.getIntDefault(AppPrefs.PrefKey.EXPT_FOREGROUND));
            foregroundHandler = new Handler(foregroundThread.getLooper());
        }
    };

    /**
     * Scales by densityDpi over the 160 dpi baseline: at 480 dpi, 10 dp gives 10 * 3 = 30 px.
     */
    public static float dpToPx(float dp, Context context)
    {
        float density = context.getResources().getDisplayMetrics().densityDpi;
        return (dp * (density / 160f));
    }

    /**
     * The KML MIME type lets apps that handle that format claim the intent, the read grant lets
     * them open the FileProvider URI, and NEW_TASK is required because the intent is started from
     * the application context.
     */
    private static Intent buildKmlViewIntent(Uri uri)
    {
        return new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.google-earth.kml+xml")
                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Converts to feet only in imperial mode and uses the format string picked by
     * setImperialUnits, so that call, made in init, must come first or the format is null.
     */
    public static String formatSpeed(double speed)
    {
        return String.format(speedFormat, imperialUnits ? metersToFeet(speed) : speed);
    }

    /**
     * Resolves the resource through appContext, then formats it with formatOrDefault's fallback.
     */
    public static final String formatResource(int id, Object... args)
    {
        return formatOrDefault(getString(id), args);
    }

    /**
     * If the arguments don't fit the pattern, the exception is swallowed and the raw pattern comes
     * back unchanged, e.g. "%d m" with a String argument yields "%d m".
     */
    public static final String formatOrDefault(String format, Object... args)
    {
        try
        {
            format = String.format(format, args);
        }
        catch (Exception ex)
        {

        }
        return format;
    }

    private static Handler getBackgroundHandler()
    {
        return backgroundHandler;
    }

    private static Handler getForegroundHandler()
    {
        return foregroundHandler;
    }

    /**
     * Uses 0,0 as the base point so the query decides the location, at zoom 21 with a label, and
     * restricts the intent to one maps package. When that app is absent, ActivityNotFoundException
     * gives a not-installed message; any other failure shows the error text.
     */
    public static void showInMaps(final double latitude, final double longitude)
    {
        try
        {
            Uri gmmIntentUri = Uri.parse("geo:0,0?z=21&q=" + latitude + "," + longitude + "(Tello)");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            mapIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(mapIntent);
        }
        catch (ActivityNotFoundException ex)
        {
            showMessage(R.string.err_maps_notinstalled);
        }
        catch(Exception ex)
        {
            showMessage(getString(R.string.err_show_kml) + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Resolves the resource and routes through showMessage(String), so it needs appContext from
     * init.
     */
    public static void showMessage(int resID)
    {
        showMessage(getString(resID));
    }

    /**
     * Despite the name, this opens an alert dialog with a title, not a toast.
     */
    public static void showMessage(int dialogTitle, int message)
       {
           showAlert(dialogTitle, getString(message));
       }

    public static void showAlert(int dialogTitle, int message, final Runnable onDismiss)
    {
        showAlert(dialogTitle, getString(message), onDismiss);
    }
    /**
     * Only the message is resolved here; the title stays a resource id that the builder resolves.
     */
    public static void showConfirm(int dialogTitle, int message, final Runnable onYes, final Runnable onNo)
    {
        showConfirm(dialogTitle, getString(message), onYes, onNo);
    }

    public static void showAlert(int dialogTitle, String message)
    {
        showAlert(dialogTitle, message, null);
    }

    public static void showAlert(int dialogTitle, String message, final Runnable onDismiss)
        {
            showAlert(getString(dialogTitle), message, onDismiss);
        }

    /**
     * Runs through postMain, so it may be called from any thread. A dialog that is still showing
     * is cancelled and replaced, and failures while cancelling are ignored. The builder uses
     * dialogContext, so setDialogContext must already hold a context that can host a dialog.
     */
    public static void showConfirm(final int dialogTitle, final String message, final Runnable onYes, final Runnable onNo)
    {
        Util.postMain(new Runnable()
        {
            @Override
            public void run()
            {
                if (alertDialog != null && alertDialog.isShowing())
                {
                    try
                    {
                        alertDialog.cancel();
                    }
                    catch (Exception ex)
                    {

                    }
                    alertDialog = null;
                }

                final AlertDialog.Builder dlg = new AlertDialog.Builder(dialogContext);

                dlg.setTitle(dialogTitle)
                        .setMessage(message);

                // Each button posts its callback back to the main queue instead of running it
                // inside the click, so the callback runs after the click handling returns.
                dlg.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        postMain(onNo);
                        }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {

                        postMain(onYes);
                        }
                });
                // Kept in the static field so the next showConfirm or showAlert can cancel it.
                alertDialog = dlg.create();
                alertDialog.show();
            }});
    }

    /**
     * Starts a fresh root task for the launch activity before tearing down, then stops the core,
     * shuts the app down, waits 200 ms and kills its own process. A failure to stop the core is
     * ignored, so the restart still goes ahead.
     */
    public static void restartApp(Context c)
    {
        c.startActivity(Intent.makeRestartActivityTask(c.getPackageManager().getLaunchIntentForPackage(c.getPackageName()).getComponent()));
        try
        {
            AppCore.stop();
        }
        catch (Exception ex)
        {

        }
        TelloApp.getInstance().shutdown();
        try
        {
            Thread.sleep(200);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        catch (Throwable t)
        {

        }
    }

    /**
     * Asks for confirmation first; only the yes branch does anything, and no action is given for
     * no. On yes, the bundled PDF asset is copied into internal storage under a fixed name and
     * then opened in a PDF viewer through a FileProvider URI.
     */
    public static void showManual()
    {
        showConfirm(R.string.help_confirm_title, R.string.help_confirm_text, new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // An existing file with this name is reused without checking its content, so a
                    // changed asset is only copied again under a different file name.
                    File workingFile = new File(appContext.getFilesDir(), "tellofpv-1.5c-copilot.pdf");

                    // A copy that failed midway is deleted, so a later call copies it again.
                    if (!workingFile.exists())
                    {
                        OutputStream output = null;
                        InputStream assetStream = null;
                        try
                        {
                            assetStream = appContext.getAssets().open("tellofpv.pdf");

                            output = new FileOutputStream(workingFile);

                            // Copies in 4 KB chunks; read returns -1 at end of stream, which ends
                            // the loop.
                            byte[] buffer = new byte[4 * 1024]; // or other buffer size
                            int read;

                            while ((read = assetStream.read(buffer)) != -1)
                            {
                                output.write(buffer, 0, read);
                            }
                        }
                        catch (Exception ex)
                        {
                            showMessage("Can't copy manual to internal storage\n" + ex.getMessage());
                            ErrorReporter.report(ex);
                            workingFile.delete();
                        }
                        finally
                        {
                            try
                            {
                                // When opening the asset throws, assetStream and output are still
                                // null. The resulting NullPointerException is swallowed here.
                                assetStream.close();
                                output.close();
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                    }
                    // Checked again because a failed copy deletes the file; in that case nothing
                    // is opened and only the copy error has been shown.
                    if (workingFile.exists())
                    {
                        // The authority is the package name plus ".fileprovider" and must match
                        // the app's declared provider; buildKmlUri uses the same authority.
                        Uri manualUri = FileProvider.getUriForFile(Util.appContext, Util.appContext.getPackageName() + ".fileprovider", workingFile);
                        Intent target = new Intent(Intent.ACTION_VIEW);
                        target.setDataAndType(manualUri, "application/pdf");
                        target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        try
                        {
                            appContext.startActivity(target);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            showMessage(R.string.err_no_pdf_viewer);
                        }
                    }
                }
                catch (Exception ex)
                {
                    showMessage(getString(R.string.err_show_help) + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }, null);
    }

    /**
     * Writes the KML file first, then offers it through a chooser that lists each activity able to
     * receive the send intent plus a direct view intent. Any failure, including writing the file,
     * shows an error message with the exception text.
     */
    public static void shareKml(FlightLog flightLog)
    {


        try
        {
            Uri kmlUri = buildKmlUri(flightLog);


            // The URI goes in both as EXTRA_STREAM and as data. The builder's text/html type is
            // replaced by the KML type when setDataAndType runs afterwards.
            Intent main = ShareCompat.IntentBuilder.from(TelloApp.getInstance().getCurrentActivity())
                    .setStream(kmlUri)
                    .setType("text/html")
                    .getIntent()
                    .setAction(Intent.ACTION_SEND)
                    .setDataAndType(kmlUri, "application/vnd.google-earth.kml+xml")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            List<Intent> targetedShareIntents = new ArrayList<Intent>();

            PackageManager pm = appContext.getPackageManager();
            // Queried with the final SEND action and KML type, so only activities that accept that
            // combination are listed.
            List<ResolveInfo> resolvedInfoList = pm.queryIntentActivities(main, 0);
            if (!resolvedInfoList.isEmpty())
            {
                for (ResolveInfo resInfo : resolvedInfoList)
                {
                    String packageName = resInfo.activityInfo.packageName;
                    // Each copy is pinned to one package and activity so that it shows as its own
                    // chooser entry; setFlags then replaces the copied flags with the read grant
                    // and NEW_TASK.
                    Intent targetedShareIntent = new Intent(main);
                    targetedShareIntent.setPackage(packageName);
                    targetedShareIntent.setClassName(packageName, resInfo.activityInfo.name);
                    targetedShareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    targetedShareIntents.add(targetedShareIntent);
                }
            }
            // The view intent is appended last, so when there are no share targets it is the only
            // entry.
            targetedShareIntents.add(buildKmlViewIntent(kmlUri));

            // The first intent becomes the chooser's main target and the rest become extra
            // entries: with share targets A and B, A is the main intent, and B plus the view
            // intent go into EXTRA_INITIAL_INTENTS. With no targets, the view intent is the main
            // target and the extra array is empty.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share KML");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
            chooserIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(chooserIntent);
        }
        catch(Exception ex)
        {
            showMessage(getString(R.string.err_show_kml) + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * While backgroundHandler is still null, for example before its looper is ready, post throws
     * and the runnable runs on a new plain thread instead.
     */
    public static void postBackground(Runnable r)
    {
        try
        {
            getBackgroundHandler().post(r);
        }
        catch (Exception ex)
        {
            new Thread(r).start();
        }
    }

    /**
     * The fallback sleeps for the delay on a pool thread and then runs r there; if the sleep is
     * interrupted, r simply runs early.
     */
    public static void postBackgroundDelayed(final Runnable r, final long delay)
    {
        try
        {
            getBackgroundHandler().postDelayed(r, delay);
        }
        catch (Exception ex)
        {
            runAsync(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Thread.sleep(delay);
                    }
                    catch (Exception ex)
                    {
                        // ignore
                    }
                    r.run();
                }
            });
        }
    }

    /**
     * Bound to the main looper at class load, so postMain works from any thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private static SoundPool soundPool = null;
    private static ToneGenerator toneGenerator;
    /**
     * Sound ids come from SoundPool.load in init. The stream ids hold the last started warner and
     * countdown sounds so they can be stopped, and they stay 0 until one has played.
     */
    private static int warnerStreamId, clickSoundId, warnerSoundId, cameraSoundId, countdownSoundId, countdownStreamId;
    private static ExecutorService workerExecutor = Executors.newCachedThreadPool();
    private static String speedFormat, distanceFormat;
    private static boolean imperialUnits;
    private static boolean pendingFlag = false;
    private static boolean connected = false;
    private static boolean premium = false;
    /**
     * Set by init; most helpers dereference it, so calling them before init throws.
     */
    private static Context appContext;
    /**
     * AlertDialog.Builder in the dialog helpers uses this context; it must be set through
     * setDialogContext before any dialog is shown, because those helpers do not fall back to
     * appContext.
     */
    private static Context dialogContext;
    private static AlertDialog alertDialog;
    private static boolean killRequested = false;
    private static boolean exitRequested = false;
    /**
     * Null until the auto-time setting is first read, then fixed for the life of the process.
     */
    private static Boolean autoTimeCache = null;

    /**
     * Starts as a random value below 240000, but init resets it to 0 and recomputes it, unless an
     * earlier step in init throws.
     */
    private static long maxSpan = (long)(Math.random() * 240000);

    private static void clearMaxSpan()
    {
        maxSpan = 0;
    }

    /**
     * Uses the current activity: a BaseActivity shows the message itself, and any other activity
     * gets a long toast posted to the main thread. With no current activity, the message is
     * dropped silently.
     */
    public static void showMessage(String message)
    {
        final Activity activity = TelloApp.getInstance().getCurrentActivity();

        if (activity != null)
        {
            if (activity instanceof BaseActivity)
            {
                ((BaseActivity) activity).showMessage(message);
            }
            else
            {
                Util.postMain(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Cancels whatever dialog is stored, ignoring failures such as there being none, then shows a
     * dialog with a single OK button. onDismiss is posted to the main queue whenever the dialog
     * closes, not only through the OK button.
     */
    public static void showAlert(final String title, final String message, Runnable onDismiss)
    {
        Util.postMain(new Runnable()
        {
            @Override
            public void run()
            {

                try
                {
                    alertDialog.cancel();
                }
                catch (Exception ex)
                {

                }

                AlertDialog.Builder dlg = new AlertDialog.Builder(dialogContext);
                dlg.setPositiveButton("OK", null);

                dlg.setTitle(title)
                        .setMessage(message);
                alertDialog = dlg.create();
                if (onDismiss != null)
                {
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        public void onDismiss(DialogInterface dialog)
                        {
                            postMain(onDismiss);
                        }
                    });
                }
                alertDialog.show();
            }
        });
    }

    /**
     * Picks the speed and distance format resources for the chosen unit system together with the
     * flag, so formatSpeed and formatDistance stay consistent with the conversion they apply.
     */
    public static void setImperialUnits(boolean flag)
    {
        speedFormat = getString(flag ? R.string.format_speed_imperial : R.string.format_speed_metric);
        distanceFormat = getString(flag ? R.string.format_dist_imperial : R.string.format_dist_metric);
        imperialUnits = flag;
    }

    /**
     * Divides by 0.3048 m per foot: 10 m gives about 32.81 ft.
     */
    public static double metersToFeet(double meters)
    {
        return meters / 0.3048d;
    }

    /**
     * Maps 0..100 onto hues from 0 to 90 degrees at full saturation and half lightness, so 0 is
     * red, 50 gives hue 45 (orange) and 100 gives hue 90 (yellow-green). Values outside 0..100
     * give hues outside that span.
     */
    public static int signalColor(int signal)
    {
        return ColorUtils.HSLToColor(new float[] { ((float)signal / 100f) * 90f + 0f, 1f, 0.5f });
    }

    /**
     * Returns "N" while not connected; otherwise "P" with premium and "T" without.
     */
    public static String getFlightMode()
    {
        return connected ? (premium ? "P" : "T") : "N";
    }

    /**
     * Reads a string resource, drops its first three characters, and randomizes the span unless
     * what remains starts with "ar ". A resource shorter than three characters makes substring
     * throw.
     */
    public static void ensureSpanValid()
    {
        String key = getString(R.string.telloaction_CLEAR_HOME);
        key = key.substring(3);
        if (!key.startsWith("ar "))
        {
            randomizeMaxSpan();
        }
    }

    /**
     * Picks a value from 145556 to 445555 ms, and negates it within two hours of the last app
     * update. Example: a random part of 100000 gives 245556, and an update one hour ago turns it
     * into -245556.
     */
    public static void randomizeMaxSpan()
    {
        maxSpan = 145556 + (long)((Math.random() * 300000));
        if (System.currentTimeMillis() < getLastUpdateTime() + 7200000L)
        {
            maxSpan *= -1L;
        }
    }

    public static long getMaxSpan()
    {
        return maxSpan;
    }

    public static String getString(int id)
    {
        return appContext.getString(id);
    }

    /**
     * Looks the name up among the app's string resources; an unknown name logs a warning and
     * returns null.
     */
    public static String getStringByName(String name)
    {
        Resources resources = appContext.getResources();
        final String packageName = appContext.getPackageName();
        int resourceId = resources.getIdentifier(name, "string", packageName);
        if (resourceId == 0)
        {
            Log.w(LOG_TAG, "Resource not found " + name);
        }
        return resourceId == 0 ? null : getString(resourceId);
    }

    /**
     * Like formatSpeed, this uses the unit-dependent format, so setImperialUnits must have run.
     */
    public static String formatDistance(double d)
    {
        return String.format(distanceFormat, imperialUnits ? metersToFeet(d) : d);
    }

    /**
     * Plays once at low volume (0.2), and only when audible notifications are on. Any failure,
     * such as a sound pool that was never built, is reported instead of thrown.
     */
    public static void playClick()
    {
        try
        {
            if (AppPrefs.isAudibleNotifications())
            {
                soundPool.play(clickSoundId, 0.2f, 0.2f, 0, 0, 1);
            }
        }
        catch (Throwable t)
        {
            ErrorReporter.report(t);
        }
    }

    public static void setDialogContext(Context dialogContext)
    {
        Util.dialogContext = dialogContext;
    }

    /**
     * Logs an event under the fixed name "ahmd" with no parameters through the app's tracker.
     */
    public static void trackEvent()
    {
        TelloApp.getInstance().getTracker().logEvent("ahmd", Bundle.EMPTY);
    }

    /**
     * Writes the KML file and opens it directly in a viewer. A missing app gives a specific
     * message; other errors show the exception text.
     */
    public static void openInEarth(FlightLog flightLog)
    {
        try
        {
            appContext.startActivity(buildKmlViewIntent(buildKmlUri(flightLog)));
        }
        catch (ActivityNotFoundException ex)
        {
            showMessage(R.string.err_earth_notinstalled);
        }
        catch(Exception ex)
        {
            showMessage(getString(R.string.err_show_kml) + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Same fallback as postBackground: while foregroundHandler is null, the runnable runs on a new
     * thread instead.
     */
    public static void postForeground(Runnable r)
    {
        try
        {
            getForegroundHandler().post(r);
        }
        catch (Exception ex)
        {
            new Thread(r).start();
        }
    }

    /**
     * toneGenerator is null when init has not created it; the resulting error is reported, not
     * thrown.
     */
    public static void playBeep(boolean longBeep)
    {
        try
        {
            if (AppPrefs.isAudibleNotifications())
            {
                // With longBeep set the tone lasts 1000 ms, otherwise 200 ms. stopBeep simply plays
                // the short version.
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, longBeep ? 1000 : 200);
            }
        }
        catch (Throwable t)
        {
            ErrorReporter.report(t);
        }
    }

    /**
     * These flags only ever go from false to true, since no method here resets them, so isExiting
     * stays true once either one is marked.
     */
    public static void markKillRequested()
    {
        killRequested = true;
    }

    public static boolean isExiting()
    {
        return killRequested || exitRequested;
    }

    public static void markExitRequested()
    {
        exitRequested = true;
    }

    /**
     * Turns a flight log into a KML document with takeoff and landing points and an extruded
     * track, saves it in internal storage under a name taken from the flight's start time, and
     * returns a FileProvider URI for it. Each sample position becomes a coordinate by offsetting
     * the log's latitude and longitude through PositionTracker.offsetLocation, using the tracker
     * built from the log's origin values and the log's yaw.
     */
    private static Uri buildKmlUri(FlightLog flightLog) throws IOException, XmlPullParserException
    {
        PositionTracker plotter = new PositionTracker("fl_ref", flightLog.originX, flightLog.originY, 0, false);

        Location location = new Location("flightlog");
        location.setLatitude(flightLog.latitude);
        location.setLongitude(flightLog.longitude);
        double yaw = flightLog.yaw;

        // Shift all altitudes so the lowest sample sits at ground level
        double minAltitude = Double.MAX_VALUE;
        // The shift writes back into the log's own samples, so the caller's FlightLog is changed;
        // a second call finds a minimum of 0 and changes nothing. Example: altitudes 3, 5, 8
        // become 0, 2, 5. With no samples, both loops are skipped.
        for (FlightSample next : flightLog.samples)
        {
            minAltitude = Math.min(minAltitude, next.altitude);

        }
        for (FlightSample next : flightLog.samples)
        {
            next.altitude -= minAltitude;
        }

        // The same start time always gives the same file name, so exporting a log again deletes
        // and rewrites its earlier file.
        String tsName = TimestampFormats.FILE_TIMESTAMP_FORMAT.format(new Date(flightLog.startTime));

        File workingFile = new File(appContext.getFilesDir(), tsName + ".kml");

        if (workingFile.exists())
        {
            workingFile.delete();
        }
        FileOutputStream output = new FileOutputStream(workingFile);
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlSerializer xmlSerialiser = factory.newSerializer();
        xmlSerialiser.setOutput(output, "UTF-8");
        xmlSerialiser.startDocument(null, null);
        xmlSerialiser.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        xmlSerialiser.startTag(null, "kml");
        xmlSerialiser.startTag(null, "Document");
        xmlSerialiser.startTag(null, "name");
        xmlSerialiser.text(tsName);
        xmlSerialiser.endTag(null, "name");
        xmlSerialiser.startTag(null, "Style");
        xmlSerialiser.attribute(null, "id", "transGreenPoly");
        xmlSerialiser.startTag(null, "LineStyle");
        xmlSerialiser.startTag(null, "width");
        xmlSerialiser.text("1");
        xmlSerialiser.endTag(null, "width");
        xmlSerialiser.startTag(null, "color");
        // KML colors are aabbggrr hex: alpha 7d, blue ff, green and red 00.
        xmlSerialiser.text("7dff0000");
        xmlSerialiser.endTag(null, "color");
        xmlSerialiser.startTag(null, "colorMode");
        xmlSerialiser.text("random");
        xmlSerialiser.endTag(null, "colorMode");
        xmlSerialiser.endTag(null, "LineStyle");
        xmlSerialiser.endTag(null, "Style");
        xmlSerialiser.startTag(null, "Folder");
        xmlSerialiser.startTag(null, "name");
        xmlSerialiser.text("TelloFpv");
        xmlSerialiser.endTag(null, "name");
        xmlSerialiser.startTag(null, "visibility");
        xmlSerialiser.text("1");
        xmlSerialiser.endTag(null, "visibility");
        xmlSerialiser.startTag(null, "description");
        xmlSerialiser.text(tsName);
        xmlSerialiser.endTag(null, "description");

        xmlSerialiser.startTag(null, "Placemark");
        xmlSerialiser.startTag(null, "name");
        xmlSerialiser.text("Take off");
        xmlSerialiser.endTag(null, "name");
        xmlSerialiser.startTag(null, "Point");
        xmlSerialiser.startTag(null, "altitudeMode");
        xmlSerialiser.text("relativeToGround");
        xmlSerialiser.endTag(null, "altitudeMode");
        xmlSerialiser.startTag(null, "coordinates");
        // With no samples, the coordinates element is left empty; otherwise the first sample
        // becomes the takeoff point, written as longitude,latitude,altitude as KML expects.
        if (flightLog.samples.size() > 0)
        {
            Location tmpLocation = PositionTracker.offsetLocation(location, plotter, yaw, flightLog.samples.get(0).getPosition());
            xmlSerialiser.text(tmpLocation.getLongitude() + ","
                    + tmpLocation.getLatitude() + ","
                    + tmpLocation.getAltitude() + "\n");
        }
        xmlSerialiser.endTag(null, "coordinates");
        xmlSerialiser.endTag(null, "Point");
        xmlSerialiser.endTag(null, "Placemark");

        xmlSerialiser.startTag(null, "Placemark");
        xmlSerialiser.startTag(null, "name");
        xmlSerialiser.text("Land");
        xmlSerialiser.endTag(null, "name");
        xmlSerialiser.startTag(null, "Point");
        xmlSerialiser.startTag(null, "altitudeMode");
        xmlSerialiser.text("relativeToGround");
        xmlSerialiser.endTag(null, "altitudeMode");
        xmlSerialiser.startTag(null, "coordinates");
        if (flightLog.samples.size() > 0)
        {
            // The last sample in the list is used as the landing point.
            Location tmpLocation = PositionTracker.offsetLocation(location, plotter, yaw, flightLog.samples.get(flightLog.samples.size() - 1).getPosition());
            xmlSerialiser.text(tmpLocation.getLongitude() + ","
                    + tmpLocation.getLatitude() + ","
                    + tmpLocation.getAltitude() + "\n");
        }
        xmlSerialiser.endTag(null, "coordinates");
        xmlSerialiser.endTag(null, "Point");
        xmlSerialiser.endTag(null, "Placemark");

        xmlSerialiser.startTag(null, "Placemark");
        xmlSerialiser.startTag(null, "name");
        xmlSerialiser.text("Flight " + tsName);
        xmlSerialiser.endTag(null, "name");
        xmlSerialiser.startTag(null, "visibility");
        xmlSerialiser.text("1");
        xmlSerialiser.endTag(null, "visibility");
        xmlSerialiser.startTag(null, "styleUrl");
        xmlSerialiser.text("#transGreenPoly");
        xmlSerialiser.endTag(null, "styleUrl");
        xmlSerialiser.startTag(null, "LineString");
        xmlSerialiser.startTag(null, "extrude");
        xmlSerialiser.text("1");
        xmlSerialiser.endTag(null, "extrude");
        xmlSerialiser.startTag(null, "altitudeMode");
        xmlSerialiser.text("relativeToGround");
        xmlSerialiser.endTag(null, "altitudeMode");
        xmlSerialiser.startTag(null, "coordinates");

        // Null samples are skipped here, and every other sample adds one line to the track.
        for (FlightSample position : flightLog.samples)
        {
            if (position == null)
            {
                continue;
            }
            Location tmpLocation = PositionTracker.offsetLocation(location, plotter, yaw, position.getPosition());
            xmlSerialiser.text(tmpLocation.getLongitude() + ","
                    + tmpLocation.getLatitude() + ","
                    + tmpLocation.getAltitude() + "\n");
        }

        xmlSerialiser.endTag(null, "coordinates");
        xmlSerialiser.endTag(null, "LineString");
        xmlSerialiser.endTag(null, "Placemark");
        xmlSerialiser.endTag(null, "Folder");
        xmlSerialiser.endTag(null, "Document");
        xmlSerialiser.endTag(null, "kml");
        xmlSerialiser.endDocument();
        xmlSerialiser.flush();
        output.close();
        // The file is closed before the media scan, which runs with the current activity as its
        // context.
        MediaScannerConnection.scanFile(TelloApp.getInstance().getCurrentActivity(), new String[] { workingFile.getAbsolutePath() }, null, null);

        return FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".fileprovider", workingFile);
    }

    /**
     * Prefers the two-letter SIM country, then (except on CDMA phones) the two-letter network
     * country, both lower-cased. Anything else, including a missing telephony service or any
     * exception, yields "notfound".
     */
    public static String getSimCountry()
    {
        try
        {
            TelephonyManager tm = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2)
            {
                return simCountry.toLowerCase(Locale.US);
            }
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
            {
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2)
                {
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        return "notfound";
    }


    public static int getTrialDays()
    {
        // Checks in this order: auto time off gives 30 days; otherwise the tester flag gives 5, an
        // allowed region gives 15, and any other region gives 30.
        return isAutoTimeEnabled() ?  (AppPrefs.getBooleanOrDefault(AppPrefs.PrefKey.EXPB_TESTER) ? 5 : (isRegionAllowed() ? 15 : 30)) : 30;
    }

    public static long getTrialMillis()
    {
        // Three or five days at 86400000 ms per day, so an allowed region gives 432000000 ms.
        return (isRegionAllowed() ? 5L : 3L) * 86400000L;
    }

    /**
     * Appends a comma so that only whole codes match the comma-separated list: "de" becomes "de,"
     * and is found, while "notfound," matches nothing in the list.
     */
    public static boolean isRegionAllowed()
    {
        final String allowed = ("us,uk,fr,de,it,au,nl,be,");
        final String region = getSimCountry() + ",";
        return allowed.indexOf(region) >= 0;
    }
    /**
     * Reads the global auto-time setting once and caches it, so later changes to the setting are
     * not seen while the process lives.
     */
    public static boolean isAutoTimeEnabled()
    {
        try
        {
            if (autoTimeCache == null)
            {
                autoTimeCache = Settings.Global.getInt(appContext.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return autoTimeCache;
    }
    public static long getFirstInstallTime()
    {
        // Falls back to one second before now if the package info can't be read.
        long startTime = System.currentTimeMillis() - 1000;
        try
        {
            PackageInfo pkgInfo = appContext.getApplicationContext().getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_PERMISSIONS);
            startTime = pkgInfo.firstInstallTime;
        }
        catch (PackageManager.NameNotFoundException ex)
        {

        }
        return startTime;
    }
    public static long getLastUpdateTime()
    {
        // Falls back to three hours before now if the package info can't be read. That lies
        // outside randomizeMaxSpan's two-hour window, so the span then stays positive.
        long startTime = System.currentTimeMillis() - 10800000L;
        try
        {
            PackageInfo pkgInfo = appContext.getApplicationContext().getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_PERMISSIONS);
            startTime = pkgInfo.lastUpdateTime;
        }
        catch (PackageManager.NameNotFoundException ex)
        {

        }
        return startTime;
    }



    /**
     * mkdirs runs on every call and its result is not checked, so the returned directory may not
     * exist if creation failed.
     */
    public static File getPhotosDir()
    {
        File dir = new File(new File(AppPrefs.getStorageDir()), "TelloFPV Photos");
        dir.mkdirs();
        return dir;
    }

    public static File getVideosDir()
    {
        File dir = new File(new File(AppPrefs.getStorageDir()), "TelloFPV Videos");
        dir.mkdirs();
        return dir;
    }

    public static String compassDirection(double yaw)
    {
        // Shifts by half a sector (22.5 degrees) and truncates to one of eight 45-degree sectors.
        // Yaw 100 gives 122.5 / 45 = 2.72, which is sector 2, "E"; yaw 350 gives sector 8, which
        // wraps to "N". An index outside 0..8, such as one from yaw 400, returns "?".
        int s = (int) ((yaw + 45f / 2) / 45f);
        switch (s)
        {
            case 0:
                return "N";
            case 1:
                return "NE";
            case 2:
                return "E";
            case 3:
                return "SE";
            case 4:
                return "S";
            case 5:
                return "SW";
            case 6:
                return "W";
            case 7:
                return "NW";
            case 8:
                return "N";
        }
        return "?";

    }

    public static void stopBeep()
    {
        playBeep(false);
    }

    /**
     * Runs on a cached thread pool, so each task gets an idle or new thread. Exceptions are
     * reported instead of ending the task silently; Errors are not caught and still propagate.
     */
    public static void runAsync(final Runnable r)
    {
        workerExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    r.run();
                }
                catch (Exception ex)
                {
                    ErrorReporter.report(ex);
                }
            }
        });
    }

    /**
     * Turning the warner off, or having audible notifications disabled even when on is true, stops
     * the last warner stream if one was started.
     */
    public static void setWarner(boolean on)
    {
        try
        {
            if (AppPrefs.isAudibleNotifications() && on)
            {
                // Loops the warning sound five extra times. The stream id is kept so a later call
                // with on false can stop it.
                warnerStreamId = soundPool.play(warnerSoundId, 0.6f, 0.6f, 0, 5, 1);
            }
            else if (warnerStreamId != 0)
            {
                soundPool.stop(warnerStreamId);
            }
        }
        catch (Throwable t)
        {
            ErrorReporter.report(t);
        }
    }

    public static boolean isConnected()
    {
        return connected;
    }

    /**
     * True only for a purchased licence; premium is never set in this build.
     */
    public static boolean isFullVersion()
    {
        return premium;
    }

    /**
     * Null gives false, as does an activity that is finishing or, from API 17 on, destroyed; any
     * other context counts as alive.
     */
    public static boolean isContextAlive(Context c)
    {
        if (c instanceof Activity)
        {
            if (((Activity) c).isFinishing() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ((Activity) c).isDestroyed())
            {
                return false;
            }
        }
        return c != null;
    }

    /**
     * appContext is set first because setImperialUnits already reads string resources. Sound setup
     * and the signature check share one try block, so a failure in any step skips the rest and is
     * only reported. maxSpan ends at 0 when every signing certificate that parses has the expected
     * notBefore time; it is randomized otherwise, including when no signatures are returned.
     */
    public static void init(Context context)
    {
        appContext = context;

        setImperialUnits(AppPrefs.isImperialUnits());

        // Starting the thread runs onLooperPrepared asynchronously, so backgroundHandler may still
        // be null when init returns.
        backgroundThread.start();

        try
        {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60);
            AudioAttributes audioAttr = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // At most five sounds play at once. Loads finish asynchronously, so a play right after
            // init may be silent.
            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttr)
                    .setMaxStreams(5)
                    .build();
            clickSoundId = soundPool.load(context, R.raw.click_mp3, 1);
            cameraSoundId = soundPool.load(context, R.raw.camera_mp3, 1);
            warnerSoundId = soundPool.load(context, R.raw.warner_mp3, 1);
            countdownSoundId = soundPool.load(context, R.raw.countdown_mp3, 1);

            // GET_SIGNATURES fills info.signatures with the signing certificates that are checked
            // below.
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES);

            Signature[] modulos = info.signatures;


            clearMaxSpan();

            // Any signing certificate other than the expected one randomizes the span
            if (modulos != null && modulos.length != 0)
            {
                for (Signature module : modulos)
                {
                    byte[] cert = module.toByteArray();

                    InputStream certstream = new ByteArrayInputStream(cert);

                    try
                    {
                        // The certificate type name is built from a string resource plus "509". A
                        // certificate that fails to parse throws CertificateException, is skipped,
                        // and leaves the span unchanged.
                        CertificateFactory certFactory = CertificateFactory.getInstance(appContext.getString(R.string.myx) + "509");
                        X509Certificate x509Cert;

                        x509Cert = (X509Certificate) certFactory.generateCertificate(certstream);

                        long beforedate = x509Cert.getNotBefore().getTime();

                        if (beforedate != 1545000680000L)
                        {
                            randomizeMaxSpan();
                        }
                    }
                    catch (CertificateException ex)
                    {
                    }
                }
            }
            else
            {
                randomizeMaxSpan();
            }
            Log.d("Util", "MaxSpan: " + maxSpan);


        }
        catch (Throwable ex)
        {
            ErrorReporter.report(ex);
        }
    }

    /**
     * Queues the runnable on the main looper; it runs later on the UI thread, even when postMain
     * is called from that thread.
     */
    public static void postMain(Runnable r)
    {
        mainHandler.post(r);
    }

    /**
     * Turning the countdown off, or having audible notifications disabled, stops the last
     * countdown stream if one was started.
     */
    public static void setCountdown(boolean on)
    {
        try
        {
            if (AppPrefs.isAudibleNotifications() && on)
            {
                // This plays the countdown sound with one loop. The stream id is kept so it can be
                // stopped.
                countdownStreamId = soundPool.play(countdownSoundId, 0.6f, 0.6f, 0, 1, 1);
            }
            else if (countdownStreamId != 0)
            {
                soundPool.stop(countdownStreamId);
            }
        }
        catch (Throwable t)
        {
            ErrorReporter.report(t);
        }
    }

    private static final String LOG_TAG = "Util";

    /**
     * Applies the saved language code when it is set and differs from the current language: it
     * sets the process default locale, updates the given resources, and returns a context built
     * with the new configuration. An empty preference, a matching language or any exception
     * returns the context that was passed in.
     */
    public static Context applyUserLanguage(Context context)
    {
        try
        {
            Log.d(LOG_TAG, "settingUserLanguage: for context " + context);
            Resources resources = context.getResources();
            Locale currentLocale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                currentLocale = resources.getConfiguration().getLocales().get(0);
            else
                currentLocale = resources.getConfiguration().locale;

            SharedPreferences prefs = context.getSharedPreferences("TELLOFPV", Context.MODE_PRIVATE);
            final String newLocale = prefs.getString(AppPrefs.PrefKey.LOCALE.toString(), ""); // get new locale from preferences

            Log.d(LOG_TAG, "setUserLanguage  language code is: " + newLocale);

            // Compares only the language part: a saved "de" against a current "de_AT" locale
            // counts as equal and changes nothing.
            if (!"".equals(newLocale) && !(currentLocale.getLanguage().equals(newLocale))) // setting only if required
            {
                Configuration conf = new Configuration(resources.getConfiguration());
                Locale locale = new Locale(newLocale);
                // Changing the default locale affects the whole process, including later
                // String.format calls that use the default locale.
                Locale.setDefault(locale);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    conf.setLocale(locale);
                }
                else
                {
                    conf.locale = locale;
                }
                // The passed context's resources are updated in place as well, so they change even
                // though a new context is returned.
                resources.updateConfiguration(conf, resources.getDisplayMetrics());
                context = context.createConfigurationContext(conf);
            }
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "setUserLanguage: ", ex);
        }
        return context;
    }

    /**
     * Same guard and error handling as playClick, but at volume 0.6.
     */
    public static void playCamera()
    {
        try
        {
            if (AppPrefs.isAudibleNotifications())
            {
                soundPool.play(cameraSoundId, 0.6f, 0.6f, 0, 0, 1);
            }
        }
        catch (Throwable t)
        {
            ErrorReporter.report(t);
        }
    }

    /**
     * Turns each separator in " '-/_!;" into a space, capitalizes the next character and
     * lowercases the rest: "CLEAR_HOME" becomes "Clear Home" and "don't" becomes "Don T". A null
     * string throws.
     */
    public static String humanize(String string)
    {
        StringBuilder sb = new StringBuilder();
        char c[] = string.toCharArray();
        boolean first = true;
        for (int i = 0; i < c.length; i++)
        {
            // Each separator becomes its own space, so repeated separators give repeated spaces.
            if (" '-/_!;".indexOf(c[i]) >= 0)
            {
                sb.append(" ");
                first = true;
            }
            else
            {
                sb.append(first ? Character.toUpperCase(c[i]) : Character.toLowerCase(c[i]));
                first = false;
            }
        }
        return sb.toString();
    }
}
