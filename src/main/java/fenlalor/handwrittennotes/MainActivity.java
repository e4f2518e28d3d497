/*
 * Runs a drawing screen around a DrawView canvas. A palette bar and toolbar cards change the
 * brush, eraser and background, and the canvas can be undone, redone, cleared or saved as a JPEG
 * in the public Pictures/Paint folder. onCreate wires the controls, starts the banner and
 * interstitial ads and an elapsed-time clock, and sends one Volley request for an exit ad address.
 * Brush, eraser and background settings live in activity fields that each dialog reads when opened
 * and writes as sliders or swatches change, so a dialog reopens at its last values. fnsave checks
 * storage permission first, and a permission request hands control to onRequestPermissionsResult,
 * which calls fnsave again on a grant. ColorPaletteAdapter renders the 18 swatches and reports
 * taps through its OnColorSelection callback.
 */
package fenlalor.handwrittennotes;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.divyanshu.draw.widget.DrawView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {

    DrawView dv;
    CardView cvUndo, cvRedo, cvSave, cvBrush, cvBackground, cvClear, cvEraser;
    RecyclerView rcColorBar;

    /**
     * Brush and eraser widths are kept apart. Each dialog pushes its own width to the shared
     * canvas when it opens, so switching tools restores that tool's width.
     */
    int brushStrokeWidth = 5, eraserStrokeWidth = 5;
    /**
     * The three *_alpha fields hold slider values from 0 to 99 that act as a transparency percent,
     * with 0 meaning opaque, not as a 0 to 255 alpha. background_color_position 17 is the index of
     * the last palette entry, the 255, 255, 255 triple, which matches the white background the
     * canvas starts with.
     */
    int eraser_alpha = 0, brush_red = 0, brush_green = 0, brush_blue = 0, brush_alpha = 0,
            background_red = 255, background_green = 255, background_blue = 255, background_alpha = 0,background_color_position = 17;

    private MaxAdView adView;
    private MaxInterstitialAd interstitialAd;
    /**
     * Counts interstitial load failures in a row. It drives the retry delay and goes back to 0
     * after a successful load.
     */
    private int retryAttempt;

    RequestQueue rq;
    StringRequest srGetUrl;
    String urlExitAdDefault = "https://play.google.com/store/apps/details?id=com.example.kidspaintboard";
    /**
     * Holds whatever body the exit ad request returns. It stays empty if the request fails.
     */
    String urlExitAd = "";
    String urlgetExitAdUrl = "http://api.example/paintboard_app/get_exit_ad_url.php";
    String imgPath = "";
    String imgName = "";
    boolean isBackgroundColor = true;
    /**
     * Set only by the back-press dialog's "Yes" button, read by fnsave, and cleared when
     * permission is denied.
     */
    boolean exit = false;

    TextView tvTimer;
    CountDownTimer countDownTimer;

    /**
     * Elapsed clock value that the next timer tick will display.
     */
    int minutes = 0, seconds = 0;

    ArrayList<ColorPalette> colorPalette;

    /**
     * Channel levels for the palette. Three levels for each of the first two constructor arguments
     * and two for the third give 3 × 3 × 2 = 18 swatches, which is two rows in the nine-column
     * grid.
     */
    int[] range = new int[]{0, 150, 255};
    int[] range2 = new int[]{0, 255};

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("*/", "onpause");
    }

    @Override
    protected void onResume() {
        Log.d("*/", "onresume");
        super.onResume();
    }

    /**
     * Returns true when at least one of the two storage permissions is granted. Only when both are
     * missing does it ask for both, with request code 1, and return false, so the save is left to
     * onRequestPermissionsResult.
     */
    private boolean storagePermissionCheck() {
        int checkReadStoragePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int checkWriteStoragePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if ((checkReadStoragePermission != PackageManager.PERMISSION_GRANTED) && (checkWriteStoragePermission != PackageManager.PERMISSION_GRANTED)) {
            String[] permissionRequest = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, permissionRequest, 1);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called. Dismissing this dialog without picking a button
        // therefore leaves the activity open.
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.app_icon)
                .setTitle("Exit")
                .setMessage("Save the drawing before leaving ?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // exit tells fnsave to finish and show the interstitial after writing. If
                        // a permission request is needed first, fnsave returns early with exit
                        // still true. The save that follows a grant in onRequestPermissionsResult
                        // then closes the activity; a denial clears exit.
                        exit = true;
                        fnsave();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    // Closes without saving. finish runs before the ad is shown, and if the ad is
                    // not ready the activity simply closes.
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        if (interstitialAd.isReady()) {
                            log_e("interstitial ad loaded");
                            interstitialAd.showAd();
                        } else {
                            log_e("interstitial ad not loaded");
                        }
                    }
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is not checked, so any permission result runs this save-or-cancel
        // logic.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = false;
        // Any single granted entry counts as success. Otherwise, an empty result array included,
        // nothing is saved and a pending exit is dropped, so a later save does not close.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                granted = true;
            }
        }
        if (granted) {
            fnsave();
        } else {
            exit = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the elapsed clock once the activity is gone. The timer is created in onCreate, so
        // this relies on onCreate having finished.
        countDownTimer.cancel();
    }

    /**
     * Turns all seven toolbar cards grey, then turns v white to mark it as the active tool. v must
     * be a CardView or the cast throws.
     */
    public void setSelection(View v){
        cvBrush.setCardBackgroundColor(Color.parseColor("#cccccc"));
        cvBackground.setCardBackgroundColor(Color.parseColor("#cccccc"));
        cvUndo.setCardBackgroundColor(Color.parseColor("#cccccc"));
        cvRedo.setCardBackgroundColor(Color.parseColor("#cccccc"));
        cvEraser.setCardBackgroundColor(Color.parseColor("#cccccc"));
        cvClear.setCardBackgroundColor(Color.parseColor("#cccccc"));
        cvSave.setCardBackgroundColor(Color.parseColor("#cccccc"));
        ((CardView) v).setCardBackgroundColor(Color.parseColor("#ffffff"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A single queue for this activity, used by getExitAdUrl.
        rq = Volley.newRequestQueue(MainActivity.this);

        // Any extras bundle switches the screen to image mode. The path is decoded further down
        // into the canvas background.
        Bundle bun = getIntent().getExtras();
        if (bun != null) {
            isBackgroundColor = false;
            imgPath = bun.getString("path");
            imgName = bun.getString("img_name");
        }

        adView = findViewById(R.id.adView);
        // The banner loads and then refreshes itself. Its listener below only logs.
        adView.loadAd();
        adView.startAutoRefresh();

        adView.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdExpanded(MaxAd ad) {
                log_e("banner ad onAdExpanded");
            }

            @Override
            public void onAdCollapsed(MaxAd ad) {
                log_e("banner ad onAdCollapsed");
            }

            @Override
            public void onAdLoaded(final MaxAd ad) {
                log_e("banner ad onAdLoaded");
            }

            @Override
            public void onAdDisplayed(final MaxAd ad) {
                log_e("banner ad onAdDisplayed");
            }

            @Override
            public void onAdHidden(final MaxAd ad) {
                log_e("banner ad onAdHidden");
            }

            @Override
            public void onAdClicked(final MaxAd ad) {
                log_e("banner ad onAdClicked");
            }

            @Override
            public void onAdLoadFailed(final String adUnitId, final MaxError error) {
                log_e("banner ad onAdLoadFailed");
            }

            @Override
            public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
                log_e("banner ad onAdDisplayFailed");
            }
        });

        // The interstitial is loaded once here. It is reloaded after each hide or display failure,
        // and after a load failure with a growing delay, so it is usually ready when the exit path
        // asks for it.
        interstitialAd = new MaxInterstitialAd("YOUR_AD_UNIT_ID", this);

        interstitialAd.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdExpanded(MaxAd ad) {
                log_e("interstitial ad onAdExpanded");
                retryAttempt = 0;
            }

            @Override
            public void onAdCollapsed(MaxAd ad) {
                log_e("interstitial ad onAdCollapsed");
            }

            @Override
            public void onAdLoaded(final MaxAd ad) {
                log_e("interstitial ad onAdLoaded");
                retryAttempt = 0;
            }

            @Override
            public void onAdDisplayed(final MaxAd ad) {
                log_e("interstitial ad onAdDisplayed");
            }

            @Override
            public void onAdHidden(final MaxAd ad) {
                // Interstitial ad is hidden. Pre-load the next ad.
                log_e("interstitial ad onAdHidden");

                interstitialAd.loadAd();
            }

            @Override
            public void onAdClicked(final MaxAd ad) {
                log_e("interstitial ad onAdClicked");
            }

            @Override
            public void onAdLoadFailed(final String adUnitId, final MaxError error) {
                log_e("interstitial ad onAdLoadFailed");
                // Interstitial ad failed to load
                // Retry with exponentially higher delays up to a maximum delay (in this case 64 seconds)
                retryAttempt++;
                // Worked delays: after the 1st failure 2^1 = 2 s, after the 3rd 2^3 = 8 s, and
                // from the 6th on the exponent stays at 6, giving 64 s. onAdLoaded resets the
                // count.
                long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        interstitialAd.loadAd();
                    }
                }, delayMillis);
            }

            @Override
            public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
                log_e("interstitial ad onAdDisplayFailed");
                // Interstitial ad failed to display. Load the next ad.
                interstitialAd.loadAd();
            }
        });

        interstitialAd.loadAd();

        // The request runs on its own. Its result lands in urlExitAd later.
        getExitAdUrl();

        dv = findViewById(R.id.dv);

        // Enabling the cache is what lets fnsave take the view's bitmap with getDrawingCache.
        dv.setDrawingCacheEnabled(true);
        // White matches the starting background_red, background_green and background_blue values
        // of 255.
        dv.setBackgroundColor(Color.WHITE);
        dv.setStrokeWidth(brushStrokeWidth);
        // Click and long click only show toasts. Drawing itself is handled inside DrawView.
        dv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(MainActivity.this, "clicked", Toast.LENGTH_SHORT).show();
            }
        });

        dv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(MainActivity.this, "Long clicked", Toast.LENGTH_SHORT).show();
                // Returning false leaves the long press unconsumed, so the view can still deliver
                // a click when the finger lifts.
                return false;
            }
        });

        rcColorBar = findViewById(R.id.rcColorBar);

        // Nine columns put the 18 swatches in two rows of nine.
        rcColorBar.setLayoutManager(new GridLayoutManager(MainActivity.this, 9));
        rcColorBar.setHasFixedSize(true);

        colorPalette = new ArrayList<>();

        // Builds the triples in the same nested order as the background dialog, so an index means
        // the same colour in both lists.
        for (int i : range) {
            for (int j : range) {
                for (int k : range2) {
                    colorPalette.add(new ColorPalette(i, j, k));
                    log_e("i,j,k: " + i+","+j+","+k);
                }
            }
        }
        // Position 0 highlights the first swatch, the 0, 0, 0 triple, which matches brush_red,
        // brush_green and brush_blue starting at 0.
        ColorPaletteAdapter colorPaletteAdapter = new ColorPaletteAdapter(MainActivity.this, colorPalette, 0);
        rcColorBar.setAdapter(colorPaletteAdapter);
        colorPaletteAdapter.setOnColorSelection(new ColorPaletteAdapter.OnColorSelection() {
            @Override
            public void onColorSelected(int red, int green, int blue, int position) {
                dv.setColor(Color.rgb(red, green, blue));
                brush_red = red;
                brush_green = green;
                brush_blue = blue;
            }
        });

        cvBrush = findViewById(R.id.cvBrush);
        cvBackground = findViewById(R.id.cvBackground);
        cvUndo = findViewById(R.id.cvUndo);
        cvRedo = findViewById(R.id.cvRedo);
        cvEraser = findViewById(R.id.cvEraser);
        cvClear = findViewById(R.id.cvClear);
        cvSave = findViewById(R.id.cvSave);

        TextView tvScroll = findViewById(R.id.tvScroll);
        tvScroll.setSelected(true);

        tvTimer = findViewById(R.id.tvTimer);
        // 1,800,000 ms is 30 minutes, ticking every 1000 ms. It counts elapsed time up from 00:00,
        // not down. The display stops changing after 30 minutes because onFinish does nothing, or
        // earlier when onDestroy cancels it.
        countDownTimer = new CountDownTimer(1800000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The current value is shown before it is incremented, so the first tick reads
                // 00:00. Single digits are padded, so 5 seconds shows as "05".
                String sec = (seconds < 10) ? "0" + seconds : "" + seconds;
                String min = (minutes < 10) ? "0" + minutes : "" + minutes;
                tvTimer.setText(min + ":" + sec);
                // Seconds roll over at 59, so 00:59 is followed by 01:00.
                if (seconds < 59) {
                    seconds++;
                } else {
                    minutes++;
                    seconds = 0;
                }
            }

            @Override
            public void onFinish() {

            }
        };
        countDownTimer.start();

        // imgPath is empty unless extras were passed. The decoded file is copied into a mutable
        // ARGB_8888 bitmap and set as the canvas background. The background card is hidden because
        // setting a background colour would replace that image.
        if (!imgPath.isEmpty()) {
            Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
            Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            dv.setBackground(new BitmapDrawable(getResources(), mutableBitmap));
            cvBackground.setVisibility(View.GONE);
        }

        // The eraser reuses the brush dialog with the colour box hidden. It draws in white with
        // its own width and transparency, so over an image it paints white rather than removing
        // strokes.
        cvEraser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelection(cvEraser);
                Dialog dialog = new Dialog(MainActivity.this, R.style.dialog);
                dialog.setContentView(R.layout.brush_dialog);

                final TextView tvBrushSize = dialog.findViewById(R.id.tvBrushSize);
                final TextView tvBrushAlpha = dialog.findViewById(R.id.tvBrushAlpha);
                final TextView tvColor = dialog.findViewById(R.id.tvColor);
                CardView cvColorBox = dialog.findViewById(R.id.cvColorBox);
                cvColorBox.setVisibility(View.GONE);

                SeekBar sbStrokeWidth = dialog.findViewById(R.id.sbStrokeWidth);
                SeekBar sbAlpha = dialog.findViewById(R.id.sbAlpha);

                // Applies the eraser width as soon as the dialog opens, before any slider moves.
                dv.setStrokeWidth(eraserStrokeWidth);

                sbStrokeWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        tvBrushSize.setText(String.valueOf(progress));
                        eraserStrokeWidth = progress;
                        dv.setStrokeWidth(eraserStrokeWidth);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {

                    }
                });

                // The width listener is already attached, so this setProgress updates the size
                // label through it when the value changes. The alpha listener is attached only
                // after its setProgress, so the lines below update the alpha views directly.
                sbStrokeWidth.setProgress(eraserStrokeWidth);
                sbAlpha.setProgress(eraser_alpha);
                tvBrushSize.setText(String.valueOf(eraserStrokeWidth));
                tvBrushAlpha.setText(String.valueOf(eraser_alpha));
                // Example: with eraser_alpha 40 the preview alpha is 255 − 40 × 2.55 = 153, and
                // the canvas receives 100 − 40 = 60.
                tvColor.setBackgroundColor(Color.argb((int) (255 - (eraser_alpha) * 2.55), 255, 255, 255));
                dv.setColor(Color.WHITE);
                dv.setAlpha(100 - (eraser_alpha));

                sbAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        // Values of 100 or more are ignored, so the stored value stays between 0
                        // and 99. At 99 the preview alpha is still (int) 2.55 = 2 rather than 0.
                        if (progress < 100) {
                            eraser_alpha = progress;
                            tvColor.setBackgroundColor(Color.argb((int) (255 - (eraser_alpha) * 2.55), 255, 255, 255));
                            dv.setColor(Color.WHITE);
                            dv.setAlpha(100 - (eraser_alpha));
                            tvBrushAlpha.setText(String.valueOf(eraser_alpha));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {

                    }
                });

                dialog.show();
            }
        });

        cvUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dv.undo();
                Log.d("paintmsg", "undo");
                setSelection(cvUndo);
                // A local timer that shadows the field, so onDestroy does not cancel it. After 200
                // ms it moves the highlight back to the brush card. The redo, save and clear cards
                // do the same.
                CountDownTimer countDownTimer = new CountDownTimer(200, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        setSelection(cvBrush);
                    }
                };
                countDownTimer.start();
            }
        });

        cvRedo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dv.redo();
                Log.d("paintmsg", "redo");
                setSelection(cvRedo);
                CountDownTimer countDownTimer = new CountDownTimer(200, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        setSelection(cvBrush);
                    }
                };
                countDownTimer.start();
            }
        });

        cvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fnsave may only ask for permission and save later. The highlight flash runs
                // either way.
                fnsave();
                setSelection(cvSave);
                CountDownTimer countDownTimer = new CountDownTimer(200, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        setSelection(cvBrush);
                    }
                };
                countDownTimer.start();
            }
        });

        cvClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dv.clearCanvas();
                setSelection(cvClear);
                CountDownTimer countDownTimer = new CountDownTimer(200, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        setSelection(cvBrush);
                    }
                };
                countDownTimer.start();
            }
        });

        // Mirrors the eraser dialog but re-applies the brush colour, width and transparency to the
        // canvas. Opening it is how the user leaves eraser mode.
        cvBrush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelection(cvBrush);
                Dialog dialog = new Dialog(MainActivity.this, R.style.dialog);
                dialog.setContentView(R.layout.brush_dialog);

                final TextView tvBrushSize = dialog.findViewById(R.id.tvBrushSize);
                final TextView tvBrushAlpha = dialog.findViewById(R.id.tvBrushAlpha);
                final TextView tvColor = dialog.findViewById(R.id.tvColor);

                SeekBar sbStrokeWidth = dialog.findViewById(R.id.sbStrokeWidth);
                SeekBar sbAlpha = dialog.findViewById(R.id.sbAlpha);

                dv.setStrokeWidth(brushStrokeWidth);

                sbStrokeWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        tvBrushSize.setText(String.valueOf(progress));
                        brushStrokeWidth = progress;
                        dv.setStrokeWidth(brushStrokeWidth);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {

                    }
                });

                sbStrokeWidth.setProgress(brushStrokeWidth);
                sbAlpha.setProgress(brush_alpha);
                tvBrushSize.setText(String.valueOf(brushStrokeWidth));
                tvBrushAlpha.setText(String.valueOf(brush_alpha));
                // Example: channels 150, 0, 255 with brush_alpha 20 give a preview alpha of 255 −
                // 51 = 204, and the canvas receives rgb(150, 0, 255) with 100 − 20 = 80.
                tvColor.setBackgroundColor(Color.argb((int) (255 - (brush_alpha) * 2.55), brush_red, brush_green, brush_blue));
                dv.setColor(Color.rgb(brush_red, brush_green, brush_blue));
                dv.setAlpha(100 - (brush_alpha));

                sbAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        if (progress < 100) {
                            brush_alpha = progress;
                            tvColor.setBackgroundColor(Color.argb((int) (255 - (brush_alpha) * 2.55), brush_red, brush_green, brush_blue));
                            dv.setColor(Color.rgb(brush_red, brush_green, brush_blue));
                            dv.setAlpha(100 - (brush_alpha));
                            tvBrushAlpha.setText(String.valueOf(brush_alpha));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {

                    }
                });

                dialog.show();
            }
        });

        cvBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = new Dialog(MainActivity.this, R.style.dialog);
                dialog.setContentView(R.layout.background_color_dialog);

                final TextView tvColor = dialog.findViewById(R.id.tvColor);
                final TextView tvBackgroundAlpha = dialog.findViewById(R.id.tvBackgroundAlpha);
                final TextView tvRed = dialog.findViewById(R.id.tvRed);
                final TextView tvGreen = dialog.findViewById(R.id.tvGreen);
                final TextView tvBlue = dialog.findViewById(R.id.tvBlue);

                final SeekBar sbAlpha = dialog.findViewById(R.id.sbAlpha);
                final SeekBar sbRed = dialog.findViewById(R.id.sbRed);
                final SeekBar sbGreen = dialog.findViewById(R.id.sbGreen);
                final SeekBar sbBlue = dialog.findViewById(R.id.sbBlue);

                // Seeds the sliders from the fields so the dialog reopens where it was left.
                sbAlpha.setProgress(background_alpha);
                sbRed.setProgress(background_red);
                sbGreen.setProgress(background_green);
                sbBlue.setProgress(background_blue);
                tvBackgroundAlpha.setText(String.valueOf(255 - background_alpha));
                tvRed.setText(String.valueOf(background_red));
                tvGreen.setText(String.valueOf(background_green));
                tvBlue.setText(String.valueOf(background_blue));

                // Points the activity's rcColorBar and colorPalette fields at this dialog's list
                // and new palette.
                rcColorBar = dialog.findViewById(R.id.rcColorBar);

                rcColorBar.setLayoutManager(new GridLayoutManager(MainActivity.this, 9));
                rcColorBar.setHasFixedSize(true);

                colorPalette = new ArrayList<>();

                for (int i : range) {
                    for (int j : range) {
                        for (int k : range2) {
                            colorPalette.add(new ColorPalette(i, j, k));
                        }
                    }
                }
                // Highlights the last background choice, which is index 17 until another swatch is
                // picked.
                ColorPaletteAdapter colorPaletteAdapter = new ColorPaletteAdapter(MainActivity.this, colorPalette, background_color_position);
                rcColorBar.setAdapter(colorPaletteAdapter);
                colorPaletteAdapter.setOnColorSelection(new ColorPaletteAdapter.OnColorSelection() {
                    @Override
                    public void onColorSelected(int red, int green, int blue, int position) {
                        background_red = red;
                        background_green = green;
                        background_blue = blue;
                        background_color_position = position;
                        dv.setBackgroundColor(Color.argb((int) (255 - (background_alpha) * 2.55), background_red, background_green, background_blue));
                        tvColor.setBackgroundColor(Color.argb((int) (255 - (background_alpha) * 2.55), background_red, background_green, background_blue));
                    }
                });

                tvColor.setBackgroundColor(Color.argb((int) (255 - (background_alpha) * 2.55), background_red, background_green, background_blue));
                tvBackgroundAlpha.setText(String.valueOf(background_alpha));

                sbAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        // The same 0 to 99 guard as the brush slider. Here 0 gives alpha 255 and
                        // 50 gives (int) 127.5 = 127.
                        if (progress < 100) {
                            background_alpha = progress;
                            tvColor.setBackgroundColor(Color.argb((int) (255 - (background_alpha) * 2.55), background_red, background_green, background_blue));
                            dv.setBackgroundColor(Color.argb((int) (255 - (background_alpha) * 2.55), background_red, background_green, background_blue));
                            tvBackgroundAlpha.setText(String.valueOf(background_alpha));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {

                    }
                });

                dialog.show();
            }
        });
    }

    /**
     * POSTs to the exit ad endpoint with caching off, so each launch asks again. On an error
     * urlExitAd keeps its earlier value, which is empty at start.
     */
    private void getExitAdUrl() {
        srGetUrl = new StringRequest(Request.Method.POST, urlgetExitAdUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("exit_ad_url", "resp:" + response);
                        urlExitAd = response;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("exit_ad_url", "ve:" + error);
                    }
                });
        srGetUrl.setShouldCache(false);
        rq.add(srGetUrl);
    }

    /**
     * Writes the canvas to Pictures/Paint when storage permission is available. Afterwards, if
     * exit is set, it closes the activity and shows the interstitial if one is ready.
     */
    public void fnsave() {
        if (storagePermissionCheck()) {
            Toast.makeText(MainActivity.this, "Your painting have been saved !", Toast.LENGTH_SHORT).show();
            // Takes a snapshot of the whole view, background included, from the cache enabled in
            // onCreate.
            Bitmap bitmap = dv.getDrawingCache();
            Calendar calendar = Calendar.getInstance();
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/Paint");
            // Fields are not zero-padded, and the month gets +1 because Calendar counts months
            // from 0. The name only changes once per second, so two saves in the same second use
            // the same file, and the exists() branch overwrites it.
            String fileName = "Paint_" + calendar.get(Calendar.DAY_OF_MONTH) + "_" + (calendar.get(Calendar.MONTH) + 1) + "_" + calendar.get(Calendar.YEAR) + "_" + calendar.get(Calendar.HOUR_OF_DAY) + "_" + calendar.get(Calendar.MINUTE) + "_" + calendar.get(Calendar.SECOND);
            File file = new File(dir, fileName + ".jpg");

            // If the folder can neither be found nor created, nothing is written and no error
            // toast appears. The steps after this block still run.
            if (dir.exists() || dir.mkdirs()) {
                try {
                    if (file.exists() || file.createNewFile()) {
                        FileOutputStream ostream = new FileOutputStream(file);
                        // Writes a JPEG at quality 100.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                        ostream.flush();
                        ostream.close();
                    } else {
                        Toast.makeText(MainActivity.this, "Error !", Toast.LENGTH_SHORT).show();
                        log_e("error");
                    }
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                    log_e("save exception:" + e);
                }
            }
            // Frees the cached bitmap. The next getDrawingCache call builds a fresh one from the
            // current drawing.
            dv.destroyDrawingCache();
            // The exit path runs after any save attempt, including one whose write failed.
            if (exit) {
                finish();
                if (interstitialAd.isReady()) {
                    Log.e("/*paint", "interstitial ad loaded");
                    interstitialAd.showAd();
                } else {
                    Log.e("/*paint", "interstitial ad not loaded");
                }
            }
        }
    }

    /**
     * Logs at error level under this activity's own tag, keeping its messages apart from the
     * adapter's.
     */
    private void log_e(String message) {
        Log.e("/*main", message);
    }

    /**
     * Binds each palette entry to a swatch and remembers one selected index, which is shown by a
     * border in a contrasting colour.
     */
    public static class ColorPaletteAdapter extends RecyclerView.Adapter<ColorPaletteAdapter.ViewHolder> {

        Context context;
        ArrayList<ColorPalette> colorPalette;
        int colorPosition = 0;
        OnColorSelection onColorSelection;

        /**
         * colorPosition is the index highlighted first. The list is kept by reference, not copied.
         */
        public ColorPaletteAdapter(Context context, ArrayList<ColorPalette> colorPalette, int colorPosition) {
            this.context = context;
            this.colorPalette = colorPalette;
            this.colorPosition = colorPosition;
        }

        /**
         * Must be called before any swatch is tapped. The click handler calls the listener without
         * a null check.
         */
        public void setOnColorSelection(OnColorSelection onColorSelection) {
            this.onColorSelection = onColorSelection;
        }

        @NonNull
        @Override
        public ColorPaletteAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.adp_color_palette, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ColorPaletteAdapter.ViewHolder holder, int position) {

            // The position is read once per bind. The click handler below uses this captured
            // value.
            int adapterPosition = holder.getAdapterPosition();
            ColorPalette colorPalette = this.colorPalette.get(adapterPosition);
            // The selected swatch gets a white border for indices below 16. Indices 16 and 17, the
            // triples (255, 255, 0) and (255, 255, 255), are the two brightest, so they get a dark
            // grey border instead.
            if (adapterPosition == colorPosition) {
                if(adapterPosition<16) {
                    holder.llBorderBox.setBackgroundColor(Color.parseColor("#ffffff"));
                }else{
                    holder.llBorderBox.setBackgroundColor(Color.parseColor("#555555"));
                }
                log_e("position:" + adapterPosition);
            } else {
                // An unselected swatch's border is painted in its own colour, so no frame shows.
                holder.llBorderBox.setBackgroundColor(colorPalette.getColor());
            }
            holder.llColorBox.setBackgroundColor(colorPalette.getColor());
            holder.llColorBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener runs first. Then the index is recorded and every item is
                    // rebound, which moves the highlight to the tapped swatch.
                    onColorSelection.onColorSelected(colorPalette.getRed(), colorPalette.getGreen(), colorPalette.getBlue(), adapterPosition);
                    colorPosition = adapterPosition;
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return colorPalette.size();
        }

        /**
         * Callback for a swatch tap. It passes the entry's channels and its index in the list.
         */
        public interface OnColorSelection {
            void onColorSelected(int red, int green, int blue, int position);
        }

        private void log_e(String message) {
            Log.e("/*ColorPaletteAdapter", message);
        }

        /**
         * llColorBox is the tappable fill. llBorderBox is the frame behind it that carries the
         * selection colour.
         */
        public static class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout llColorBox,llBorderBox;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                llColorBox = itemView.findViewById(R.id.llColorBox);
                llBorderBox = itemView.findViewById(R.id.llBorderBox);
            }
        }
    }

}
