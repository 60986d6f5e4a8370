/*
 * Builds the head unit's whole screen in code and keeps it in step with the shared CarHub model.
 * build() creates every view from scratch, sized in units of one hundredth of the display's
 * shorter side, and runs again after a configuration change or a language choice, reopening the
 * panel that was open. Between onResume and onPause the activity is registered with the hub, whose
 * hubChanged, hubVideoSize and hubToast callbacks lead to refresh(), layoutPicture() and toast().
 * refresh() then redraws the dock, the status card, the pairing card and the apps grid. Touches on
 * the picture, keys from the on-screen keyboard and the head unit's media keys become hub calls,
 * and the picture surface reaches the hub through SurfaceHolder callbacks. One panel at most is
 * open at a time, tracked by the panel field.
 */
package app.teldetia.car.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.teldetia.car.core.Log;
import app.teldetia.car.phone.PhoneApps;
import app.teldetia.car.screen.ScreenLink;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Main screen of the head unit: the picture of the phone or the computer, the dock
 * with its buttons, the status and pairing cards, the on-screen keyboard and the
 * panels (apps, settings, help, check, language). The model is CarHub, the redraw
 * is refresh().
 */
public final class MainActivity extends Activity implements CarHub.Ui, SurfaceHolder.Callback, KeyboardView.Listener {

    /**
     * Shared model taken with CarHub.get in onCreate. Every button of this screen acts through it,
     * and it calls back into this activity only between addUi in onResume and removeUi in onPause.
     */
    private CarHub hub;
    /**
     * Settings store taken from the hub. Panels and the keyboard layout read it when they are
     * built, and the settings choices and toggles write it.
     */
    private Prefs prefs;
    /**
     * A new root is created on every build(), so references to views from an earlier build must
     * not be kept anywhere.
     */
    private FrameLayout root;
    /**
     * A vertical column in landscape and a horizontal row in portrait. fillDock empties and
     * refills it on every refresh, panel change and keyboard change.
     */
    private LinearLayout dock;
    /**
     * Takes all the space next to the dock. Its children are drawn in the order they are added, so
     * the toast added last lies above the panels, and the panels lie above the pin card, keyboard,
     * notice, status card and picture.
     */
    private FrameLayout stage;

    /** The picture; videoW x videoH is the size of the shown screen, fitted into the stage. */
    private SurfaceView surfaceView;
    /**
     * Both stay 0 until hubVideoSize reports a size, and while either is 0 layoutPicture lets the
     * picture fill all the free space of the stage.
     */
    private int videoW, videoH;
    /**
     * Taken from the real display metrics in build(), so a square display counts as landscape.
     */
    private boolean landscape;

    /**
     * Centered card describing the phone's state, rebuilt by refreshCard on every refresh.
     */
    private LinearLayout statusCard;
    /**
     * Card with the pairing code, visible only while hub.pin() returns a code.
     */
    private LinearLayout pinCard;
    /**
     * Holds the open panel's content and covers the whole stage while visible.
     */
    private FrameLayout panelHolder;
    /**
     * Bottom strip for short messages; hideToast makes it GONE again after a delay.
     */
    private TextView toastView;
    /** Notice of the computer over the picture. */
    private TextView noticeBar;
    /**
     * Lives on the stage. layoutPicture gives it its real size and position from the keyboard size
     * and position settings.
     */
    private KeyboardView keyboard;
    /**
     * Can be true only while keyboardTarget() holds, because showKeyboard stores on &&
     * keyboardTarget() and refresh hides the keyboard once the target is gone.
     */
    private boolean keyboardShown;

    /** Open dock panel. 0 = none; otherwise a constant P_*. */
    private int panel = P_NONE;
    /**
     * Panel numbers kept in panel. build() saves the current value and reopens that panel after
     * rebuilding, so the numbers must stay distinct and P_NONE must stay 0.
     */
    private static final int P_NONE = 0, P_APPS = 1, P_SETTINGS = 2,
            P_HELP = 3, P_CHECK = 4, P_LANGUAGE = 5;

    /**
     * Platform last handed to the keyboard. The starting value -1 differs from every platform
     * refresh could compute, so the first comparison always counts as a change.
     */
    private int keyboardPlatformShown = -1;
    /** Session for which the apps panel was already opened by itself. */
    private int appsOfferedFor = -1;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The flag keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The decor view gets the same dark color as root, so nothing light shows before or
        // between layouts.
        getWindow().getDecorView().setBackgroundColor(UiKit.BG);

        // The service is started on every creation. The hub and its prefs are then taken before
        // build(), which reads both.
        CarService.start(this);
        hub = CarHub.get(this);
        prefs = hub.prefs();
        build();
        // A negative language means none was chosen yet, so the language panel is opened first;
        // this must follow build(), which creates panelHolder.
        if (prefs.language() < 0) openPanel(P_LANGUAGE);
        // The launching intent is checked as well, so an activity started by a phone being plugged
        // in reacts to it at once.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A running activity that gets another intent sends it through the same path, so a USB
        // attach is never missed.
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) return;
        // Only the USB device attached action is acted on; any other intent, and a null one, does
        // nothing.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            Log.i("Opened by a USB phone");
            hub.usbAttached();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration comes before refresh(), so changes from now on reach this screen, and
        // refresh() catches up with whatever changed while it was paused.
        hub.addUi(this);
        refresh();
    }

    @Override
    protected void onPause() {
        // The activity unregisters before super.onPause(), so the hub stops calling back into it
        // once it is paused.
        hub.removeUi(this);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // A full rebuild recomputes the unit size and the orientation from the new display size
        // and lays out the dock on the matching side.
        build();
    }

    // === The layout ===

    private void build() {
        DisplayMetrics m = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(m);
        // Every size on this screen is a multiple of this unit. For example, a 1024x600 display
        // gives u = 600 / 100 = 6.0 px, so a 4u padding is 24 px.
        UiKit.u = Math.min(m.widthPixels, m.heightPixels) / 100f;
        landscape = m.widthPixels >= m.heightPixels;
        // The open panel is remembered and reset, because the new panelHolder created below is
        // empty. It is reopened at the end of build().
        int wasPanel = panel;
        panel = P_NONE;

        root = new FrameLayout(this);
        root.setBackgroundColor(UiKit.BG);

        LinearLayout row = new LinearLayout(this);
        // The row and the dock run across each other: in landscape the dock is a column beside the
        // stage, in portrait a row under it.
        row.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        root.addView(row, new FrameLayout.LayoutParams(-1, -1));

        dock = new LinearLayout(this);
        dock.setOrientation(landscape ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        dock.setBackgroundColor(UiKit.PANEL);
        // At u = 6 the dock is 75 px. It is the dock's width in landscape and its height in
        // portrait.
        int dockSize = (int) (12.5f * UiKit.u);

        stage = new FrameLayout(this);
        stage.setBackgroundColor(0xFF000000);
        // In landscape the dock comes first, on the left. In portrait the stage comes first and
        // the dock sits at the bottom; in both cases the stage's weight of 1 takes the rest.
        if (landscape) {
            row.addView(dock, new LinearLayout.LayoutParams(dockSize, -1));
            row.addView(stage, new LinearLayout.LayoutParams(0, -1, 1f));
        } else {
            row.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1f));
            row.addView(dock, new LinearLayout.LayoutParams(-1, dockSize));
        }

        surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        // The listener returns what onPictureTouch returns, which is always true, so the picture
        // consumes every gesture it receives.
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) { return onPictureTouch(e); }
        });
        stage.addView(surfaceView, new FrameLayout.LayoutParams(-1, -1));

        // Status card in the middle of the stage: what is happening with the phone.
        statusCard = new LinearLayout(this);
        statusCard.setOrientation(LinearLayout.VERTICAL);
        statusCard.setGravity(Gravity.CENTER_HORIZONTAL);
        // The same padding is reused for pinCard below.
        int pad = (int) (4 * UiKit.u);
        statusCard.setPadding(pad, pad, pad, pad);
        statusCard.setBackground(UiKit.round(UiKit.CARD, 3 * UiKit.u));
        // The card is wider in landscape: 110u against 88u, for example 660 px against 528 px at u
        // = 6. Its height wraps its content.
        int cardWidth = (int) ((landscape ? 110 : 88) * UiKit.u);
        stage.addView(statusCard, new FrameLayout.LayoutParams(cardWidth, -2, Gravity.CENTER));

        // Notice strip at the top of the stage.
        noticeBar = UiKit.text(this, "", 2.4f, UiKit.NAVY);
        noticeBar.setBackground(UiKit.round(UiKit.WARN, 2 * UiKit.u));
        noticeBar.setPadding((int) (2.5f * UiKit.u), (int) (1.5f * UiKit.u),
                (int) (2.5f * UiKit.u), (int) (1.5f * UiKit.u));
        // The strip stays hidden until refresh() finds a notice from the computer.
        noticeBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams np = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        np.topMargin = (int) (2 * UiKit.u);
        stage.addView(noticeBar, np);

        // On-screen keyboard; its real size is set in layoutPicture().
        keyboard = new KeyboardView(this);
        keyboard.setListener(this);
        keyboard.setVisibility(View.GONE);
        // A 1x1 placeholder; layoutPicture replaces these parameters as soon as the keyboard is
        // shown.
        stage.addView(keyboard, new FrameLayout.LayoutParams(1, 1, Gravity.BOTTOM));

        // Pairing code for a computer.
        pinCard = new LinearLayout(this);
        pinCard.setOrientation(LinearLayout.VERTICAL);
        pinCard.setGravity(Gravity.CENTER_HORIZONTAL);
        pinCard.setPadding(pad, pad, pad, pad);
        pinCard.setBackground(UiKit.roundStroke(UiKit.CARD, UiKit.ACCENT, 3 * UiKit.u));
        pinCard.setVisibility(View.GONE);
        // The pin card is added after the keyboard, so it is drawn above it, and it starts hidden
        // until refreshPin finds a code.
        stage.addView(pinCard, new FrameLayout.LayoutParams((int) (90 * UiKit.u), -2, Gravity.CENTER));

        // Panels (apps, settings, help, ...) cover the picture.
        panelHolder = new FrameLayout(this);
        panelHolder.setVisibility(View.GONE);
        panelHolder.setBackgroundColor(0xF20E1530);
        panelHolder.setClickable(true);  // to not pass touches through to the picture
        // Added after the picture, the cards and the keyboard, so an open panel covers all of them
        // but not the toast.
        stage.addView(panelHolder, new FrameLayout.LayoutParams(-1, -1));

        // Toast strip.
        toastView = UiKit.text(this, "", 2.4f, UiKit.TEXT);
        toastView.setBackground(UiKit.round(0xEE2A3570, 3 * UiKit.u));
        toastView.setPadding((int) (3 * UiKit.u), (int) (1.8f * UiKit.u),
                (int) (3 * UiKit.u), (int) (1.8f * UiKit.u));
        toastView.setGravity(Gravity.CENTER);
        toastView.setVisibility(View.GONE);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Margins keep the toast off the bottom edge and, when the text is long, off the side
        // edges.
        tp.bottomMargin = (int) (4 * UiKit.u);
        tp.leftMargin = tp.rightMargin = (int) (4 * UiKit.u);
        stage.addView(toastView, tp);

        // The stage size goes to the hub and the picture is fitted into it.
        stage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int l, int t, int r, int b,
                                                 int ol, int ot, int orr, int ob) {
                int w = r - l, h = b - t;
                // Only a real change in size goes further, so layout passes that keep the same
                // size do not resend it to the hub.
                if (w != stageW || h != stageH) {
                    stageW = w; stageH = h;
                    // The hub gets the stage size together with the screen density.
                    hub.setViewSize(w, h, getResources().getDisplayMetrics().densityDpi);
                    // Posting moves layoutPicture's new layout parameters out of this layout
                    // callback and runs them after the current pass. The apps grid is rebuilt too,
                    // because its column count depends on stageW.
                    stage.post(new Runnable() { @Override public void run() {
                        layoutPicture();
                        if (panel == P_APPS) openPanel(P_APPS); // the grid fits the new width
                    }});
                }
            }
        });
        // The cached size is cleared, so the new stage's first layout always reaches the hub even
        // when its size equals the old one.
        stageW = stageH = 0;

        setContentView(root);
        // A keyboard shown before the rebuild is shown again on the new one.
        if (keyboardShown) showKeyboard(true);
        // refresh() fills the dock and the cards. With panel reset it may open the apps panel by
        // itself, and the saved panel opened next replaces it.
        refresh();
        if (wasPanel != P_NONE) openPanel(wasPanel);
    }

    /**
     * The last measured stage size, 0 until the first layout of the current build.
     */
    private int stageW;
    private int stageH;

    /** Fits the picture into the stage (above the keyboard, if shown) keeping its aspect,
     *  centered horizontally and vertically. */
    private void layoutPicture() {
        // Nothing can be fitted before the first layout, while both are still 0.
        int w = stageW, h = stageH;
        if (w <= 0 || h <= 0) return;
        if (keyboardShown) {
            int sz = prefs.keyboardSize();
            // The keyboard size setting picks a height fraction: 0 is small, 2 is big, anything
            // else is medium. That gives 40, 46 or 52 percent in landscape and 26, 30 or 34
            // percent in portrait.
            float ch = landscape
                    ? (sz == Prefs.SIZE_SMALL ? 0.40f : sz == Prefs.SIZE_LARGE ? 0.52f : 0.46f)
                    : (sz == Prefs.SIZE_SMALL ? 0.26f : sz == Prefs.SIZE_LARGE ? 0.34f : 0.30f);
            // Width fractions in landscape are 58, 68 or 80 percent; in portrait the keyboard
            // always spans the full width.
            float cw = landscape
                    ? (sz == Prefs.SIZE_SMALL ? 0.58f : sz == Prefs.SIZE_LARGE ? 0.80f : 0.68f)
                    : 1.00f;
            // For example, a 1000x600 landscape stage with the medium size gives a keyboard 276 px
            // high and 680 px wide.
            int kh = (int) (h * ch);
            int position = prefs.keyboardPosition();
            // Position 0 is left, 2 is right and anything else is centered; the keyboard always
            // sits at the bottom.
            int gravity = (position == 0 ? Gravity.LEFT
                    : position == 2 ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL)
                    | Gravity.BOTTOM;
            keyboard.setLayoutParams(new FrameLayout.LayoutParams(
                    (int) (w * cw), kh, gravity));
            // The keyboard is told its position as well, matching the gravity set just above.
            keyboard.setPosition(position);
            // The keyboard's height is taken away, so the picture is fitted only into the space
            // above it.
            h -= kh;
        }
        // Without a known video size the picture takes the whole free space.
        int vw = videoW, vh = videoH, pw = w, ph = h;
        if (vw > 0 && vh > 0) {
            // Products are taken as long, so large sizes cannot overflow int. With a 1920x1080
            // video on a 1000x600 stage, 1920*600 > 1080*1000, so ph = 1000*1080/1920 = 562 and pw
            // stays 1000. Above a 276 px keyboard (h = 324) the wider side loses, so pw =
            // 324*1920/1080 = 576 and ph = 324.
            if ((long) vw * h > (long) vh * w) ph = (int) ((long) w * vh / vw);
            else pw = (int) ((long) h * vw / vh);
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(pw, ph, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // In the first example the margin is (600 - 562) / 2 = 19 px; when the picture fills the
        // free height it is 0.
        lp.topMargin = (h - ph) / 2;   // vertically centered above the keyboard
        surfaceView.setLayoutParams(lp);
    }

    // === Buttons of the dock ===

    private void fillDock() {
        // The dock is rebuilt whole each time, so buttons appear and disappear with the source,
        // the phone's connection, the favourites and the computer link.
        dock.removeAllViews();
        // SOURCE_COMPUTER means the computer's screen is shown, the same meaning keyboardTarget and
        // keyboardPlatform use.
        final boolean onComputer = hub.source() == CarHub.SOURCE_COMPUTER;

        // The Apps button lights up while the apps panel is open, and tapping it again closes the
        // panel through togglePanel.
        addDock(UiKit.DockButton.I_APPS, null, L.t("Приложения", "Apps", "Aplicații", "Застосунки"),
                new View.OnClickListener() { @Override public void onClick(View v) { togglePanel(P_APPS); } },
                panel == P_APPS);

        // Home is offered only while the phone is the source.
        if (!onComputer) {
            addDock(UiKit.DockButton.I_HOME, null, L.t("Домой", "Home", "Acasă", "Додому"), new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // A phone without a home screen gets the apps panel instead, and in that case
                    // any open panel is replaced rather than closed.
                    if (!hub.phoneHasHome()) { openPanel(P_APPS); return; }
                    closePanel();
                    hub.home();
                }
            }, false);
        }
        addDock(UiKit.DockButton.I_BACK, null, L.t("Назад", "Back", "Înapoi", "Назад"), new View.OnClickListener() {
            @Override public void onClick(View v) {
                // An open panel is closed first; the language panel cannot be closed.
                if (panel != P_NONE && panel != P_LANGUAGE) { closePanel(); return; }
                // With no panel open, or with only the language panel, Back goes to the shown
                // phone or computer through the hub.
                hub.back();
            }
        }, false);

        // Favorite apps of the phone.
        for (final PhoneApps.App a : hub.favoriteApps()) {
            // A favourite with an icon passes it as a bitmap with no icon id; one without an icon
            // gets the phone icon and its label.
            Bitmap bmp = hub.icon(a.pkg);
            addDock(bmp != null ? 0 : UiKit.DockButton.I_PHONE, bmp, a.label,
                    new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // The panel is closed before the app is opened, so the app is not
                            // hidden behind it.
                            closePanel();
                            hub.openApp(a.pkg);
                        }
                    }, false);
        }

        // The gap's weight of 0.6 against each button's 1 pushes the buttons after it toward the
        // far end of the dock.
        View gap = new View(this);
        dock.addView(gap, landscape
                ? new LinearLayout.LayoutParams(-1, 0, 0.6f) : new LinearLayout.LayoutParams(0, -1, 0.6f));

        // The keyboard button exists only while something can receive keys; this is the same test
        // keyboardTarget() makes.
        if (onComputer || hub.phoneConnected())
            addDock(UiKit.DockButton.I_KEYBOARD, null, L.t("Клавиатура", "Keyboard", "Tastatură", "Клавіатура"),
                    new View.OnClickListener() { @Override public void onClick(View v) { showKeyboard(!keyboardShown); } },
                    keyboardShown);

        // The switch button appears while a computer link exists. It is labelled with the
        // computer's name while the phone is shown, and with the phone label while the computer is
        // shown.
        ScreenLink comp = hub.computer();
        if (comp != null) {
            addDock(onComputer ? UiKit.DockButton.I_PHONE : UiKit.DockButton.I_COMPUTER, null,
                    onComputer ? L.t("Телефон", "Phone", "Telefon", "Телефон") : comp.computerName,
                    new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            closePanel();
                            showKeyboard(false);   // the keyboard does not go to the other source
                            // The source flips between the phone and the computer; the keyboard is
                            // hidden first because its keys would go to the wrong side.
                            hub.setSource(hub.source() != CarHub.SOURCE_COMPUTER
                                    ? CarHub.SOURCE_COMPUTER : CarHub.SOURCE_PHONE);
                        }
                    }, false);
        }
        addDock(UiKit.DockButton.I_SETTINGS, null, L.t("Настройки", "Settings", "Setări", "Налаштування"),
                new View.OnClickListener() { @Override public void onClick(View v) { togglePanel(P_SETTINGS); } },
                panel == P_SETTINGS);
    }

    /**
     * Every button gets weight 1 along the dock's axis, so the buttons share the dock's length
     * equally, apart from the gap.
     */
    private void addDock(int icon, Bitmap iconBmp, String label,
                         View.OnClickListener action, boolean active) {
        UiKit.DockButton b = new UiKit.DockButton(this);
        b.set(icon, iconBmp, label);
        b.setActive(active);
        b.setOnClickListener(action);
        dock.addView(b, landscape
                ? new LinearLayout.LayoutParams(-1, 0, 1f) : new LinearLayout.LayoutParams(0, -1, 1f));
    }

    // === CarHub callbacks ===

    @Override public void hubChanged() { refresh(); }

    /**
     * The stored size drives only the fitting in layoutPicture; touch mapping reads the hub's own
     * video size.
     */
    @Override public void hubVideoSize(int w, int h) {
        videoW = w; videoH = h;
        layoutPicture();
    }

    @Override public void hubToast(final String text) { toast(text); }

    /**
     * Redraws everything that depends on the hub. It is called on every hub change and on resume,
     * and build() calls it again after creating the views.
     */
    private void refresh() {
        // Nothing happens until build() has created the views.
        if (dock == null) return;
        fillDock();
        if (keyboardShown) {
            // The keyboard is hidden when its target is gone, for example when the phone
            // disconnects while it is shown.
            if (!keyboardTarget()) showKeyboard(false);
            else {
                // The platform may have changed (the computer has just identified itself).
                int pl = keyboardPlatform();
                // The keyboard gets a new platform only when the value changes, so it is not reset
                // on every refresh.
                if (pl != keyboardPlatformShown) {
                    keyboardPlatformShown = pl;
                    keyboard.setPlatform(pl);
                }
            }
        }
        // Open the apps panel by itself once per session while an app is awaited.
        int session = hub.sessionNumber();
        // The panel opens by itself only when none is open, so an open panel chosen by the user is
        // never replaced; appsOfferedFor limits this to once per session.
        if (hub.waitingForApp() && appsOfferedFor != session && panel == P_NONE) {
            appsOfferedFor = session;
            openPanel(P_APPS);
        }
        // A notice is shown only while the computer is the source; null hides the strip.
        String notice = hub.source() == CarHub.SOURCE_COMPUTER ? hub.computerNotice() : null;
        noticeBar.setText(notice == null ? "" : notice);
        noticeBar.setVisibility(notice == null ? View.GONE : View.VISIBLE);
        refreshCard();
        refreshPin();
        // The open apps grid is rebuilt, because the list, the icons or the favourites may have
        // changed.
        if (panel == P_APPS) fillApps();
    }

    /** Status card: shown while there is no picture, unless a computer is the shown source. */
    private void refreshCard() {
        // The card is emptied first and then rebuilt from the current state.
        statusCard.removeAllViews();
        // The card is hidden while a picture is shown, or while the computer is the source and
        // still linked.
        if (hub.pictureShown() || (hub.source() == CarHub.SOURCE_COMPUTER && hub.computer() != null)) {
            statusCard.setVisibility(View.GONE);
            return;
        }
        statusCard.setVisibility(View.VISIBLE);
        String phone = hub.phoneState();
        String model = hub.phoneModel();
        String title, sub = "";
        boolean askAgain = false, addressBtn = false, checkBtn = false, helpBtn = false;
        // The phone's state is a string. Any value not listed, including an empty one, falls into
        // the default "connect the phone" case.
        switch (phone) {
            case CarHub.ST_STARTING:
            case CarHub.ST_SHOWING: {
                // An app that did not open is checked before waiting for an app, so its message
                // wins when both hold.
                if (hub.appDidNotOpen()) {
                    title = L.t("Приложение не открылось на экране машины",
                            "The app did not open on the car screen",
                            "Aplicația nu s-a deschis pe ecranul mașinii",
                            "Застосунок не відкрився на екрані машини");
                    sub = L.t("Попробуйте ещё раз или другое приложение. Если не выходит: Настройки "
                                    + "› «Телефон на экране машины» › «Рабочий стол телефона (DeX)» "
                                    + "или «Повтор экрана телефона». Чтобы найти причину: Настройки "
                                    + "› «Проверка магнитолы» › «Сохранить на телефон».",
                            "Try again or another app. If it still fails: Settings › «Phone on the "
                                    + "car screen» › «Phone desktop (DeX)» or «Repeat the phone "
                                    + "screen». To find the cause: Settings › «Check the car» › "
                                    + "«Save to the phone».",
                            "Încercați din nou sau altă aplicație. Dacă nu merge: Setări › "
                                    + "«Telefonul pe ecranul mașinii» › «Desktopul telefonului (DeX)» "
                                    + "sau «Repetă ecranul telefonului». Pentru cauză: Setări › "
                                    + "«Verificarea mașinii» › «Salvează pe telefon».",
                            "Спробуйте ще раз або інший застосунок. Якщо не виходить: Налаштування "
                                    + "› «Телефон на екрані машини» › «Робочий стіл телефона (DeX)» "
                                    + "або «Повтор екрана телефона». Щоб знайти причину: Налаштування "
                                    + "› «Перевірка магнітоли» › «Зберегти на телефон».");
                    String prob = hub.appProblem();   // what the phone replied
                    // The phone's reply is added only when it is not empty.
                    if (prob != null && prob.length() > 0)
                        sub += "\n" + L.t("Телефон ответил: ", "The phone said: ",
                                "Telefonul a răspuns: ", "Телефон відповів: ") + prob;
                    checkBtn = true;
                } else if (hub.waitingForApp()) {
                    title = L.t("Выберите приложение", "Choose an app",
                            "Alegeți o aplicație", "Виберіть застосунок");
                    sub = L.t("Телефон подключён. Нажмите «Приложения» и выберите, что "
                                    + "открыть на экране машины: карты, музыку, звонки.",
                            "The phone is connected. Tap «Apps» and choose what to open on the car "
                                    + "screen: maps, music, calls.",
                            "Telefonul este conectat. Apăsați «Aplicații» și alegeți ce să deschideți "
                                    + "pe ecranul mașinii: hărți, muzică, apeluri.",
                            "Телефон під'єднано. Натисніть «Застосунки» і виберіть, що відкрити "
                                    + "на екрані машини: карти, музику, дзвінки.");
                } else {
                    title = L.t("Запускаю показ…", "Starting the picture…",
                            "Pornesc imaginea…", "Запускаю показ…");
                    // While the picture is starting, the phone model is the subtitle; an empty
                    // model leaves the subtitle out.
                    sub = model;
                }
                break;
            }
            case CarHub.ST_USB_PERMISSION:
                title = L.t("Разрешите доступ к телефону", "Allow access to the phone",
                        "Permiteți accesul la telefon", "Дозвольте доступ до телефона");
                sub = L.t("Магнитола спрашивает, можно ли Teldetia Car работать с телефоном "
                                + "на кабеле. Нажмите «OK» (лучше с галочкой «по умолчанию»).",
                        "The car asks whether Teldetia Car may use the phone on the cable. Tap "
                                + "«OK» (best with «use by default» ticked).",
                        "Mașina întreabă dacă Teldetia Car poate folosi telefonul pe cablu. "
                                + "Apăsați «OK» (de preferat cu «implicit» bifat).",
                        "Магнітола питає, чи можна Teldetia Car працювати з телефоном на кабелі. "
                                + "Натисніть «OK» (краще з галочкою «за замовчуванням»).");
                // This state shows an Ask again button, which calls hub.askUsbAgain.
                askAgain = true;
                break;
            case CarHub.ST_ALLOW:
                title = L.t("Нажмите «Разрешить» на телефоне",
                        "Tap «Allow» on the phone", "Apăsați «Permiteți» pe telefon",
                        "Натисніть «Дозволити» на телефоні");
                sub = L.t("Телефон спрашивает «Разрешить отладку?». Поставьте галочку "
                                + "«Всегда разрешать с этого компьютера», тогда больше спрашивать "
                                + "не будет.",
                        "The phone asks «Allow USB debugging?». Tick «Always allow from this "
                                + "computer» so it does not ask again.",
                        "Telefonul întreabă «Permiteți depanarea USB?». Bifați «Permiteți "
                                + "întotdeauna de pe acest computer».",
                        "Телефон питає «Дозволити налагодження?». Поставте галочку "
                                + "«Завжди дозволяти з цього комп'ютера».");
                break;
            case CarHub.ST_SAMSUNG_NO_DEBUG:
                title = L.t("Samsung подключён, но отладка по USB выключена",
                        "Samsung connected, but USB debugging is off",
                        "Samsung conectat, dar depanarea USB este dezactivată",
                        "Samsung під'єднано, але налагодження USB вимкнено");
                sub = L.t("Обычно её выключает защита Auto Blocker, она может сама включиться "
                                + "снова через 30 минут.\n"
                                + "1. Настройки › Безопасность и конфиденциальность › "
                                + "Автоблокировка (Auto Blocker): выключите.\n"
                                + "2. Там же выключите «Включать автоматически» (Turn on "
                                + "automatically), если он есть.\n"
                                + "3. Настройки › Параметры разработчика › включите "
                                + "«Отладка по USB».\n"
                                + "4. Если телефон спросит, нажмите «Разрешить».",
                        "Usually the Auto Blocker protection switches it off; it can switch itself "
                                + "back on after 30 minutes.\n"
                                + "1. Settings › Security and privacy › Auto Blocker: switch it off.\n"
                                + "2. On the same page switch off «Turn on automatically», if it is there.\n"
                                + "3. Settings › Developer options › switch on USB debugging.\n"
                                + "4. If the phone asks, tap Allow.",
                        "De obicei o dezactivează protecția Auto Blocker, care se poate reactiva "
                                + "singură după 30 de minute.\n"
                                + "1. Setări › Securitate și confidențialitate › Auto Blocker: "
                                + "dezactivați-l.\n"
                                + "2. Pe aceeași pagină dezactivați «Activare automată» (Turn on "
                                + "automatically), dacă există.\n"
                                + "3. Setări › Opțiuni dezvoltator › activați «Depanare USB».\n"
                                + "4. Dacă telefonul întreabă, atingeți «Permiteți».",
                        "Зазвичай його вимикає захист Auto Blocker, він може сам увімкнутися "
                                + "знову за 30 хвилин.\n"
                                + "1. Налаштування › Безпека та конфіденційність › Автоблокування "
                                + "(Auto Blocker): вимкніть.\n"
                                + "2. Там само вимкніть «Вмикати автоматично» (Turn on "
                                + "automatically), якщо він є.\n"
                                + "3. Налаштування › Параметри розробника › увімкніть «Налагодження USB».\n"
                                + "4. Якщо телефон запитає, натисніть «Дозволити».");
                break;
            case CarHub.ST_CONNECTING:
                title = L.t("Подключаюсь к телефону…", "Connecting to the phone…",
                        "Mă conectez la telefon…", "Під'єднуюсь до телефона…");
                // The subtitle shows the connection route followed by the address, and stays empty
                // when no route is known.
                sub = hub.phoneVia().length() > 0 ? hub.phoneVia() + " " + hub.phoneAddress() : "";
                break;
            case CarHub.ST_ERROR:
                title = L.t("Не получилось показать телефон", "Could not show the phone",
                        "Telefonul nu a putut fi afișat", "Не вдалося показати телефон");
                // The readable reason comes first, then a line saying a new try is made on its
                // own; the Help and Check buttons are offered too.
                sub = errorText(hub.phoneReason()) + "\n"
                        + L.t("Пробую снова сам.", "Trying again by itself.",
                        "Încerc din nou singur.", "Пробую знову сам.");
                checkBtn = true;
                helpBtn = true;
                break;
            // Any state not listed above is treated as "no phone yet".
            default: // no phone yet
                title = L.t("Подключите телефон", "Connect the phone",
                        "Conectați telefonul", "Під'єднайте телефон");
                sub = L.t("Кабелем USB, или без кабеля: телефон раздаёт точку доступа, "
                                + "а магнитола к ней подключена. На телефоне должна быть "
                                + "включена «Отладка по USB».",
                        "With a USB cable, or without: the phone shares a hotspot and the car is "
                                + "connected to it. «USB debugging» must be on in the phone.",
                        "Cu cablu USB sau fără: telefonul oferă hotspot și mașina e conectată la el. "
                                + "Pe telefon trebuie pornită «Depanarea USB».",
                        "Кабелем USB або без кабелю: телефон роздає точку доступу, а магнітола до "
                                + "неї під'єднана. На телефоні має бути ввімкнене «Налагодження USB».");
                // The last phone model is added only when one is known.
                if (model.length() > 0)
                    sub += "\n" + L.f("Последний телефон: %s", "Last phone: %s",
                            "Ultimul telefon: %s", "Останній телефон: %s", model);
                addressBtn = true;
                helpBtn = true;
                break;
        }
        // The title is always shown, while the subtitle is added only when it is not empty.
        TextView t1 = UiKit.title(this, title);
        t1.setGravity(Gravity.CENTER);
        statusCard.addView(t1, UiKit.wrap());
        if (sub.length() > 0) {
            TextView t2 = UiKit.text(this, sub, 2.4f, UiKit.DIM);
            t2.setGravity(Gravity.CENTER);
            statusCard.addView(t2, UiKit.margins(
                    new LinearLayout.LayoutParams(-1, -2), 0, 2, 0, 0));
        }

        // Hint that a computer can be shown too, while none is connected.
        if (prefs.computers() && hub.computer() == null) {
            TextView t3 = UiKit.text(this, L.t(
                    "Компьютер тоже можно показать: в программе Teldetia на нём выберите "
                            + "машину.",
                    "A computer can be shown too: pick the car in the Teldetia program "
                            + "on it.",
                    "Și un calculator poate fi afișat: alegeți mașina în programul Teldetia "
                            + "de pe el.",
                    "Комп'ютер теж можна показати: у програмі Teldetia на ньому виберіть машину."),
                    2.0f, UiKit.ACCENT);
            t3.setGravity(Gravity.CENTER);
            statusCard.addView(t3, UiKit.margins(
                    new LinearLayout.LayoutParams(-1, -2), 0, 2, 0, 0));
        }

        // The buttons come in a fixed order (help, address, ask again, check), and the row is
        // added only when at least one flag set above is on.
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        if (helpBtn) row.addView(UiKit.button(this,
                L.t("Как подключить", "How to connect", "Cum se conectează", "Як під'єднати"),
                true, new View.OnClickListener() {
                    @Override public void onClick(View v) { openPanel(P_HELP); }
                }), UiKit.margins(UiKit.wrap(), 1, 0, 1, 0));
        if (addressBtn) row.addView(UiKit.button(this,
                L.t("Адрес телефона", "Phone address", "Adresa telefonului", "Адреса телефона"),
                false, new View.OnClickListener() {
                    @Override public void onClick(View v) { askAddress(); }
                }), UiKit.margins(UiKit.wrap(), 1, 0, 1, 0));
        if (askAgain) row.addView(UiKit.button(this,
                L.t("Спросить снова", "Ask again", "Întreabă din nou", "Запитати знову"),
                true, new View.OnClickListener() {
                    @Override public void onClick(View v) { hub.askUsbAgain(); }
                }), UiKit.margins(UiKit.wrap(), 1, 0, 1, 0));
        if (checkBtn) row.addView(UiKit.button(this,
                L.t("Проверка", "Check", "Verificare", "Перевірка"),
                false, new View.OnClickListener() {
                    @Override public void onClick(View v) { openPanel(P_CHECK); }
                }), UiKit.margins(UiKit.wrap(), 1, 0, 1, 0));
        if (row.getChildCount() > 0)
            statusCard.addView(row, UiKit.margins(
                    new LinearLayout.LayoutParams(-1, -2), 0, 3, 0, 0));
    }

    /** Readable text for the reason the phone could not be shown. */
    private static String errorText(String r) {
        // A null reason gives an empty text, so the card then shows only the "trying again" line.
        if (r == null) return "";
        if (r.equals("ADB_NOT_ALLOWED")) return L.t(
                "Телефон не разрешил подключение. Отключите и подключите снова, "
                        + "затем нажмите «Разрешить».",
                "The phone did not allow the connection. Reconnect and tap «Allow».",
                "Telefonul nu a permis conexiunea. Reconectați și apăsați «Permiteți».",
                "Телефон не дозволив під'єднання. Під'єднайте знову й натисніть «Дозволити».");
        if (r.equals("ADB_TLS")) return L.t(
                "Это «Беспроводная отладка» с кодом сопряжения, она пока не "
                        + "поддерживается. Подключите кабелем один раз.",
                "This is «Wireless debugging» with pairing, not supported yet. "
                        + "Connect by cable once.",
                "Aceasta este «Depanare wireless» cu asociere, încă nesuportată. Conectați o "
                        + "dată prin cablu.",
                "Це «Бездротове налагодження» з кодом, поки не підтримується. Під'єднайте кабелем один раз.");
        // A connection or start error: show the detail after the prefix.
        if (r.startsWith("ADB:") || r.startsWith("START:"))
            return L.t("Связь с телефоном оборвалась.", "The connection to the phone broke.",
                    "Conexiunea cu telefonul s-a întrerupt.", "Зв'язок із телефоном обірвався.")
                    + " (" + r.substring(r.indexOf(':') + 1) + ")";
        // Every other reason is translated by L.reason.
        return L.reason(r);
    }

    private void refreshPin() {
        // A null code means no pairing is in progress; the card is then emptied and hidden.
        String code = hub.pin();
        pinCard.removeAllViews();
        if (code == null) { pinCard.setVisibility(View.GONE); return; }
        pinCard.setVisibility(View.VISIBLE);
        TextView t1 = UiKit.title(this, L.f("Компьютер «%s» хочет показать экран",
                "Computer «%s» wants to show its screen",
                "Calculatorul «%s» vrea să-și afișeze ecranul",
                "Комп'ютер «%s» хоче показати екран",
                hub.pinComputer()));
        t1.setGravity(Gravity.CENTER);
        pinCard.addView(t1, UiKit.wrap());
        // A space is put after every character and the last one is trimmed, so "1234" is shown as
        // "1 2 3 4".
        TextView t2 = UiKit.text(this, code.replaceAll("(.)", "$1 ").trim(), 9f, UiKit.TEXT);
        t2.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        pinCard.addView(t2, UiKit.margins(UiKit.wrap(), 0, 2, 0, 2));
        TextView t3 = UiKit.text(this, L.t(
                "Введите этот код на компьютере. Один раз: потом он будет подключаться сам.",
                "Type this code on the computer. Only once: later it connects by itself.",
                "Introduceți acest cod pe calculator. O singură dată: apoi se conectează singur.",
                "Введіть цей код на комп'ютері. Один раз: потім він під'єднуватиметься сам."),
                2.3f, UiKit.DIM);
        t3.setGravity(Gravity.CENTER);
        pinCard.addView(t3, UiKit.wrap());
    }

    // === Touch on the picture -> shown screen ===

    /** Maps touch coordinates of the picture onto the video; pointers above 9 are ignored. */
    private boolean onPictureTouch(MotionEvent e) {
        // The sizes are read on every event. If the video or the surface has no size yet, the
        // event is consumed and nothing is sent.
        int vw = hub.videoWidth(), vh = hub.videoHeight();
        int sw = surfaceView.getWidth(), sh = surfaceView.getHeight();
        if (vw <= 0 || vh <= 0 || sw <= 0 || sh <= 0) return true;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP: {
                // For down and up events the action index points at the one pointer that changed.
                int i = e.getActionIndex();
                int id = e.getPointerId(i);
                // Only pointer ids 0 to 9 are sent; higher ids are dropped here and in the loops
                // below.
                if (id > 9) break;
                int masked = e.getActionMasked();
                boolean down = masked == MotionEvent.ACTION_DOWN
                        || masked == MotionEvent.ACTION_POINTER_DOWN;
                // The hub gets ACTION_DOWN or ACTION_UP; move and cancel follow below.
                int action = down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
                // Coordinates are scaled from the surface to the video. On an 800 px wide surface
                // showing a 1600 px wide video, a touch at x = 400 becomes 800. Because
                // layoutPicture keeps the video's aspect, each axis scales the same way.
                hub.touch(action, id, (int) (e.getX(i) * vw / sw), (int) (e.getY(i) * vh / sh));
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // A move event carries the positions of every pointer down, so each one is
                // reported.
                for (int i = 0; i < e.getPointerCount(); i++) {
                    int id = e.getPointerId(i);
                    if (id > 9) continue;
                    hub.touch(MotionEvent.ACTION_MOVE, id, (int) (e.getX(i) * vw / sw), (int) (e.getY(i) * vh / sh));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // On cancel each pointer is reported with ACTION_CANCEL, so no touch stays pressed on
                // the shown screen.
                for (int i = 0; i < e.getPointerCount(); i++) {
                    int id = e.getPointerId(i);
                    if (id > 9) continue;
                    hub.touch(MotionEvent.ACTION_CANCEL, id, (int) (e.getX(i) * vw / sw), (int) (e.getY(i) * vh / sh));
                }
                break;
            default:
                break;
        }
        return true;
    }

    // === Surface of the picture ===

    @Override public void surfaceCreated(SurfaceHolder holder) { hub.setSurface(holder.getSurface()); }
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        hub.setSurface(holder.getSurface());
    }
    /**
     * Once the surface is destroyed the hub gets null.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) { hub.setSurface(null); }

    // === Keyboard ===

    /** Whether there is someone to receive the keys: the computer or a connected phone. */
    private boolean keyboardTarget() {
        // With the computer as source a link must exist; with the phone as source the phone must
        // be connected.
        return hub.source() == CarHub.SOURCE_COMPUTER ? hub.computer() != null : hub.phoneConnected();
    }

    /** Keyboard platform: the computer's when it is shown, otherwise 0 (phone). */
    private int keyboardPlatform() {
        ScreenLink c = hub.computer();
        // The platform comes from the linked computer only while it is the source, otherwise it is
        // 0.
        return hub.source() == CarHub.SOURCE_COMPUTER && c != null ? c.platform : 0;
    }

    private void showKeyboard(boolean on) {
        // Asking to show the keyboard with no target hides it instead.
        keyboardShown = on && keyboardTarget();
        if (keyboardShown) {
            // Layouts follow the current language on each showing, and the platform is stored so
            // refresh can see later changes.
            keyboard.setLayouts(L.lang);
            keyboardPlatformShown = keyboardPlatform();
            keyboard.setPlatform(keyboardPlatformShown);
        }
        keyboard.setVisibility(keyboardShown ? View.VISIBLE : View.GONE);
        // The order matters: the visibility is set first, then the picture is refitted around the
        // keyboard, then the dock is rebuilt so the keyboard button lights up.
        layoutPicture();   // the picture makes room for the keyboard
        fillDock();        // the "Keyboard" button lights up
    }

    @Override public void kbText(String text) { hub.keyboardText(text); }
    @Override public void kbKey(int code, int meta) { hub.keyboardKey(code, meta); }
    @Override public void kbHide() { showKeyboard(false); }
    @Override public void kbMoved(int position) {
        // A position chosen on the keyboard is saved and applied at once through layoutPicture.
        prefs.setKeyboardPosition(position);
        layoutPicture();
    }

    // === Panels ===

    private void togglePanel(int p) {
        // The same button opens its panel or closes it when it is already open; another open panel
        // is replaced.
        if (panel == p) closePanel();
        else openPanel(p);
    }

    private void closePanel() {
        // The language panel stays until a language is picked in fillLanguage, which resets panel
        // itself.
        if (panel == P_LANGUAGE) return;   // the language must be chosen first
        panel = P_NONE;
        panelHolder.removeAllViews();
        panelHolder.setVisibility(View.GONE);
        fillDock();
    }

    private void openPanel(int p) {
        // Nothing stops one panel from replacing another directly, including the language panel.
        // The holder is emptied and each fill method builds the content again.
        panel = p;
        panelHolder.removeAllViews();
        panelHolder.setVisibility(View.VISIBLE);
        switch (p) {
            case P_APPS: fillApps(); break;
            case P_SETTINGS: fillSettings(); break;
            case P_HELP: fillHelp(); break;
            case P_CHECK: fillCheck(); break;
            case P_LANGUAGE: fillLanguage(); break;
            default: break;
        }
        // The dock is rebuilt after panel changes, so the matching dock button is drawn active.
        fillDock();  // highlights the panel's button
    }

    /** Panel frame with a title and an optional close button; returns the content container. */
    private LinearLayout panelFrame(String title, boolean closable) {
        // The holder is emptied again here, because fill methods are also called on their own, as
        // refresh does for the apps panel.
        panelHolder.removeAllViews();
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (3 * UiKit.u);
        // No bottom padding here, since the inner column brings its own.
        box.setPadding(pad, pad, pad, 0);

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(UiKit.title(this, title), new LinearLayout.LayoutParams(0, -2, 1f));
        if (closable)
            head.addView(UiKit.button(this, "✕", false, new View.OnClickListener() {
                @Override public void onClick(View v) { closePanel(); }
            }), UiKit.wrap());
        box.addView(head, new LinearLayout.LayoutParams(-1, -2));

        ScrollView sc = new ScrollView(this);
        // The viewport fill lets short content still stretch to the panel's height.
        sc.setFillViewport(true);
        LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setPadding(0, (int) (2 * UiKit.u), 0, (int) (4 * UiKit.u));
        sc.addView(inner, new FrameLayout.LayoutParams(-1, -2));
        // The scroll view's weight of 1 takes all the height under the header row.
        box.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1f));

        panelHolder.addView(box, new FrameLayout.LayoutParams(-1, -1));
        return inner;
    }

    // === Applications ===

    private void fillApps() {
        // Called from openPanel and from refresh, so the grid is rebuilt whenever the hub changes
        // while the panel is open.
        LinearLayout c = panelFrame(L.t("Приложения телефона", "Phone apps",
                "Aplicațiile telefonului", "Застосунки телефона"), true);
        List<PhoneApps.App> apps = hub.apps();
        if (apps.isEmpty()) {
            String why = hub.appsProblem();
            // A failure is shown only when loading has ended, the phone is connected and the hub
            // gave a reason.
            boolean failed = !hub.appsLoading() && hub.phoneConnected() && why != null;
            // The message is picked in order: still loading, then failed, then waiting for a phone
            // to connect.
            c.addView(UiKit.text(this, hub.appsLoading() ? L.t(
                    "Загружаю список… На телефоне с большим числом приложений это может "
                            + "занять до минуты.",
                    "Loading the list… With many apps on the phone it can take up to a minute.",
                    "Încarc lista… Cu multe aplicații pe telefon poate dura până la un minut.",
                    "Завантажую список… Якщо на телефоні багато застосунків, це може тривати "
                            + "до хвилини.")
                    : (failed ? L.t("Список приложений не загрузился.",
                    "The list of apps did not load.", "Lista aplicațiilor nu s-a încărcat.",
                    "Список застосунків не завантажився.")
                    : L.t("Список появится, когда телефон подключится.",
                    "The list appears when the phone is connected.",
                    "Lista apare când telefonul este conectat.",
                    "Список з'явиться, коли телефон під'єднається.")),
                    2.6f, UiKit.DIM), UiKit.wrap());
            if (failed) {
                c.addView(UiKit.text(this, L.t("Причина: ", "Reason: ", "Motiv: ", "Причина: ") + why,
                        1.9f, UiKit.DIM),
                        UiKit.margins(new LinearLayout.LayoutParams(-1, -2), 0, 1, 0, 0));
                LinearLayout row = new LinearLayout(this);
                row.addView(UiKit.button(this, L.t("Загрузить снова", "Load again",
                                "Încarcă din nou", "Завантажити знову"), true,
                        new View.OnClickListener() {
                            @Override public void onClick(View v) { hub.reloadApps(); }
                        }), UiKit.margins(UiKit.wrap(), 0, 0, 1, 0));
                row.addView(UiKit.button(this, L.t("Проверка", "Check",
                                "Verificare", "Перевірка"), false,
                        new View.OnClickListener() {
                            @Override public void onClick(View v) { openPanel(P_CHECK); }
                        }), UiKit.margins(UiKit.wrap(), 1, 0, 0, 0));
                c.addView(row, UiKit.margins(UiKit.wrap(), 0, 2, 0, 0));
            }
            return;
        }
        c.addView(UiKit.text(this, L.t(
                "Нажмите, чтобы открыть. Долгое нажатие: добавить в панель слева или убрать (до 5).",
                "Tap to open. Long press: add to the side panel or remove (up to 5).",
                "Apăsați pentru a deschide. Apăsare lungă: adăugați în panoul lateral sau eliminați "
                        + "(până la 5).",
                "Натисніть, щоб відкрити. Довге натискання: додати в бічну панель або прибрати (до 5)."),
                2.1f, UiKit.DIM),
                UiKit.margins(new LinearLayout.LayoutParams(-1, -2), 0, 0, 0, 2));

        // A grid of tiles, at least three per row.
        int cell = (int) (17 * UiKit.u);
        // Before the first layout, stageW is 0 and the display width is used instead.
        int width = stageW > 0 ? stageW : getResources().getDisplayMetrics().widthPixels;
        // At u = 6 a cell is 102 px; a 949 px stage leaves 913 px, which gives 913 / 102 = 8
        // columns. A narrow stage still gets 3.
        int cols = Math.max(3, Math.max(cell, width - (int) (6 * UiKit.u)) / cell);
        LinearLayout row = null;
        for (int i = 0; i < apps.size(); i++) {
            // A new row starts every cols tiles, so row is never null when a tile is added.
            if (i % cols == 0) {
                row = new LinearLayout(this);
                c.addView(row, new LinearLayout.LayoutParams(-1, -2));
            }
            row.addView(appTile(apps.get(i)), new LinearLayout.LayoutParams(0, -2, 1f));
        }
        // Empty cells keep the last row's tiles the same width.
        int fill = apps.size() % cols;
        if (fill != 0 && row != null)
            for (int i = fill; i < cols; i++)
                row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
    }

    private View appTile(final PhoneApps.App a) {
        LinearLayout t = new LinearLayout(this);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (1.2f * UiKit.u);
        t.setPadding(pad, pad, pad, pad);
        // Favourites get a highlighted background and a star before their name.
        boolean fav = hub.isFavorite(a.pkg);
        if (fav) t.setBackground(UiKit.round(UiKit.ACCENT_SOFT, 2 * UiKit.u));

        int dim = (int) (8 * UiKit.u);
        Bitmap img = hub.icon(a.pkg);
        if (img != null) {
            ImageView iv = new ImageView(this);
            iv.setImageBitmap(img);
            t.addView(iv, new LinearLayout.LayoutParams(dim, dim));
        } else {
            // No icon: the first letter in a circle.
            TextView ic = UiKit.text(this, a.label.length() > 0
                    ? a.label.substring(0, 1).toUpperCase() : "?", 4f, UiKit.NAVY);
            ic.setGravity(Gravity.CENTER);
            ic.setBackground(UiKit.round(UiKit.ACCENT, dim / 2f));
            t.addView(ic, new LinearLayout.LayoutParams(dim, dim));
        }
        TextView name = UiKit.text(this, (fav ? "★ " : "") + a.label, 1.9f, UiKit.TEXT);
        name.setGravity(Gravity.CENTER);
        // Long names are cut to two lines with an ellipsis.
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        t.addView(name, UiKit.margins(new LinearLayout.LayoutParams(-1, -2), 0, 0.8f, 0, 0));
        t.setClickable(true);
        UiKit.pressEffect(t);
        t.setOnClickListener(new View.OnClickListener() {
            // A tap closes the panel and then opens the app on the shown screen.
            @Override public void onClick(View v) { closePanel(); hub.openApp(a.pkg); }
        });
        t.setOnLongClickListener(new View.OnLongClickListener() {
            // A long press toggles the favourite, and returning true keeps it from also counting
            // as a tap.
            @Override public boolean onLongClick(View v) { hub.toggleFavorite(a.pkg); return true; }
        });
        return t;
    }

    // === Settings ===

    private void fillSettings() {
        LinearLayout c = panelFrame(L.t("Настройки", "Settings", "Setări", "Налаштування"), true);

        section(c, L.t("Язык", "Language", "Limba", "Мова"), null);
        // With no saved language, the current L.lang is marked as selected.
        choice(c, new String[]{ "Русский", "English", "Română", "Українська" },
                prefs.language() < 0 ? L.lang : prefs.language(), new Chosen() {
            @Override public void chosen(int i) {
                prefs.setLanguage(i);
                // build() reopens the settings panel itself, because it saves the open panel
                // before rebuilding.
                build();                       // rebuild with the new language
                openPanel(P_SETTINGS);
            }
        });

        section(c, L.t("Телефон на экране машины", "Phone on the car screen",
                "Telefonul pe ecranul mașinii", "Телефон на екрані машини"),
                L.t("Отдельный экран: приложения телефона во весь экран машины, их открывает кнопка "
                                + "«Приложения», а телефон в руке остаётся свободным.\n"
                                + "Рабочий стол телефона: на машине рабочий стол телефона для больших "
                                + "экранов, на Samsung это DeX с окнами.\n"
                                + "Повтор: машина показывает то же, что телефон.",
                        "Separate screen: phone apps fill the car screen, the «Apps» button opens "
                                + "them, and the phone in hand stays free.\n"
                                + "Phone desktop: the car shows the phone's desktop for big screens; "
                                + "on Samsung it is DeX with windows.\n"
                                + "Repeat: the car shows the same as the phone.",
                        "Ecran separat: aplicațiile telefonului ocupă tot ecranul mașinii, le "
                                + "deschide butonul «Aplicații», iar telefonul rămâne liber.\n"
                                + "Desktopul telefonului: mașina arată desktopul telefonului pentru "
                                + "ecrane mari; pe Samsung este DeX cu ferestre.\n"
                                + "Repetare: mașina arată același lucru ca telefonul.",
                        "Окремий екран: застосунки телефона на весь екран машини, їх відкриває "
                                + "кнопка «Застосунки», а телефон у руці вільний.\n"
                                + "Робочий стіл телефона: на машині робочий стіл телефона для великих "
                                + "екранів, на Samsung це DeX з вікнами.\n"
                                + "Повтор: машина показує те саме, що телефон."));
        choice(c, new String[]{
                L.t("Отдельный экран", "Separate screen", "Ecran separat", "Окремий екран"),
                L.t("Рабочий стол телефона (DeX)", "Phone desktop (DeX)",
                        "Desktopul telefonului (DeX)", "Робочий стіл телефона (DeX)"),
                L.t("Повтор экрана телефона", "Repeat the phone screen",
                        "Repetă ecranul telefonului", "Повтор екрана телефона"),
        }, prefs.screenMode(), new Chosen() {
            // The screen mode, the app size, the sound and the 60 frames toggle all restart the
            // phone session, so their new value takes effect there.
            @Override public void chosen(int i) { prefs.setScreenMode(i); hub.restartPhone(); }
        });

        section(c, L.t("Размер приложений телефона", "Size of the phone apps",
                "Mărimea aplicațiilor", "Розмір застосунків телефона"), null);
        choice(c, new String[]{
                L.t("Мельче", "Smaller", "Mai mici", "Дрібніше"),
                L.t("Обычный", "Normal", "Normal", "Звичайний"),
                L.t("Крупнее", "Bigger", "Mai mari", "Більше"),
        }, prefs.appSize(), new Chosen() {
            @Override public void chosen(int i) { prefs.setAppSize(i); hub.restartPhone(); }
        });

        toggle(c, L.t("Звук телефона через динамики машины",
                "Phone sound through the car speakers",
                "Sunetul telefonului prin difuzoarele mașinii",
                "Звук телефона через динаміки машини"),
                L.t("Android 11 и новее. Выключите, если звук идёт по Bluetooth.",
                        "Android 11 and newer. Turn off if the sound goes over Bluetooth.",
                        "Android 11 și mai nou. Opriți dacă sunetul merge prin Bluetooth.",
                        "Android 11 і новіше. Вимкніть, якщо звук іде через Bluetooth."),
                prefs.phoneSound(), new Toggled() {
            @Override public void toggled(boolean on) { prefs.setPhoneSound(on); hub.restartPhone(); }
        });

        toggle(c, L.t("Плавная картинка (60 кадров)", "Smooth picture (60 frames)",
                "Imagine fluidă (60 de cadre)", "Плавна картинка (60 кадрів)"),
                L.t("Выключите, если по Wi‑Fi картинка дёргается.",
                        "Turn off if the picture stutters over Wi‑Fi.",
                        "Opriți dacă imaginea sacadează prin Wi‑Fi.",
                        "Вимкніть, якщо через Wi‑Fi картинка смикається."),
                prefs.smooth(), new Toggled() {
            @Override public void toggled(boolean on) { prefs.setSmooth(on); hub.restartPhone(); }
        });
        toggle(c, L.t("Открывать последнее приложение", "Open the last app",
                "Deschide ultima aplicație", "Відкривати останній застосунок"),
                L.t("Например, навигатор сразу после подключения.",
                        "For example, the navigator right after connecting.",
                        "De exemplu, navigația imediat după conectare.",
                        "Наприклад, навігатор одразу після під'єднання."),
                prefs.reopenLastApp(), new Toggled() {
            // Reopening the last app and the automatic Wi-Fi link only store the setting, without
            // a restart.
            @Override public void toggled(boolean on) { prefs.setReopenLastApp(on); }
        });
        toggle(c, L.t("Wi‑Fi без кабеля", "Wi‑Fi without cable",
                        "Wi‑Fi fără cablu", "Wi‑Fi без кабелю"),
                L.t("Когда телефон на кабеле, Teldetia включает на нём связь по Wi‑Fi "
                                + "(до перезагрузки телефона). Тогда в следующий раз кабель не "
                                + "нужен: телефон раздаёт точку доступа, магнитола к ней подключена.",
                        "When the phone is on the cable, Teldetia turns on its Wi‑Fi link "
                                + "(until the phone restarts). Next time no cable is needed: the "
                                + "phone shares a hotspot and the car joins it.",
                        "Când telefonul e pe cablu, Teldetia pornește legătura Wi‑Fi "
                                + "(până la repornirea telefonului). Data viitoare nu e nevoie de "
                                + "cablu: telefonul oferă hotspot, mașina se conectează.",
                        "Коли телефон на кабелі, Teldetia вмикає на ньому зв'язок через Wi‑Fi "
                                + "(до перезавантаження телефона). Наступного разу кабель не потрібен: "
                                + "телефон роздає точку доступу, магнітола під'єднана."),
                prefs.autoWifi(), new Toggled() {
            @Override public void toggled(boolean on) { prefs.setAutoWifi(on); }
        });

        // Phone address typed by hand; empty means it is searched automatically.
        LinearLayout hint = new LinearLayout(this);
        hint.setGravity(Gravity.CENTER_VERTICAL);
        // An empty saved address is shown as "found automatically".
        String cached = prefs.manualPhone();
        hint.addView(UiKit.text(this, L.t("Адрес телефона: ", "Phone address: ",
                        "Adresa telefonului: ", "Адреса телефона: ")
                        + (cached.length() > 0 ? cached
                        : L.t("ищу сам", "found automatically",
                        "căutată automat", "шукаю сам")),
                2.4f, UiKit.TEXT),
                new LinearLayout.LayoutParams(0, -2, 1f));
        hint.addView(UiKit.button(this, L.t("Изменить", "Change",
                        "Schimbă", "Змінити"), false, new View.OnClickListener() {
                    @Override public void onClick(View v) { askAddress(); }
                }), UiKit.wrap());
        c.addView(hint, UiKit.margins(
                new LinearLayout.LayoutParams(-1, -2), 0, 2, 0, 0));

        section(c, L.t("Компьютеры", "Computers", "Calculatoare", "Комп'ютери"),
                L.t("Windows и Mac показывают экран через программу Teldetia (на Windows это "
                                + "Teldetia PC, на Mac Teldetia Car) в той же сети Wi‑Fi.",
                        "Windows and Mac show their screen with the Teldetia program (Teldetia PC on "
                                + "Windows, Teldetia Car on a Mac) on the same Wi‑Fi.",
                        "Windows și Mac își arată ecranul cu programul Teldetia (pe Windows, Teldetia PC; "
                                + "pe Mac, Teldetia Car) în aceeași rețea Wi‑Fi.",
                        "Windows і Mac показують екран через програму Teldetia (на Windows це Teldetia PC, "
                                + "на Mac Teldetia Car) у тій самій мережі Wi‑Fi."));
        toggle(c, L.t("Принимать экран компьютера", "Accept a computer screen",
                        "Acceptă ecranul unui calculator", "Приймати екран комп'ютера"), null,
                prefs.computers(), new Toggled() {
            @Override public void toggled(boolean on) {
                prefs.setComputers(on);
                // Turning computers on starts them; turning them off first disconnects any linked
                // computer and then stops them.
                if (on) hub.startComputers(); else { hub.disconnectComputer(); hub.stopComputers(); }
            }
        });
        // The count is read once when the panel is built. A count of 0 leaves out the forget
        // button.
        final int known = prefs.computerCount();
        if (known > 0) {
            LinearLayout h = new LinearLayout(this);
            h.addView(UiKit.button(this,
                    L.f("Забыть компьютеры (%d)", "Forget computers (%d)",
                            "Uită calculatoarele (%d)", "Забути комп'ютери (%d)", known),
                    false, new View.OnClickListener() {
                        // Forgetting is followed by a rebuild of settings, so the count and the
                        // button are read again.
                        @Override public void onClick(View v) { hub.forgetComputers(); openPanel(P_SETTINGS); }
                    }), UiKit.wrap());
            c.addView(h, UiKit.margins(new LinearLayout.LayoutParams(-1, -2), 0, 1.5f, 0, 0));
        }

        section(c, L.t("Клавиатура для компьютера", "Keyboard for the computer",
                "Tastatura pentru calculator", "Клавіатура для комп'ютера"), null);
        choice(c, new String[]{
                L.t("Меньше", "Smaller", "Mai mică", "Менша"),
                L.t("Обычная", "Normal", "Normală", "Звичайна"),
                L.t("Больше", "Bigger", "Mai mare", "Більша")
        }, prefs.keyboardSize(), new Chosen() {
            // The new keyboard size takes effect at once through layoutPicture.
            @Override public void chosen(int i) { prefs.setKeyboardSize(i); layoutPicture(); }
        });

        section(c, L.t("Помощь", "Help", "Ajutor", "Допомога"), null);
        LinearLayout h2 = new LinearLayout(this);
        h2.addView(UiKit.button(this, L.t("Как подключить", "How to connect",
                "Cum se conectează", "Як під'єднати"), false, new View.OnClickListener() {
            @Override public void onClick(View v) { openPanel(P_HELP); }
        }), UiKit.margins(UiKit.wrap(), 0, 0, 1.5f, 0));
        h2.addView(UiKit.button(this, L.t("Проверка магнитолы", "Check the car",
                "Verificarea mașinii", "Перевірка магнітоли"), false, new View.OnClickListener() {
            @Override public void onClick(View v) { openPanel(P_CHECK); }
        }), UiKit.wrap());
        c.addView(h2, UiKit.margins(new LinearLayout.LayoutParams(-1, -2), 0, 1, 0, 0));

        String version = "";
        // If the package info cannot be read, the line shows the name with no version.
        try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { /* the version stays empty */ }
        TextView ver = UiKit.text(this, "Teldetia Car " + version, 2.0f, UiKit.DIM);
        c.addView(ver, UiKit.margins(UiKit.wrap(), 0, 3, 0, 0));
    }

    /**
     * Adds a heading and, when hint is not null, a smaller explanation line under it.
     */
    private void section(LinearLayout c, String title, String hint) {
        TextView t1 = UiKit.text(this, title, 2.8f, UiKit.ACCENT);
        t1.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        c.addView(t1, UiKit.margins(new LinearLayout.LayoutParams(-1, -2), 0, 4, 0, 0));
        if (hint != null)
            c.addView(UiKit.text(this, hint, 2.1f, UiKit.DIM),
                    UiKit.margins(new LinearLayout.LayoutParams(-1, -2), 0, 0.5f, 0, 0));
    }

    private interface Chosen { void chosen(int index); }

    /**
     * One button per label in a horizontally scrolling row, with the button at index selected
     * drawn as on.
     */
    private void choice(LinearLayout c, String[] labels, final int selected, final Chosen action) {
        HorizontalScrollView sv = new HorizontalScrollView(this);
        LinearLayout row = new LinearLayout(this);
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            final boolean on = i == selected;
            row.addView(UiKit.button(this, labels[i], on, new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Tapping the button that is already selected does nothing.
                    if (!on) {
                        action.chosen(index);
                        // The settings panel is rebuilt so the new choice is drawn; this is
                        // skipped when the action has opened another panel.
                        if (panel == P_SETTINGS) openPanel(P_SETTINGS);   // redraw the choice
                    }
                }
            }), UiKit.margins(UiKit.wrap(), 0, 0, 1.2f, 0));
        }
        sv.addView(row);
        c.addView(sv, UiKit.margins(new LinearLayout.LayoutParams(-1, -2), 0, 1.5f, 0, 0));
    }

    private interface Toggled { void toggled(boolean on); }

    /**
     * A title, an optional hint and an On/Off button that shows the current value.
     */
    private void toggle(LinearLayout c, String title, String hint, final boolean on, final Toggled action) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(UiKit.text(this, title, 2.5f, UiKit.TEXT), UiKit.wrap());
        if (hint != null)
            texts.addView(UiKit.text(this, hint, 2.0f, UiKit.DIM), UiKit.wrap());
        row.addView(texts, UiKit.margins(new LinearLayout.LayoutParams(0, -2, 1f), 0, 0, 2, 0));
        TextView btn = UiKit.button(this, on ? L.t("Вкл", "On", "Da", "Увімк")
                : L.t("Выкл", "Off", "Nu", "Вимк"), on, new View.OnClickListener() {
            // The action gets the opposite of the value the button was built with, and the panel
            // is rebuilt so the button shows the new value.
            @Override public void onClick(View v) { action.toggled(!on); openPanel(P_SETTINGS); }
        });
        // A minimum width keeps On and Off buttons the same size in every language.
        btn.setMinWidth((int) (13 * UiKit.u));
        row.addView(btn, UiKit.wrap());
        c.addView(row, UiKit.margins(new LinearLayout.LayoutParams(-1, -2), 0, 2.5f, 0, 0));
    }

    // === Help ===

    private void fillHelp() {
        LinearLayout c = panelFrame(L.t("Как подключить", "How to connect",
                "Cum se conectează", "Як під'єднати"), true);

        step(c, L.t("Телефон Android, один раз", "Android phone, once",
                        "Telefon Android, o dată", "Телефон Android, один раз"),
                L.t("1. В телефоне: Настройки › О телефоне › 7 раз нажать «Номер сборки». "
                                + "Появится «Для разработчиков».\n"
                                + "2. Настройки › Для разработчиков › включить «Отладка по USB».\n"
                                + "3. Подключите телефон к магнитоле кабелем USB (разъём для данных, "
                                + "не только зарядка). На телефоне нажмите «Разрешить» и поставьте "
                                + "«Всегда разрешать».\n"
                                + "Samsung: если отладка не включается, выключите «Auto Blocker» "
                                + "(Настройки › Безопасность). Xiaomi: включите ещё «Отладка по USB "
                                + "(настройки безопасности)».",
                        "1. On the phone: Settings › About phone › tap «Build number» 7 times. "
                                + "«Developer options» appears.\n"
                                + "2. Settings › Developer options › turn on «USB debugging».\n"
                                + "3. Connect the phone to the car with a USB cable (data port, not charge-only). "
                                + "On the phone tap «Allow» and tick «Always allow».\n"
                                + "Samsung: if debugging will not turn on, switch off «Auto Blocker» "
                                + "(Settings › Security). Xiaomi: also turn on «USB debugging (Security settings)».",
                        "1. Pe telefon: Setări › Despre telefon › apăsați de 7 ori «Număr versiune». "
                                + "Apare «Opțiuni dezvoltator».\n"
                                + "2. Setări › Opțiuni dezvoltator › porniți «Depanare USB».\n"
                                + "3. Conectați telefonul la mașină prin cablu USB (port de date). "
                                + "Pe telefon apăsați «Permiteți» și bifați «Permiteți întotdeauna».\n"
                                + "Samsung: dacă depanarea nu pornește, opriți «Auto Blocker». "
                                + "Xiaomi: porniți și «Depanare USB (setări de securitate)».",
                        "1. У телефоні: Налаштування › Про телефон › 7 разів натиснути «Номер збірки». "
                                + "З'явиться «Для розробників».\n"
                                + "2. Налаштування › Для розробників › увімкнути «Налагодження USB».\n"
                                + "3. Під'єднайте телефон до магнітоли кабелем USB (роз'єм для даних). "
                                + "На телефоні натисніть «Дозволити» й поставте «Завжди дозволяти».\n"
                                + "Samsung: якщо налагодження не вмикається, вимкніть «Auto Blocker». "
                                + "Xiaomi: увімкніть ще «Налагодження USB (налаштування безпеки)»."));
        step(c, L.t("Без кабеля", "Without a cable", "Fără cablu", "Без кабелю"),
                L.t("После подключения кабелем Teldetia сам включает на телефоне связь по Wi‑Fi "
                                + "(до перезагрузки телефона). Включите на телефоне точку доступа и "
                                + "подключите к ней магнитолу (Настройки магнитолы › Wi‑Fi). "
                                + "Teldetia найдёт телефон сам.",
                        "After a cable connection Teldetia turns on the phone's Wi‑Fi link by itself "
                                + "(until the phone restarts). Turn on the phone's hotspot and join it "
                                + "from the car (car Settings › Wi‑Fi). Teldetia finds the phone by itself.",
                        "După o conectare prin cablu, Teldetia pornește singur legătura Wi‑Fi a "
                                + "telefonului (până la repornire). Porniți hotspotul telefonului și "
                                + "conectați mașina la el. Teldetia găsește telefonul singur.",
                        "Після під'єднання кабелем Teldetia сам вмикає на телефоні зв'язок через "
                                + "Wi‑Fi (до перезавантаження телефона). Увімкніть на телефоні точку "
                                + "доступу й під'єднайте до неї магнітолу. Teldetia знайде телефон сам."));
        step(c, L.t("Компьютер Windows или Mac", "Windows or Mac computer",
                        "Calculator Windows sau Mac", "Комп'ютер Windows або Mac"),
                L.t("Компьютер и магнитола в одной сети Wi‑Fi (например, обе на точке доступа "
                                + "телефона). В программе Teldetia на компьютере (на Windows это "
                                + "Teldetia PC, на Mac Teldetia Car) выберите машину. В первый раз "
                                + "введите на компьютере код с экрана магнитолы.",
                        "The computer and the car on the same Wi‑Fi (for example both on the "
                                + "phone's hotspot). In the Teldetia program on the computer (Teldetia "
                                + "PC on Windows, Teldetia Car on a Mac) pick the car. The first "
                                + "time, type the code from the car screen on the computer.",
                        "Calculatorul și mașina în aceeași rețea Wi‑Fi (de exemplu, ambele pe "
                                + "hotspotul telefonului). În programul Teldetia de pe calculator "
                                + "(pe Windows, Teldetia PC; pe Mac, Teldetia Car) alegeți mașina. "
                                + "Prima dată introduceți codul de pe ecranul mașinii.",
                        "Комп'ютер і магнітола в одній мережі Wi‑Fi (наприклад, обидва на точці "
                                + "доступу телефона). У програмі Teldetia на комп'ютері (на Windows "
                                + "це Teldetia PC, на Mac Teldetia Car) виберіть машину. Першого разу "
                                + "введіть на комп'ютері код з екрана магнітоли."));
        step(c, "iPhone", L.t(
                "Пока не поддерживается: Apple не даёт управлять iPhone по кабелю. "
                        + "Готовлю отдельный способ, проверка магнитолы покажет, что она умеет.",
                "Not supported yet: Apple does not allow controlling an iPhone over a cable. "
                        + "A separate way is in the works; the car check shows what the car can do.",
                "Încă nesuportat: Apple nu permite controlul iPhone prin cablu. Pregătesc altă cale; "
                        + "verificarea mașinii arată ce poate.",
                "Поки не підтримується: Apple не дає керувати iPhone кабелем. Готую окремий спосіб; "
                        + "перевірка магнітоли покаже, що вона вміє."));
        step(c, L.t("Чтобы Teldetia запускался с машиной", "To start Teldetia with the car",
                        "Ca Teldetia să pornească odată cu mașina", "Щоб Teldetia запускався з машиною"),
                L.t("В настройках магнитолы найдите список приложений с автозапуском "
                                + "(Disable Autostart) и разрешите Teldetia Car.",
                        "In the car settings find the list of apps with autostart (Disable "
                                + "Autostart) and allow Teldetia Car.",
                        "În setările mașinii găsiți lista aplicațiilor cu pornire automată "
                                + "(Disable Autostart) și permiteți Teldetia Car.",
                        "У налаштуваннях магнітоли знайдіть список застосунків з автозапуском "
                                + "(Disable Autostart) і дозвольте Teldetia Car."));
    }

    /**
     * A help step is a heading followed by its text in a larger font than a section hint.
     */
    private void step(LinearLayout c, String title, String text) {
        section(c, title, null);
        c.addView(UiKit.text(this, text, 2.3f, UiKit.TEXT),
                UiKit.margins(new LinearLayout.LayoutParams(-1, -2), 0, 1, 0, 0));
    }

    // === Check of the head unit ===

    private String checkText;

    /**
     * checkText stays null until the background collection below finishes, so the save button does
     * nothing before then.
     */
    private void fillCheck() {
        final LinearLayout c = panelFrame(L.t("Проверка магнитолы", "Check the car",
                "Verificarea mașinii", "Перевірка магнітоли"), true);
        TextView hint = UiKit.text(this, L.t(
                "Что умеет эта магнитола. Номер машины и VIN не читаются.",
                "What this head unit can do. The car's plate and VIN are not read.",
                "Ce poate această unitate. Numărul și VIN-ul mașinii nu sunt citite.",
                "Що вміє ця магнітола. Номер машини та VIN не читаються."), 2.1f, UiKit.DIM);
        c.addView(hint, UiKit.wrap());

        // Saves the report to the connected phone (Download folder).
        LinearLayout row = new LinearLayout(this);
        row.addView(UiKit.button(this, L.t("Сохранить на телефон", "Save to the phone",
                        "Salvează pe telefon", "Зберегти на телефон"), true,
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // The report is copied into a local before starting the thread, so a later
                        // collection cannot change what is saved.
                        final String t = checkText;
                        if (t != null) new Thread(new Runnable() {
                            @Override public void run() {
                                // Saving runs off the UI thread. A non-null result means the phone
                                // got the file, and the toast then names a fixed file name in its
                                // Download folder.
                                String where = hub.saveReportToPhone(t);
                                hub.toast(where != null
                                        ? L.f("Сохранено на телефоне: Download/%s",
                                        "Saved on the phone: Download/%s",
                                        "Salvat pe telefon: Download/%s",
                                        "Збережено на телефоні: Download/%s",
                                        "Teldetia-Car-check.txt")
                                        : L.t("Телефон не подключён: сохранено только на магнитоле.",
                                        "No phone connected: saved on the car only.",
                                        "Niciun telefon conectat: salvat doar pe mașină.",
                                        "Телефон не під'єднано: збережено лише на магнітолі."));
                            }
                        }).start();
                    }
                }), UiKit.margins(UiKit.wrap(), 0, 0, 1.5f, 0));
        c.addView(row, UiKit.margins(new LinearLayout.LayoutParams(-1, -2), 0, 1.5f, 0, 1.5f));

        final TextView out = UiKit.text(this, L.t(
                "Проверяю…", "Checking…", "Verific…", "Перевіряю…"), 1.8f, UiKit.TEXT);
        out.setTypeface(Typeface.MONOSPACE);
        out.setTextIsSelectable(true);
        c.addView(out, new LinearLayout.LayoutParams(-1, -2));

        // Collection runs on a thread named "teldetia-check", so the panel opens at once with
        // "Checking…".
        new Thread(new Runnable() {
            @Override public void run() {
                final String text = Diagnostics.collect(
                        getApplicationContext(), hub);
                checkText = text;
                // A copy of the report in the app's external files folder.
                try {
                    // getExternalFilesDir can return null when that storage is not available, and
                    // the local copy is then skipped; any write error is only logged.
                    File dir = getExternalFilesDir(null);
                    if (dir != null) {
                        try (FileOutputStream os = new FileOutputStream(
                                new File(dir, "Teldetia-Car-check.txt"))) {
                            os.write(text.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                } catch (Exception e) { Log.w("Check file: " + e); }
                // The text view may be touched only on the UI thread, so the result is posted
                // there.
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // The screen shows the report without the journal part.
                        int cut = text.indexOf("\n[Journal]");
                        // The on-screen text stops before the journal part. cut > 0 also means a
                        // report that begins with that marker is shown whole.
                        out.setText(cut > 0 ? text.substring(0, cut) : text);
                    }
                });
            }
        }, "teldetia-check").start();
    }

    // === Language on the first start ===

    private void fillLanguage() {
        // No close button: a language must be chosen.
        panelHolder.removeAllViews();
        // A centered column with the app name, a line naming the four languages and one button for
        // each.
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.addView(UiKit.title(this, "Teldetia Car"), UiKit.wrap());
        col.addView(UiKit.text(this, "Язык · Language · Limba · Мова",
                        2.6f, UiKit.DIM),
                UiKit.margins(UiKit.wrap(), 0, 1, 0, 3));
        // Four language codes; the one matching the system language is drawn highlighted.
        for (int code : new int[]{ L.RU, L.EN, L.RO, L.UK }) {
            col.addView(UiKit.button(this, L.name(code), code == L.fromSystem(),
                    new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            prefs.setLanguage(code);
                            // panel is reset before build(), so build() does not reopen the
                            // language panel, and the rebuild draws every text in the chosen
                            // language.
                            panel = P_NONE;
                            build();
                        }
                    }), UiKit.margins(new LinearLayout.LayoutParams(
                    (int) (50 * UiKit.u), -2), 0, 1, 0, 1));
        }
        panelHolder.addView(col, new FrameLayout.LayoutParams(-1, -1));
    }

    // === Phone address ===

    private void askAddress() {
        final EditText input = new EditText(this);
        // URI-style input suits an address typed by hand.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setText(prefs.manualPhone());
        input.setHint("192.168.43.1");
        // The text size is set in pixels from the same unit as the rest of the screen.
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, 3 * UiKit.u);
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(L.t("Адрес телефона в сети Wi‑Fi", "Phone address on Wi‑Fi",
                        "Adresa telefonului în Wi‑Fi", "Адреса телефона в мережі Wi‑Fi"))
                .setMessage(L.t("Пусто: искать самому. Адрес виден в телефоне: Настройки › "
                                + "О телефоне › Статус › IP-адрес.",
                        "Empty: search by itself. The phone shows it in Settings › About phone "
                                + "› Status › IP address.",
                        "Gol: caută singur. Telefonul o arată în Setări › Despre telefon › "
                                + "Stare › Adresă IP.",
                        "Порожньо: шукати самому. Адресу видно в телефоні: Налаштування › "
                                + "Про телефон › Стан › IP-адреса."))
                .setView(input)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // The address is saved exactly as typed; an empty string means the phone
                        // is searched for automatically.
                        prefs.setManualPhone(input.getText().toString());
                        // The hub is poked so it can use the new address, and the settings panel
                        // is rebuilt to show it.
                        hub.poke();
                        if (panel == P_SETTINGS) openPanel(P_SETTINGS);
                    }
                })
                .setNegativeButton(L.t("Отмена", "Cancel", "Anulează", "Скасувати"), null)
                .show();
    }

    // === Notifications ===

    private final Runnable hideToast = new Runnable() {
        // Hides the toast only if a toastView exists.
        @Override public void run() { if (toastView != null) toastView.setVisibility(View.GONE); }
    };

    private void toast(String text) {
        if (toastView == null) return;
        toastView.setText(text);
        toastView.setVisibility(View.VISIBLE);
        toastView.removeCallbacks(hideToast);
        // Removing the pending hide first restarts the timer: a second toast three seconds after
        // the first still stays for a full 5000 ms.
        toastView.postDelayed(hideToast, 5000);
    }

    // === Media keys of the head unit ===

    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        // Play, pause and play/pause all go to the phone as a single play/pause key; next and
        // previous are passed through as they are.
        switch (key) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                hub.phoneKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                hub.phoneKey(KeyEvent.KEYCODE_MEDIA_NEXT);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                hub.phoneKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                return true;
            case KeyEvent.KEYCODE_APP_SWITCH:
                hub.recentApps();
                return true;
            default:
                // Every other key gets the default handling.
                return super.onKeyDown(key, event);
        }
    }

    @Override public void onBackPressed() {
        // The language panel cannot be left without a choice.
        if (panel == P_LANGUAGE) return;
        // Back works in layers: it closes an open panel first, then hides the keyboard, and only
        // then goes further.
        if (panel != P_NONE) { closePanel(); return; }
        if (keyboardShown) { showKeyboard(false); return; }
        // While a phone or computer is shown, Back goes to it.
        if (hub.phoneShowing() || hub.computer() != null) { hub.back(); return; }
        super.onBackPressed();
    }

    private static void removeFromParent(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
    }
}
