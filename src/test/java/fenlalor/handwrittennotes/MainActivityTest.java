package fenlalor.handwrittennotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;

import exitad.ExitAdUrlServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String EXIT_AD = "https://exit.ad.test/app";

    HttpServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = ExitAdUrlServer.start(EXIT_AD, 0);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Launches MainActivity as Android would, its exit-ad URL pointed at the stand-in server. */
    MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        activity = controller.get();
        activity.urlgetExitAdUrl = "http://127.0.0.1:" + server.getAddress().getPort() + ExitAdUrlServer.PATH;
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    MainActivity launch() {
        return launch(new Intent());
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void stroke(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, 40, 30);
        touch(view, MotionEvent.ACTION_UP, 60, 50);
    }

    /** What the canvas view draws now, as Robolectric's canvas records it. */
    static ShadowCanvas drawn(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    static int borderColor(RecyclerView palette, int cell) {
        View border = palette.findViewHolderForAdapterPosition(cell).itemView.findViewById(R.id.llBorderBox);
        return ((ColorDrawable) border.getBackground()).getColor();
    }

    @Test
    public void startShowsTheWholeBoard() {
        launch();
        DrawView dv = activity.findViewById(R.id.dv);
        assertEquals(Color.WHITE, ((ColorDrawable) dv.getBackground()).getColor());
        assertTrue(dv.getHeight() > 0);

        RecyclerView palette = activity.findViewById(R.id.rcColorBar);
        assertEquals(18, palette.getAdapter().getItemCount());
        assertEquals(18, palette.getChildCount());
        assertEquals(9, ((GridLayoutManager) palette.getLayoutManager()).getSpanCount());
        assertEquals(Color.WHITE, borderColor(palette, 0));
        assertEquals(Color.rgb(0, 0, 255), borderColor(palette, 1));

        int[] cards = {R.id.cvBrush, R.id.cvEraser, R.id.cvUndo, R.id.cvRedo, R.id.cvClear, R.id.cvSave, R.id.cvBackground};
        for (int card : cards) {
            CardView cardView = activity.findViewById(card);
            assertEquals(View.VISIBLE, cardView.getVisibility());
            assertTrue(((TextView) cardView.getChildAt(0)).getText().length() > 0);
        }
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
}
