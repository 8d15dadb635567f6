/*
 * Runs network speed tests from one Activity that builds its whole interface in code: ping and
 * jitter, timed download and upload through a TransferEngine, and a stepped video-quality ladder,
 * all against a selectable test server. Blocking network work runs on the `io` pool, and every
 * view change is posted back through the main-thread `ui` handler. The volatile `testing` and
 * `cancelled` flags, `activeTransfer` and `activeConnections` are shared between threads so that
 * `cancelTest` can stop any running step. No request is made until the current terms revision is
 * accepted. `open` registers the device first, `acquireTest` obtains a test token before
 * measuring, and `endTest` always releases it. Results are posted to the main server, which
 * returns the history shown on the history screen.
 */
package com.valrorio.speedtest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Shared-preferences file name; it stores `deviceToken`, `deviceId`, `language`,
     * `acceptedTermsRevision` and `acceptedTermsAt`.
     */
    private static final String PREFS = "dsvl_speedtest";
    /**
     * Full scale of the gauge arc only; a speed above it fills the whole 270-degree sweep while
     * the number in the centre still shows the real value.
     */
    private static final double GAUGE_MAX_MBPS = 1000.0d;
    /**
     * Upper clamp used by `SpeedSampler` and `GaugeView.setTargetSpeed`; at this value only their
     * lower bound of zero has any effect.
     */
    private static final double DISPLAY_MAX_MBPS = Double.MAX_VALUE;
    /**
     * Minimum wall time per video segment; faster segments are padded with a sleep so each stays
     * near this length.
     */
    private static final long VIDEO_MIN_SEGMENT_MS = 1050L;
    /**
     * Pause after a video quality level passes, before the next level starts.
     */
    private static final long VIDEO_PROFILE_PAUSE_MS = 420L;
    private static final String BASE_URL = "https://speed.example";
    /**
     * Compared with the stored `acceptedTermsRevision` in `onCreate`; any other value shows the
     * required terms dialog again before any request is made.
     */
    private static final String TERMS_REVISION = "2026-10-15-v1";
    private static final String VERSION_NAME = "1.3.3";
    private static final int VERSION_CODE = 31;

    /**
     * Read by `open` on worker threads, hence volatile; it stays empty until `ensureDevice`
     * obtains one from the server and persists it.
     */
    private volatile String deviceToken = "";
    private String deviceId;
    /**
     * Set by `acquireTest` and cleared by `endTest`; `open` sends it as `X-Test-Token` on every
     * measurement path.
     */
    private volatile String testToken = "";
    /**
     * Base URL for measurement paths only (download, upload, video, ping, test session); other API
     * calls always go to `BASE_URL`. `selectTestServer` replaces it.
     */
    private volatile String testBase = BASE_URL;
    private String selectedServerName = "DSVL Speedtest";
    private SharedPreferences prefs;
    private ValueAnimator phaseAnimator;
    /**
     * Smoothed speed last handed to the gauge by `setSpeed`; `transitionToUpload` also rewrites
     * it. It is touched only on the main thread.
     */
    private double displayedSpeed = 0.0d;

    private LinearLayout root;
    private LinearLayout historyBox;
    private TextView serverLine;
    private TextView clientLine;
    private TextView status;
    private GaugeView gaugeView;
    private TextView pingValue;
    private TextView jitterValue;
    private TextView downloadValue;
    private TextView uploadValue;
    private TextView videoValue;
    private TextView loadedLatencyLabel;
    private TextView videoQualityLabel;
    private TextView videoBitrateLabel;
    private TextView videoBufferLabel;
    private VideoProfileView videoProfileView;
    private Button startButton;
    private Button videoButton;
    private Button stopButton;
    private CheckBox shortTestOption;
    private boolean shortTest = false;
    private AlertDialog aboutDialog;
    private AlertDialog agreementDialog;
    /**
     * Last history array received from the server; `buildHistoryScreen` renders it, so the history
     * screen can open without a new request. It may be null before `loadInfo` succeeds.
     */
    private JSONArray lastHistory;

    /**
     * True from `beginTest` until `endTest`; the Start, Video, History, menu and server buttons
     * refuse to act while it is set.
     */
    private volatile boolean testing;
    /**
     * Set by `cancelTest` and cleared by `beginTest`; worker loops poll it, and `open` refuses new
     * connections while both it and `testing` are set.
     */
    private volatile boolean cancelled;
    /**
     * Engine of the direction being measured, published so `cancelTest` on the main thread can
     * stop it; null between transfers.
     */
    private volatile TransferEngine activeTransfer;
    /**
     * Concurrent set of open connections that `cancelTest` disconnects to unblock reads; `get`,
     * `post` and `downloadVideoSegment` remove their entry when done.
     */
    private final Set<HttpURLConnection> activeConnections = ConcurrentHashMap.newKeySet();
    /**
     * Five worker threads shared by info loading, registration, server listing, deletion, update
     * checks and the test runners; `onDestroy` interrupts them with `shutdownNow`.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(5);
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override protected void attachBaseContext(Context base) {
        // Wrapping the base context before resources are resolved makes `getString` and `tr` use
        // the language chosen in the picker.
        super.attachBaseContext(Localization.configure(base));
    }

    private String tr(String value) {
        return Localization.t(this, value);
    }

    /**
     * `names` holds "automatic" at index 0 followed by the six localized names, so
     * `Localization.CODES[i]` sits at row i + 1. Picking a row saves "auto" or the code and
     * recreates the Activity, which runs `attachBaseContext` again with the new language.
     */
    private void showLanguagePicker() {
        if (testing) {
            toast(tr("Перед переходом остановите тест"));
            return;
        }
        String[] names = new String[Localization.NAMES.length + 1];
        names[0] = tr("Автоматически");
        System.arraycopy(Localization.NAMES, 0, names, 1, Localization.NAMES.length);
        String selected = prefs.getString("language", "auto");
        int checked = 0;
        // `checked` stays 0 for "auto" or for a stored code that is not in the list; a match at
        // code index 2, for example, selects row 3.
        for (int index = 0; index < Localization.CODES.length; index++) {
            if (Localization.CODES[index].equals(selected)) checked = index + 1;
        }
        String region = Localization.region();
        // The region code is turned into a country name in the current UI language; an empty
        // region shows the "not set" text instead.
        String regionName = region.isEmpty() ? tr("Не указан") :
            new Locale("", region).getDisplayCountry(new Locale(Localization.language(this)));
        new AlertDialog.Builder(this)
            .setTitle(tr("Язык и регион") + " · " + regionName)
            .setSingleChoiceItems(names, checked, (dialog, which) -> {
                prefs.edit().putString("language", which == 0 ? "auto" : Localization.CODES[which - 1]).apply();
                dialog.dismiss();
                // Recreating rebuilds every view in the new language; screen state such as shown
                // results is not carried over.
                recreate();
            })
            .setNegativeButton(tr("Отмена"), null)
            .show();
    }

    /**
     * Loads the stored identity, builds the window and views, then gates all network work behind
     * the terms check. Views must exist before `startClient`, because `loadInfo` posts text into
     * `serverLine` and `clientLine`.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        deviceToken = prefs.getString("deviceToken", "");
        deviceId = prefs.getString("deviceId", "");
        // A first launch stores a random 32-character hex id with the dashes removed;
        // `ensureDevice` may later overwrite it with the id the server returns.
        if (deviceId.isEmpty()) { deviceId = UUID.randomUUID().toString().replace("-", ""); prefs.edit().putString("deviceId", deviceId).apply(); }
        configureWindow();
        buildUi();
        // Without a stored acceptance of this exact revision, the required terms dialog decides
        // what happens next: Accept calls `startClient`, and Decline or an unreadable terms file
        // finishes the Activity.
        if (!TERMS_REVISION.equals(prefs.getString("acceptedTermsRevision", ""))) {
            showTerms(true);
        } else startClient();
    }

    /**
     * Three independent background requests are sent: install registration, server and history
     * info, and a silent update check.
     */
    private void startClient() { registerInstall(); loadInfo(); checkUpdates(false); }

    /**
     * Dialogs are dismissed so they do not outlive the window. `cancelTest` stops transfers and
     * disconnects sockets. Pending main-thread posts are dropped so queued view updates do not
     * run, and `shutdownNow` interrupts the worker threads.
     */
    @Override protected void onDestroy() {
        if (aboutDialog != null) aboutDialog.dismiss();
        if (agreementDialog != null) agreementDialog.dismiss();
        cancelTest();
        if (phaseAnimator != null) phaseAnimator.cancel();
        ui.removeCallbacksAndMessages(null);
        io.shutdownNow();
        super.onDestroy();
    }

    /**
     * Light system bars that match the page background get dark icons. From API 30 the content is
     * drawn behind the bars, and the insets listener in `buildUi` pads `root` so it stays visible.
     */
    private void configureWindow() {
        Window window = getWindow();
        window.setStatusBarColor(color("#F5F8FC"));
        window.setNavigationBarColor(color("#F5F8FC"));
        int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        window.getDecorView().setSystemUiVisibility(flags);
        if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false);
    }

    private void buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(18), dp(16), dp(22));
        root.setBackgroundColor(color("#F5F8FC"));
        scroll.addView(root, new FrameLayout.LayoutParams(-1, -2));
        setContentView(scroll);
        // Padding is recomputed on every insets change from the base values plus the bar sizes;
        // for example, a 24 dp status bar gives a top padding of 18 + 24 = 42 dp.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int top = dp(18), bottom = dp(22), sides = dp(16);
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                top += insets.getInsets(WindowInsets.Type.statusBars() | WindowInsets.Type.displayCutout()).top;
                // The bottom inset also includes the on-screen keyboard, so content can scroll
                // above it.
                bottom += insets.getInsets(WindowInsets.Type.navigationBars() | WindowInsets.Type.ime()).bottom;
                sides += bars.left;
                int right = dp(16) + bars.right;
                view.setPadding(sides, top, right, bottom);
            } else {
                top += insets.getSystemWindowInsetTop();
                bottom += insets.getSystemWindowInsetBottom();
                view.setPadding(sides, top, sides, bottom);
            }
            // Insets are returned unconsumed so other views can still see them.
            return insets;
        });
        buildMainScreen();
    }

    /**
     * Rebuilds the main screen from scratch and reassigns every view field, so earlier references
     * go stale. Clearing `historyBox` makes background history callbacks skip rendering. Measured
     * values are not restored and show dashes again; only `shortTest` carries over.
     */
    private void buildMainScreen() {
        root.removeAllViews();
        historyBox = null;
        LinearLayout top = row();
        top.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout logoCard = col();
        logoCard.setPadding(dp(8), dp(5), dp(8), dp(5));
        logoCard.setBackground(round("#071521", "#071521", 14));
        logoCard.addView(new LogoView(this), new LinearLayout.LayoutParams(dp(165), dp(56)));
        top.addView(logoCard);
        View topSpacer = new View(this);
        top.addView(topSpacer, new LinearLayout.LayoutParams(0, 1, 1));
        TextView menu = text("☰", 26, "#233D59", false);
        menu.setGravity(Gravity.CENTER);
        menu.setContentDescription(tr("Меню приложения"));
        menu.setOnClickListener(v -> showAppMenu());
        top.addView(menu, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout.LayoutParams topLp = matchWrap(); topLp.bottomMargin = dp(18); root.addView(top, topLp);

        LinearLayout server = card();
        server.setOrientation(LinearLayout.HORIZONTAL);
        server.setGravity(Gravity.CENTER_VERTICAL);
        TextView serverMark = text("SRV", 13, "#00B5D8", true);
        serverMark.setGravity(Gravity.CENTER);
        server.addView(serverMark, new LinearLayout.LayoutParams(dp(42), -2));
        LinearLayout serverText = col();
        serverText.addView(text(tr("СЕРВЕР"), 12, "#65778E", false));
        serverLine = text("DSVL Speedtest", 16, "#10243E", true);
        serverText.addView(serverLine);
        server.addView(serverText, new LinearLayout.LayoutParams(0, -2, 1));
        TextView chevron = text(">", 26, "#10243E", false);
        chevron.setGravity(Gravity.CENTER);
        server.addView(chevron, new LinearLayout.LayoutParams(dp(28), -2));
        server.setOnClickListener(v -> selectTestServer());
        root.addView(server, matchWrap());

        clientLine = text(tr("Определяем сеть…"), 12, "#233D59", false); root.addView(clientLine, matchWrapTop(10));

        LinearLayout center = col();
        center.setGravity(Gravity.CENTER);
        root.addView(center, matchWrapTop(16));
        status = text("", 13, "#65778E", false);
        status.setGravity(Gravity.CENTER);
        gaugeView = new GaugeView(this);
        // `status` must already exist here because `setPhaseReady` writes into it; `gaugeView` is
        // created first so its mode can be set.
        setPhaseReady();
        // The gauge side is the screen width in dp minus 40, capped at 280; a 360 dp screen gives
        // 280, and a 300 dp screen gives 260.
        int gauge = Math.min(280, (int) (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density) - 40);
        center.addView(gaugeView, new LinearLayout.LayoutParams(dp(gauge), dp(gauge)));
        center.addView(status, matchWrap());

        LinearLayout metrics = col();
        // `metric` returns the value text of each new card, so these fields point at the cards
        // just built.
        LinearLayout firstRow = row(); downloadValue = metric(firstRow, tr("↓ Загрузка")); uploadValue = metric(firstRow, tr("↑ Отдача"));
        downloadValue.setTextColor(color("#009AB8")); uploadValue.setTextColor(color("#E84960")); metrics.addView(firstRow, matchWrap());
        LinearLayout secondRow = row(); pingValue = metric(secondRow, tr("Задержка HTTP")); jitterValue = metric(secondRow, tr("Джиттер"));
        metrics.addView(secondRow, matchWrapTop(10));
        loadedLatencyLabel = text(tr("Задержка под нагрузкой: —"), 11, "#65778E", false);
        metrics.addView(loadedLatencyLabel, matchWrapTop(10));
        root.addView(metrics, matchWrapTop(12));

        startButton = button(tr("Начать тест"), "#00B5D8", "#ffffff");
        startButton.setBackground(buttonStates("#00B5D8", "#009AB8", "#B8DCE5", 28));
        // The `testing` check guards against a second tap starting a parallel run before the
        // button is disabled.
        startButton.setOnClickListener(v -> { if (!testing) runTest(); });
        LinearLayout.LayoutParams start = new LinearLayout.LayoutParams(-1, dp(54)); start.gravity = Gravity.CENTER_HORIZONTAL; start.topMargin = dp(14);
        root.addView(startButton, start);

        shortTestOption = new CheckBox(this); shortTestOption.setText(R.string.short_test);
        shortTestOption.setButtonTintList(ColorStateList.valueOf(color("#009AB8")));
        shortTestOption.setTextColor(Color.parseColor("#65778E")); shortTestOption.setChecked(shortTest);
        // `transfer` reads the field when each direction starts; `beginTest` disables the box so
        // the mode cannot change mid-test.
        shortTestOption.setOnCheckedChangeListener((v, checked) -> shortTest = checked);
        root.addView(shortTestOption, matchWrapTop(8));

        videoButton = button(tr("Видеотест"), "#00B5D8", "#10243E");
        videoButton.setBackground(round("#FFFFFF", "#DCE5EF", 28));
        videoButton.setOnClickListener(v -> { if (!testing) runVideoOnly(); });
        LinearLayout.LayoutParams video = new LinearLayout.LayoutParams(-1, dp(50)); video.gravity = Gravity.CENTER_HORIZONTAL; video.topMargin = dp(10);
        root.addView(videoButton, video);

        stopButton = button(tr("Остановить"), "#ff6a3d", "#ffffff"); stopButton.setVisibility(View.GONE);
        stopButton.setOnClickListener(v -> cancelTest());
        root.addView(stopButton, matchWrapTop(8));

        TextView help = text(tr("Полный тест: 12 секунд на направление, до 16 ГиБ. Видеотест оценивает пропускную способность."), 12, "#65778E", false);
        root.addView(help, matchWrapTop(8));
        LinearLayout videoCard = card(); videoCard.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout videoTop = row(); videoTop.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout videoLabels = col();
        videoLabels.addView(text(tr("КАЧЕСТВО ВИДЕО"), 11, "#00B5D8", true));
        videoQualityLabel = text("--", 28, "#10243E", true); videoQualityLabel.setPadding(0, dp(6), 0, 0);
        videoLabels.addView(videoQualityLabel);
        videoTop.addView(videoLabels, new LinearLayout.LayoutParams(0, -2, 1));
        videoBitrateLabel = text(tr("-- Mbps"), 17, "#233D59", true); videoBitrateLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        videoTop.addView(videoBitrateLabel, new LinearLayout.LayoutParams(dp(118), -2));
        videoCard.addView(videoTop, matchWrap());
        videoProfileView = new VideoProfileView(this);
        videoCard.addView(videoProfileView, new LinearLayout.LayoutParams(-1, dp(72)));
        videoBufferLabel = text(tr("Buffer: --    Score: --"), 12, "#65778E", false); videoBufferLabel.setGravity(Gravity.CENTER);
        videoCard.addView(videoBufferLabel, matchWrapTop(6));
        root.addView(videoCard, matchWrapTop(12));
        videoValue = text("", 1, "#65778E", false);

        // Opening history is blocked during a test because it replaces the views that the running
        // test updates.
        Button history = smallButton(tr("История измерений")); history.setOnClickListener(v -> { if (!testing) buildHistoryScreen(); });
        root.addView(history, matchWrapTop(16));

        TextView version = text(tr("Версия ") + VERSION_NAME + " (" + VERSION_CODE + ")", 12, "#65778E", false);
        version.setGravity(Gravity.CENTER);
        root.addView(version, matchWrapTop(18));
    }

    /**
     * Swaps the main screen for the history layout. A non-null `historyBox` is the signal that
     * later history responses should render here. The cached `lastHistory` is shown at once and
     * may be null, which renders the empty card.
     */
    private void buildHistoryScreen() {
        root.removeAllViews();
        historyBox = null;
        LinearLayout header = row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView menu = text("☰", 28, "#233D59", false);
        menu.setGravity(Gravity.CENTER);
        menu.setOnClickListener(v -> showAppMenu());
        header.addView(menu, new LinearLayout.LayoutParams(dp(48), dp(44)));
        TextView title = text(tr("История измерений"), 20, "#10243E", true);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(44), 1));
        TextView close = text("X", 18, "#233D59", true);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> buildMainScreen());
        header.addView(close, new LinearLayout.LayoutParams(dp(48), dp(44)));
        root.addView(header, matchWrap());

        ScrollView scroll = new ScrollView(this);
        historyBox = col();
        scroll.addView(historyBox, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, matchWrapTop(8));
        renderHistory(lastHistory);
    }

    /**
     * Refused while a test runs. The one-slot array lets each item's lambda reach the dialog that
     * is created after the items; each item dismisses it before acting.
     */
    private void showAppMenu() {
        if (testing) {
            toast(tr("Перед переходом остановите тест"));
            return;
        }
        LinearLayout content = card();
        content.setPadding(dp(18), dp(18), dp(18), dp(18));
        content.addView(text("DSVL Speedtest", 20, "#10243E", true), matchWrap());
        AlertDialog[] dialogHolder = new AlertDialog[1];
        content.addView(menuItem(tr("Тест скорости"), () -> {
            dialogHolder[0].dismiss();
            if (!testing) buildMainScreen();
        }), matchWrapTop(18));
        content.addView(menuItem(tr("История измерений"), () -> {
            dialogHolder[0].dismiss();
            buildHistoryScreen();
        }), matchWrapTop(6));
        content.addView(menuItem(tr("Выбрать сервер"), () -> {
            dialogHolder[0].dismiss();
            selectTestServer();
        }), matchWrapTop(6));
        // Deletion opens its own confirmation dialog, so nothing is sent from here directly.
        content.addView(menuItem(tr("Удалить мои данные"), () -> {
            dialogHolder[0].dismiss();
            deleteMyHistory();
        }), matchWrapTop(6));
        content.addView(menuItem(tr("Язык и регион"), () -> {
            dialogHolder[0].dismiss();
            showLanguagePicker();
        }), matchWrapTop(6));
        content.addView(menuItem(tr("О приложении"), () -> {
            dialogHolder[0].dismiss();
            showAbout();
        }), matchWrapTop(6));
        content.addView(menuItem(tr("Конфиденциальность и методика"), () -> openExternal(BASE_URL + "/privacy.html?lang=" + Localization.language(this))), matchWrapTop(6));
        content.addView(menuItem(tr("Поддержка: info@en-com.net"), () -> {
            try { startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:help@support.example"))); }
            catch (ActivityNotFoundException ignored) { toast(tr("Напишите на info@en-com.net")); }
        }), matchWrapTop(6));
        content.addView(menuItem(tr("Обновления приложения"), () -> {
            dialogHolder[0].dismiss();
            checkUpdates(true);
        }), matchWrapTop(6));
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        // Must be assigned before `show`, otherwise the first item tap would dereference an empty
        // slot.
        dialogHolder[0] = dialog;
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        dialog.setView(scroll);
        // The rounded background is applied once the dialog window is shown, replacing the default
        // dialog frame.
        dialog.setOnShowListener(shown -> {
            Window window = dialog.getWindow();
            if (window != null) window.setBackgroundDrawable(round("#F5F8FC", "#E2E9F1", 8));
        });
        dialog.show();
    }

    /**
     * When no app can handle the link, a toast shows the link text instead of crashing.
     */
    private void openExternal(String url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (ActivityNotFoundException ignored) { toast(tr("Нет приложения для открытия ссылки: ") + url); }
    }

    /**
     * Stored in `aboutDialog` so `onDestroy` can dismiss it. The region line uses the same lookup
     * as the language picker.
     */
    private void showAbout() {
        LinearLayout body = card();
        LogoView logo = new LogoView(this);
        logo.setBackground(round("#071521", "#071521", 12));
        logo.setContentDescription("DSVL Network");
        body.addView(logo, new LinearLayout.LayoutParams(dp(180), dp(64)));
        body.addView(text("DSVL Speedtest Network", 22, "#10243E", true), matchWrapTop(12));
        body.addView(text(getString(R.string.about_version, VERSION_NAME, VERSION_CODE), 14, "#65778E", false), matchWrapTop(8));
        body.addView(text(tr("Измерение скорости загрузки и отдачи, задержки и качества соединения. История измерений и оценка соединения для видео."), 16, "#233D59", false), matchWrapTop(16));
        body.addView(text(tr("Разработчик: studio.example\nИздатель: ТОВ «Пример»\nВладелец: Иван Петренко\nУкраина"), 15, "#233D59", false), matchWrapTop(16));
        body.addView(menuItem(tr("Пользовательское соглашение · 15.10.2026"), () -> showTerms(false)), matchWrapTop(16));
        body.addView(menuItem(tr("Конфиденциальность и методика"), () -> openExternal(BASE_URL + "/privacy.html?lang=" + Localization.language(this))), matchWrapTop(6));
        body.addView(menuItem(tr("Сайт: test.dsvl.net"), () -> openExternal(BASE_URL)), matchWrapTop(6));
        body.addView(menuItem(tr("Поддержка: info@en-com.net"), () -> {
            try { startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:help@support.example"))); }
            catch (ActivityNotFoundException ignored) { toast(tr("Напишите на info@en-com.net")); }
        }), matchWrapTop(6));
        body.addView(text(tr("Бесплатно, без рекламы. Тесты расходуют интернет-трафик: стандартный — до 16 ГиБ, короткий — до 256 МиБ. Стоимость зависит от вашего тарифа."), 14, "#65778E", false), matchWrapTop(16));
        String region = Localization.region();
        String regionName = region.isEmpty() ? tr("Не указан") :
            new Locale("", region).getDisplayCountry(new Locale(Localization.language(this)));
        body.addView(menuItem(tr("Язык и регион"), this::showLanguagePicker), matchWrapTop(6));
        body.addView(text(tr("Регион устройства") + ": " + regionName + "\n" +
            tr("Регион определяется по настройкам, а не по местоположению."), 14, "#65778E", false), matchWrapTop(12));
        ScrollView scroll = new ScrollView(this); scroll.addView(body);
        aboutDialog = new AlertDialog.Builder(this).setView(scroll).setPositiveButton(tr("Закрыть"), null).show();
    }

    /**
     * Reads the whole `agreements/<language>.txt` asset as UTF-8. If it cannot be read while
     * acceptance is required, a non-cancelable error dialog finishes the Activity. When required,
     * Accept stores the revision and time and then starts the client, and Decline finishes.
     * Otherwise the dialog only has Close.
     */
    private void showTerms(boolean required) {
        String terms;
        try (InputStream input = getAssets().open("agreements/" + Localization.language(this) + ".txt")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096]; int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            terms = new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException error) {
            new AlertDialog.Builder(this).setTitle(tr("Не удалось открыть соглашение")).setMessage(tr("Переустановите приложение или обратитесь на info@en-com.net."))
                .setCancelable(!required).setPositiveButton(tr("Закрыть"), (dialog, which) -> { if (required) finish(); }).show();
            return;
        }

        LinearLayout content = col();
        content.setPadding(dp(20), dp(12), dp(20), dp(12));
        content.addView(menuItem(tr("Язык и регион"), this::showLanguagePicker), matchWrapTop(6));
        TextView body = text(terms, 16, "#233D59", false);
        body.setTextIsSelectable(true); body.setLineSpacing(dp(4), 1);
        content.addView(body, matchWrap());
        content.addView(menuItem(tr("Политика конфиденциальности"), () -> openExternal(BASE_URL + "/privacy.html?lang=" + Localization.language(this))), matchWrapTop(16));
        ScrollView scroll = new ScrollView(this); scroll.addView(content);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(tr("Пользовательское соглашение"))
            .setView(scroll)
            .setCancelable(!required);
        if (required) {
            builder.setPositiveButton(tr("Принимаю"), (dialog, which) -> {
                prefs.edit()
                    .putString("acceptedTermsRevision", TERMS_REVISION)
                    .putLong("acceptedTermsAt", System.currentTimeMillis())
                    .apply();
                startClient();
            });
            builder.setNegativeButton(tr("Не принимаю"), (dialog, which) -> finish());
        } else builder.setPositiveButton(tr("Закрыть"), null);
        // Kept so `onDestroy` can dismiss it.
        agreementDialog = builder.show();
    }

    /**
     * Builds one card with a caption and a large value and returns the value view. Download and
     * upload cards are taller, decided by whether the label contains those translated words. Only
     * a card that is not first in its row gets a left margin.
     */
    private TextView metric(LinearLayout parent, String label) {
        LinearLayout item = card(); item.setGravity(Gravity.START);
        item.setMinimumHeight(dp(label.contains(tr("Загрузка")) || label.contains(tr("Отдача")) ? 104 : 78));
        TextView caption = text(label, 13, "#65778E", false); caption.setGravity(Gravity.START); item.addView(caption, matchWrap());
        TextView number = text("—", 25, "#10243E", true); number.setGravity(Gravity.START);
        number.setPadding(0, dp(8), 0, 0); item.addView(number, matchWrap());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1); if (parent.getChildCount() > 0) lp.leftMargin = dp(10);
        parent.addView(item, lp); return number;
    }

    /**
     * Fire-and-forget registration with every error swallowed; because it goes through `post` and
     * `open`, the first call may also trigger `ensureDevice`.
     */
    private void registerInstall() { io.execute(() -> { try { JSONObject body = new JSONObject(); body.put("deviceId", deviceId); body.put("platform", "android"); body.put("app", "DSVL Android"); body.put("version", VERSION_NAME); post("/api/client-install", body); } catch (Exception ignored) {} }); }

    private void loadInfo() {
        // Fetches server info on a worker, then updates the labels and cached history on the main
        // thread. History is rendered at once only if the history screen is open. Any failure,
        // including a malformed body, shows the offline text.
        io.execute(() -> { try { JSONObject info = get("/api/info?platform=android"); JSONObject server = info.optJSONObject("server"); JSONArray history = info.optJSONArray("history"); ui.post(() -> { if (server != null) serverLine.setText(server.optString("name", "DSVL Speedtest")); clientLine.setText(getString(R.string.client_network, info.optString("ip", ""), tr(info.optString("owner", "")))); lastHistory = history; if (historyBox != null) renderHistory(history); }); } catch (Exception error) { ui.post(() -> clientLine.setText(R.string.server_offline)); } });
    }

    private void checkUpdates(boolean manual) {
        // A new `UpdateChannel` is created per check and shares the worker pool and main handler;
        // `manual` is true only from the menu.
        new UpdateChannel(this, io, ui).checkUpdates(manual);
    }

    /**
     * Sets `cancelled` before anything else so worker loops see it. Cancelling the animator ends
     * the wait in `transitionToUpload`, stopping the engine ends a transfer, and disconnecting
     * tracked connections makes blocked reads fail. `testing` is left set; the worker's `endTest`
     * clears it.
     */
    private void cancelTest() {
        cancelled = true;
        if (phaseAnimator != null) phaseAnimator.cancel();
        TransferEngine transfer = activeTransfer;
        if (transfer != null) transfer.cancel();
        for (HttpURLConnection connection : activeConnections) connection.disconnect();
    }

    /**
     * Runs on the main thread before the worker starts, so `cancelled` is reset before any step
     * can poll it.
     */
    private void beginTest() { cancelled = false; testing = true; shortTestOption.setEnabled(false); stopButton.setVisibility(View.VISIBLE); }
    /**
     * Called from each runner's `finally` on the worker thread. It clears the token before
     * releasing it, so a second call sends nothing. The DELETE uses 3-second timeouts and ignores
     * every error. Only then is `testing` cleared and the controls restored on the main thread.
     */
    private void endTest() {
        String token = testToken;
        testToken = "";
        if (!token.isEmpty()) {
            try {
                // Opened directly instead of through `open`, which would throw while `testing` and
                // `cancelled` are both set and would add this connection to `activeConnections`.
                HttpURLConnection connection = (HttpURLConnection) new URL(testBase + "/api/test-session").openConnection();
                try {
                    connection.setRequestMethod("DELETE");
                    connection.setConnectTimeout(3000); connection.setReadTimeout(3000);
                    connection.setRequestProperty("X-Test-Token", token);
                    connection.getInputStream().close();
                } finally { connection.disconnect(); }
            } catch (Exception ignored) {}
        }
        testing = false;
        // `isDestroyed` guards against touching views after the Activity is gone.
        ui.post(() -> { if (!isDestroyed()) { stopButton.setVisibility(View.GONE); shortTestOption.setEnabled(true); startButton.setEnabled(true); videoButton.setEnabled(true); } });
    }
    /**
     * `open` routes this path to `testBase` and sends an empty `X-Test-Token`, since no token
     * exists yet; a response without `token` throws and ends the run.
     */
    private void acquireTest() throws Exception { testToken = post("/api/test-session", new JSONObject()).getString("token"); }
    /**
     * Loads the server list on a worker and builds parallel name and URL arrays with the main
     * server at index 0. Choosing a row switches `testBase` and the name saved with results. Any
     * network or JSON error only shows a toast.
     */
    private void selectTestServer() {
        if (testing) { toast(tr("Stop the test first")); return; }
        io.execute(() -> { try { JSONArray servers = get("/api/servers").getJSONArray("servers"); String[] names = new String[servers.length() + 1]; String[] urls = new String[names.length]; names[0] = "DSVL Speedtest"; urls[0] = BASE_URL; for (int index = 0; index < servers.length(); index++) { names[index + 1] = servers.getJSONObject(index).getString("name"); urls[index + 1] = servers.getJSONObject(index).getString("url"); } ui.post(() -> { if (!isDestroyed()) new AlertDialog.Builder(this).setTitle(tr("Test server")).setItems(names, (dialog, which) -> { testBase = urls[which]; selectedServerName = names[which]; serverLine.setText(names[which]); }).show(); }); } catch (Exception error) { ui.post(() -> toast(tr("Server list unavailable"))); } });
    }

    /**
     * Asks for confirmation, then posts the delete request on a worker. On success the cached
     * history becomes an empty array and the open history screen, if any, shows the empty card.
     */
    private void deleteMyHistory() {
        new AlertDialog.Builder(this)
            .setTitle(tr("Удалить мои данные?"))
            .setMessage(tr("Удалить результаты и запись этой установки с сервера. При следующем использовании теста новые данные будут сохранены снова."))
            .setPositiveButton(tr("Удалить"), (dialog, which) -> io.execute(() -> {
                try {
                    post("/api/privacy/delete", new JSONObject());
                    ui.post(() -> { lastHistory = new JSONArray(); if (historyBox != null) renderHistory(lastHistory); toast(tr("Данные удалены")); });
                } catch (Exception error) { ui.post(() -> toast(tr("Deletion failed"))); }
            }))
            .setNegativeButton(tr("Cancel"), null)
            .show();
    }

    /**
     * Resets the display on the main thread, then runs on one worker: test token, ping, download,
     * gauge wind-down, upload, and posting results. Each value is posted to the UI as soon as it
     * is known. Any exception, including a stop, shows the error phase; `finally` always releases
     * the token.
     */
    private void runTest() {
        beginTest(); startButton.setEnabled(false); videoButton.setEnabled(false); setSpeed(0); setPhasePing(); pingValue.setText("--"); jitterValue.setText("--"); downloadValue.setText("--"); uploadValue.setText("--");
        io.execute(() -> {
            try {
                acquireTest();
                double[] ping = measurePing();
                // `ping[0]` is the mean round trip and `ping[1]` the jitter, both in milliseconds.
                ui.post(() -> { pingValue.setText(getString(R.string.latency_ms, fmt(ping[0]))); jitterValue.setText(getString(R.string.latency_ms, fmt(ping[1]))); setPhaseDownload(); });
                double download = downloadTest();
                ui.post(() -> downloadValue.setText(getString(R.string.speed_mbps, Math.round(download))));
                transitionToUpload();
                double upload = uploadTest();
                ui.post(() -> uploadValue.setText(getString(R.string.speed_mbps, Math.round(upload))));
                // The server name saved with the result is the one chosen in the picker, whichever
                // server actually answered.
                JSONObject result = new JSONObject(); result.put("ping", ping[0]); result.put("jitter", ping[1]); result.put("download", download); result.put("upload", upload); result.put("platform", "android"); result.put("server", selectedServerName);
                JSONObject response = post("/api/results", result); JSONArray history = response.optJSONArray("history");
                // The server's response carries the refreshed history, which replaces the cache.
                ui.post(() -> { setPhaseComplete(); setSpeed(0); lastHistory = history; if (historyBox != null) renderHistory(history); startButton.setEnabled(true); videoButton.setEnabled(true); });
            } catch (Exception error) {
                // `cancelled` tells a user stop apart from a failure, so a stop shows a plain
                // message instead of the exception text.
                ui.post(() -> { setPhaseError(); startButton.setEnabled(true); videoButton.setEnabled(true); toast(cancelled ? tr("Test stopped") : tr("Test failed: ") + error.getMessage()); });
            } finally { endTest(); }
        });
    }

    // Winds the gauge down to zero, then switches the status to the upload phase.
    private void transitionToUpload() throws Exception {
        // The latch lets the worker wait for an animation that must run on the main thread. It is
        // released at once when the Activity is gone or the test was stopped, and otherwise by
        // `onAnimationEnd`, which an animator also calls after `cancel`.
        CountDownLatch done = new CountDownLatch(1);
        ui.post(() -> {
            if (isDestroyed() || cancelled) { done.countDown(); return; }
            // The needle falls linearly in the eased fraction from its current value; from 400
            // Mbps, an animated value of 0.5 shows 200.
            double from = gaugeView.speed;
            phaseAnimator = ValueAnimator.ofFloat(0f, 1f);
            phaseAnimator.setDuration(750L);
            phaseAnimator.setInterpolator(new DecelerateInterpolator());
            phaseAnimator.addUpdateListener(animation -> {
                double value = from * (1.0d - (float) animation.getAnimatedValue());
                displayedSpeed = value;
                gaugeView.speed = value;
                gaugeView.targetSpeed = value;
                // Setting `speed` and `targetSpeed` equal and clearing the frame time keeps
                // `animateNeedle` from easing on its own, so the gauge follows this animator
                // exactly.
                gaugeView.lastFrameNanos = 0L;
                gaugeView.invalidate();
            });
            phaseAnimator.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    displayedSpeed = 0.0d;
                    gaugeView.speed = 0.0d;
                    // `setTargetSpeed(0)` also clears the frame time, so the next draw snaps
                    // cleanly to zero.
                    gaugeView.setTargetSpeed(0.0d);
                    phaseAnimator = null;
                    done.countDown();
                }
            });
            phaseAnimator.start();
        });
        // Polls every 100 ms so a stop or interrupt is noticed even if the animation never ends.
        while (!done.await(100, TimeUnit.MILLISECONDS)) {
            if (cancelled || Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException(tr("Остановлен"));
            }
        }
        // A short hold at zero before the upload phase; a stop during it is caught by the check
        // that follows.
        Thread.sleep(150L);
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException(tr("Остановлен"));
        }
        // The status switch is posted last so it follows the wind-down, and it is skipped after a
        // stop.
        ui.post(() -> {
            if (!isDestroyed() && !cancelled) {
                setPhaseUpload();
            }
        });
    }

    /**
     * Same flow as `runTest`, but only the video ladder runs. Ping, jitter, download and upload
     * are sent as zero with the video object attached. The final view uses the achieved level's
     * index as both current and last playable; a result below 480p maps to -1, which clears the
     * progress line.
     */
    private void runVideoOnly() {
        beginTest(); startButton.setEnabled(false); videoButton.setEnabled(false); setSpeed(0); setPhaseVideo(); videoValue.setText("--");
        updateVideoVisual("--", 0.0d, 0.0d, 0, -1, -1);
        io.execute(() -> {
            try { acquireTest(); JSONObject video = videoTest();
                JSONObject result = new JSONObject(); result.put("ping", 0); result.put("jitter", 0); result.put("download", 0); result.put("upload", 0); result.put("platform", "android"); result.put("video", video); result.put("server", selectedServerName);
                JSONObject response = post("/api/results", result); JSONArray history = response.optJSONArray("history");
                ui.post(() -> { videoValue.setText(getString(R.string.video_speed, video.optString("quality", "--"), Math.round(video.optDouble("stableBitrate")))); updateVideoVisual(video.optString("quality", "--"), video.optDouble("stableBitrate"), video.optDouble("bufferingMs"), video.optInt("score"), qualityIndex(video.optString("quality", "")), qualityIndex(video.optString("quality", ""))); setPhaseComplete(); setSpeed(0); lastHistory = history; if (historyBox != null) renderHistory(history); startButton.setEnabled(true); videoButton.setEnabled(true); });
            } catch (Exception error) { ui.post(() -> { setPhaseError(); startButton.setEnabled(true); videoButton.setEnabled(true); toast(cancelled ? tr("Test stopped") : tr("Video test failed")); }); } finally { endTest(); }
        });
    }

    private void setPhaseReady() {
        // "Ready" is passed untranslated because `setStatusLine` matches that raw key.
        setStatusLine("Ready", "#00B5D8", round("#F5F8FC", "#E2E9F1", 8));
        if (gaugeView != null) gaugeView.setMode(0);
    }

    /**
     * Each phase setter writes the status text and sets the gauge arc colour mode: 0 neutral, 1
     * download and video, 2 upload.
     */
    private void setPhasePing() {
        setStatusLine(tr("PING TEST"), "#00B5D8", round("#101923", "#27415a", 8));
        if (gaugeView != null) gaugeView.setMode(0);
    }

    private void setPhaseDownload() {
        setStatusLine(tr("DOWNLOAD TEST"), "#00B5D8", phaseGradient("#101923", "#143247", "#00B5D8"));
        if (gaugeView != null) gaugeView.setMode(1);
    }

    private void setPhaseUpload() {
        setStatusLine(tr("UPLOAD TEST"), "#ffffff", phaseGradient("#651313", "#d92137", "#ff6a3d"));
        if (gaugeView != null) gaugeView.setMode(2);
    }

    private void setPhaseVideo() {
        setStatusLine(tr("VIDEO TEST"), "#10243E", phaseGradient("#143247", "#00B5D8", "#8a7cff"));
        if (gaugeView != null) gaugeView.setMode(1);
    }

    private void setPhaseComplete() {
        setStatusLine("COMPLETE", "#ffffff", phaseGradient("#0b3b24", "#1aa957", "#00B5D8"));
        if (gaugeView != null) gaugeView.setMode(0);
    }

    private void setPhaseError() {
        setStatusLine(tr("Не удалось выполнить тест"), "#ffffff", phaseGradient("#4a1010", "#b61522", "#ff4d5d"));
        if (gaugeView != null) gaugeView.setMode(0);
    }

    /**
     * Maps phase keys to the status sentence. "Ready" and "COMPLETE" are matched raw, the other
     * keys after translation, so callers must pass them the same way; any other text, such as the
     * error message, is shown as given.
     */
    private void setStatusLine(String text, String foreground, GradientDrawable background) {
        String display = text.equals("Ready") ? tr("Готов к измерению") :
            text.equals(tr("PING TEST")) ? tr("Измеряем задержку") :
            text.equals(tr("DOWNLOAD TEST")) ? tr("Загрузка") :
            text.equals(tr("UPLOAD TEST")) ? tr("Отдача") :
            text.equals(tr("VIDEO TEST")) ? tr("Видеотест") :
            text.equals("COMPLETE") ? tr("Тест завершён") : text;
        status.setText(display);
        // Only the upload phase gets the red text; every other phase uses grey.
        status.setTextColor(color(text.equals(tr("UPLOAD TEST")) ? "#E84960" : "#65778E"));
        status.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Same as the full overload with a profile fill of 0, which puts the progress line on the
     * segment boundary.
     */
    private void updateVideoVisual(String quality, double bitrate, double bufferingMs, int score, int currentIndex, int lastPlayableIndex) {
        updateVideoVisual(quality, bitrate, bufferingMs, score, currentIndex, lastPlayableIndex, 0.0d);
    }

    /**
     * An empty or null quality shows "--". A bitrate of zero or less shows the unknown-speed text,
     * zero buffering shows the no-buffering text, and a score of zero shows "--". Each label is
     * null-checked so calls are harmless before the views exist.
     */
    private void updateVideoVisual(String quality, double bitrate, double bufferingMs, int score, int currentIndex, int lastPlayableIndex, double profileFill) {
        if (videoQualityLabel != null) videoQualityLabel.setText(quality == null || quality.isEmpty() ? "--" : quality);
        if (videoBitrateLabel != null) videoBitrateLabel.setText(bitrate > 0.0d ? getString(R.string.speed_mbps, Math.round(bitrate)) : getString(R.string.speed_unknown));
        if (videoBufferLabel != null) {
            String buffer = bufferingMs > 0.0d ? getString(R.string.latency_ms, String.valueOf(Math.round(bufferingMs))) : getString(R.string.buffer_none);
            String scoreText = score > 0 ? String.valueOf(score) : "--";
            videoBufferLabel.setText(getString(R.string.video_buffer_score, buffer, scoreText));
        }
        if (videoProfileView != null) videoProfileView.setProgress(currentIndex, lastPlayableIndex, profileFill);
    }

    /**
     * Position in the video ladder, or -1 for anything else, including the "Below 480p" text and
     * labels that carry a segment suffix.
     */
    private int qualityIndex(String quality) {
        String[] qualities = {"480p", "720p", "1080p", "1440p", "4K"};
        for (int index = 0; index < qualities.length; index++) if (qualities[index].equals(quality)) return index;
        return -1;
    }

    /**
     * Eight sequential GETs, each with a unique query so no cache can answer. The timing covers
     * the whole request, including setup and body parsing, with a 120 ms pause between requests.
     * Jitter is the mean absolute deviation from the average: four samples of 10 ms and four of 14
     * ms give an average of 12 and a jitter of 2.
     */
    private double[] measurePing() throws Exception {
        double[] values = new double[8];
        for (int index = 0; index < values.length; index++) {
            long start = System.nanoTime(); get("/api/ping?x=" + System.currentTimeMillis() + "-" + index);
            values[index] = (System.nanoTime() - start) / 1_000_000.0; Thread.sleep(120);
        }
        double average = avg(values); double jitter = 0; for (double value : values) jitter += Math.abs(value - average); return new double[]{average, jitter / values.length};
    }

    private double downloadTest() throws Exception { return transfer(false); }
    private double uploadTest() throws Exception { return transfer(true); }

    /**
     * The engine opens connections through `open`, and its report parser requires `ok` to be true
     * and returns the server's byte count. Publishing `activeTransfer` before checking `cancelled`
     * means a stop cannot slip in between unnoticed. A side thread measures loaded latency while
     * the transfer runs.
     */
    private double transfer(boolean upload) throws Exception {
        TransferEngine engine = new TransferEngine(this::open, body -> { JSONObject report = new JSONObject(body); if (!report.getBoolean("ok")) throw new IOException(tr("Upload rejected")); return report.getLong("bytes"); });
        activeTransfer = engine;
        if (cancelled) { engine.cancel(); throw new InterruptedIOException(tr("Остановлен")); }
        AtomicBoolean pingActive = new AtomicBoolean(true);
        // Keeps a running mean of ping times, one every 500 ms; it ends when the flag clears, on a
        // stop, or on any exception, including the interrupt from `finally`.
        Thread pinger = new Thread(() -> {
            double total = 0; int samples = 0;
            while (pingActive.get() && !cancelled) {
                try {
                    long start = System.nanoTime(); get("/api/ping");
                    total += (System.nanoTime() - start) / 1_000_000.0; samples += 1; double average = total / samples;
                    ui.post(() -> { if (!isDestroyed()) loadedLatencyLabel.setText(getString(R.string.loaded_latency, fmt(average))); });
                    Thread.sleep(500);
                } catch (Exception ignored) { break; }
            }
        });
        pinger.start();
        // The arguments are 5000 or 12000, 2 or 4, and 128 MiB or 8 GiB, chosen by `shortTest`;
        // two directions at 8 GiB give the 16 GiB in the help text. Live speed samples go through
        // `setSpeed` on the main thread. `finally` stops the pinger and unpublishes the engine
        // even on failure.
        try { return engine.run(upload, shortTest ? 5_000 : 12_000, shortTest ? 2 : 4, shortTest ? 128L * 1024L * 1024L : 8L * 1024L * 1024L * 1024L, speed -> ui.post(() -> { if (!isDestroyed()) setSpeed(speed); })); }
        finally { pingActive.set(false); pinger.interrupt(); activeTransfer = null; }
    }

    /**
     * Climbs the ladder 480p, 720p, 1080p, 1440p, 4K with targets of 3, 5, 8, 16 and 35 Mbps,
     * fetching three segments per level. A simulated playback buffer decides whether stalls
     * happened. The first level that fails stops the climb, and the result describes the last
     * level that passed.
     */
    private JSONObject videoTest() throws Exception {
        String[] qualities = {"480p", "720p", "1080p", "1440p", "4K"}; double[] targets = {3, 5, 8, 16, 35};
        // Returned unchanged when 480p already fails, so the server always receives every field.
        JSONObject best = new JSONObject(); best.put("quality", tr("Below 480p")); best.put("stableBitrate", 0); best.put("startupDelayMs", 0); best.put("bufferingMs", 0); best.put("segments", 0); best.put("score", 0);
        for (int step = 0; step < qualities.length; step++) {
            String quality = qualities[step]; double target = targets[step];
            final int selected = step;
            ui.post(() -> { setPhaseVideo(); videoValue.setText(quality); updateVideoVisual(quality, 0.0d, 0.0d, 0, selected, selected - 1); });
            // Playback starts with 2 seconds buffered; each segment holds 2 seconds of video at
            // the target rate.
            double bufferSeconds = 2.0d, bufferingMs = 0.0d, startupMs = 0.0d;
            double[] samples = new double[3];
            for (int index = 0; index < samples.length; index++) {
                VideoSample sample = downloadVideoSegment(quality, target, index, selected, selected - 1);
                samples[index] = sample.mbps; if (index == 0) startupMs = sample.startupDelayMs;
                // Each segment adds 2 s of video and costs its download time. From 2.0 s, a 2.6 s
                // download leaves 1.4 s; a following 3.7 s download gives -0.3 s, which records a
                // 300 ms stall and resets the buffer to zero.
                bufferSeconds += 2.0d - (sample.downloadMs / 1_000.0d);
                if (bufferSeconds < 0.0d) { bufferingMs += Math.abs(bufferSeconds) * 1_000.0d; bufferSeconds = 0.0d; }
                final int segmentNumber = index + 1;
                final double bufferMs = bufferingMs;
                // Running mean over the segments fetched so far at this level.
                double measured = avg(slice(samples, index + 1));
                ui.post(() -> {
                    setSpeed(measured);
                    videoValue.setText(getString(R.string.video_speed, quality, Math.round(measured)));
                    // Percentage of 1.5 times the target, minus one point per 80 ms of stall,
                    // clamped to 0..100; 10 Mbps against an 8 Mbps target with no stall scores 83.
                    int visualScore = (int) Math.max(0, Math.min(100, measured / (target * 1.5d) * 100 - bufferMs / 80));
                    updateVideoVisual(quality + "  " + segmentNumber + "/3", measured, bufferMs, visualScore, selected, selected - 1);
                });
                // A segment fetched in 400 ms is followed by a 650 ms sleep; segments slower than
                // the minimum are not padded.
                long remaining = VIDEO_MIN_SEGMENT_MS - Math.round(sample.downloadMs);
                if (remaining > 0L) Thread.sleep(remaining);
            }
            double bitrate = avg(samples);
            // A level passes only with at least 25% headroom, under 400 ms of stalls and under 2.5
            // s startup; at 1080p the mean must reach 10 Mbps.
            boolean playable = bitrate >= target * 1.25d && bufferingMs < 400.0d && startupMs < 2_500.0d;
            int score = (int) Math.max(0, Math.min(100, bitrate / (target * 1.5d) * 100 - bufferingMs / 80));
            if (!playable) break;
            best = new JSONObject(); best.put("quality", quality); best.put("stableBitrate", bitrate); best.put("startupDelayMs", startupMs); best.put("bufferingMs", bufferingMs); best.put("segments", 3); best.put("score", score);
            final double playableBuffer = bufferingMs;
            // Both indices equal mark this level as reached, filling the progress line up to its
            // stop.
            ui.post(() -> updateVideoVisual(quality, bitrate, playableBuffer, score, selected, selected));
            Thread.sleep(VIDEO_PROFILE_PAUSE_MS);
        }
        return best;
    }

    /**
     * Per-segment result: throughput in Mbps, total time in ms, and time until the first bytes in
     * ms.
     */
    private static class VideoSample { double mbps, downloadMs, startupDelayMs; }

    /**
     * Requests exactly two seconds of video at the target rate, so 8 Mbps asks for 2,000,000 bytes
     * and 35 Mbps for 8,750,000. Timing starts before the connection opens. The connection is
     * tracked through `open`, so a stop disconnects it, and the stream must deliver exactly the
     * requested byte count.
     */
    private VideoSample downloadVideoSegment(String quality, double targetMbps, int index, int currentIndex, int lastPlayableIndex) throws Exception {
        long bytes = (long) Math.ceil(targetMbps * 1_000_000.0d / 8.0d * 2.0d);
        long start = System.nanoTime(), startupAt = 0, lastTick = start; long received = 0, lastReported = 0;
        HttpURLConnection connection = open("/api/video-segment?quality=" + quality + "&bytes=" + bytes + "&segment=" + index + "&t=" + System.nanoTime(), "GET");
        try {
            // Any status other than 200 fails the whole video test.
            if (connection.getResponseCode() != 200) throw new IOException("Video HTTP " + connection.getResponseCode());
            try (InputStream input = new BufferedInputStream(connection.getInputStream())) {
                byte[] buffer = new byte[256 * 1024]; int read;
                while ((read = input.read(buffer)) > 0) {
                    // A stop is also noticed between reads, not only through the disconnect.
                    if (cancelled) throw new InterruptedIOException(tr("Test stopped"));
                    // The first read marks the startup time, which therefore includes connecting
                    // and waiting for the first bytes.
                    if (startupAt == 0) startupAt = System.nanoTime(); received += read; long now = System.nanoTime();
                    double partialMs = (now - lastTick) / 1_000_000.0d;
                    if (partialMs >= 280.0d) {
                        // Live rate uses only the bytes since the last report: 700,000 bytes in
                        // 280 ms is 20 Mbps. The 0.001 s floor keeps the division finite.
                        double mbps = Math.max(0, received - lastReported) * 8.0d / Math.max(partialMs / 1_000.0d, 0.001d) / 1_000_000.0d;
                        int score = (int) Math.max(0, Math.min(100, mbps / (targetMbps * 1.5d) * 100));
                        int segmentNumber = index + 1;
                        // The fraction of the segment received moves the profile line between
                        // stops.
                        postVideoLive(quality, segmentNumber, mbps, Math.min(1.0d, received / (double) bytes), score, currentIndex, lastPlayableIndex);
                        lastReported = received; lastTick = now;
                    }
                }
            }
        } finally { activeConnections.remove(connection); connection.disconnect(); }
        long end = System.nanoTime();
        // Both short and oversized bodies count as failures.
        if (received != bytes) throw new IOException(tr("Incomplete video segment"));
        double durationMs = (end - start) / 1_000_000.0d;
        // Whole-segment rate over the full time including setup: 2,000,000 bytes in 1.6 s is 10
        // Mbps.
        double mbps = received * 8.0d / Math.max(durationMs / 1_000.0d, 0.001d) / 1_000_000.0d;
        int score = (int) Math.max(0, Math.min(100, mbps / (targetMbps * 1.5d) * 100));
        int segmentNumber = index + 1;
        postVideoLive(quality, segmentNumber, mbps, 1.0d, score, currentIndex, lastPlayableIndex);
        VideoSample sample = new VideoSample(); sample.mbps = mbps; sample.downloadMs = durationMs;
        // When no byte was read, the startup delay falls back to the whole duration.
        sample.startupDelayMs = startupAt == 0 ? durationMs : (startupAt - start) / 1_000_000.0d;
        return sample;
    }

    /**
     * Posts a live reading that shows the speed, a "quality  n/3" label, a score and the segment
     * fill. Buffering is always passed as zero here, so the buffer text reads as none during live
     * updates. Negative rates are floored at zero.
     */
    private void postVideoLive(String quality, int segmentNumber, double mbps, double fraction, int score, int currentIndex, int lastPlayableIndex) {
        double visibleMbps = Math.max(0.0d, mbps);
        ui.post(() -> {
            setSpeed(visibleMbps);
            videoValue.setText(getString(R.string.video_speed, quality, Math.round(visibleMbps)));
            updateVideoVisual(quality + "  " + segmentNumber + "/3", visibleMbps, 0.0d, score, currentIndex, lastPlayableIndex, fraction);
        });
    }

    /**
     * Draws a five-stop track for the ladder with a progress line measured in stops, where 1.5
     * lies between 720p and 1080p. `displayedProgress` eases toward `targetProgress` frame by
     * frame, and -1 means nothing is drawn.
     */
    private class VideoProfileView extends View {
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG), dot = new Paint(Paint.ANTI_ALIAS_FLAG), text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String[] qualities = {"480p", "720p", "1080p", "1440p", "4K"};
        private int currentIndex = -1, lastPlayableIndex = -1;
        private float displayedProgress = -1f, targetProgress = -1f;
        VideoProfileView(Context context) { super(context); line.setStrokeWidth(dp(5)); line.setStrokeCap(Paint.Cap.ROUND); text.setTextSize(dp(11)); text.setTextAlign(Paint.Align.CENTER); text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD)); }
        void setProgress(int currentIndex, int lastPlayableIndex, double fraction) {
            this.currentIndex = currentIndex;
            this.lastPlayableIndex = lastPlayableIndex;
            // Both indices negative reset the line at once, with no animation back to the start.
            if (currentIndex < 0 && lastPlayableIndex < 0) {
                targetProgress = -1f;
                displayedProgress = -1f;
                postInvalidateOnAnimation();
                return;
            }
            // With a level in progress, the line starts from the later of the last passed stop and
            // the stop just below, plus the clamped segment fill. Current 2 with last playable 1
            // and fill 0.5 gives 1.5.
            targetProgress = currentIndex >= 0
                ? Math.max(lastPlayableIndex, currentIndex - 1) + (float) Math.max(0.0d, Math.min(1.0d, fraction))
                : lastPlayableIndex;
            // The first target after a reset is taken directly, so the line appears without
            // sliding in from the start.
            if (displayedProgress < -0.5f) displayedProgress = targetProgress;
            postInvalidateOnAnimation();
        }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Stops are spaced evenly between 18 dp insets; a 300 dp wide view gives (264 / 4) =
            // 66 dp per stop.
            float left = dp(18), right = getWidth() - dp(18), y = dp(30), step = (right - left) / (qualities.length - 1);
            line.setColor(color("#263243")); canvas.drawLine(left, y, right, y, line);
            if (displayedProgress >= 0f) {
                float delta = targetProgress - displayedProgress;
                // Each frame closes 18% of the remaining gap and snaps once within 0.02 of the
                // target.
                displayedProgress += delta * 0.18f;
                if (Math.abs(targetProgress - displayedProgress) < 0.02f) displayedProgress = targetProgress;
                float progressX = left + Math.min(displayedProgress, qualities.length - 1) * step;
                line.setColor(color("#00B5D8")); canvas.drawLine(left, y, progressX, y, line);
            }
            for (int index = 0; index < qualities.length; index++) {
                // Stops up to the last playable index are filled, and the current stop is drawn
                // larger with a darker ring.
                float x = left + index * step; boolean passed = index <= lastPlayableIndex, current = index == currentIndex;
                dot.setStyle(Paint.Style.FILL); dot.setColor(passed ? color("#00B5D8") : color("#1b2431")); canvas.drawCircle(x, y, current ? dp(10) : dp(8), dot);
                dot.setStyle(Paint.Style.STROKE); dot.setStrokeWidth(dp(2)); dot.setColor(current ? color("#10243E") : color("#4b5b70")); canvas.drawCircle(x, y, current ? dp(10) : dp(8), dot);
                text.setColor(current || passed ? color("#10243E") : color("#7c8898"));
                canvas.drawText(qualities[index], x, y + dp(31), text);
            }
            // Another frame is requested only while the line is still moving.
            if (Math.abs(targetProgress - displayedProgress) > 0.02f) postInvalidateOnAnimation();
        }
    }

    /**
     * Turns a cumulative byte counter into Mbps between calls. Calls less than 0.45 s after the
     * last accepted one return -1 and keep the old baseline. The baseline starts at zero bytes,
     * and a shrinking counter counts as zero. For example, 5,000,000 new bytes over 0.5 s is 80
     * Mbps.
     */
    static class SpeedSampler {
        private long lastTime;
        private long lastBytes;
        SpeedSampler(long now) { lastTime = now; }
        synchronized double sample(long bytes) {
            long now = System.nanoTime(); double elapsed = (now - lastTime) / 1_000_000_000.0d;
            if (elapsed < 0.45d) return -1.0d;
            long delta = Math.max(0L, bytes - lastBytes);
            lastBytes = bytes; lastTime = now;
            double value = delta * 8.0d / elapsed / 1_000_000.0d;
            if (value > MainActivity.DISPLAY_MAX_MBPS) return MainActivity.DISPLAY_MAX_MBPS;
            return value;
        }
    }

    /**
     * Draws the logo in a fixed 300 by 102 design space, scaled uniformly and centred, so its text
     * sizes and stroke widths are in design units rather than dp.
     */
    private class LogoView extends View {
        private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG), arrow = new Paint(Paint.ANTI_ALIAS_FLAG), word = new Paint(Paint.ANTI_ALIAS_FLAG), sub = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF loop = new RectF();
        LogoView(Context context) {
            super(context); arc.setStyle(Paint.Style.STROKE); arc.setStrokeCap(Paint.Cap.ROUND); arrow.setStyle(Paint.Style.FILL);
            word.setColor(color("#F5F8FC")); word.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD)); word.setTextSize(48); sub.setColor(color("#22E6BD")); sub.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD)); sub.setTextSize(16); sub.setLetterSpacing(.18f);
        }
        @Override protected void onDraw(Canvas canvas) {
            // The scale is the smaller of the two axis ratios: a 495 by 168 px view gives
            // min(1.65, 1.647) = 1.647, and the leftover width is split evenly as `dx`.
            super.onDraw(canvas); float design = 300f, scale = Math.min(getWidth() / design, getHeight() / 102f); float dx = (getWidth() - design * scale) / 2f, dy = (getHeight() - 102f * scale) / 2f;
            canvas.save(); canvas.translate(dx, dy); canvas.scale(scale, scale);
            int[] colours = {color("#22E6BD"), color("#39D6FF"), color("#20B7FF")}; int[] radii = {44, 34, 24};
            // Three concentric arcs of radius 44, 34 and 24 around (78, 48), each from 198 degrees
            // sweeping 144.
            for (int index = 0; index < 3; index++) { arc.setColor(colours[index]); arc.setStrokeWidth(5); float r = radii[index]; loop.set(78 - r, 48 - r, 78 + r, 48 + r); canvas.drawArc(loop, 198, 144, false, arc); }
            arrow.setColor(color("#FF2525")); canvas.drawPath(logoArrow(18, 48, 84, 48, 17, true), arrow);
            arrow.setColor(color("#087BFF")); canvas.drawPath(logoArrow(112, 70, 57, 70, 17, false), arrow);
            canvas.drawText("DSVL", 128, 67, word); canvas.drawText("N E T W O R K", 132, 91, sub); canvas.restore();
        }
        /**
         * Builds a closed arrow whose shaft runs from `left` to the head; an incoming arrow points
         * right, the other left. The head is 1.35 shaft widths long and one shaft width tall on
         * each side of the centre line.
         */
        private Path logoArrow(float left, float centerY, float tipX, float ignoredY, float shaftWidth, boolean incoming) {
            Path path = new Path(); float half = shaftWidth / 2f, head = shaftWidth * 1.35f;
            if (incoming) { path.moveTo(left, centerY - half); path.lineTo(tipX - head, centerY - half); path.lineTo(tipX - head, centerY - shaftWidth); path.lineTo(tipX, centerY); path.lineTo(tipX - head, centerY + shaftWidth); path.lineTo(tipX - head, centerY + half); path.lineTo(left, centerY + half); }
            else { path.moveTo(left, centerY - half); path.lineTo(tipX + head, centerY - half); path.lineTo(tipX + head, centerY - shaftWidth); path.lineTo(tipX, centerY); path.lineTo(tipX + head, centerY + shaftWidth); path.lineTo(tipX + head, centerY + half); path.lineTo(left, centerY + half); }
            path.close(); return path;
        }
    }

    /**
     * Circular speed gauge. `speed` is the value drawn and `targetSpeed` the value it moves
     * toward, advanced inside `onDraw`. A `lastFrameNanos` of zero makes the next frame restart
     * timing. `transitionToUpload` writes these fields directly on the main thread.
     */
    private class GaugeView extends View {
        private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG), fg = new Paint(Paint.ANTI_ALIAS_FLAG), tick = new Paint(Paint.ANTI_ALIAS_FLAG), label = new Paint(Paint.ANTI_ALIAS_FLAG), number = new Paint(Paint.ANTI_ALIAS_FLAG), unit = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private double speed;
        private double targetSpeed;
        private long lastFrameNanos;
        private int mode;
        GaugeView(Context context) {
            super(context);
            bg.setStyle(Paint.Style.STROKE); bg.setStrokeWidth(dp(9)); bg.setStrokeCap(Paint.Cap.ROUND); bg.setColor(color("#E5EBF2"));
            fg.setStyle(Paint.Style.STROKE); fg.setStrokeWidth(dp(9)); fg.setStrokeCap(Paint.Cap.ROUND); fg.setColor(color("#00B5D8"));
            tick.setColor(color("#627083")); tick.setStrokeWidth(dp(1));
            label.setColor(color("#10243E")); label.setTextSize(dp(15)); label.setTextAlign(Paint.Align.CENTER);
            number.setColor(color("#10243E")); number.setTextSize(dp(54)); number.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD)); number.setTextAlign(Paint.Align.CENTER);
            unit.setColor(color("#65778E")); unit.setTextSize(dp(17)); unit.setTextAlign(Paint.Align.CENTER);
        }
        void setMode(int value) { mode = value; invalidate(); }
        void setTargetSpeed(double value) {
            // Negative input becomes zero; reaching zero clears the frame time so the next draw
            // snaps the needle to zero.
            targetSpeed = Math.max(0.0d, Math.min(value, DISPLAY_MAX_MBPS));
            if (targetSpeed == 0.0d) lastFrameNanos = 0L;
            postInvalidateOnAnimation();
        }
        @Override protected void onDraw(Canvas canvas) {
            // The needle moves only while frames are drawn; the check at the end keeps requesting
            // frames until it reaches its target.
            super.onDraw(canvas); animateNeedle(); int pad = dp(26); float cx = getWidth() / 2f, cy = getHeight() / 2f;
            rect.set(pad, pad, getWidth() - pad, getHeight() - pad);
            // 270-degree track starting at 135 degrees, filled clockwise up to the current speed.
            canvas.drawArc(rect, 135, 270, false, bg);
            // Sweep is proportional up to the full scale: 250 Mbps fills 67.5 degrees, and 1500 is
            // capped at 270.
            drawProgressArc(canvas, (float) (Math.min(speed, GAUGE_MAX_MBPS) / GAUGE_MAX_MBPS * 270.0));
            // Below 100 the number shows two decimals, otherwise none, formatted for the current
            // locale.
            String text = speed < 100 ? String.format(getResources().getConfiguration().getLocales().get(0), "%.2f", speed) : String.format(getResources().getConfiguration().getLocales().get(0), "%.0f", speed);
            // Offsetting by half of ascent plus descent centres the digits vertically, then lifts
            // them 8 dp.
            Paint.FontMetrics metrics = number.getFontMetrics(); canvas.drawText(text, cx, cy - (metrics.ascent + metrics.descent) / 2f - dp(8), number);
            canvas.drawText(tr("Мбит/с"), cx, cy + dp(42), unit);
            // The 0.35 threshold matches the snap in `animateNeedle`, so animation stops once the
            // needle lands.
            if (Math.abs(targetSpeed - speed) > 0.35d) postInvalidateOnAnimation();
        }

        /**
         * The first frame after a reset only records the time, and snaps to zero if that is the
         * target, so a stale timestamp never produces a large jump.
         */
        private void animateNeedle() {
            long now = System.nanoTime();
            if (lastFrameNanos == 0L) {
                lastFrameNanos = now;
                if (targetSpeed == 0.0d) speed = 0.0d;
                return;
            }

            // Frame gaps are capped at 50 ms so a stalled frame cannot move the needle far.
            double seconds = Math.min((now - lastFrameNanos) / 1_000_000_000.0d, 0.05d);
            lastFrameNanos = now;
            double delta = targetSpeed - speed;
            // Eases toward the target and caps the travel per frame.
            double alpha = 1.0d - Math.exp(-seconds * 4.2d);
            // The per-frame cap is at least 9 Mbps. At a 16 ms frame from 0 toward 500, alpha is
            // about 0.065, so the eased step of 32.5 is cut to 9; at 800 Mbps with a 50 ms frame
            // the cap rises to 16.2.
            double maximum = Math.max(9.0d, Math.abs(speed) * 0.018d + seconds * 36.0d);
            delta = Math.max(-maximum, Math.min(maximum, delta * alpha));
            speed += delta;
            // Snapping inside 0.35 lets the exponential ease finish instead of creeping forever.
            if (Math.abs(targetSpeed - speed) < 0.35d) speed = targetSpeed;
        }

        /**
         * Nothing is drawn for a zero or negative sweep. The mode only picks the colour pair.
         */
        private void drawProgressArc(Canvas canvas, float sweep) {
            if (sweep <= 0f) return;
            int start, end;
            if (mode == 2) { start = color("#EF4D63"); end = color("#EF4D63"); }
            else if (mode == 1) { start = color("#00B5D8"); end = color("#00B5D8"); }
            else { start = color("#00B5D8"); end = color("#00B5D8"); }
            // Drawn as short overlapping segments, each blended between the start and end colours.
            int segments = Math.max(1, (int) Math.ceil(sweep / 4f));
            // A 67.5 degree sweep gives ceil(67.5 / 4) = 17 segments of about 3.97 degrees, each
            // drawn 0.7 degrees longer so no seams show between them.
            for (int index = 0; index < segments; index++) {
                float startAngle = 135f + sweep * index / segments;
                float segmentSweep = sweep / segments + 0.7f;
                float fraction = segments == 1 ? 1f : index / (float) (segments - 1);
                fg.setColor(blend(start, end, fraction));
                canvas.drawArc(rect, startAngle, segmentSweep, false, fg);
            }
        }
        /**
         * Lays 55 ticks evenly over the 270-degree track, every sixth one longer, and places value
         * labels linearly on the same scale, so 500 sits at 270 degrees, the top of the dial.
         */
        private void drawTicks(Canvas canvas, float cx, float cy, float radius) {
            int[] values = {0, 10, 50, 100, 250, 500, 750, 1000};
            for (int index = 0; index < 55; index++) { double angle = Math.toRadians(135 + index * 270.0 / 54.0); boolean major = index % 6 == 0; float inner = radius - dp(major ? 20 : 14), outer = radius - dp(9); canvas.drawLine(cx + (float) Math.cos(angle) * inner, cy + (float) Math.sin(angle) * inner, cx + (float) Math.cos(angle) * outer, cy + (float) Math.sin(angle) * outer, tick); }
            for (int value : values) { double angle = Math.toRadians(135 + value / GAUGE_MAX_MBPS * 270.0); float x = cx + (float) Math.cos(angle) * (radius - dp(48)); float y = cy + (float) Math.sin(angle) * (radius - dp(48)) + dp(5); canvas.drawText(String.valueOf(value), x, y, label); }
        }
        /**
         * Mixes each RGB channel linearly with the ratio clamped to 0..1; the result is always
         * opaque.
         */
        private int blend(int a, int b, float ratio) {
            float value = Math.max(0f, Math.min(1f, ratio));
            return Color.rgb((int) (Color.red(a) + (Color.red(b) - Color.red(a)) * value), (int) (Color.green(a) + (Color.green(b) - Color.green(a)) * value), (int) (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * value));
        }
    }

    /**
     * Copies the first `length` values; `length` must not exceed the array size.
     */
    private double[] slice(double[] values, int length) { double[] copy = new double[length]; System.arraycopy(values, 0, copy, 0, length); return copy; }
    /**
     * Does nothing unless the history screen is open, and rebuilds its contents from scratch each
     * time. Null or empty history shows a placeholder. The first entry is shown as the latest
     * result, followed by a table of every entry and a total count.
     */
    private void renderHistory(JSONArray history) {
        if (historyBox == null) return;
        historyBox.removeAllViews();
        if (history == null || history.length() == 0) {
            LinearLayout empty = card(); empty.addView(text(tr("No tests yet."), 14, "#65778E", false)); historyBox.addView(empty, matchWrap());
            return;
        }

        LinearLayout tabs = row();
        TextView speedTab = text(tr("SPEED TEST"), 13, "#65778E", true); speedTab.setGravity(Gravity.CENTER);
        // The speed-test tab rebuilds the main screen, which also clears `historyBox`.
        speedTab.setOnClickListener(v -> buildMainScreen());
        tabs.addView(speedTab, new LinearLayout.LayoutParams(0, dp(38), 1));
        TextView historyTab = text(tr("История измерений"), 13, "#00B5D8", true); historyTab.setGravity(Gravity.CENTER);
        tabs.addView(historyTab, new LinearLayout.LayoutParams(0, dp(38), 1));
        historyBox.addView(tabs, matchWrap());

        // The server is expected to list the newest entry first; a non-object first entry skips
        // the latest card.
        JSONObject latest = history.optJSONObject(0);
        if (latest != null) {
            LinearLayout latestCard = card();
            LinearLayout heading = row();
            heading.addView(text(tr("LATEST RESULT"), 13, "#00B5D8", true), new LinearLayout.LayoutParams(0, -2, 1));
            TextView time = text(formatTime(latest.optString("time", "")), 13, "#233D59", false); time.setGravity(Gravity.END);
            heading.addView(time, new LinearLayout.LayoutParams(0, -2, 1));
            latestCard.addView(heading, matchWrap());
            LinearLayout values = row(); values.setPadding(0, dp(18), 0, 0);
            latestMetric(values, tr("Задержка"), msOrDash(latest.optDouble("ping")), "#00B5D8");
            latestMetric(values, tr("Загрузка"), valueOrDash(latest.optDouble("download"), tr(" Mbps")), "#00B5D8");
            latestMetric(values, tr("Отдача"), valueOrDash(latest.optDouble("upload"), tr(" Mbps")), "#a78bfa");
            JSONObject video = latest.optJSONObject("video");
            // The video column appears only for entries with a non-empty quality.
            if (video != null && !video.optString("quality", "").isEmpty()) {
                latestMetric(values, tr("Видеотест"), video.optString("quality") + "\n" + Math.round(video.optDouble("stableBitrate")) + tr(" Mbps"), "#00B5D8");
            }
            latestCard.addView(values, matchWrap());
            historyBox.addView(latestCard, matchWrapTop(12));
        }

        historyBox.addView(text(tr("TEST HISTORY"), 13, "#00B5D8", true), matchWrapTop(18));
        LinearLayout table = card(); table.setPadding(dp(10), dp(10), dp(10), dp(10));
        addHistoryHeader(table);
        for (int index = 0; index < history.length(); index++) {
            // Entries that are not JSON objects are skipped in the table but still counted in the
            // total.
            JSONObject row = history.optJSONObject(index);
            if (row != null) addHistoryRow(table, row);
        }
        View divider = new View(this); divider.setBackgroundColor(color("#253041"));
        table.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
        LinearLayout footer = row(); footer.setGravity(Gravity.CENTER_VERTICAL); footer.setPadding(0, dp(12), 0, 0);
        footer.addView(text(tr("Total Tests"), 13, "#233D59", false), new LinearLayout.LayoutParams(0, -2, 1));
        TextView total = text(String.valueOf(history.length()), 18, "#10243E", false); total.setGravity(Gravity.END);
        footer.addView(total, new LinearLayout.LayoutParams(dp(80), -2));
        table.addView(footer, matchWrap());
        historyBox.addView(table, matchWrapTop(8));
    }

    /**
     * Builds a tappable row; the action runs directly on the main thread.
     */
    private TextView menuItem(String value, Runnable action) {
        TextView item = text(value, 16, "#10243E", false);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(dp(12), dp(14), dp(12), dp(14));
        item.setBackground(round("#FFFFFF", "#E2E9F1", 8));
        item.setOnClickListener(view -> action.run());
        return item;
    }

    /**
     * Adds an equal-weight column with an accent dot, a caption and a value.
     */
    private void latestMetric(LinearLayout parent, String label, String value, String accent) {
        LinearLayout column = col();
        TextView caption = text(label, 11, "#233D59", true); caption.setGravity(Gravity.CENTER);
        TextView number = text(value, 16, "#10243E", true); number.setGravity(Gravity.CENTER); number.setPadding(0, dp(8), 0, 0);
        TextView marker = text("●", 10, accent, false); marker.setGravity(Gravity.CENTER);
        column.addView(marker, matchWrap()); column.addView(caption, matchWrap()); column.addView(number, matchWrap());
        parent.addView(column, new LinearLayout.LayoutParams(0, -2, 1));
    }

    /**
     * Column weights here must match those in `addHistoryRow` so headers line up with cells.
     */
    private void addHistoryHeader(LinearLayout target) {
        LinearLayout header = row(); header.setPadding(0, 0, 0, dp(8));
        header.addView(historyCell(tr("Время"), 11, "#233D59", true, 1.25f));
        header.addView(historyCell(tr("Сервер"), 11, "#233D59", true, 1.35f));
        header.addView(historyCell(tr("Задержка"), 11, "#233D59", true, 0.90f));
        header.addView(historyCell(tr("Загрузка"), 11, "#233D59", true, 1.15f));
        header.addView(historyCell(tr("Отдача"), 11, "#233D59", true, 1.00f));
        header.addView(historyCell(tr("Видеотест"), 11, "#233D59", true, 1.00f));
        target.addView(header, matchWrap());
    }

    /**
     * Each row is preceded by a divider. Missing numeric fields become NaN through `optDouble` and
     * show "--".
     */
    private void addHistoryRow(LinearLayout target, JSONObject row) {
        View line = new View(this); line.setBackgroundColor(color("#253041"));
        target.addView(line, new LinearLayout.LayoutParams(-1, dp(1)));
        LinearLayout data = row(); data.setGravity(Gravity.CENTER_VERTICAL); data.setPadding(0, dp(10), 0, dp(10));
        data.addView(historyCell(formatTime(row.optString("time", "")), 12, "#10243E", false, 1.25f));
        data.addView(historyCell(row.optString("server", "DSVL Speedtest"), 12, "#10243E", false, 1.35f));
        data.addView(historyCell(valueOrDash(row.optDouble("ping"), tr(" ms")), 12, "#66e34f", true, .90f));
        data.addView(historyCell(valueOrDash(row.optDouble("download"), "\n" + tr("Мбит/с")), 12, "#10243E", false, 1.15f));
        data.addView(historyCell(valueOrDash(row.optDouble("upload"), "\n" + tr("Мбит/с")), 12, "#10243E", false, 1.00f));
        JSONObject video = row.optJSONObject("video");
        data.addView(historyCell(video != null && !video.optString("quality", "").isEmpty() ? video.optString("quality") : "--", 12, "#00B5D8", true, 1.00f));
        target.addView(data, matchWrap());
    }

    /**
     * Zero, negative and NaN all show "--", because NaN > 0 is false; 93.6 becomes "94" plus the
     * unit.
     */
    private String valueOrDash(double value, String unit) { return value > 0 ? Math.round(value) + unit : "--"; }
    /**
     * Like `valueOrDash`, but with one decimal and the ms unit.
     */
    private String msOrDash(double value) { return value > 0 ? fmt(value) + tr(" ms") : "--"; }
    /**
     * Cells take a fixed share of the row width by weight and may wrap onto several lines.
     */
    private TextView historyCell(String value, int size, String colour, boolean bold, float weight) {
        TextView cell = text(value, size, colour, bold); cell.setGravity(Gravity.CENTER_VERTICAL); cell.setSingleLine(false); cell.setPadding(dp(2), 0, dp(2), 0);
        cell.setLayoutParams(new LinearLayout.LayoutParams(0, -2, weight)); return cell;
    }
    /**
     * Needs at least 19 characters. Fractional seconds such as ".123" before "Z" or an offset like
     * "+02:00" are stripped, then the rest is parsed strictly, with `XXX` accepting both. The
     * result is a short local date and medium time on two lines; unparseable text is returned
     * unchanged.
     */
    private String formatTime(String value) {
        if (value == null || value.length() < 19) return "--";
        try {
            String withoutFraction = value.replaceAll("\\.\\d+(?=Z|[+-])", "");
            SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT);
            input.setLenient(false);
            Date parsed = input.parse(withoutFraction);
            if (parsed == null) return "--";
            Locale locale = getResources().getConfiguration().getLocales().get(0);
            return DateFormat.getDateInstance(DateFormat.SHORT, locale).format(parsed) +
                "\n" + DateFormat.getTimeInstance(DateFormat.MEDIUM, locale).format(parsed);
        } catch (ParseException ignored) {
            return value;
        }
    }
    /**
     * `HttpURLConnection.getInputStream` throws for error statuses, so a failed request raises
     * instead of returning a body. The body is capped by `readAll`, and the connection is always
     * untracked and disconnected.
     */
    private JSONObject get(String path) throws Exception { HttpURLConnection connection = open(path, "GET"); try (InputStream input = connection.getInputStream()) { return new JSONObject(new String(readAll(input), StandardCharsets.UTF_8)); } finally { activeConnections.remove(connection); connection.disconnect(); } }
    /**
     * Sends the JSON as UTF-8, then reads and parses the reply the same way as `get`.
     */
    private JSONObject post(String path, JSONObject body) throws Exception { HttpURLConnection connection = open(path, "POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json"); try { try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); } try (InputStream input = connection.getInputStream()) { return new JSONObject(new String(readAll(input), StandardCharsets.UTF_8)); } } finally { activeConnections.remove(connection); connection.disconnect(); } }
    /**
     * Synchronized so that pool threads starting at the same moment register only once; later
     * callers return early once a token exists. It connects directly because `open` calls this
     * method. The server's token and device id replace the stored ones.
     */
    private synchronized void ensureDevice() throws Exception {
        if (!deviceToken.isEmpty()) {
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + "/api/device").openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(8000);
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write("{}".getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream input = connection.getInputStream()) {
                JSONObject body = new JSONObject(new String(readAll(input), StandardCharsets.UTF_8));
                deviceToken = body.getString("token");
                deviceId = body.getString("deviceId");
                prefs.edit().putString("deviceToken", deviceToken).putString("deviceId", deviceId).apply();
            }
        } finally {
            activeConnections.remove(connection);
            connection.disconnect();
        }
    }
    /**
     * Every API request goes through here. No new connection opens while a stopped test is winding
     * down, and the device is registered first. Measurement paths go to `testBase` with the test
     * token; everything else goes to `BASE_URL` with the device token.
     */
    private HttpURLConnection open(String path, String method) throws Exception {
        if (testing && cancelled) {
            throw new InterruptedIOException(tr("Test stopped"));
        }
        ensureDevice();
        boolean test = path.startsWith("/api/download") || path.startsWith("/api/upload")
            || path.startsWith("/api/video-segment") || path.startsWith("/api/ping")
            || path.startsWith("/api/test-session");
        URL url = new URL((test ? testBase : BASE_URL) + path);
        // Any non-HTTPS URL, including a chosen server's, is refused before connecting.
        if (!"https".equals(url.getProtocol())) throw new IOException(tr("HTTPS required"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Connect times out after 6 s and reads after 30 s; redirects are not followed.
        connection.setRequestMethod(method); connection.setConnectTimeout(6000); connection.setReadTimeout(30000); connection.setInstanceFollowRedirects(false);
        // The device token goes only to the main server; measurement paths carry the test token.
        if (!test) {
            connection.setRequestProperty("X-DSVL-Device-Token", deviceToken);
        }
        if (test) {
            connection.setRequestProperty("X-Test-Token", testToken);
        }
        // Tracked so cancelTest() can disconnect it; download and upload streams are not tracked.
        if (!path.startsWith("/api/download") && !path.startsWith("/api/upload")) {
            activeConnections.add(connection);
        }
        return connection;
    }
    /**
     * Reads until end of stream into memory and throws once the total would pass 1,048,576 bytes.
     */
    private byte[] readAll(InputStream input) throws Exception {
        byte[] buffer = new byte[8192]; ByteArrayOutputStream output = new ByteArrayOutputStream(); int read;
        while ((read = input.read(buffer)) > 0) {
            // Response bodies are capped at 1 MiB.
            if (output.size() + read > 1_048_576) {
                throw new IOException(tr("Response too large"));
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Smooths raw samples before they reach the gauge. Zero resets, the first non-zero sample is
     * capped at 80, and later samples move the value a tenth of the way. From 80 toward 300, the
     * indicated value is 102 but the step is max(18, 4.4) = 18, so the gauge shows 98.
     */
    private void setSpeed(double speed) {
        double requested = Math.max(0.0d, speed);
        if (requested == 0.0d) {
            displayedSpeed = 0.0d;
        } else if (displayedSpeed == 0.0d) {
            // Capping the first sample keeps the needle from jumping straight to a high first
            // reading.
            displayedSpeed = Math.min(requested, 80.0d);
        } else {
            // Moves the shown value a tenth of the way toward the sample, limited per step.
            double step = Math.max(18.0d, displayedSpeed * 0.055d);
            double indicated = displayedSpeed * 0.9d + requested * 0.1d;
            double change = Math.max(-step, Math.min(step, indicated - displayedSpeed));
            displayedSpeed += change;
        }
        gaugeView.setTargetSpeed(displayedSpeed);
    }
    /**
     * An empty array gives NaN, from 0.0 / 0.
     */
    private double avg(double[] values) { double result = 0; for (double value : values) result += value; return result / values.length; }
    /**
     * One decimal in the current locale, so the decimal separator follows the user's language.
     */
    private String fmt(double value) { return String.format(getResources().getConfiguration().getLocales().get(0), "%.1f", value); }
    /**
     * White rounded card with a light border and 14 dp padding.
     */
    private LinearLayout card() { LinearLayout card = col(); card.setPadding(dp(14), dp(14), dp(14), dp(14)); card.setBackground(round("#FFFFFF", "#E2E9F1", 20)); return card; }
    private LinearLayout row() { LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); return row; }
    private LinearLayout col() { LinearLayout column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL); return column; }
    private TextView text(String value, int size, String colour, boolean bold) { TextView item = new TextView(this); item.setText(value); item.setTextSize(size); item.setTextColor(color(colour)); item.setIncludeFontPadding(false); if (bold) item.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return item; }
    /**
     * Bold, non-capitalized button text over a rounded fill whose border matches the fill.
     */
    private Button button(String value, String fill, String colour) { Button item = new Button(this); item.setText(value); item.setAllCaps(false); item.setTextColor(color(colour)); item.setTextSize(17); item.setTypeface(Typeface.DEFAULT, Typeface.BOLD); item.setBackground(round(fill, fill, 8)); return item; }
    private Button smallButton(String value) { Button item = button(value, "#ffffff", "#10243E"); item.setTextSize(12); return item; }
    private GradientDrawable round(String fill, String stroke, int radius) { GradientDrawable shape = new GradientDrawable(); shape.setColor(color(fill)); shape.setCornerRadius(dp(radius)); shape.setStroke(dp(1), color(stroke)); return shape; }
    /**
     * The first matching state wins, so the disabled state is listed first and the empty state
     * set, which matches anything, must stay last.
     */
    private StateListDrawable buttonStates(String normal, String pressed, String disabled, int radius) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled}, round(disabled, disabled, radius));
        states.addState(new int[]{android.R.attr.state_pressed}, round(pressed, pressed, radius));
        states.addState(new int[]{android.R.attr.state_focused}, round(pressed, pressed, radius));
        states.addState(new int[]{}, round(normal, normal, radius));
        return states;
    }
    /**
     * Three-colour left-to-right gradient with 8 dp corners and a white border.
     */
    private GradientDrawable phaseGradient(String startColor, String middleColor, String endColor) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{color(startColor), color(middleColor), color(endColor)});
        drawable.setCornerRadius(dp(8)); drawable.setStroke(dp(1), color("#ffffff")); return drawable;
    }
    /**
     * Builds a closed pointer shape from `topY` down to `bottomY`, with an 8 dp notch on each side
     * of the centre at the base.
     */
    private Path triangle(float centerX, float topY, float width, float bottomY) { Path path = new Path(); path.moveTo(centerX, topY); path.lineTo(centerX - width, bottomY); path.lineTo(centerX - dp(8), bottomY); path.lineTo(centerX, topY + dp(15)); path.lineTo(centerX + dp(8), bottomY); path.lineTo(centerX + width, bottomY); path.close(); return path; }
    private LinearLayout.LayoutParams matchWrap() { return new LinearLayout.LayoutParams(-1, -2); }
    private LinearLayout.LayoutParams matchWrapTop(int top) { LinearLayout.LayoutParams lp = matchWrap(); lp.topMargin = dp(top); return lp; }
    private int color(String value) { return Color.parseColor(value); }
    /**
     * Converts dp to pixels with rounding: at density 2.75, dp(18) gives 49.5 + 0.5 = 50.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
    private void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }
}
