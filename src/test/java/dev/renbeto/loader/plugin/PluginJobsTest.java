/*
 * Starts the plug-in in a Server on a temporary root with the console printed into a buffer, and
 * checks console text, files and loaded scripts for each job: defaults on first enable, config
 * checks, loading licences, status, reload, tab completion, the Skript effect, refusals, offline
 * copies, heartbeats, key fetching and unload on disable. Each test gets a fresh loopback service
 * and signer answering a valid three-day handshake unless it changes that. Work off the test
 * thread is awaited by polling the output until a line has appeared a set number of times.
 */
package dev.renbeto.loader.plugin;

import static dev.renbeto.loader.core.Fixtures.KEY;
import static dev.renbeto.loader.core.Fixtures.SERVER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import ch.njol.skript.ScriptLoader;

import dev.renbeto.loader.core.Fixtures;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job of JOBS.md: the plug-in from the class path, started in the server stand-in. */
class PluginJobsTest {

    private static final String HANDSHAKE = "/v1/loader/handshake";
    private static final String HEARTBEAT = "/v1/loader/heartbeat";
    /**
     * One entry of the licenses list, indented to sit under the licenses key that config writes.
     */
    private static final String MY_SCRIPT = "  - script: my-script\n    key: " + KEY + "\n";

    @TempDir
    Path root;
    /**
     * Collects the output of every server started in a test, so awaited counts include lines from
     * earlier starts.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Fixtures.Service service;
    private KeyPair signer;
    private Server server;

    @BeforeEach
    void setUp() throws Exception {
        service = new Fixtures.Service();
        signer = Fixtures.keyPair();
        // A default valid grant; the grace test replaces it with a two-second one before starting.
        grantUntil(Instant.now().plus(Duration.ofDays(3)));
    }

    @AfterEach
    void tearDown() {
        // Some tests stop the server themselves and set it to null.
        if (server != null) {
            server.stop();
        }
        service.close();
    }

    private void grantUntil(Instant expires) throws Exception {
        service.answer(HANDSHAKE, 200, Fixtures.handshake(signer, "my-script", "1.0.0", "1.1.0", expires));
    }

    private Path data() {
        return root.resolve("plugins/RenbetoLoader");
    }

    /** Starts the server; with a config, this server's ID and that config.yml are there first. */
    private void start(String publicKey, String licenses) throws Exception {
        // With null licenses nothing is written, so first-enable defaults and a random ID are
        // exercised; otherwise SERVER is saved as server-id so grants made for SERVER match.
        if (licenses != null) {
            Files.createDirectories(data());
            Files.writeString(data().resolve("server-id"), SERVER);
            config(publicKey, licenses);
        }
        server = new Server(root, new PrintStream(output, true, StandardCharsets.UTF_8));
        // The test's class loader is where the plug-in's classes are found.
        server.start(List.of(getClass().getClassLoader()));
    }

    private void config(String publicKey, String licenses) throws Exception {
        // The public key is quoted, so an empty pin is still written as a string; api-url points
        // at the loopback service.
        Files.writeString(data().resolve("config.yml"), "api-url: " + service.uri() + "\npublic-key: \"" + publicKey
                + "\"\nheartbeat-minutes: 30\nlicenses:\n" + licenses);
    }

    private void startLoaded() throws Exception {
        start(Fixtures.spki(signer), MY_SCRIPT);
        // A start counts as done once this line has appeared once.
        await("Loaded my-script v1.0.0", 1);
    }

    /** What a console line prints, after the main thread has run it. */
    private String console(String line) {
        // The size before dispatching marks where the command's own output begins; anything
        // another thread prints meanwhile lands in the result too.
        int from = output.size();
        server.dispatch(line);
        byte[] all = output.toByteArray();
        return new String(all, from, all.length - from, StandardCharsets.UTF_8);
    }

    private String await(String text, int times) throws InterruptedException {
        // Counts matches by splitting on the quoted text with limit -1, so a match at either end
        // still counts: "axa" split on "a" gives 3 pieces, 2 matches.
        until(() -> output.toString(StandardCharsets.UTF_8).split(Pattern.quote(text), -1).length - 1 >= times,
                times + " x \"" + text + "\"");
        return output.toString(StandardCharsets.UTF_8);
    }

    private void until(BooleanSupplier condition, String what) throws InterruptedException {
        // Polls up to 200 times 50 ms, about ten seconds, then checks once more before failing
        // with the whole output.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            fail("Never saw " + what + " in:\n" + output.toString(StandardCharsets.UTF_8));
        }
    }

    private LicensedScripts scripts() {
        return RenbetoLoaderPlugin.instance().scripts();
    }

    @Test
    void job1EnableWritesTheDefaultsAndLogsTheServerId() throws Exception {
        start(null, null);
        String id = Files.readString(data().resolve("server-id")).trim();
        assertTrue(Files.readString(data().resolve("config.yml")).contains("api-url: http://localhost:4000"));
        // The ID is logged as its first 8 characters followed by an ellipsis.
        await("[RenbetoLoader] Server ID " + id.substring(0, 8) + "…, licensing API http://localhost:4000", 1);
        // By the time the addon registers, the Server ID line is already in the output.
        assertTrue(await("Registered addon RenbetoLoader", 1).contains("Server ID"));
        assertTrue(console("renbeto status").contains("server ID " + id.substring(0, 8)));
        server.stop();

        // A second start on the same root reuses the saved server-id, so the prefix appears twice
        // in the combined output.
        start(null, null);
        assertEquals(2, output.toString(StandardCharsets.UTF_8).split("Server ID " + id.substring(0, 8)).length - 1,
                "the same data folder gives the same ID");
    }

    @Test
    void job1AnApiUrlThatIsntHttpDisablesAndPlainHttpWarns() throws Exception {
        Files.createDirectories(data());
        Files.writeString(data().resolve("config.yml"), "api-url: ftp://example\n");
        start(null, null);
        await("SEVERE]: [RenbetoLoader] api-url in config.yml isn't a valid URL", 1);
        // A disabled plug-in leaves no renbeto command.
        assertTrue(console("renbeto status").contains("Unknown command"));
        server.stop();

        Files.writeString(data().resolve("config.yml"), "api-url: http://licensing.example\n");
        start(null, null);
        // Plain HTTP is accepted with a warning, and the address is still used.
        await("WARNING]: [RenbetoLoader] api-url doesn't use HTTPS", 1);
        await("licensing API http://licensing.example", 1);
    }

    @Test
    void job2TheConfiguredLicencesLoadAndIncompleteEntriesAreSkipped() throws Exception {
        start(Fixtures.spki(signer), MY_SCRIPT + "  - script: no-key\n");
        String out = await("Loaded my-script v1.0.0", 1);
        // The entry without a key is skipped while my-script still loads; one loaded script
        // confirms nothing else did.
        assertTrue(out.contains("Skipping a licenses entry in config.yml without a script and key."));
        assertTrue(out.contains("[Skript] Loaded script my-script.sk (2 lines)"));
        assertEquals(1, ScriptLoader.getLoadedScripts().size());
        // The handshake sends the fingerprint read from the server-id file.
        assertTrue(service.requests.get(0).contains("\"fingerprint\":\"" + SERVER + "\""));
    }

    @Test
    void job3StatusListsTheRunningScripts() throws Exception {
        // Adds a version line to the entry, so status marks the script as pinned.
        start(Fixtures.spki(signer), MY_SCRIPT.replace("my-script\n", "my-script\n    version: 1.0.0\n"));
        await("Loaded my-script v1.0.0", 1);
        String status = console("renbeto");
        // testserver0001 is cut to its first 8 characters: testserv…
        assertTrue(status.contains("[Renbeto] Loader 1.0.0 · server ID testserv…"), status);
        assertTrue(status.contains("  my-script v1.0.0 (pinned) · checked in just now · v1.1.0 available"), status);
    }

    @Test
    void job4ReloadRefetchesTheRunningAndLoadsTheNewlyConfigured() throws Exception {
        startLoaded();
        // The config is rewritten while running; reload reads it again.
        config(Fixtures.spki(signer), MY_SCRIPT + "  - script: other-script\n    key: " + KEY + "\n");
        assertTrue(console("renbeto reload").contains("[Renbeto] Checking for updates…"));
        await("Loaded my-script v1.0.0", 2);
        await("Couldn't load other-script", 1); // its handshake carries my-script's grant
        // One handshake at start and two on reload: my-script refetched and other-script tried.
        assertEquals(3, service.count(HANDSHAKE));
    }

    @Test
    void job5TabCompletesTheSubcommands() throws Exception {
        start(null, null);
        assertEquals("reload", console("renbeto re\t").trim());
        assertEquals("status  reload", console("renbeto \t").trim());
        assertTrue(console("renbeto foo").contains("/renbeto [status|reload]"));
    }

    @Test
    void job6TheSkriptEffectHandsItsArgumentsToTheLoader() throws Exception {
        // An empty licenses list, so nothing loads at start and the effect's handshake is the
        // first request.
        start(Fixtures.spki(signer), "  []\n");
        console("!load licensed skript \"my-script\" version \"1.0.0\" with key \"" + KEY + "\"");
        await("Loaded my-script v1.0.0", 1);
        assertTrue(service.requests.get(0).contains("\"version\":\"1.0.0\""));
        // Without its arguments the effect doesn't parse.
        assertTrue(console("!load licensed skript").contains("Skript can't understand this effect"));
    }

    @Test
    void job7ARefusalStopsTheRunningCopyAndANewerVersionIsNoticedOnce() throws Exception {
        startLoaded();
        await("my-script v1.1.0 is available (running v1.0.0)", 1);
        service.answer(HANDSHAKE, 403, "{\"error\":\"revoked\",\"message\":\"The key was revoked.\"}");
        console("renbeto reload");
        await("Couldn't load my-script: The key was revoked.", 1);
        await("Unloaded script my-script.sk", 1);
        assertTrue(ScriptLoader.getLoadedScripts().isEmpty());
        assertFalse(Files.exists(data().resolve("cache/my-script.json")));
        // The newer version is reported once across the start and the refused reload.
        assertEquals(1, output.toString(StandardCharsets.UTF_8).split("v1.1.0 is available").length - 1);
    }

    @Test
    void job8AnUnreachableServiceLoadsTheOfflineCopy() throws Exception {
        startLoaded();
        // Closing the service makes the next handshake fail to connect, an outage.
        service.close();
        console("renbeto reload");
        await("Loaded my-script v1.0.0 from the offline copy (Renbeto is unreachable; good until", 1);
        assertTrue(console("renbeto status").contains("my-script v1.0.0 · offline copy, good until"));
    }

    @Test
    void job9TheHeartbeatKeepsRenewsOrStopsACopyByItsAnswer() throws Exception {
        startLoaded();
        // An active beat updates the running copy's latest version.
        service.answer(HEARTBEAT, 200, "{\"status\":\"active\",\"latestVersion\":\"1.2.0\"}");
        scripts().heartbeatAll();
        assertEquals("1.2.0", scripts().running().get(0).latestVersion());

        service.answer(HEARTBEAT, 503, "");
        // Within grace, an unreachable beat only warns and the copy keeps running.
        scripts().heartbeatAll();
        await("Couldn't reach Renbeto to check in for my-script", 1);
        assertTrue(scripts().isRunning("my-script"));

        service.answer(HEARTBEAT, 200, "{\"status\":\"version_removed\",\"message\":\"v1.0.0 was withdrawn.\"}");
        // version_removed stops the copy and it then loads again, the second Loaded line.
        scripts().heartbeatAll();
        await("Stopped my-script: v1.0.0 was withdrawn.", 1);
        await("Loaded my-script v1.0.0", 2);

        service.answer(HEARTBEAT, 200, "{}");
        // An empty object carries no status, which stops the copy and deletes its cached file.
        scripts().heartbeatAll();
        until(() -> !scripts().isRunning("my-script"), "a beat without a status stops the copy");
        assertFalse(Files.exists(data().resolve("cache/my-script.json")));

        // Reload brings the copy back, the third Loaded line.
        console("renbeto reload");
        await("Loaded my-script v1.0.0", 3);
        service.answer(HEARTBEAT, 403, "{\"error\":\"revoked\",\"message\":\"The key was revoked.\"}");
        scripts().heartbeatAll();
        await("Stopped my-script: The key was revoked.", 1);
        assertTrue(ScriptLoader.getLoadedScripts().isEmpty());
    }

    @Test
    void job9AnUnreachableServiceStopsTheCopyPastItsGraceTime() throws Exception {
        // A two-second grant makes the grace period end almost at once.
        grantUntil(Instant.now().plusSeconds(2));
        startLoaded();
        service.answer(HEARTBEAT, 503, "");
        // Sleeps until 100 ms past graceUntil, so the next failed beat falls outside the grace
        // period.
        Thread.sleep(Duration.between(Instant.now(), scripts().running().get(0).graceUntil()).toMillis() + 100);
        scripts().heartbeatAll();
        await("Stopped my-script: Renbeto has been unreachable for longer than the offline grace period.", 1);
    }

    @Test
    void job10WithoutAPinTheServiceKeysAreFetchedAndSaved() throws Exception {
        // With no pin the plug-in fetches this list to verify the grant, then saves it as
        // public-key.txt.
        service.answer("/v1/public-key", 200, "{\"keys\":[{\"spki\":\"" + Fixtures.spki(signer) + "\"}]}");
        start("", MY_SCRIPT);
        await("Loaded my-script v1.0.0", 1);
        assertEquals(Fixtures.spki(signer), Files.readString(data().resolve("public-key.txt")).trim());
    }

    @Test
    void job11DisablingUnloadsEveryLicensedScript() throws Exception {
        startLoaded();
        // Stopping the server disables the plug-in; null keeps tearDown from stopping it again.
        server.stop();
        server = null;
        await("Unloaded script my-script.sk", 1);
        assertTrue(ScriptLoader.getLoadedScripts().isEmpty());
    }
}
