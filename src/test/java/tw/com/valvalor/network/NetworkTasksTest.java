/*
 * Tests of the background POST tasks, run against a local HttpServer on a free port. The server
 * records each request as its path, its Cookie header and its body. It answers "answer" with
 * status 200 on /ok and status 500 on every other path, so a single server covers both outcomes.
 * The first test checks that HttpPostAsyncTask reports to its listener by tag and takes cookies
 * either from the constructor or from Config. The other tests check that PostLocationAsyncTask
 * sends only the most accurate location, encrypted, and gives its delegate null when the post
 * fails.
 */
package tw.com.valvalor.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.valvalor.ProVS.TestGame;
import tw.com.valvalor.util.LocationUtil;

@RunWith(RobolectricTestRunner.class)
public class NetworkTasksTest {
    private HttpServer server;
    private String base;
    /** What the server was sent: "path cookies body", one entry a request. */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // Port 0 asks the system for any free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A request without a Cookie header is recorded with the text "null", because string
            // concatenation turns a null into that word.
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Cookie") + " " + body);
            byte[] answer = "answer".getBytes(StandardCharsets.UTF_8);
            // The body is sent even with status 500, but HTTP.post returns null for any status
            // other than 200, so a 500 still counts as a failure.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void postTasksAnswerTheListenerByTag() throws Exception {
        // Writes to the same preference file and key that Config reads, so a task given no cookie
        // list sends these cookies.
        context.getSharedPreferences("tw.com.valvalor.config", Context.MODE_PRIVATE).edit().putString("cookie", "sid=9; lang=zh").commit();
        final Map<Integer, String> answers = new HashMap<Integer, String>();
        HttpRequestListener listener = new HttpRequestListener() {
            public void onReceiveResponse(HttpPostAsyncTask task, String response) {
                // Both tasks share one listener, so the tag is what tells their answers apart.
                answers.put(task.getTag(), response);
            }
            public void onReceiveError(HttpPostAsyncTask task, Exception e) {
                answers.put(task.getTag(), "error");
            }
        };
        List<NameValuePair> form = Arrays.<NameValuePair>asList(new BasicNameValuePair("name", "value"));
        // Cookies passed in the constructor must reach the server joined into a single header,
        // "a=1; b=2".
        HttpPostAsyncTask given = new HttpPostAsyncTask(context, base + "/ok", form, Arrays.asList("a=1", "b=2"));
        given.setTag(1);
        given.setListener(listener);
        // No cookie list is given here, so the request must carry the stored cookies; the /fail
        // path makes the server answer 500, which reaches the listener as an error.
        HttpPostAsyncTask stored = new HttpPostAsyncTask(context, base + "/fail", form);
        stored.setTag(2);
        stored.setListener(listener);

        given.execute();
        stored.execute();
        // Both tasks work off the main thread and report back on it, so the looper is idled until
        // both answers have arrived.
        TestGame.idleUntil(() -> answers.size() == 2);

        assertEquals("answer", answers.get(1));
        assertEquals("error", answers.get(2));
        assertTrue(requests.contains("/ok a=1; b=2 name=value"));
        // The stored "sid=9; lang=zh" is split into two cookies and joined again into the same
        // header text.
        assertTrue(requests.contains("/fail sid=9; lang=zh name=value"));
    }

    private static Location location(double latitude, Float accuracy) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(121.5);
        // With a null accuracy the location is left without accuracy, so hasAccuracy is false, the
        // case that getMostAccurateLocation never prefers.
        if (accuracy != null) location.setAccuracy(accuracy);
        return location;
    }

    private List<String> postLocations(String path, HashMap<String, Location> locations) throws Exception {
        final List<String> responses = new ArrayList<String>();
        PostLocationAsyncTask task = new PostLocationAsyncTask(context, base + path, locations);
        task.setDelegate(new PostLocationAsyncTaskDelegate() {
            public void onPostLocation(String response) {
                responses.add(response);
            }
        });
        task.execute();
        // The delegate is called on the main thread after the post, so the looper is idled until a
        // response arrives.
        TestGame.idleUntil(() -> !responses.isEmpty());
        return responses;
    }

    @Test
    public void onlyTheMostAccurateLocationIsSentEncrypted() throws Exception {
        HashMap<String, Location> locations = new HashMap<String, Location>();
        // The accuracies are 50, 5 and none, so the gps location at 5 must be the one that is
        // sent.
        locations.put("network", location(25.0, 50f));
        locations.put("gps", location(25.1, 5f));
        locations.put("passive", location(25.2, null));

        assertEquals(Collections.singletonList("answer"), postLocations("/ok", locations));

        // The body is URL-encoded; the text after "location=" (9 characters, hence the + 9) is
        // decoded back to the Base64 string.
        String sent = URLDecoder.decode(requests.get(0).substring(requests.get(0).indexOf("location=") + 9), "UTF-8");
        // Crypto.encrypt gives the same text for the same input, so equal strings show the gps
        // location was sent, and the network location gives a different string.
        assertEquals(LocationUtil.getEncryptedLocations(Arrays.asList(locations.get("gps"))), sent);
        assertNotEquals(LocationUtil.getEncryptedLocations(Arrays.asList(locations.get("network"))), sent);
    }

    @Test
    public void failedLocationPostGivesTheDelegateNull() throws Exception {
        HashMap<String, Location> locations = new HashMap<String, Location>();
        locations.put("gps", location(25.1, 5f));

        List<String> responses = postLocations("/fail", locations);

        assertEquals(1, responses.size());
        // A failed post reaches the delegate once, as null rather than as an exception.
        assertNull(responses.get(0));
    }
}
