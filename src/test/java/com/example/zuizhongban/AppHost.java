package com.example.zuizhongban;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * The host's part under Robolectric, and no more: starts the app's launcher activity as Android would,
 * creates each activity the app starts, destroys the finished ones, runs the main looper, reads the screen.
 */
public class AppHost {
    private static StubServer server;

    public final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** intents for other apps and system screens, which no activity here answers */
    public final List<Intent> outside = new ArrayList<>();
    /** the app's running services, created as Android does when the app starts them */
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public AppHost() {
        // requests that an earlier test left running must not answer into this one
        com.zhouyou.http.EasyHttp.getInstance().getOkHttpClient().dispatcher().cancelAll();
        awaitAnswers();
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException stale) {
            // an earlier test's answer, arriving after its screens were gone
        }
        // static state of the app outlives the Application that Robolectric makes anew for each test
        MyApplication.mUserData = null;
        // as does the sign-in dialog's "showing now" mark, which a dialog left open by an earlier test keeps set
        org.robolectric.util.ReflectionHelpers.setStaticField(com.example.zuizhongban.signin.SignInVipManager.class, "dialogShowingKey", null);
        // and the update dialog's "showing" flag
        org.robolectric.util.ReflectionHelpers.setStaticField(com.example.zuizhongban.update.AppUpdateManager.class, "dialogShowing", false);
        // FileProvider keeps the folders of the first test's Application (each test has its own) by authority
        org.robolectric.util.ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
        // the voice-pack singletons (they hold the first Application's preferences) and the overlay an earlier test left open
        org.robolectric.util.ReflectionHelpers.setStaticField(com.example.zuizhongban.voice.FavoriteManager.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(com.example.zuizhongban.voice.VoicePackCacheManager.class, "INSTANCE", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(com.example.zuizhongban.voice.VipLimitManager.class, "INSTANCE", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(com.example.zuizhongban.voice.VoicePackOverlayHelper.class, "overlay", null);
        // Compose's main dispatcher outlives the main looper too: a drain it had posted when an earlier test ended was
        // dropped with the looper's queue, and it would wait for it for ever; clear its marks and let it drain
        kotlin.Lazy<?> compose = org.robolectric.util.ReflectionHelpers.getStaticField(androidx.compose.ui.platform.AndroidUiDispatcher.class, "Main$delegate");
        if (compose.isInitialized()) {
            Object d = ((kotlin.coroutines.CoroutineContext) compose.getValue()).get(kotlin.coroutines.ContinuationInterceptor.Key);
            org.robolectric.util.ReflectionHelpers.setField(d, "scheduledTrampolineDispatch", false);
            org.robolectric.util.ReflectionHelpers.setField(d, "scheduledFrameDispatch", false);
            ((kotlinx.coroutines.CoroutineDispatcher) d).dispatch(kotlin.coroutines.EmptyCoroutineContext.INSTANCE, () -> { });
        }
    }

    /** a user logged in on the server stand-in (name/password), stored as the app's login code stores it */
    public com.example.zuizhongban.bean.UserDetaiBean logIn(String name, String pwd) throws java.io.IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:6604/login").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("name=" + name + "&pwd=" + pwd).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        try (java.io.InputStream in = c.getInputStream()) {
            MyApplication.mUserData = new com.google.gson.Gson().fromJson(
                    new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8),
                    com.example.zuizhongban.bean.UserDetaiBean.class);
        }
        MyApplication.saveUserDataToLocal(app);
        return MyApplication.mUserData;
    }

    /** a user logged in by phone number on the server stand-in (mobileLogin; admin numbers become admins), stored as the app's login code stores it */
    public com.example.zuizhongban.bean.UserDetaiBean logInByPhone(String phone) throws java.io.IOException {
        new java.net.URL("http://127.0.0.1:9081/mobileCode?mobile=" + phone).openStream().close();
        String login = "http://127.0.0.1:6604/mobileLogin?name=" + phone + "&code=" + StubServer.smsCode(phone);
        try (java.io.InputStream in = new java.net.URL(login).openStream()) {
            MyApplication.mUserData = new com.google.gson.Gson().fromJson(
                    new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8),
                    com.example.zuizhongban.bean.UserDetaiBean.class);
        }
        MyApplication.saveUserDataToLocal(app);
        return MyApplication.mUserData;
    }

    /** the user goes to another app or system screen and comes back: the top activity stops, restarts and resumes */
    public void comeBack() {
        comeBackNow();
        run(100);
    }

    /** as comeBack, but the main thread has not yet run what coming back started */
    public void comeBackNow() {
        stack.peek().pause().stop().restart().resume();
    }

    /** waits (up to 2 s) until the app's network threads have answered, without running the main looper: the answers wait in its queue */
    public void awaitAnswers() {
        okhttp3.Dispatcher calls = com.zhouyou.http.EasyHttp.getInstance().getOkHttpClient().dispatcher();
        for (int i = 0; i < 200 && calls.runningCallsCount() > 0; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** long-clicks the first shown view of the top activity whose text is the given one */
    public void longClick(String text) {
        View v = find(top().getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no view shows \"" + text + "\" in " + texts());
        }
        v.performLongClick();
        run(100);
    }

    /** the microphone: writes what a device would have recorded into the file the app's recorder records to; false when nothing records */
    public boolean speak(byte[] audio) throws java.io.IOException {
        try {
            java.lang.reflect.Field f = com.lqr.audio.AudioRecordManager.class.getDeclaredField("recorder");
            f.setAccessible(true);
            android.media.MediaRecorder mic = (android.media.MediaRecorder) f.get(com.lqr.audio.AudioRecordManager.getInstance(app));
            if (mic == null) {
                return false;
            }
            java.nio.file.Files.write(java.nio.file.Paths.get(shadowOf(mic).getOutputPath()), audio);
            return true;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** starts the server stand-in once, with fresh state for each test, and points the app at it */
    public static void server() throws java.io.IOException {
        if (server == null) {
            System.setProperty("zuizhongban.server", "127.0.0.1");
            server = StubServer.start("127.0.0.1");
        }
        StubServer.reset();
    }

    /** the activity behind the manifest's launcher entry (an activity-alias) */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo;
        String name = info.targetActivity != null ? info.targetActivity : info.name;
        return start(main.setClassName(app, name));
    }

    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (!stack.isEmpty() && !top().isFinishing()) {
                stack.peek().pause().stop();
            }
            stack.push(Robolectric.buildActivity(cls, intent).setup());
            return top();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> cls) {
        return cls.cast(top());
    }

    /** runs the main looper for the given app time, letting network threads answer in between */
    public void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
        }
    }

    /** runs until the condition holds (or the app time runs out) */
    public boolean runUntil(java.util.function.BooleanSupplier done, long maxMillis) {
        for (long t = 0; t < maxMillis && !done.getAsBoolean(); t += 50) {
            run(50);
        }
        return done.getAsBoolean();
    }

    /** runs until the app's EasyHttp requests, and those their answers start, have all answered */
    public boolean settle() {
        okhttp3.Dispatcher calls = com.zhouyou.http.EasyHttp.getInstance().getOkHttpClient().dispatcher();
        java.util.function.BooleanSupplier idle = () -> calls.runningCallsCount() + calls.queuedCallsCount() == 0;
        boolean done = runUntil(idle, 20000);
        run(500);
        return done && runUntil(idle, 20000);
    }

    private void follow() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            try {
                ServiceController<? extends Service> c = services.get(name);
                if (c == null) {
                    c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create();
                    services.put(name, c);
                }
                c.withIntent(next).startCommand(0, services.size());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        while ((next = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = services.remove(next.getComponent().getClassName());
            if (c != null) {
                c.destroy();
            }
        }
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                start(next);
            } else {
                outside.add(next);
            }
        }
        boolean topFinished = false;
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                topFinished |= c == stack.peek();
                if (c == stack.peek()) {
                    c.pause();
                }
                c.stop().destroy();
                stack.remove(c);
            }
        }
        if (topFinished && !stack.isEmpty()) {
            stack.peek().restart().resume();
        }
    }

    public List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                shown.add(d);
            }
        }
        return shown;
    }

    /** the texts on the screen: the top activity's, then those of the dialogs over it */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        if (top() != null) {
            collect(top().getWindow().getDecorView(), out);
        }
        for (Dialog d : dialogs()) {
            collect(d.getWindow().getDecorView(), out);
        }
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** the first shown view (dialogs first, then the top activity) whose text is the given one */
    private View shown(String text) {
        View v = null;
        List<Dialog> ds = dialogs();
        for (int i = ds.size() - 1; i >= 0 && v == null; i--) {
            v = find(ds.get(i).getWindow().getDecorView(), text);
        }
        if (v == null && top() != null) {
            v = find(top().getWindow().getDecorView(), text);
        }
        if (v == null) {
            throw new AssertionError("no view shows \"" + text + "\" in " + texts());
        }
        return v;
    }

    /** clicks the first shown view (dialogs first) whose text is the given one */
    public void click(String text) {
        shown(text).performClick();
        run(100);
    }

    /** touches the text as a finger would: clicks the first clickable view from the text's view up (a card, list item or button around a label) */
    public void tap(String text) {
        View v = shown(text);
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        run(100);
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    // ---- Compose screens: read and act on the semantics of the Compose views shown ----

    /** the Compose roots in the top activity's window and in the windows (dialogs, popups) added after it */
    @SuppressWarnings("unchecked")
    private List<androidx.compose.ui.platform.ViewRootForTest> composeRoots() {
        List<View> windows;
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            java.lang.reflect.Field f = global.getClass().getDeclaredField("mViews");
            f.setAccessible(true);
            windows = new ArrayList<>((List<View>) f.get(global));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        int from = top() == null ? 0 : Math.max(0, windows.indexOf(top().getWindow().getDecorView()));
        List<androidx.compose.ui.platform.ViewRootForTest> roots = new ArrayList<>();
        for (View w : windows.subList(from, windows.size())) {
            collectRoots(w, roots);
        }
        return roots;
    }

    private static void collectRoots(View v, List<androidx.compose.ui.platform.ViewRootForTest> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof androidx.compose.ui.platform.ViewRootForTest) {
            out.add((androidx.compose.ui.platform.ViewRootForTest) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectRoots(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** the merged semantics nodes shown, the last window's first */
    private List<androidx.compose.ui.semantics.SemanticsNode> nodes() {
        List<androidx.compose.ui.semantics.SemanticsNode> out = new ArrayList<>();
        List<androidx.compose.ui.platform.ViewRootForTest> roots = composeRoots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            roots.get(i).measureAndLayoutForTest();
            out.addAll(androidx.compose.ui.semantics.SemanticsOwnerKt.getAllSemanticsNodes(roots.get(i).getSemanticsOwner(), true, true));
        }
        return out;
    }

    /** a node's texts, its edited text and its content descriptions */
    private static List<String> labels(androidx.compose.ui.semantics.SemanticsNode node) {
        androidx.compose.ui.semantics.SemanticsConfiguration c = node.getConfig();
        androidx.compose.ui.semantics.SemanticsProperties p = androidx.compose.ui.semantics.SemanticsProperties.INSTANCE;
        List<String> out = new ArrayList<>();
        for (Object t : c.getOrElseNullable(p.getText(), () -> java.util.Collections.emptyList())) {
            out.add(t.toString());
        }
        Object edited = c.getOrElseNullable(p.getEditableText(), () -> null);
        if (edited != null && edited.toString().length() > 0) {
            out.add(edited.toString());
        }
        out.addAll(c.getOrElseNullable(p.getContentDescription(), () -> java.util.Collections.emptyList()));
        return out;
    }

    /** the texts and content descriptions on the Compose screens shown */
    public List<String> composeTexts() {
        List<String> out = new ArrayList<>();
        for (androidx.compose.ui.semantics.SemanticsNode n : nodes()) {
            out.addAll(labels(n));
        }
        return out;
    }

    /** clicks the first clickable Compose node (last window first) that shows the text or content description */
    public void composeClick(String label) {
        for (androidx.compose.ui.semantics.SemanticsNode n : nodes()) {
            if (labels(n).contains(label) && n.getConfig().contains(androidx.compose.ui.semantics.SemanticsActions.INSTANCE.getOnClick())) {
                n.getConfig().get(androidx.compose.ui.semantics.SemanticsActions.INSTANCE.getOnClick()).getAction().invoke();
                run(100);
                return;
            }
        }
        throw new AssertionError("no clickable node shows \"" + label + "\" in " + composeTexts());
    }

    /** types the text into the first Compose text field shown */
    public void composeType(String text) {
        for (androidx.compose.ui.semantics.SemanticsNode n : nodes()) {
            if (n.getConfig().contains(androidx.compose.ui.semantics.SemanticsActions.INSTANCE.getSetText())) {
                n.getConfig().get(androidx.compose.ui.semantics.SemanticsActions.INSTANCE.getSetText()).getAction()
                        .invoke(new androidx.compose.ui.text.AnnotatedString(text, java.util.Collections.emptyList()));
                run(100);
                return;
            }
        }
        throw new AssertionError("no text field in " + composeTexts());
    }

    /** scrolls the first scrollable Compose list shown by the given pixels */
    public void composeScroll(float dy) {
        for (androidx.compose.ui.semantics.SemanticsNode n : nodes()) {
            if (n.getConfig().contains(androidx.compose.ui.semantics.SemanticsActions.INSTANCE.getScrollBy())) {
                n.getConfig().get(androidx.compose.ui.semantics.SemanticsActions.INSTANCE.getScrollBy()).getAction().invoke(0f, dy);
                run(100);
                return;
            }
        }
        throw new AssertionError("no scrollable list in " + composeTexts());
    }
}
