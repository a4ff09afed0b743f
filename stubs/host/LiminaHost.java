package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Looper;

import com.pelbelor.limina.Aldadex;
import com.pelbelor.limina.AldadexVpnService;
import com.pelbelor.limina.MainActivity;

import channel.ResultCallback;
import platform.PlatformCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowVpnService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: a stand-in for the app's UI and for Android's system side, which are not here. It
 * builds the real MainActivity under Robolectric, sends it the channel calls read from the file
 * named by -Dcalls, and after each line delivers the started service intents to
 * AldadexVpnService, answers the VPN consent screen and prints the service's notification.
 * Run it as the README says; a plain `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class LiminaHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public MainActivity activity;
    public ServiceController<AldadexVpnService> service;
    public boolean consent = true;
    public final Map<String, Network> networks = new HashMap<>();
    private int startId;
    private String shownText;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        open();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] w = line.split("\\s+");
            switch (w[0]) {
                case "@consent": consent = w[1].equals("yes"); break;
                case "@network": network(w[1].equals("up"), w[2]); break;
                case "@revoke": service.get().onRevoke(); break;
                case "@wait": waitFor(Long.parseLong(w[1])); break;
                default: System.out.println("-> " + call(w));
            }
            settle();
        }
    }

    public LiminaHost open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return this;
    }

    /** Sends METHOD key=value ... and returns its answer once the app has given it. */
    public String call(String... words) throws Exception {
        Map<String, Object> args = new HashMap<>();
        for (int i = 1; i < words.length; i++) {
            String[] kv = words[i].split("=", 2);
            args.put(kv[0], kv[1].matches("-?\\d+") ? (Object) Integer.valueOf(kv[1]) : kv[1]);
        }
        List<String> answers = new ArrayList<>();
        activity.handleMethodCall(new PlatformCall(words[0], args), recorder(answers));
        settle();
        return answers.isEmpty() ? "(no answer)" : String.join(" | ", answers);
    }

    /** A callback that writes each answer it gets into answers. */
    public static ResultCallback recorder(List<String> answers) {
        return new ResultCallback() {
            @Override public void success(Object result) { answers.add("success: " + result); }
            @Override public void error(String code, String message, Object details) { answers.add("error: " + code + " " + message); }
            @Override public void notImplemented() { answers.add("notImplemented"); }
        };
    }

    /** Lets queued SDK work and main-looper posts run, and plays the system's part in between. */
    public void settle() throws Exception {
        for (int round = 0; round < 3; round++) {
            Aldadex.INSTANCE.getSdkExec().submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult consentScreen = shadowOf(activity).getNextStartedActivityForResult();
            // Android would show the consent dialog and wait for the user; here it is answered at
            // once from the consent field, and a grant also clears the prepare result, so
            // VpnService.prepare gives null afterwards.
            if (consentScreen != null) {
                if (consent) ShadowVpnService.setPrepareResult(null);
                shadowOf(activity).receiveResult(consentScreen.intent, consent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            }
            android.content.Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                service = service == null ? Robolectric.buildService(AldadexVpnService.class, started).create()
                        : service.withIntent(started);
                service.startCommand(0, ++startId);
            }
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
        String text = notice();
        if (text != null && !text.equals(shownText)) System.out.println("[notification] " + text);
        shownText = text;
    }

    /** The text of the service's notification (id 1001), or null while there is none. */
    public String notice() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** A network whose link has interface name comes up, or is lost, for every registered callback. */
    public void network(boolean up, String name) {
        Network network = networks.computeIfAbsent(name, k -> ShadowNetwork.newInstance(100 + networks.size()));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            if (up) {
                LinkProperties lp = new LinkProperties();
                lp.setInterfaceName(name);
                // Android calls onAvailable before a new network's link properties and calls
                // onLinkPropertiesChanged only when they change; this calls only
                // onLinkPropertiesChanged, on every up, even when the properties are unchanged.
                cb.onLinkPropertiesChanged(network, lp);
            } else {
                cb.onLost(network);
            }
        }
    }

    public void waitFor(long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            settle();
        }
    }
}
