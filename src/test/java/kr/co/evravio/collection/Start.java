package kr.co.evravio.collection;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.DeviceStorage;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts one screen as the manifest's launcher entry declares it, under Robolectric, and prints
 * what it shows. Run with {@code mvn -q test -Dtest=Start -Dactivity=CollectionActivity} (or
 * SeeActivity); {@code mvn test} skips this class by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The launcher entry whose activity name ends with the given name. */
    static Intent launcher(String activity) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.endsWith("." + activity)) {
                return new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        throw new IllegalArgumentException("no launcher entry for " + activity);
    }

    /** The texts of every TextView (buttons and inputs too) in the order they are laid out. */
    static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text.length() > 0) out.append(text).append('\n');
            else if (hint != null) out.append('[').append(hint).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** A main-frame GET of url, as the WebView hands it to its client. */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The URL loaded, then what the activity's own WebViewClient serves for it. */
    static String served(WebView web) throws Exception {
        String url = shadowOf(web).getLastLoadedUrl();
        WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url));
        String page = new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
        Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(page);
        return url + "\n" + response.getStatusCode() + " " + response.getMimeType() + "\n"
                + (title.find() ? title.group(1) : "") + "\n";
    }

    @Test
    public void start() throws Exception {
        DeviceStorage.register();
        String name = System.getProperty("activity", "CollectionActivity");
        Intent intent = launcher(name);
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        StringBuilder out = new StringBuilder();
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (activity instanceof SeeActivity) out.append(served((WebView) content.getChildAt(0)));
        else texts(content, out);
        System.out.println(out);
    }
}
