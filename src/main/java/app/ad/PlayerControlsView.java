/*
 * Builds a control bar row: optional left buttons, an elapsed time label, a seek bar, a total time
 * label and optional right buttons, over a rounded background. All sizes are worked out once in
 * the constructor from screen width, orientation and whether the spec asks for large controls.
 * Button icons come from iconFor, which reads the FullScreenAdController's player and sound state.
 * Each created ImageView is kept with its spec item in buttonViews. The seeking flag is read and
 * written from outside through static accessors.
 */
package app.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.ad.core.config.ControlsSpec;
import app.ad.core.config.LeftButton;
import app.ad.error.model.Placement;
import app.ad.core.config.RightButton;
import a.b.a.a.result.Pair;

public class PlayerControlsView extends FrameLayout {
    public final Context context;
    public final FullScreenAdController config;
    public final Bitmap pauseBitmap;
    public final Bitmap playBitmap;
    public final Bitmap soundOnBitmap;
    public final Bitmap soundOffBitmap;
    public final Bitmap fullscreenBitmap;
    /**
     * Pairs each button's spec item with its view: left buttons in spec order, then right buttons
     * in reverse spec order.
     */
    public final List<Pair<Object, ImageView>> buttonViews;
    public final SeekBar seekBar;
    /**
     * Read once at construction; the seek bar's initial progress divides by it, so it must be
     * nonzero.
     */
    public final int durationMs;
    public final TextView timeLabel;
    public final Placement progressStyle;

    /**
     * Touched only through isSeeking and setSeeking; setSeeking returns the value it stores.
     */
    public boolean seeking;

    static {
        PlayerControlsView.class.getName();
    }

    public PlayerControlsView(Context context, FullScreenAdController config, DeviceInfo deviceInfo,
                              final ControlsSpec controlsSpec, PlayerListener playerListener) {
        super(context);
        this.buttonViews = new ArrayList<>();
        this.context = context;
        this.config = config;
        durationMs = config.adHost.getDuration();
        int positionMs = config.adHost.getProgress();
        Bitmap pauseBitmap;
        Bitmap playBitmap;
        Bitmap soundOnBitmap;
        Bitmap soundOffBitmap;
        Bitmap fullscreenBitmap;
        // Large controls use prebuilt icons. Small ones decode the platform's play and pause
        // drawables and take the other icons from ControlIcons.
        if (controlsSpec.large) {
            pauseBitmap = ControlIcons.largePauseIcon;
            playBitmap = ControlIcons.largePlayIcon;
            soundOnBitmap = ControlIcons.largeSoundOnIcon;
            soundOffBitmap = ControlIcons.largeSoundOffIcon;
            fullscreenBitmap = ControlIcons.largeFullscreenIcon;
        } else {
            pauseBitmap = BitmapFactory.decodeResource(this.context.getResources(),
                    android.R.drawable.ic_media_pause);
            playBitmap = BitmapFactory.decodeResource(this.context.getResources(),
                    android.R.drawable.ic_media_play);
            soundOnBitmap = ControlIcons.smallSoundOnIcon;
            soundOffBitmap = ControlIcons.smallSoundOffIcon;
            fullscreenBitmap = ControlIcons.smallFullscreenIcon;
        }
        this.pauseBitmap = pauseBitmap;
        this.playBitmap = playBitmap;
        this.soundOnBitmap = soundOnBitmap;
        this.soundOffBitmap = soundOffBitmap;
        this.fullscreenBitmap = fullscreenBitmap;
        seekBar = new SeekBar(this.context);
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(this, controlsSpec, playerListener));
        // Progress runs from 0 to 100 and is set from the current position in integer math: 15,000
        // ms of 60,000 ms gives 100 * 15000 / 60000 = 25.
        seekBar.setProgress(seekBar.getMax() * positionMs / durationMs);

        // Holds the bar's width and height as ratios of screen width, per orientation. The height
        // ratio for the current orientation is rewritten below once the real bar height is known.
        this.progressStyle = new Placement();
        progressStyle.portraitWidthRatio = 0.9;
        progressStyle.portraitHeightRatio = 0.111;
        progressStyle.landscapeWidthRatio = 0.9;
        progressStyle.landscapeHeightRatio = 0.0625;
        AndroidDeviceInfo androidDeviceInfo = (AndroidDeviceInfo)deviceInfo;
        Orientation currentOrientation = androidDeviceInfo.getOrientation();
        int width = androidDeviceInfo.getScreenWidth();
        androidDeviceInfo.getScreenHeight();
        // With large controls the floor is 10/9 of 48 dp in pixels, so an icon drawn at 9/10 of it
        // comes back to 48 dp; small controls have no floor. If dpToPx(48) returns 144, the floor
        // is 144 * 10 / 9 = 160.
        int minimumControlSize = (controlsSpec.large ? androidDeviceInfo.dpToPx(48) : 0) * 10 / 9;
        int progressBarHeight, iconSize;
        if (currentOrientation == Orientation.PORTRAIT) {
            // Bar height is the largest of the progress drawable's minimum height, the
            // width-scaled height and the floor. At width 1080 in portrait, 1080 * 0.9 * 0.111
            // truncates to 107, so a 160 floor wins. Icons get a tenth of the bar width, 972 / 10
            // = 97, also raised to the floor.
            progressBarHeight = Math.max(Math.max(seekBar.getProgressDrawable().getMinimumHeight(),
                    (int)(width * progressStyle.portraitWidthRatio * progressStyle.portraitHeightRatio)),
                    minimumControlSize);
            iconSize = Math.max((int)(width * progressStyle.portraitWidthRatio) / 10, minimumControlSize);
            // The stored ratio becomes the real bar height over bar width in floating point: 160 /
            // 972 ≈ 0.165 in the example.
            progressStyle.portraitHeightRatio =
                    progressBarHeight / (width * progressStyle.portraitWidthRatio);
        } else {
            progressBarHeight = Math.max(Math.max(seekBar.getProgressDrawable().getMinimumHeight(),
                    (int)(width * progressStyle.landscapeWidthRatio * progressStyle.landscapeHeightRatio)),
                    minimumControlSize);
            iconSize = Math.max((int)(width * progressStyle.landscapeWidthRatio) / 10, minimumControlSize);
            progressStyle.landscapeHeightRatio =
                    progressBarHeight / (width * progressStyle.landscapeWidthRatio);
        }
        // SeekBar.getThumb needs API 16, so older devices size the seek bar row by the bar height.
        int thumbSize =
                Build.VERSION.SDK_INT >= 16 ? seekBar.getThumb().getIntrinsicHeight() : progressBarHeight;
        timeLabel = new TextView(this.context);
        timeLabel.setText(formatTime(positionMs));
        timeLabel.setTextColor(Color.WHITE);
        timeLabel.setGravity(Gravity.CENTER);
        timeLabel.setSingleLine(true);
        TextView durationLabel = new TextView(this.context);
        durationLabel.setText(formatTime(durationMs));
        durationLabel.setTextColor(Color.WHITE);
        durationLabel.setGravity(Gravity.CENTER);
        durationLabel.setSingleLine(true);
        LinearLayout leftPanel = null;
        if (controlsSpec.leftButtons != null && controlsSpec.leftButtons.size() > 0) {
            leftPanel = new LinearLayout(this.context);
            leftPanel.setOrientation(LinearLayout.HORIZONTAL);
            leftPanel.setGravity(Gravity.CENTER_VERTICAL);
            // Unknown ordinals give no view and are skipped, as are buttons whose icon is null.
            for (int i = 0; i < controlsSpec.leftButtons.size(); i++) {
                ImageView v;
                LeftButton item = controlsSpec.leftButtons.get(i);
                // Ordinal 0 is the pause/resume button, ordinal 1 the sound toggle.
                switch (item.ordinal()) {
                    case 0:
                        v = createPauseButton();
                        break;
                    case 1:
                        v = createSoundButton();
                        break;
                    default:
                        v = null;
                }
                if (v != null) {
                    buttonViews.add(new Pair(item, v));
                    LinearLayout.LayoutParams lpp =
                            new LinearLayout.LayoutParams(9 * iconSize / 10, 9 * iconSize / 10);
                    int padding = iconSize / 20;
                    lpp.setMargins(
                            padding,
                            padding,
                            padding,
                            padding);
                    leftPanel.addView(v, lpp);
                }
            }
        }
        LinearLayout rightPanel = null;
        if (controlsSpec.rightButtons != null && controlsSpec.rightButtons.size() > 0) {
            rightPanel = new LinearLayout(this.context);
            rightPanel.setOrientation(LinearLayout.HORIZONTAL);
            rightPanel.setGravity(Gravity.CENTER_VERTICAL);
            // Walking backwards puts the spec's last right button leftmost in the right panel.
            for (int i = controlsSpec.rightButtons.size() - 1; i >= 0; i--) {
                RightButton item = controlsSpec.rightButtons.get(i);
                ImageView v;
                switch (item.ordinal()) {
                    case 0:
                        v = createPauseButton();
                        break;
                    case 1:
                        v = createSoundButton();
                        break;
                    default:
                        v = null;
                }
                if (v != null) {
                    buttonViews.add(new Pair(item, v));
                    LinearLayout.LayoutParams lpp =
                            new LinearLayout.LayoutParams(9 * iconSize / 10, 9 * iconSize / 10);
                    int padding = iconSize / 20;
                    lpp.setMargins(
                            padding,
                            padding,
                            padding,
                            padding);
                    rightPanel.addView(v, lpp);
                }
            }
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        if (leftPanel != null) {
            layout.addView(leftPanel,
                    new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        layout.addView(timeLabel,
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, progressBarHeight));
        // Weight 1 with MATCH_PARENT lets the seek bar take whatever width the labels and panels
        // leave.
        layout.addView(seekBar,
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, thumbSize, 1.0f));
        layout.addView(durationLabel,
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, progressBarHeight));
        if (rightPanel != null) {
            layout.addView(rightPanel,
                    new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        addView(layout,
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        // The background colour is parsed from the spec and drawn with 5-pixel rounded corners
        // through ControlIcons.applyBackground.
        final int bgColor = ViewUtils.parseColor(controlsSpec.backgroundColor);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(bgColor);
        gradientDrawable.setCornerRadius(5.0f);
        ControlIcons.applyBackground(this, gradientDrawable);
    }

    /**
     * Accepts a LeftButton or RightButton key. Ordinal 0 gets an icon chosen from the sub-player
     * and started state, and ordinal 1 gets one chosen from the sound setting. Any other key or
     * ordinal yields null, which makes the create methods return null.
     */
    public final Bitmap iconFor(Object key) {
        Bitmap sRotate;
        if (config.hasSubPlayer()) {
            sRotate = soundOnBitmap;
        } else if (config.adHost.isStarted()) {
            sRotate = pauseBitmap;
        } else {
            sRotate = playBitmap;
        }
        Bitmap tempBitmap;
        if (config.isSoundEnabled()) {
            tempBitmap = soundOffBitmap;
        } else {
            tempBitmap = fullscreenBitmap;
        }
        if (key instanceof LeftButton) {
            switch (((LeftButton)key).ordinal()) {
                case 0:
                    return sRotate;
                case 1:
                    return tempBitmap;
            }
        }
        if (key instanceof RightButton) {
            switch (((RightButton)key).ordinal()) {
                case 0:
                    return sRotate;
                case 1:
                    return tempBitmap;
            }
        }
        return null;
    }

    public static boolean isSeeking(PlayerControlsView view) {
        return view.seeking;
    }

    public static boolean setSeeking(PlayerControlsView view, boolean seeking) {
        view.seeking = seeking;
        return seeking;
    }

    public static FullScreenAdController getConfig(PlayerControlsView view) {
        return view.config;
    }

    /**
     * Splits the time into whole minutes and leftover seconds, zero padded: 125,400 ms gives 2
     * minutes and (125400 - 120000) / 1000 = 5 seconds, so "02:05". Minutes above 99 print more
     * than two digits.
     */
    public final String formatTime(int positionMs) {
        int totalSec = positionMs / 1000;
        int minutes = totalSec / 60;
        int seconds = (positionMs - 1000 * minutes * 60) / 1000;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Uses the LeftButton key for both panels, since iconFor treats LeftButton and RightButton
     * ordinals alike.
     */
    public final ImageView createSoundButton() {
        Bitmap bitmap = iconFor(LeftButton.TOGGLE_SOUND);
        if (bitmap == null) {
            return null;
        }
        ImageView button = new ImageView(context);
        button.setImageBitmap(bitmap);
        button.setOnClickListener(new SoundClickListener(this));
        return button;
    }

    /**
     * Same pattern as createSoundButton for the pause/resume slot, wired to a
     * PlayPauseClickListener.
     */
    public final ImageView createPauseButton() {
        Bitmap bitmap = iconFor(LeftButton.PAUSE_RESUME);
        if (bitmap == null) {
            return null;
        }
        ImageView buttonView = new ImageView(context);
        buttonView.setImageBitmap(bitmap);
        buttonView.setOnClickListener(new PlayPauseClickListener(this));
        return buttonView;
    }

    interface PlayerListener {
    }
}
