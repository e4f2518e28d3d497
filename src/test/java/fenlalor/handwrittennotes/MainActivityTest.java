/*
 * Robolectric tests that drive MainActivity through its UI, the way a user would. A local HTTP
 * server is started before each test and stopped after it, and launch() points the activity's
 * exit-ad URL at it before onCreate runs. Robolectric keeps the main looper paused, so each helper
 * that triggers work idles the looper afterwards, and timed behaviour such as the clock, the card
 * highlight and ad retries is moved forward with idleFor. Drawing is checked by redrawing the
 * DrawView into a fresh canvas and reading the paths and paints that its shadow recorded. Saving
 * is checked by listing the public Pictures/Paint folder.
 */
package fenlalor.handwrittennotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.divyanshu.draw.widget.DrawView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import exitad.ExitAdUrlServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The body the server sends back; theExitAdUrl test expects MainActivity to copy it unchanged
     * into urlExitAd.
     */
    static final String EXIT_AD = "https://exit.ad.test/app";

    HttpServer server;
    /**
     * Replaced on each launch; a test that launches twice works on the second activity from then
     * on.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so no fixed port has to be free; launch reads
        // the chosen port back.
        server = ExitAdUrlServer.start(EXIT_AD, 0);
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    /** Launches MainActivity as Android would, its exit-ad URL pointed at the stand-in server. */
    void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        activity = controller.get();
        // Set between buildActivity and setup. setup runs onCreate through onResume, and the tests
        // expect the exit-ad request to be made by then, so assigning the URL afterwards would
        // come too late.
        activity.urlgetExitAdUrl = "http://127.0.0.1:" + server.getAddress().getPort() + ExitAdUrlServer.PATH;
        controller.setup();
        // Runs the main-looper tasks queued during startup, such as the ad SDK's posted load
        // failures, so the log lines the ad tests count are there on return; delayed tasks stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void launch() {
        launch(new Intent());
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // Goes through dispatchTouchEvent, so View's own click and long-click detection sees the
        // event as well as the DrawView's stroke handling.
        view.dispatchTouchEvent(event);
        // The event goes back to the pool here and must not be used after this.
        event.recycle();
        // Lets work that the touch posts, such as a performClick after ACTION_UP, run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void stroke(View view) {
        // One DOWN, one MOVE and one UP make a single stroke from (10,10) through (40,30) to
        // (60,50).
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, 40, 30);
        touch(view, MotionEvent.ACTION_UP, 60, 50);
    }

    /** What the canvas view draws now, as Robolectric's canvas records it. */
    static ShadowCanvas drawn(View view) {
        // The 200×200 bitmap covers the 10..60 stroke coordinates. Its pixels are never read; only
        // the shadow's record of draw calls is. A new canvas on each call means the counts reflect
        // only the strokes shown now.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    static int borderColor(RecyclerView palette, int cell) {
        // llBorderBox is the outline around a cell; its background colour shows whether the cell
        // is selected.
        View border = cell(palette, cell).itemView.findViewById(R.id.llBorderBox);
        return ((ColorDrawable) border.getBackground()).getColor();
    }

    @Test
    public void startShowsTheWholeBoard() {
        launch();
        DrawView dv = activity.findViewById(R.id.dv);
        assertEquals(Color.WHITE, ((ColorDrawable) dv.getBackground()).getColor());
        assertTrue(dv.getHeight() > 0);

        RecyclerView palette = activity.findViewById(R.id.rcColorBar);
        // 18 items and 18 children means every cell is laid out, so cell() finds a view holder for
        // any position in the tests below; with 9 spans the cells form two rows.
        assertEquals(18, palette.getAdapter().getItemCount());
        assertEquals(18, palette.getChildCount());
        assertEquals(9, ((GridLayoutManager) palette.getLayoutManager()).getSpanCount());
        // Cell 0 starts selected with a white outline, while cell 1's outline is blue.
        assertEquals(Color.WHITE, borderColor(palette, 0));
        assertEquals(Color.rgb(0, 0, 255), borderColor(palette, 1));

        int[] cards = {R.id.cvBrush, R.id.cvEraser, R.id.cvUndo, R.id.cvRedo, R.id.cvClear, R.id.cvSave, R.id.cvBackground};
        for (int card : cards) {
            CardView cardView = activity.findViewById(card);
            assertEquals(View.VISIBLE, cardView.getVisibility());
            // Each card's first child is its label, which must not be empty.
            assertTrue(((TextView) cardView.getChildAt(0)).getText().length() > 0);
        }
        // A TextView marquee scrolls only while the view is selected.
        assertTrue(activity.findViewById(R.id.tvScroll).isSelected());
        assertEquals("00:00", ((TextView) activity.findViewById(R.id.tvTimer)).getText().toString());
        assertTrue(activity.findViewById(R.id.adView).getHeight() > 0);
    }

    @Test
    public void aStrokeByTouchIsDrawnInTheBrush() {
        launch();
        DrawView dv = activity.findViewById(R.id.dv);
        stroke(dv);
        ShadowCanvas canvas = drawn(dv);
        assertEquals(1, canvas.getPathPaintHistoryCount());
        assertEquals(Color.BLACK, canvas.getDrawnPathPaint(0).getColor());
        assertEquals(5f, canvas.getDrawnPathPaint(0).getStrokeWidth(), 0f);
    }

    static RecyclerView.ViewHolder cell(RecyclerView palette, int position) {
        // Gives null for a position that has no bound view holder; the tests rely on all 18 cells
        // being laid out.
        return palette.findViewHolderForAdapterPosition(position);
    }

    static void tapCell(RecyclerView palette, int position) {
        // The click goes to llColorBox, the coloured part of the cell, not to its outline.
        cell(palette, position).itemView.findViewById(R.id.llColorBox).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int cardColor(MainActivity activity, int card) {
        return ((CardView) activity.findViewById(card)).getCardBackgroundColor().getDefaultColor();
    }

    Dialog openDialog(int card) {
        activity.findViewById(card).performClick();
        // Lets any work that the click posts run before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    static Paint lastStrokePaint(DrawView dv) {
        // Draws a new stroke so its paint reflects the current brush settings, then reads the last
        // recorded paint. Each call adds one more stroke to the drawing.
        stroke(dv);
        ShadowCanvas canvas = drawn(dv);
        return canvas.getDrawnPathPaint(canvas.getPathPaintHistoryCount() - 1);
    }

    @Test
    public void aPaletteTapSetsTheBrushColourAndMovesTheOutline() {
        launch();
        RecyclerView palette = activity.findViewById(R.id.rcColorBar);
        // Cell 5 is cyan (0,255,255): the next stroke uses it, and the white outline moves from
        // cell 0, which goes back to black, to cell 5.
        tapCell(palette, 5);
        assertEquals(Color.rgb(0, 255, 255), lastStrokePaint(activity.dv).getColor());
        assertEquals(Color.WHITE, borderColor(palette, 5));
        assertEquals(Color.BLACK, borderColor(palette, 0));

        // Cell 16, yellow, is outlined in #555555 when selected instead of white.
        tapCell(palette, 16);
        assertEquals(Color.parseColor("#555555"), borderColor(palette, 16));
        assertEquals(Color.rgb(255, 255, 0), lastStrokePaint(activity.dv).getColor());
    }

    @Test
    public void theBrushDialogSetsWidthAndOpacity() {
        launch();
        Dialog dialog = openDialog(R.id.cvBrush);
        ((SeekBar) dialog.findViewById(R.id.sbStrokeWidth)).setProgress(20);
        SeekBar alpha = dialog.findViewById(R.id.sbAlpha);
        // The label and the colour preview must stay at 40 after the second setProgress(100).
        // Progress 40 gives opacity 153, which is 60 percent of 255, so the bar acts as
        // transparency.
        alpha.setProgress(40);
        alpha.setProgress(100);
        assertEquals("20", ((TextView) dialog.findViewById(R.id.tvBrushSize)).getText().toString());
        assertEquals("40", ((TextView) dialog.findViewById(R.id.tvBrushAlpha)).getText().toString());
        assertEquals(Color.argb(153, 0, 0, 0), ((ColorDrawable) dialog.findViewById(R.id.tvColor).getBackground()).getColor());

        Paint paint = lastStrokePaint(activity.dv);
        // Opacity 153 on the stroke comes from DrawView.setAlpha(60): 60 × 255 / 100 = 153. The
        // RGB stays the starting black.
        assertEquals(20f, paint.getStrokeWidth(), 0f);
        assertEquals(Color.argb(153, 0, 0, 0), paint.getColor());
    }

    @Test
    public void theEraserPaintsWhiteWithItsOwnWidthAndTheBrushComesBack() {
        launch();
        tapCell(activity.findViewById(R.id.rcColorBar), 5);
        Dialog dialog = openDialog(R.id.cvEraser);
        // The eraser dialog hides the colour preview.
        assertEquals(View.GONE, dialog.findViewById(R.id.cvColorBox).getVisibility());
        ((SeekBar) dialog.findViewById(R.id.sbStrokeWidth)).setProgress(30);
        ((SeekBar) dialog.findViewById(R.id.sbAlpha)).setProgress(10);
        // Alpha progress 10 means 90 percent opacity: 90 × 255 / 100 = 229.5, cut to 229 by
        // integer division, applied to white at width 30.
        Paint paint = lastStrokePaint(activity.dv);
        assertEquals(30f, paint.getStrokeWidth(), 0f);
        assertEquals(Color.argb(229, 255, 255, 255), paint.getColor());

        openDialog(R.id.cvBrush);
        // Opening the brush dialog is enough to bring back the brush's own width 5 and its cyan at
        // full opacity; the eraser's width and alpha don't carry over.
        paint = lastStrokePaint(activity.dv);
        assertEquals(5f, paint.getStrokeWidth(), 0f);
        assertEquals(Color.rgb(0, 255, 255), paint.getColor());
    }

    @Test
    public void undoAndRedoTakeAndPutBackTheLastStrokeThenTheHighlightReturns() {
        launch();
        stroke(activity.dv);
        stroke(activity.dv);
        // Of the two strokes, undo removes the later one.
        activity.findViewById(R.id.cvUndo).performClick();
        assertEquals(1, drawn(activity.dv).getPathPaintHistoryCount());
        // The tapped card turns white at once, and the brush card, highlighted until then, turns
        // #cccccc.
        assertEquals(Color.WHITE, cardColor(activity, R.id.cvUndo));
        assertEquals(Color.parseColor("#cccccc"), cardColor(activity, R.id.cvBrush));

        // Within 250 ms the highlight goes back to the brush card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(Color.WHITE, cardColor(activity, R.id.cvBrush));
        assertEquals(Color.parseColor("#cccccc"), cardColor(activity, R.id.cvUndo));

        activity.findViewById(R.id.cvRedo).performClick();
        // Nothing was drawn after the undo, so redo still has the stroke and brings the count back
        // to two.
        assertEquals(2, drawn(activity.dv).getPathPaintHistoryCount());
    }

    @Test
    public void clearEmptiesTheCanvas() {
        launch();
        stroke(activity.dv);
        activity.findViewById(R.id.cvClear).performClick();
        assertEquals(0, drawn(activity.dv).getPathPaintHistoryCount());
    }

    static File[] saved() {
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/Paint").listFiles();
        // listFiles gives null while the folder doesn't exist, which is read as no files.
        return files == null ? new File[0] : files;
    }

    @Test
    public void saveAsksForStorageThenWritesTheDrawingOnAGrant() {
        launch();
        stroke(activity.dv);
        activity.findViewById(R.id.cvSave).performClick();
        // The click only asks for permissions; nothing is written until a result comes back.
        assertEquals(0, saved().length);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(request.requestedPermissions));

        // Both permissions denied, and then an empty result such as Android gives for a cancelled
        // request, must each leave nothing written.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[0]);
        assertEquals(0, saved().length);

        // The app must also hold the write permission, not just receive it in the result; granting
        // write alone, with read denied, is enough to save.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Read before the save so that the expected date prefix comes from the same clock the file
        // name does.
        Calendar today = Calendar.getInstance();
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        File[] files = saved();
        assertEquals(1, files.length);
        // Calendar months count from 0, hence the +1, and nothing is zero-padded: day 5 of month
        // index 2 gives Paint_5_3_ followed by the year and an underscore.
        String day = "Paint_" + today.get(Calendar.DAY_OF_MONTH) + "_" + (today.get(Calendar.MONTH) + 1) + "_" + today.get(Calendar.YEAR) + "_";
        // Three more numbers separated by underscores and then .jpg must follow; the file name
        // doubles as the failure message.
        assertTrue(files[0].getName(), files[0].getName().matches(day + "\\d+_\\d+_\\d+\\.jpg"));
        assertTrue(files[0].length() > 0);
        assertEquals("Your painting have been saved !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theBackgroundDialogSetsTheCanvasBackground() {
        launch();
        Dialog dialog = openDialog(R.id.cvBackground);
        RecyclerView palette = dialog.findViewById(R.id.rcColorBar);
        // The dialog opens on the current white background: cell 17 has the #555555 selected
        // outline, and the RGB bars and labels start at 255.
        assertEquals(Color.parseColor("#555555"), borderColor(palette, 17));
        assertEquals(255, ((SeekBar) dialog.findViewById(R.id.sbRed)).getProgress());
        assertEquals("255", ((TextView) dialog.findViewById(R.id.tvBlue)).getText().toString());

        tapCell(palette, 5);
        // A palette tap sets the canvas background at once and fully opaque; alpha progress 40
        // then gives 153, the same mapping as the brush.
        assertEquals(Color.rgb(0, 255, 255), ((ColorDrawable) activity.dv.getBackground()).getColor());
        ((SeekBar) dialog.findViewById(R.id.sbAlpha)).setProgress(40);
        assertEquals(Color.argb(153, 0, 255, 255), ((ColorDrawable) activity.dv.getBackground()).getColor());

        dialog.dismiss();
        palette = openDialog(R.id.cvBackground).findViewById(R.id.rcColorBar);
        // Reopening shows cyan still selected and cell 17 back to its plain white outline, so the
        // choice outlasts the dialog.
        assertEquals(Color.WHITE, borderColor(palette, 5));
        assertEquals(Color.WHITE, borderColor(palette, 17));
    }

    @Test
    public void aPictureInTheIntentBecomesTheBackground() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // An 8×8 empty PNG is enough, because only the kind of background drawable is checked.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        launch(new Intent().putExtra("path", picture.getPath()).putExtra("img_name", "picture.png"));
        assertTrue(activity.dv.getBackground() instanceof BitmapDrawable);
        // When a picture is given, the background card is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.cvBackground).getVisibility());
    }

    @Test
    public void backAsksToSaveAndBothAnswersClose() {
        launch();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit", shadowOf(dialog).getTitle().toString());
        assertEquals(R.drawable.app_icon, shadowOf(dialog).getIconId());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(0, saved().length);
        assertEquals(1, logged("/*main", "interstitial ad not loaded"));

        launch();
        // On the second launch the write permission is granted beforehand, so the positive answer
        // saves one file without asking, and the activity then closes.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, saved().length);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theTimerCountsUpEachSecond() {
        launch();
        TextView timer = activity.findViewById(R.id.tvTimer);
        assertEquals("00:00", timer.getText().toString());
        // idleFor moves the paused clock forward, so the once-a-second ticks run without real
        // waiting; 59 seconds read 00:59, and the 60th rolls over to 01:00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:01", timer.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
        assertEquals("00:59", timer.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("01:00", timer.getText().toString());
    }

    @Test
    public void aTapAndALongPressOnTheCanvasShowTheirToasts() {
        launch();
        touch(activity.dv, MotionEvent.ACTION_DOWN, 10, 10);
        // DOWN and UP at the same point make a click.
        touch(activity.dv, MotionEvent.ACTION_UP, 10, 10);
        assertEquals("clicked", ShadowToast.getTextOfLatestToast());

        touch(activity.dv, MotionEvent.ACTION_DOWN, 10, 10);
        // Holding DOWN for a second passes the long-press timeout, so the long click fires.
        // showedToast looks through every toast shown, not just the latest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowToast.showedToast("Long clicked"));
    }

    static long logged(String tag, String prefix) {
        // Counts the log lines under the tag whose message starts with prefix, over all that this
        // test has logged.
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.startsWith(prefix)).count();
    }

    /** Volley answers on the main looper, which Robolectric keeps paused: pump it until the answer is logged. */
    static void awaitExitAdAnswer(String prefix) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds. The real sleep gives Volley's network
        // thread time to answer. If no matching line appears, the loop just ends and the assertion
        // after it reports the failure.
        for (int i = 0; i < 1000 && logged("exit_ad_url", prefix) == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void theExitAdUrlComesFromTheServerAndStaysOnAnError() throws Exception {
        launch();
        // Waits for a line starting with "resp:", after which the activity must hold exactly the
        // server's body.
        awaitExitAdAnswer("resp:");
        assertEquals(EXIT_AD, activity.urlExitAd);

        String url = activity.urlgetExitAdUrl;
        // With the server stopped, a second activity is built on the same URL, copied rather than
        // rebuilt through launch(). Its request must fail, be logged with "ve:" and leave the
        // value set before setup.
        server.stop(0);
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        activity.urlgetExitAdUrl = url;
        activity.urlExitAd = "kept";
        controller.setup();
        awaitExitAdAnswer("ve:");
        assertEquals("kept", activity.urlExitAd);
    }

    @Test
    public void adsReportFailedLoadsAndTheInterstitialRetriesAfterTwoThenFourSeconds() {
        // The launch itself moves the clock on a little, so each delay is checked 100 ms either side.
        launch();
        // Startup loads the banner and the interstitial once each, and each load is reported as
        // failed on the first idle.
        assertEquals(1, logged("/*main", "banner ad onAdLoadFailed"));
        assertEquals(1, logged("/*main", "interstitial ad onAdLoadFailed"));
        // At 1.9 s there is still one failure and at 2.0 s a second, so the first retry comes 2 s
        // after the failure. At 3.9 s more there are still two and at 4.0 s a third, so the next
        // retry waits 4 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(1, logged("/*main", "interstitial ad onAdLoadFailed"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, logged("/*main", "interstitial ad onAdLoadFailed"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertEquals(2, logged("/*main", "interstitial ad onAdLoadFailed"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(3, logged("/*main", "interstitial ad onAdLoadFailed"));
    }
}
