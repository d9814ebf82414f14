/*
 * Drives the RollMaster plug-in end to end by typing console lines into StandInServer, then checks
 * the text it prints and the YAML files it writes under plugins/RollMaster in a fresh temporary
 * folder. start builds a new server for each test, loads the plug-in, and joins op, whom the tests
 * show holding the admin permissions, and bob, who lacks them. All printed text goes into one
 * buffer that run drains on each call, so each assertion sees only the output of its own lines.
 * banner builds a banner through the create editor and close, and edit rewrites a data file as
 * plain text before a reload reads it.
 */
package brireria.rollMaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Each test plays the console of the stand-in server, with the plug-in loaded from the test class path. */
class RollMasterTest {

    /**
     * JUnit makes a new empty folder for each test, so banners, balances and roll counts never
     * carry over between tests.
     */
    @TempDir
    File dir;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Replaced in start before each test, so each test gets a server with its own state.
     */
    private StandInServer server;
    private String enabled;

    @BeforeEach
    void start() throws Exception {
        // The stream flushes on every write and uses UTF-8, the charset run decodes with, so the
        // '§' colour codes arrive intact and can be stripped.
        server = new StandInServer(dir, new PrintStream(output, true, StandardCharsets.UTF_8));
        // The test class loader is passed so that the plug-in's classes and its bundled config.yml
        // are found on the test class path.
        server.load(getClass().getClassLoader());
        // run drains the buffer here, so the enable log is kept in enabled for the first test and
        // later calls start empty.
        enabled = run("join op op", "join bob");
    }

    /** Types the lines; returns what was printed since the last call, without colours. */
    private String run(String... lines) {
        for (String line : lines) {
            server.handle(line);
        }
        // Colour codes are removed so that expectations compare plain text.
        String printed = ChatColor.stripColor(output.toString(StandardCharsets.UTF_8));
        // Emptying the buffer is what limits the next call to new output; with no lines, run just
        // returns whatever was printed since the last call.
        output.reset();
        return printed;
    }

    private void banner(String name, String price, String... items) {
        run("op /rollmaster create " + name + " " + price);
        for (int i = 0; i < items.length; i++) {
            // Item i goes to slot i + 1, after the chance pane in slot 0, so up to eight items all
            // land in row '1', whose chance is 60.
            run("put op " + (i + 1) + " " + items[i]);
        }
        // Closing the editor is what saves the banner to banners.yml.
        run("close op");
    }

    private Path file(String name) {
        return dir.toPath().resolve("plugins/RollMaster/" + name);
    }

    private void edit(String name, String from, String to) throws IOException {
        // Plain text replace: if from is absent, the file is written back unchanged and only a
        // later assertion fails.
        Files.writeString(file(name), Files.readString(file(name)).replace(from, to));
    }

    @Test
    void enableWritesTheDataFilesAndDisableLogs() {
        // Enabling logs just this one line, and joining both players in start adds no output.
        assertEquals("[RollMaster] RollMaster has been enabled!\n", enabled);
        // All three data files exist right after enabling, before any banner is made or roll
        // taken.
        for (String name : List.of("config.yml", "banners.yml", "players.yml")) {
            assertTrue(Files.isRegularFile(file(name)), name);
        }
        server.stop();
        // run with no lines returns only what stop printed.
        assertEquals("[RollMaster] RollMaster has been disabled.\n", run());
    }

    @Test
    void menuListsActiveBannersNewestFirstThenInactiveOnes() {
        banner("A", "1", "DIAMOND");
        banner("B", "2", "EMERALD");
        banner("C", "3");
        run("op /rollmaster toggle B");
        // Active banners come first as PAPER, newest first (C before A), then inactive ones as
        // FILLED_MAP; each lore lists the price or "Inactive" and the item names, and slots 27 to
        // 29 hold the page controls.
        assertEquals("bob sees \"Banners - page 1\"\n  0: PAPER x1 \"C\" [Price: 3.0]\n  1: PAPER x1 \"A\" [Price: 1.0, - Diamond]\n"
                + "  2: FILLED_MAP x1 \"B\" [Inactive, - Emerald]\n  27: ARROW x1 \"Previous page\"\n"
                + "  28: GRAY_STAINED_GLASS_PANE x1 \"Page 1\"\n  29: ARROW x1 \"Next page\"\n", run("bob /rollmaster"));
        // Slot 2 is the inactive B, which refuses a roll.
        assertEquals("[to bob] [RollMaster] This banner is inactive.\n", run("click bob 2"));
        // The menu needs a player, so the console gets a refusal.
        assertEquals("[to console] Only players can use this command.\n", run("console /rollmaster"));
    }

    @Test
    void arrowsTurnPagesWithinBounds() {
        // 28 banners are one more than the 27 slots above the controls, so b1, the oldest, is
        // pushed to page 2.
        for (int i = 1; i <= 28; i++) {
            banner("b" + i, "0");
        }
        run("bob /rollmaster");
        // Previous on page 1 prints nothing, so no menu is reopened.
        assertEquals("", run("click bob 27"));
        String next = run("click bob 29");
        assertTrue(next.contains("\"Banners - page 2\"\n  0: PAPER x1 \"b1\""), next);
        // Next on the last page reopens page 2 instead of going past it.
        assertTrue(run("click bob 29").contains("\"Banners - page 2\""));
        // Page 1 starts with b28, the newest banner.
        assertTrue(run("click bob 27").contains("\"Banners - page 1\"\n  0: PAPER x1 \"b28\""));
    }

    @Test
    void rollChargesCountsAndGivesTheItem() throws IOException {
        banner("Starter", "10", "DIAMOND");
        String printed = run("money bob 25", "bob /rollmaster", "click bob 0", "inv bob");
        // The price of 10 taken from 25 leaves a balance of 15.
        assertTrue(printed.endsWith("[to bob] [RollMaster] You received Diamond!\nbob's inventory, balance 15.0\n  0: DIAMOND x1\n"), printed);
        // Each roll raises the player's count for that banner in players.yml.
        assertTrue(Files.readString(file("players.yml")).contains("Starter: 1"));
    }

    @Test
    void editorSavesEachRowWithItsChanceAndItems() throws IOException {
        // A new editor shows a chance pane in slot 0 of each row: 60 for the first row, 30 for the
        // second.
        assertTrue(run("op /rollmaster create Starter 7.5").contains("op sees \"Edit banner: Starter\"\n"
                + "  0: WHITE_STAINED_GLASS_PANE x1 \"Chance: 60\"\n  9: WHITE_STAINED_GLASS_PANE x1 \"Chance: 30\"\n"));
        // Slot 1 is in row '1'; slot 28 is in the fourth row (28 / 9 = 3, counting from 0), whose
        // chance is 1 as the saved file shows.
        run("put op 1 DIAMOND 2 Shiny", "put op 28 EMERALD");
        assertEquals("[to op] [RollMaster] Banner Starter saved.\n", run("close op"));
        // Only rows holding items are saved, and the amount 2 and the name Shiny from the put line
        // are kept with the item.
        assertEquals("Starter:\n  price: 7.5\n  active: true\n  '1':\n    chance: 60\n    items:\n    - !item\n      type: DIAMOND\n"
                + "      amount: 2\n      name: Shiny\n  '4':\n    chance: 1\n    items:\n    - !item\n      type: EMERALD\n      amount: 1\n",
                Files.readString(file("banners.yml")));
        // Adds a '%' after the number in the chance pane's label text in config.yml.
        edit("config.yml", "{chance}\"", "{chance}%\"");
        run("console /rollmaster reload", "op /rollmaster create Two 0", "put op 1 DIAMOND", "close op");
        // After the reload with the changed label, row '1' is still saved with chance 60.
        assertTrue(Files.readString(file("banners.yml")).endsWith("Two:\n  price: 0.0\n  active: true\n  '1':\n    chance: 60\n"
                + "    items:\n    - !item\n      type: DIAMOND\n      amount: 1\n"));
    }

    @Test
    void pityListsTheBannersRolledOn() {
        String header = "[to bob] --- Your rolls towards the guarantee ---\n";
        assertEquals(header + "[to bob] You haven't rolled on any banner yet.\n", run("bob /rollmaster pity"));
        banner("A", "0", "DIAMOND");
        banner("B", "0", "DIAMOND");
        // B, made last, is in slot 0, so slot 1 is A; a price of 0 needs no money.
        run("bob /rollmaster", "click bob 1");
        // B is left out because bob never rolled on it; 75 is the default guarantee_roll_count.
        assertEquals(header + "[to bob] A: 1/75\n", run("bob /rollmaster pity"));
    }

    @Test
    void toggleFlipsTheBannerAndNamesErrors() throws IOException {
        banner("A", "1");
        // The console may toggle, unlike create, which needs a player.
        assertEquals("[to console] [RollMaster] Banner A is now inactive.\n", run("console /rollmaster toggle A"));
        assertTrue(Files.readString(file("banners.yml")).contains("active: false"));
        assertTrue(run("console /rollmaster toggle A").contains("Banner A is now active."));
        assertTrue(run("console /rollmaster toggle Nope").contains("Banner Nope not found."));
        // With no banner name, the usage line is sent instead.
        assertTrue(run("console /rollmaster toggle").contains("Usage: /rollmaster toggle <banner>"));
    }

    @Test
    void reloadReadsTheEditedFiles() throws IOException {
        edit("config.yml", "RollMaster reloaded.", "Read again.");
        // Written by hand, without an active key or an item amount.
        Files.writeString(file("banners.yml"), "X:\n  price: 0.0\n  '1':\n    chance: 1\n    items:\n    - !item\n      type: DIAMOND\n");
        // This roll is checked only indirectly: the edit below finds X: 1 only if the roll
        // counted, which shows that X counts as active without an active key.
        run("console /rollmaster reload", "bob /rollmaster", "click bob 0");
        edit("players.yml", "X: 1", "X: 5");
        // The reload picks up both the changed message in config.yml and the count edited in
        // players.yml.
        assertEquals("[to console] [RollMaster] Read again.\n", run("console /rollmaster reload"));
        assertTrue(run("bob /rollmaster pity").contains("X: 5/75"));
        assertTrue(run("console /rollmaster nope").contains("Unknown command."));
    }

    @Test
    void tabCompletesPermittedWordsAndBannerNames() {
        banner("Alpha", "1");
        banner("Beta", "1");
        // bob, without admin permission, is offered only pity.
        assertEquals("[tab] [pity]\n", run("tab bob /rollmaster "));
        assertEquals("[tab] [reload]\n", run("tab op /rollmaster re"));
        // Banner names match without regard to case: b gives Beta, not Alpha.
        assertEquals("[tab] [Beta]\n", run("tab op /rollmaster toggle b"));
        // For create, placeholders name the next argument instead of real values.
        assertEquals("[tab] [<banner_name>]\n[tab] [<price>]\n", run("tab op /rollmaster create ", "tab op /rollmaster create X "));
    }

    @Test
    void guaranteeGivesAChanceOneItemAndResetsTheCount() throws IOException {
        // With a count of 2, the second roll reaches the guarantee.
        edit("config.yml", "guarantee_roll_count: 75", "guarantee_roll_count: 2");
        run("console /rollmaster reload", "op /rollmaster create G 0", "put op 1 DIAMOND", "put op 28 EMERALD", "close op");
        // The first roll, bringing the count to 1, is an ordinary one.
        run("bob /rollmaster", "click bob 0");
        // The second roll reaches 2 and gives the item of the row whose chance is 1, the Emerald
        // put in slot 28.
        assertTrue(run("click bob 0").contains("[to bob] [RollMaster] Guaranteed reward: Emerald!"));
        // The count goes back to 0 after the guaranteed reward.
        assertTrue(Files.readString(file("players.yml")).contains("G: 0"));
    }

    @Test
    void shortBalanceGivesNothingAndAnEmptyBannerRefunds() throws IOException {
        banner("Empty", "5");
        banner("Full", "5", "DIAMOND");
        // Full, being newer, is in slot 0 and Empty is in slot 1: rolling Empty refunds and keeps
        // 6, Full takes 5 and leaves 1, and the third roll finds 1 short of the price of 5.
        String printed = run("money bob 6", "bob /rollmaster", "click bob 1", "click bob 0", "click bob 0", "inv bob");
        assertTrue(printed.contains("This banner has no items; your money was refunded."));
        assertTrue(printed.endsWith("[to bob] [RollMaster] You don't have enough money for this roll.\n"
                + "bob's inventory, balance 1.0\n  0: DIAMOND x1\n"), printed);
        // The refused roll adds nothing, so Full stays at 1.
        assertTrue(Files.readString(file("players.yml")).contains("Full: 1"));
    }

    @Test
    void createAndPermissionErrors() {
        assertEquals("[to op] [RollMaster] Usage: /rollmaster create <name> <price>\n", run("op /rollmaster create A"));
        assertTrue(run("op /rollmaster create A x").contains("The price must be a number, 0 or more."));
        assertTrue(run("op /rollmaster create A -1").contains("The price must be a number, 0 or more."));
        // create needs a player even with valid arguments.
        assertEquals("[to console] Only players can use this command.\n", run("console /rollmaster create A 1"));
        for (String command : List.of("create A 1", "toggle A", "reload")) {
            // Each admin subcommand is refused for bob with the same message.
            assertEquals("[to bob] [RollMaster] You don't have permission to do that.\n", run("bob /rollmaster " + command));
        }
    }
}
