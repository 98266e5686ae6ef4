/*
 * Shared base for the Robolectric tests. Each class gets one test server whose files live in a
 * fresh temporary folder. Before each test, the user folder is reset, a known user and password
 * are added, the quota is unlimited and the app's authentication address points at the server.
 * Helpers sign in, seed the phone's contacts provider, build the matching vCard text and run small
 * HTTP servers for custom replies. waitFor pumps the main looper, which every asynchronous step
 * here depends on.
 */
package com.misabex.econtact;

import android.os.Looper;
import android.provider.ContactsContract;

import com.misabex.econtact.model.AuthData;
import com.misabex.econtact.model.AuthModel;
import com.misabex.econtact.requests.FutureResponse;
import com.misabex.econtact.service.AccountManager;
import com.misabex.econtact.service.AccountStorage;
import com.misabex.helper.ServerSettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import standin.PhoneContactsProvider;
import standin.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric against the stand-in server, started in-process on 127.0.0.1:80.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected static final String USER = "alice";
    protected static final String PASSWORD = "secret";
    protected static StandInServer server;
    protected static File storageRoot;

    @BeforeClass
    public static void startServer() throws Exception {
        storageRoot = Files.createTempDirectory("stand-in-storage").toFile();
        // Port 80 matches the Authenticate_Port set in pointAppAtServer.
        server = new StandInServer(80, storageRoot);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAppAtServer() throws Exception {
        // Removes files left by an earlier test, so backup counts start from zero.
        FileUtils.deleteDirectory(server.userFolder(USER));
        server.addUser(USER, PASSWORD);
        server.setQuota(Long.MAX_VALUE);
        ServerSettings.getInstance().Authenticate_Server = "127.0.0.1";
        ServerSettings.getInstance().Authenticate_Port = "80";
    }

    /** Signs in through AccountManager as LoginActivity does and returns the stored account. */
    protected static AuthData signIn() {
        final Object[] result = new Object[1];
        // Waits until a stored account arrives; a refused or failed sign-in leaves the result null
        // and ends in waitFor's timeout.
        AccountManager.getInstance().authenticateUser(new AuthModel(USER, "personal", PASSWORD),
                new FutureResponse<AuthData>() {
                    @Override
                    public void onComplete(String message, Exception error, AuthData data) {
                        result[0] = data;
                    }
                });
        waitFor(() -> result[0] != null);
        return AccountStorage.getInstance().getAuthData();
    }

    protected static PhoneContactsProvider phoneContacts(String... names) {
        // Registered under the platform contacts authority, so the app's queries and the tests'
        // deletes reach it.
        PhoneContactsProvider provider = Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
        for (String name : names) {
            // Each contact gets the lookup key "key-" plus its name, which tests use to delete it.
            provider.addContact("key-" + name, name, vcard(name));
        }
        return provider;
    }

    protected static String vcard(String name) {
        // CRLF-terminated vCard 3.0 text; the phone number ends in the name's length, so a
        // three-letter name gives 555-3.
        return "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + name + "\r\nN:" + name + ";;;;\r\nTEL;TYPE=CELL:555-" + name.length()
                + "\r\nEND:VCARD\r\n";
    }

    protected static File userFile(String path) {
        return new File(server.userFolder(USER), path);
    }

    /** A server of the test's own on a free loopback port, for answers the stand-in never gives. */
    protected static HttpServer replying(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", handler);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return http;
    }

    protected static String address(HttpServer http) {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    protected static void reply(HttpExchange exchange, int status, String body) throws IOException {
        // Reads and discards the whole request body before any response is sent.
        IOUtils.toByteArray(exchange.getRequestBody());
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // For an empty body this passes 0, which HttpServer treats as a chunked reply that the
        // close below ends.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Runs the main looper until the condition holds; network replies and AsyncTasks arrive through it. */
    protected static void waitFor(Callable<Boolean> condition) {
        // Waits fifteen seconds at most, polling every 10 ms.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // A condition that throws fails the test with its cause.
            throw new AssertionError(e);
        }
        // Reached only on timeout.
        assertTrue("condition not reached in time", false);
    }
}
