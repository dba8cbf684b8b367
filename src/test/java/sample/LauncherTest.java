/*
 * Runs the launcher's Main in a JavaFX stage and drives its controls through fx:id lookups and
 * synthetic events. It checks how settings and logins load from config.ini and save on close,
 * login creation, the server list, joining, the leaderboard and chat. An HttpServer on loopback is
 * set as the JVM's HTTP proxy, so each plain-http request from the launcher arrives there and is
 * answered from masterReplies. Chat tests bind a ServerSocket on loopback port 6667 and speak IRC
 * line by line. All control access goes through onFx or waitFor, which run on the FX thread and
 * give up after 10 s.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the launcher as Main joins it, in the test working folder (target/test-work). The test
 * plays the master server (as the HTTP proxy, like the stand-in) and the IRC server on loopback.
 */
class LauncherTest {
    /**
     * Canned replies are keyed by the request path followed by the raw request body, e.g.
     * "/frontendservice.jsp" plus "login=taken&mail=t%40x.org". The map is concurrent because the
     * server's handler thread reads what the test thread puts. Entries are never removed, so they
     * carry over between tests in the same JVM, and an unknown key gets an empty 200 reply.
     */
    private static final Map<String, String> masterReplies = new ConcurrentHashMap<>();
    private static final String CHANNEL = "#renegadex.beta";

    private Main main;
    private Stage stage;

    @BeforeAll
    static void startToolkitAndMasterServer() throws Exception {
        // Starts the toolkit once for all tests. Implicit exit is turned off so that closing each
        // test's stage does not end the toolkit before the next test.
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
        // Port 0 lets the system choose a free port, which is then published as the proxy port.
        HttpServer master = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        master.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A GET has an empty body, so its key is just the path, e.g. "/browser.jsp".
            byte[] reply = masterReplies.getOrDefault(exchange.getRequestURI().getPath() + body, "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        master.start();
        // With these properties each http URL the launcher opens goes to this server, whatever
        // host it names, and the handler still sees the URL's path.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(master.getAddress().getPort()));
    }

    @AfterEach
    void closeLauncher() throws Exception {
        // A test that has already closed the launcher leaves main null, so stop is not called
        // twice.
        if (main != null) {
            close();
        }
    }

    @Test
    void startShowsSettingsAndLoginsFromConfigAndCloseSavesThem() throws Exception {
        // The last line is read as a login record in the order login;player name;mail;key, as the
        // player name check below shows.
        writeConfig("RenX-Dir:/games/renx", "IRC-Name:tester", "NotifyOnPlayername:true", "OtherNotifys:foo;bar", "bob;Bobby;bob@x.org;K1");
        start();
        assertEquals("/games/renx", this.<TextField>node("installDirTextField").getText());
        assertEquals("tester", this.<TextField>node("chatNameTextField").getText());
        assertTrue(this.<CheckBox>node("notifyOnPlayerName").isSelected());
        assertEquals("foo;bar", this.<TextField>node("notifysTextField").getText());
        // The notify words line holds a ";" and is not a login record.
        assertEquals(List.of("bob"), this.<ComboBox<String>>node("loginCombobox").getItems());
        assertEquals("Bobby", this.<TextField>node("playernameField").getText());

        // Controls may be changed only on the FX thread. Close then saves these values, and the
        // restart reads them back.
        onFx(() -> {
            this.<TextField>node("chatNameTextField").setText("other");
            this.<CheckBox>node("notifyOnPlayerName").setSelected(false);
            return null;
        });
        close();
        start();
        assertEquals("other", this.<TextField>node("chatNameTextField").getText());
        assertFalse(this.<CheckBox>node("notifyOnPlayerName").isSelected());
        assertEquals(List.of("bob"), this.<ComboBox<String>>node("loginCombobox").getItems());
    }

    @Test
    void createdAndSavedLoginSurvivesSettingsSaveAndRestart() throws Exception {
        writeConfig("RenX-Dir:/games/renx", "OtherNotifys:a;b", "bob;Bobby;bob@x.org;K1");
        // The key matches the form body postHTML builds: the names are raw and the values are
        // URL-encoded, so '@' arrives as %40.
        masterReplies.put("/frontendservice.jsplogin=newbie&mail=newbie%40x.org", "ret: 0");
        start();
        createLogin("newbie", "newbie@x.org");
        assertEquals("E-Mail successfully send. Please put the key from the E-Mail and a name for your player into the appropriate fields above", closeDialog());
        // Both values are read in one FX call. After a successful creation the new login is
        // selected and its mail is filled in.
        assertEquals("newbie newbie@x.org", onFx(() -> this.<ComboBox<String>>node("loginCombobox").getValue() + " " + this.<TextField>node("emailField").getText()));
        // Save writes "newbie;;newbie@x.org;", with empty player name and key.
        onFx(() -> click(node("saveLoginDetailsButton")));
        close();

        start();
        ComboBox<String> logins = node("loginCombobox");
        // The saved login follows the one already there, and the first entry is selected on start.
        assertEquals(List.of("bob", "newbie"), logins.getItems());
        assertEquals("bob", logins.getValue());
        onFx(() -> {
            logins.getSelectionModel().select("newbie");
            return null;
        });
        // The empty parts of the saved record come back as empty fields.
        assertEquals("", this.<TextField>node("playernameField").getText());
        assertEquals("newbie@x.org", this.<TextField>node("emailField").getText());
        assertEquals("", this.<TextField>node("keyField").getText());
    }

    @Test
    void createLoginChecksAndTakenLogin() throws Exception {
        writeConfig("bob;Bobby;bob@x.org;K1");
        // "ret: 4" is the master reply that the launcher reports as a login taken by another
        // player.
        masterReplies.put("/frontendservice.jsplogin=taken&mail=t%40x.org", "ret: 4");
        start();
        // Each createLogin is followed by closeDialog, which waits for the message and presses OK,
        // so the next attempt starts with no dialog open.
        createLogin("", "a@x.org");
        assertEquals("You need to enter a Login", closeDialog());
        createLogin("a;b", "a@x.org");
        assertEquals("\";\" or \",\" are not allowed in a Login", closeDialog());
        createLogin("alice", "no-mail");
        assertEquals("You need to enter a valid E-Mail Address", closeDialog());
        createLogin("bob", "bob@x.org");
        assertEquals("You already registered this login. Pls choose a different one.", closeDialog());
        createLogin("taken", "t@x.org");
        assertEquals("Login is already used by another player. Pls choose a different one.", closeDialog());
        // None of the rejected attempts added an entry.
        assertEquals(List.of("bob"), this.<ComboBox<String>>node("loginCombobox").getItems());
    }

    @Test
    void selectServerFetchesTheServerList() throws Exception {
        // Both list replies end each chunk with '@' and separate fields with '~', inside an html
        // wrapper.
        serveServers();
        start();
        onFx(() -> click(button("Select Server")));
        // Besides fetching, the button switches to the second tab, index 1.
        assertEquals(1, this.<TabPane>node("tabPane").getSelectionModel().getSelectedIndex());
        TableView<Server> table = node("serverTable");
        // Record fields are name~address~x~bots~players~max, so "…~2~14~40" comes back as 14
        // players and 2 bots.
        assertEquals(List.of("Marathon|198.51.100.7|14|2|40", "Pub|203.0.113.10|9|0|64"), onFx(() -> table.getItems().stream()
                .map(s -> String.join("|", s.getName(), s.getAddress(), s.getNumPlayers(), s.getNumBots(), s.getMaxPlayers()))
                .collect(Collectors.toList())));
        // The third column shows 14 for the first row, which checks the column's cell value
        // factory and not just the model.
        assertEquals("14", onFx(() -> table.getColumns().get(2).getCellData(0)));
    }

    @Test
    void joinStartsTheGameWithThePortOfTheServer() throws Exception {
        // Path.of is relative to the working folder, so the game folder is made there and made
        // absolute for the config.
        Path game = Files.createDirectories(Path.of("game").toAbsolutePath());
        // On a system whose separator is '/', this backslash name resolves to one file name, so
        // the script lands directly in the game folder under the Windows-style path.
        Path exe = game.resolve("\\Binaries\\Win32\\UDK.exe");
        // The stub script's folder comes from the basedir system property, and the copy replaces
        // any earlier one.
        Files.copy(Path.of(System.getProperty("basedir"), "stubs", "game.sh"), exe, StandardCopyOption.REPLACE_EXISTING);
        exe.toFile().setExecutable(true);
        // A log left by an earlier run would end the wait below at once, so it is removed first.
        Files.deleteIfExists(game.resolve("game.log"));
        writeConfig("RenX-Dir:" + game);
        serveServers();
        start();
        TableView<Server> table = node("serverTable");
        // Both join paths run in one FX call: the Join button with row 0 selected, then the
        // context menu's first item with row 1 selected.
        onFx(() -> {
            this.<TabPane>node("tabPane").getSelectionModel().select(1);
            table.getSelectionModel().select(0);
            click(button("Join"));
            table.getSelectionModel().select(1);
            table.getContextMenu().getItems().get(0).fire();
            return null;
        });
        // The stub writes one line per launch, so two lines mean both joins have started the game.
        waitFor(() -> Files.exists(game.resolve("game.log")) && Files.readAllLines(game.resolve("game.log")).size() == 2);
        // Keeps what follows "with: " (6 characters) in each line and sorts the results, because
        // the two launches may log in either order.
        List<String> started = Files.readAllLines(game.resolve("game.log")).stream().map(l -> l.substring(l.indexOf("with: ") + 6)).sorted().collect(Collectors.toList());
        // Each expected address is paired with its own port, which shows that each join used the
        // row selected at that moment.
        assertEquals(List.of("198.51.100.7:7777", "203.0.113.10:8888"), started);
    }

    @Test
    void leaderboardIsSortedByScoreWithPlacesAndNumericColumns() throws Exception {
        // The scores 950, 10000 and 9 sort differently as text and as numbers, which lets the
        // checks below tell the two apart.
        masterReplies.put("/leaderboard.jsp", "<html><body>@\nNumber of Players: 3@\nalpha~950~12~40~35~1200@\nbravo~10000~30~210~190~9800@\ncharlie~9~1~0~1~4@\n</body></html>");
        start();
        TableView<Player> table = node("leaderboardTable");
        onFx(() -> {
            this.<TabPane>node("tabPane").getSelectionModel().select(2);
            // On the third tab, selecting tree item 1 is the step that shows the leaderboard here.
            this.<TreeView<String>>node("statsTreeView").getSelectionModel().select(1);
            return null;
        });
        // Places follow score from the highest: 10000 is place 1, 950 is place 2 and 9 is place 3.
        assertEquals(List.of("1 bravo 10000", "2 alpha 950", "3 charlie 9"), onFx(() -> table.getItems().stream()
                .map(p -> p.placeProperty().get() + " " + p.loginProperty().get() + " " + p.getScore()).collect(Collectors.toList())));
        onFx(() -> {
            TableColumn<Player, ?> score = table.getColumns().get(2);
            score.setSortType(TableColumn.SortType.ASCENDING);
            // Ascending by number gives 9, 950, 10000, while text order would give 10000, 9, 950,
            // so this checks that the column compares numbers.
            table.getSortOrder().setAll(List.of(score));
            return null;
        });
        assertEquals(List.of("9", "950", "10000"), onFx(() -> table.getItems().stream().map(Player::getScore).collect(Collectors.toList())));
    }

    @Test
    void chatJoinsListsMarksMentionsAndQuitsOnClose() throws Exception {
        writeConfig("IRC-Name:tester", "NotifyOnPlayername:false", "OtherNotifys:");
        // Binding loopback port 6667 first makes the launcher's connect land on this socket. A
        // backlog of 1 is enough for the single client.
        try (ServerSocket ircServer = new ServerSocket(6667, 1, InetAddress.getLoopbackAddress())) {
            start();
            onFx(() -> click(button("Connect")));
            // If the launcher never connects, accept fails after 10 s instead of hanging.
            ircServer.setSoTimeout(10000);
            Socket client = ircServer.accept();
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            PrintWriter out = new PrintWriter(client.getOutputStream(), true);
            assertEquals("NICK tester", in.readLine());
            // The second registration line is read but not checked.
            in.readLine();
            // Replies 001 and 004 complete registration, after which the launcher is expected to
            // send JOIN.
            out.print(":irc.local 001 tester :Welcome\r\n:irc.local 004 tester irc.local hybrid\r\n");
            out.flush();
            assertTrue(in.readLine().startsWith("JOIN " + CHANNEL));
            // The 353 replies list names, with '@' marking an operator, and 366 ends the list. The
            // table must then hold both names under a header that counts two.
            out.print(":tester!~tester@127.0.0.1 JOIN :" + CHANNEL + "\r\n:irc.local 353 tester = " + CHANNEL + " :@tester\r\n"
                    + ":irc.local 353 tester = " + CHANNEL + " :bob\r\n:irc.local 366 tester " + CHANNEL + " :End of /NAMES list.\r\n");
            out.flush();
            TableView<Chatter> names = node("chatPlayerNamesTable");
            waitFor(() -> chatters(names).equals("@tester bob") && names.getColumns().get(0).getText().equals("2 People in Chat"));

            // The user name (after "!") differs from the nick in each of these lines.
            out.print(":alice!~al@127.0.0.1 JOIN :" + CHANNEL + "\r\n:alice!~al@127.0.0.1 PRIVMSG " + CHANNEL + " :hi tester\r\n:alice!~al@127.0.0.1 PRIVMSG tester :psst\r\n"
                    + ":bob!~bobby@127.0.0.1 QUIT :Quit: bye\r\nPING :irc.local\r\n");
            out.flush();
            // The PONG must echo the argument of the PING.
            assertEquals("PONG :irc.local", in.readLine());
            TextArea chat = node("chatWindow");
            // Waits for the QUIT notice, then checks the earlier lines directly.
            waitFor(() -> chat.getText().contains("bob left the channel"));
            assertTrue(chat.getText().contains("alice joined the channel"));
            // The channel message that names the nick gets ">>" before its bracketed time stamp.
            // The private message only needs its sender prefix.
            assertTrue(chat.getText().matches("(?s).*>>\\[[0-9:]+] alice: hi tester.*"));
            assertTrue(chat.getText().contains("] alice: psst"));
            // One chatter joined and one quit, so the count stays at 2.
            waitFor(() -> chatters(names).equals("@tester alice") && names.getColumns().get(0).getText().equals("2 People in Chat"));
            // With the option off, a mention must not raise a popup.
            assertFalse(onFx(this::popupShown), "no popup while notify on player name is off");

            onFx(() -> {
                this.<CheckBox>node("notifyOnPlayerName").setSelected(true);
                return null;
            });
            // The upper-case "TESTER?" still counts as a mention once the option is on.
            out.print(":alice!~al@127.0.0.1 PRIVMSG " + CHANNEL + " :TESTER?\r\n");
            out.flush();
            waitFor(this::popupShown);

            onFx(() -> {
                TextField field = node("chatTextField");
                field.setText("hello");
                // An ENTER key press on the field sends its text as a channel message.
                field.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
                return null;
            });
            assertEquals("PRIVMSG " + CHANNEL + " :hello", in.readLine());
            close();
            // Closing sends QUIT followed by a single space and nothing after it.
            assertEquals("QUIT ", in.readLine());
            // The chat log file is expected in the working folder under the ChatLog_ prefix.
            try (var logs = Files.list(Path.of("."))) {
                assertTrue(logs.anyMatch(p -> p.getFileName().toString().startsWith("ChatLog_")));
            }
        }
    }

    @Test
    void takenNickIsReported() throws Exception {
        writeConfig("IRC-Name:tester");
        try (ServerSocket ircServer = new ServerSocket(6667, 1, InetAddress.getLoopbackAddress())) {
            start();
            onFx(() -> click(button("Connect")));
            ircServer.setSoTimeout(10000);
            PrintWriter out = new PrintWriter(ircServer.accept().getOutputStream(), true);
            // Reply 433 alone, sent before any registration, must leave exactly this text in the
            // chat area.
            out.print(":irc.local 433 * tester :Nickname is already in use\r\n");
            out.flush();
            TextArea chat = node("chatWindow");
            waitFor(() -> chat.getText().equals("Nickname is already in use."));
        }
    }

    /**
     * Makes a fresh Main for each start and runs its start on the FX thread, as stage setup
     * requires. The stage is kept for node lookups.
     */
    private void start() throws Exception {
        main = new Main();
        stage = onFx(() -> {
            Stage s = new Stage();
            main.start(s);
            return s;
        });
    }

    /**
     * stop runs on the test thread before the stage closes on the FX thread. Setting main to null
     * tells closeLauncher there is nothing left to close.
     */
    private void close() throws Exception {
        main.stop();
        onFx(() -> {
            stage.close();
            return null;
        });
        main = null;
    }

    private static void writeConfig(String... lines) throws Exception {
        // Writes one line per argument to config.ini in the working folder and replaces any
        // earlier file.
        Files.write(Path.of("config.ini"), List.of(lines));
    }

    private static void serveServers() {
        masterReplies.put("/browser.jsp", "<html><body>@\nNumber of servers: 2@\nMarathon~198.51.100.7~x~2~14~40@\nPub~203.0.113.10~x~0~9~64@\n</body></html>");
    }

    private void createLogin(String login, String mail) {
        // Posted without waiting, because the click shows a modal dialog whose showAndWait would
        // block onFx until closeDialog presses OK.
        Platform.runLater(() -> {
            this.<TextField>node("newLoginField").setText(login);
            this.<TextField>node("newEmailField").setText(mail);
            click(node("createLoginButton"));
        });
    }

    @SuppressWarnings("unchecked")
    private <T extends Node> T node(String id) {
        // The lookup by "#" plus fx:id gives the first match or null. The cast is unchecked, so a
        // wrong type fails only where the result is used.
        return (T) stage.getScene().lookup("#" + id);
    }

    private Button button(String text) {
        // Finds the first node with the button style class whose label matches, and throws if
        // there is none.
        return (Button) stage.getScene().getRoot().lookupAll(".button").stream()
                .filter(n -> text.equals(((Labeled) n).getText())).findFirst().orElseThrow();
    }

    private static Object click(Node node) {
        // A synthetic primary-button single click at (0,0). Returning null lets it serve as the
        // body of an onFx callable.
        node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
        return null;
    }

    /** Waits for the message dialog, returns its text and presses its OK button. */
    private static String closeDialog() throws Exception {
        waitFor(() -> dialog() != null);
        return onFx(() -> {
            DialogPane pane = dialog();
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
            // The text is read after OK has fired, from the pane object already in hand.
            return pane.getContentText();
        });
    }

    private static DialogPane dialog() {
        // An Alert shows its content as a DialogPane root, so the first showing window with such a
        // root is taken. Returns null when none is showing.
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window.getScene() != null && window.getScene().getRoot() instanceof DialogPane) {
                return (DialogPane) window.getScene().getRoot();
            }
        }
        return null;
    }

    private boolean popupShown() {
        // Any showing Popup counts, not only the mention notice.
        return Window.getWindows().stream().anyMatch(w -> w instanceof Popup && w.isShowing());
    }

    private static String chatters(TableView<Chatter> names) {
        // Names are joined by single spaces, e.g. "@tester bob".
        return names.getItems().stream().map(Chatter::getName).collect(Collectors.joining(" "));
    }

    private static <T> T onFx(Callable<T> call) throws Exception {
        // Runs the call on the FX thread and waits up to 10 s. An exception thrown inside comes
        // back wrapped in an ExecutionException, and running out of time throws TimeoutException.
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        // Checks again every 50 ms, each time on the FX thread, and fails the test once 10 s have
        // passed.
        while (!onFx(condition)) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(50);
        }
    }
}
