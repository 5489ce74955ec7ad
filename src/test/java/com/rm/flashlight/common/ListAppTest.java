/*
 * Runs the featured-apps screen against a local HTTP server started from the stubs folder. Setting
 * the JVM's http.proxyHost and http.proxyPort sends the app's plain HTTP requests to that server.
 * Each test starts the server before and stops it after. openList builds the activity and idles
 * the main looper until the list has an adapter. The tests check the rendered entries and their
 * click-through, that a malformed line is dropped without losing later entries, and that an
 * unreachable server still yields an empty list.
 */
package com.rm.flashlight.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rm.flashlight.revol.Device;
import com.rm.flashlight.revol.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import featuredapps.FeaturedAppsServer;

@RunWith(RobolectricTestRunner.class)
public class ListAppTest {

    private HttpServer server;

    @Rule
    public final TemporaryFolder temporary = new TemporaryFolder();

    @Before
    public void startServer() throws Exception {
        server = FeaturedAppsServer.start(new File("stubs/featuredapps"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        // Stops at once and clears both properties, so later tests don't route through a closed
        // port.
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static ListView openList() throws Exception {
        ListApp activity = Robolectric.buildActivity(ListApp.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // Loading is asynchronous. waitFor gives up after about five seconds without failing, so
        // an adapter that never arrives surfaces as a NullPointerException in the asserts that
        // follow.
        Device.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void showsFeaturedAppsAndOpensTheirLinks() throws Exception {
        ListView list = openList();
        assertEquals("Our other apps", ((TextView) list.getRootView().findViewById(R.id.moreAppsHeader)).getText().toString());
        // Two entries are expected, and position 1 is the second one.
        assertEquals(2, list.getAdapter().getCount());
        View item = list.getAdapter().getView(1, null, list);
        assertEquals("Quick Notes", ((TextView) item.findViewById(R.id.name)).getText().toString());
        assertEquals("Short notes on the home screen", ((TextView) item.findViewById(R.id.description)).getText().toString());
        // the icon is the one fetched from the server, not the placeholder
        assertNotEquals(R.drawable.ic_refresh_white_24dp, shadowOf(((ImageView) item.findViewById(R.id.ico)).getDrawable()).getCreatedFromResId());

        // A click on that entry must start an ACTION_VIEW intent carrying the entry's market link.
        list.performItemClick(item, 1, 1);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=com.example.notes", view.getDataString());
    }

    @Test
    public void lineWithFiveFieldsIsSkippedAndLaterAppsStay() throws Exception {
        // Serves a copy of the apps file from a temporary folder, with a five-field line inserted
        // at index 3, ahead of lines that follow it.
        server.stop(0);
        File folder = temporary.getRoot();
        List<String> lines = Files.readAllLines(new File("stubs/featuredapps/apps_en.txt").toPath());
        lines.add(3, "com.example.short|tool|http://featured-apps.example/icons/none.png|market://details?id=com.example.short|Short");
        Files.write(new File(folder, "apps_en.txt").toPath(), lines);
        server = FeaturedAppsServer.start(folder);
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        ListView list = openList();
        // Still two entries, with Quick Notes still at position 1, so the bad line is skipped and
        // parsing carries on past it.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Quick Notes", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void unreachableServerGivesEmptyList() throws Exception {
        // The proxy port now points at a closed server, so the fetch fails. The list must still
        // get an empty adapter, and no activity may start.
        server.stop(0);
        ListView list = openList();
        assertEquals(0, list.getAdapter().getCount());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
