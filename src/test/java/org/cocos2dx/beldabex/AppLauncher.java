package org.cocos2dx.beldabex;

import android.view.View;
import android.view.ViewGroup;

import nativeside.NativeSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way Android does, with Robolectric as the host: MXApplication, then
 * AppActivity through create, start and resume with a launch intent that carries an https link
 * (app.url) and a "route" extra (app.route). It prints what reached the native side and the
 * activity's view tree. Run it with: mvn -B test -Dtest=AppLauncher [-Dapp.url=...] [-Dapp.route=...]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        NativeSide.reset();
        String url = System.getProperty("app.url", "https://example.test/accounts");
        String route = System.getProperty("app.route", "plugins/Messenger");
        AppActivity activity = AppActivityTest.launch(url, route).get();

        System.out.println("== reached the native side");
        for (NativeSide.Call call : NativeSide.calls()) {
            System.out.println("  " + call);
        }
        System.out.println("== view tree of " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
