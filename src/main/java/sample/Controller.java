/*
 * JavaFX controller for a game launcher window, with all its state kept in config.ini in the
 * working directory. initialize reads the key:value settings and the semicolon-separated login
 * records into the form. The server list and the leaderboard are fetched as text through
 * ServiceAccessor, split on "@" and "~", and bound to tables. The buttons launch the game
 * executable with the selected server's address, post a new login for registration, and start an
 * IRC thread that writes into chatWindow. shutDown rewrites the settings, keeps the login records,
 * saves the chat text to a log and stops that thread.
 */
package sample;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import jfx.messagebox.MessageBox;

public class Controller {

    // The key:value settings lines of config.ini; every other line there is a login record.
    private static final String SETTINGS_LINE = "(RenX-Dir|IRC-Name|NotifyOnPlayername|OtherNotifys):.*";

    @FXML
    private TextField chatTextField;

    @FXML
    private TextArea chatWindow;

    @FXML
    private TableView serverTable;

    @FXML
    private TableView leaderboardTable;

    @FXML
    private TableView serverPlayersTable;

    @FXML
    private TableView chatPlayerNamesTable;

    @FXML
    private Button createLoginButton;

    @FXML
    private TextField newLoginField;

    @FXML
    private TextField newEmailField;

    @FXML
    private TextField playernameField;

    @FXML
    private TextField emailField;

    @FXML
    private TextField keyField;

    @FXML
    private ComboBox<String> loginCombobox;

    @FXML
    private Button saveLoginDetailsButton;

    @FXML
    private TreeView statsTreeView;

    @FXML
    private TabPane tabPane;

    @FXML
    private TextField installDirTextField;

    @FXML
    private TextField chatNameTextField;

    @FXML
    private CheckBox notifyOnPlayerName;

    @FXML
    private TextField notifysTextField;

    /**
     * Reassigned by most methods just before they use it: most point it at config.ini, and
     * saveChatLog points it at the log file it writes.
     */
    private File chatFile;
    /**
     * Stays null until startIrc runs, so callers that use it check for null first.
     */
    private IrcThread ircRunnable;

    /**
     * Set true in initialize and cleared on the first servers-tab selection, so only that first
     * selection fetches the list.
     */
    private boolean firstTimeServerTabSelected;
    /**
     * Guards startIrc so only one IRC thread is created, and lets populatePlayerFields push a new
     * nick only once that thread exists.
     */
    private boolean ircStarted;

    @FXML
    private void sendChatMsgButtonClicked(MouseEvent event) {
        // The field is cleared even when IRC has not been started, so the typed text is then
        // dropped.
        if (ircRunnable != null) {
            ircRunnable.sendChatMessage(chatTextField.getText());
        }
        chatTextField.clear();
    }

    @FXML
    private void browseForumsButtonClicked(MouseEvent event) {
        try {
            final URL url = new URL("http://community.example/forums/");
            openWebpage(url.toURI());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void chatMsgFieldKeyPressed(KeyEvent event) {
        // Matches the key's display name, so any other key leaves the text in place.
        if (event.getCode().getName().equals("Enter")) {
            if (ircRunnable != null) {
                ircRunnable.sendChatMessage(chatTextField.getText());
            }
            chatTextField.clear();
        }
    }

    @FXML
    private void selectServerButtonPressed(MouseEvent event) {
        // Switches to the second tab by index, so this depends on the tab order in the layout.
        tabPane.getSelectionModel().select(1);
    }

    @FXML
    private void joinButtonPressed(MouseEvent event) {
        joinSelectedServer();
    }

    @FXML
    private void notifyPlayerNameMousereleased(MouseEvent event) {

    }

    private void joinSelectedServer() {
        // Returns "" when config.ini or the key is missing, and the executable path is then
        // resolved without an install directory.
        String renxDir = getValueFromConfig("RenX-Dir");

        File udkExe = new File(renxDir, "\\Binaries\\Win32\\UDK.exe");
        // Nothing is launched when no server row is selected.
        Server selectedServer = (Server) serverTable.getSelectionModel().getSelectedItem();
        if (selectedServer == null) {
            return;
        }

        String[] params = new String[2];
        params[0] = udkExe.getAbsolutePath();
        params[1] = selectedServer.getAddress();
        // this one server listens on a different port than the rest
        if (params[1].contains("203.0.113.10")) {
            params[1] += ":8888";
        } else {
            params[1] += ":7777";
        }

        try {
            // The launched process is not waited on, and a launch failure is only printed.
            new ProcessBuilder(params).start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void saveloginDetailsButtonPressed(MouseEvent event) {
        chatFile = new File("config.ini");
        try {
            // Opened in append mode, so each press adds one record line after the existing
            // content.
            FileOutputStream fop = new FileOutputStream(chatFile, true);
            String lineToSave = "";
            if (!chatFile.exists()) {
                chatFile.createNewFile();
            } else {
                lineToSave += "\r\n";
            }
            // Record format is login;playername;email;key, the same four fields
            // populatePlayerFields reads back by index, which is why createLoginButtonClicked
            // rejects ";" in a login.
            lineToSave += loginCombobox.getValue() + ";" + playernameField.getText() + ";" + emailField.getText() + ";" + keyField.getText();

            byte[] contentInBytes = lineToSave.getBytes();
            fop.write(contentInBytes);

            fop.flush();
            fop.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void createLoginButtonClicked(MouseEvent event) {
        ServiceAccessor service = ServiceAccessor.get();
        Stage stage = (Stage) newLoginField.getScene()
                .getWindow();
        // The checks run in order, and the first failure shows its message and returns before any
        // request is sent.
        if (newLoginField.getText().isEmpty()) {
            MessageBox.show(stage,
                    "You need to enter a Login",
                    "Could not generate new Login",
                    65536);
            return;
        }
        if (newLoginField.getText().contains(";") || newLoginField.getText().contains(",")) {
            MessageBox.show(stage,
                    "\";\" or \",\" are not allowed in a Login",
                    "Could not generate new Login",
                    65536);
            return;
        }
        // validate only accepts a full match, so a lowercase top-level domain is required.
        if (newEmailField.getText().isEmpty() || !validate(newEmailField.getText())) {
            MessageBox.show(stage,
                    "You need to enter a valid E-Mail Address",
                    "Could not generate new Login",
                    65536);
            return;
        }

        // The duplicate check and the posted login use the trimmed text, so "bob " counts as a
        // repeat of "bob".
        String login = newLoginField.getText().trim();
        if (loginCombobox.getItems().contains(login)) {
            MessageBox.show(stage,
                    "You already registered this login. Pls choose a different one.",
                    "Could not generate new Login",
                    65536);
            return;
        }

        // The reply is scanned for a "ret: N" marker rather than parsed.
        String response = service.postHTML("http://masterserver.example/frontendservice.jsp", "login", login, "mail", newEmailField.getText().trim());

        if (response.contains("ret: 0")) {
            MessageBox.show(stage,
                    "E-Mail successfully send. Please put the key from the E-Mail and a name for your player into the appropriate fields above",
                    "E-Mail successfully send",
                    65536);
            // On success the new login is selected and the fields are prefilled, ready for the
            // user to add the key and player name, then save.
            if (loginCombobox.getItems() != null) {
                loginCombobox.getItems().add(login);
            } else {
                ObservableList<String> data = FXCollections.observableArrayList();
                data.add(login);
                loginCombobox.setItems(data);
            }

            loginCombobox.setValue(login);
            playernameField.setText("");
            emailField.setText(newEmailField.getText());
            keyField.setText("");
        } else {
            // Replies other than the known codes show the failure box with an empty message.
            String errorMsg = "";
            if (response.contains("ret: 3")) {
                errorMsg = "E-Mail could not be send. Please check that you are connected to the internet.";
            } else if (response.contains("ret: 4")) {
                errorMsg = "Login is already used by another player. Pls choose a different one.";
            }
            MessageBox.show(stage, errorMsg, "Creating Login Failed", 65536);
        }
    }

    @FXML
    private void refreshButtonClicked(MouseEvent event) {
        refreshServers();
    }

    @FXML
    private void playOfflineButtonPressed(MouseEvent event) {
        String renxDir = getValueFromConfig("RenX-Dir");

        // Offline play opens the .com file next to the executable with the desktop's default
        // handler, instead of starting a process with arguments.
        File udkExe = new File(renxDir, "\\Binaries\\Win32\\UDK.com");

        // Opened off the JavaFX thread: on Linux the desktop's GTK call waits for a lock that the
        // JavaFX thread holds, and the launcher would hang.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Desktop.getDesktop().open(udkExe);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static boolean validate(String emailToCheck) {
        Pattern p = Pattern.compile(".+@.+\\.[a-z]+");
        Matcher m = p.matcher(emailToCheck);

        return m.matches();
    }

    @FXML
    private void serversTabSelected(Event event) {
        // The list is not fetched again on later selections; refreshButtonClicked is the way to
        // reload it.
        if (firstTimeServerTabSelected) {
            firstTimeServerTabSelected = false;
            refreshServers();
        }
    }

    private void refreshServers() {
        // The player tables get their resize policy here, so it applies only after the first
        // refresh.
        serverPlayersTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        chatPlayerNamesTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        ServiceAccessor service = ServiceAccessor.get();
        String servers = service.getHTML("http://masterserver.example/browser.jsp?view=false");
        ObservableList<Server> data = FXCollections.observableArrayList();
        // Each "@"-separated token is one server, and tokens holding page markup or the count
        // header are skipped.
        StringTokenizer tokenizer = new StringTokenizer(servers, "@");
        while (tokenizer.hasMoreTokens()) {

            String serverStr = tokenizer.nextToken();
            if (serverStr.contains("html") || serverStr.contains("Number of servers")) {
                continue;
            }
            Server server = new Server();
            // Drops the first character of each record before splitting its fields on "~".
            serverStr = serverStr.substring(1);
            int i = 0;
            // StringTokenizer skips empty tokens, so an empty field shifts every later field to a
            // lower index.
            StringTokenizer serverDetailsTokenizer = new StringTokenizer(serverStr, "~");
            while (serverDetailsTokenizer.hasMoreTokens()) {
                String serverDetail = serverDetailsTokenizer.nextToken();
                // Field positions: 0 name, 1 address, 3 bots, 4 players, 5 max players; position 2
                // and any past 5 are ignored.
                switch (i++) {
                    case 0: {
                        server.setName(serverDetail);
                        break;
                    }
                    case 1: {
                        server.setAddress(serverDetail);
                        break;
                    }
                    case 3: {
                        server.setNumBots(serverDetail);
                        break;
                    }
                    case 4: {
                        server.setNumPlayers(serverDetail);
                        break;
                    }
                    case 5: {
                        server.setMaxPlayers(serverDetail);
                        break;
                    }
                }
            }
            data.add(server);
        }
        // The columns are bound by position, so the table's columns must be in the order name,
        // address, players, bots, max players.
        serverTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        ((TableColumn) serverTable.getColumns().get(0)).setCellValueFactory(new PropertyValueFactory<Server, String>("name"));
        ((TableColumn) serverTable.getColumns().get(1)).setCellValueFactory(new PropertyValueFactory<Server, String>("address"));
        ((TableColumn) serverTable.getColumns().get(2)).setCellValueFactory(new PropertyValueFactory<Server, String>("numPlayers"));
        ((TableColumn) serverTable.getColumns().get(3)).setCellValueFactory(new PropertyValueFactory<Server, String>("numBots"));
        ((TableColumn) serverTable.getColumns().get(4)).setCellValueFactory(new PropertyValueFactory<Server, String>("maxPlayers"));

        serverTable.setItems(data);
    }

    @FXML
    private void statsTabSelected(Event event) {
        // The tree is rebuilt on every selection of the tab, which clears the selection, so
        // picking "Global Leaderboard" again fetches fresh data.
        TreeItem<String> rootItem = new TreeItem<String>("Stats");
        rootItem.setExpanded(true);

        TreeItem<String> item = new TreeItem<String>("Global Leaderboard");
        TreeItem<String> itemMapStats = new TreeItem<String>("Map Statistics (coming soon)");
        rootItem.getChildren().add(item);
        rootItem.getChildren().add(itemMapStats);

        statsTreeView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        // Only the "Global Leaderboard" node triggers a fetch, and the root and the map statistics
        // node do nothing. The listener is added once, on the first selection of the tab.
        if (statsTreeView.getRoot() == null) {
            statsTreeView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
                @Override
                public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                    TreeItem treeItem = (TreeItem) newValue;

                    if (treeItem != null && treeItem.getValue() != null && treeItem.getValue() instanceof String && ((String) treeItem.getValue()).equals("Global Leaderboard")) {
                        fillLeaderboardTable();
                    }
                }
            });
        }
        statsTreeView.setRoot(rootItem);

    }

    /**
     * Fetches the leaderboard as "@"-separated records, parses them like refreshServers, sorts
     * them by score and numbers the places.
     */
    private void fillLeaderboardTable() {
        ObservableList<Player> data = FXCollections.observableArrayList();

        ServiceAccessor service = ServiceAccessor.get();
        String players = service.getHTML("http://masterserver.example/leaderboard.jsp?view=false");

        List<Player> playersList = new ArrayList<Player>();
        StringTokenizer tokenizer = new StringTokenizer(players, "@");
        while (tokenizer.hasMoreTokens()) {

            String playerStr = tokenizer.nextToken();

            if (playerStr.contains("html") || playerStr.contains("Number of Players")) {
                continue;
            }
            Player player = new Player();
            playerStr = playerStr.substring(1);
            int i = 0;
            StringTokenizer playerDetailsTokenizer = new StringTokenizer(playerStr, "~");
            while (playerDetailsTokenizer.hasMoreTokens()) {
                String playerDetail = playerDetailsTokenizer.nextToken();
                // Removes every "<" from each field before it is stored.
                playerDetail = playerDetail.replaceAll("<", "");

                // Field positions: 0 login, 1 score, 2 level, 3 GDI wins, 4 Nod wins, 5 kills.
                switch (i++) {
                    case 0: {
                        player.setLogin(playerDetail);
                        break;
                    }
                    case 1: {
                        player.setScore(playerDetail);
                        break;
                    }
                    case 2: {
                        player.setLevel(playerDetail);
                        break;
                    }
                    case 3: {
                        player.setGdiWins(playerDetail);
                        break;
                    }
                    case 4: {
                        player.setNodWins(playerDetail);
                        break;
                    }
                    case 5: {
                        player.setKills(playerDetail);
                        break;
                    }
                }
            }

            playersList.add(player);
        }
        // Sorts by score, highest first; a score that is not an integer throws
        // NumberFormatException here and the table is left unchanged.
        Collections.sort(playersList, new Comparator<Player>() {
            @Override
            public int compare(Player o1, Player o2) {
                // Collections.sort is stable, so players with equal scores keep the order the
                // server sent.
                if (Integer.valueOf(o1.getScore()).equals(Integer.valueOf(o2.getScore()))) {
                    return 0;
                } else if (Integer.valueOf(o1.getScore()) < Integer.valueOf(o2.getScore())) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });

        // Places follow the sorted order, so scores 50, 50, 20 get places 1, 2, 3.
        int i = 1;
        for (Player player : playersList) {
            player.setPlace(i++ + "");
        }

        data.addAll(playersList);
        leaderboardTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        ((TableColumn) leaderboardTable.getColumns().get(0)).setCellValueFactory(new PropertyValueFactory<Player, String>("place"));
        ((TableColumn) leaderboardTable.getColumns().get(1)).setCellValueFactory(new PropertyValueFactory<Player, String>("login"));
        ((TableColumn) leaderboardTable.getColumns().get(2)).setCellValueFactory(new PropertyValueFactory<Player, String>("score"));
        ((TableColumn) leaderboardTable.getColumns().get(3)).setCellValueFactory(new PropertyValueFactory<Player, String>("level"));
        ((TableColumn) leaderboardTable.getColumns().get(4)).setCellValueFactory(new PropertyValueFactory<Player, String>("gdiWins"));
        ((TableColumn) leaderboardTable.getColumns().get(5)).setCellValueFactory(new PropertyValueFactory<Player, String>("nodWins"));
        ((TableColumn) leaderboardTable.getColumns().get(6)).setCellValueFactory(new PropertyValueFactory<Player, String>("kills"));

        leaderboardTable.setItems(data);

        ((TableColumn) leaderboardTable.getColumns().get(0)).setComparator(getIntComparator());
        ((TableColumn) leaderboardTable.getColumns().get(0)).setSortable(true);

        for (int k = 2; k < 7; k++) {
            ((TableColumn) leaderboardTable.getColumns().get(k)).setComparator(getIntComparator());
            ((TableColumn) leaderboardTable.getColumns().get(k)).setSortable(true);
        }

    }

    /**
     * Parses both cell values as integers and compares them in ascending order, e.g. "9" before
     * "10"; a cell that is not an integer throws NumberFormatException.
     */
    private Comparator getIntComparator() {
        return new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                int firstValue = Integer.valueOf((String) o1);
                int secondValue = Integer.valueOf((String) o2);

                if (firstValue == secondValue) {
                    return 0;
                } else if (firstValue > secondValue) {
                    return 1;
                } else {
                    return -1;
                }
            }
        };
    }

    @FXML
    protected void initialize() throws IOException {
        // Each setting is read with a fresh scan of config.ini, and a missing one leaves its field
        // empty.
        installDirTextField.setText(getValueFromConfig("RenX-Dir"));
        String ircName = getValueFromConfig("IRC-Name");
        chatNameTextField.setText(ircName);

        String notifyOnPlayername = getValueFromConfig("NotifyOnPlayername");
        // Any casing of "true" ticks the box; anything else, including a missing value, leaves it
        // unticked.
        if (notifyOnPlayername.equalsIgnoreCase("true")) {
            notifyOnPlayerName.setSelected(true);
        }

        String otherNotifys = getValueFromConfig("OtherNotifys");
        notifysTextField.setText(otherNotifys);

        firstTimeServerTabSelected = true;

        populateLoginData();
    }

    private void startIrc() {
        // The controller and nick are set on the runnable before start, so the new thread sees
        // them from its first run.
        ircRunnable = new IrcThread();
        Thread t1 = new Thread(ircRunnable);
        ircRunnable.setController(this);
        ircRunnable.setNick(chatNameTextField.getText());
        t1.start();
        ircStarted = true;
    }

    public long pingServer(String server) {
        return 1;
    }

    private void populateLoginData() throws IOException {
        chatFile = new File("config.ini");
        // With no config.ini the combo box gets an empty list, which createLoginButtonClicked
        // later adds to.
        if (chatFile.exists()) {
            String choosenLogin = "";
            ObservableList<String> comboBoxData = FXCollections.observableArrayList();

            // An empty login makes populatePlayerFields collect every login into comboBoxData and
            // fill the fields from the first record.
            choosenLogin = populatePlayerFields(choosenLogin, comboBoxData);

            loginCombobox.setItems(comboBoxData);
            loginCombobox.setValue(choosenLogin);

        } else {
            ObservableList<String> comboBoxData = FXCollections.observableArrayList();
            loginCombobox.setItems(comboBoxData);
        }
        // On each selection change the fields are refilled for the chosen login; passing a
        // non-empty login stops the list from being added to again.
        loginCombobox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observableValue, Object old_val, Object newVal) {
                try {
                    populatePlayerFields(loginCombobox.getValue(), loginCombobox.getItems());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Scans the login records and returns the login whose fields were last written into the form.
     * With an empty choosenLogin it also adds each login to comboBoxData.
     */
    private String populatePlayerFields(String choosenLogin, ObservableList<String> comboBoxData) throws IOException {
        String ret = "";
        if (!chatFile.exists()) {
            return "";
        }
        try {
            BufferedReader br = new BufferedReader(new FileReader(chatFile));
            try {
                String line = br.readLine();
                boolean firstLine = true;

                while (line != null) {
                    // Skips blank lines and the key:value settings lines, which are excluded by
                    // name, because an install path or the notify words can contain a semicolon.
                    if (line.trim().isEmpty() || !line.contains(";") || line.matches(SETTINGS_LINE)) {
                        line = br.readLine();
                        continue;
                    }
                    // Empty fields are kept, so a record saved with an empty field reads back.
                    String[] fields = line.split(";", -1);
                    // A record needs at least four fields; one with fewer than three semicolons
                    // makes the index reads below throw ArrayIndexOutOfBoundsException.
                    String login = fields[0];
                    if (choosenLogin.equals("")) {
                        comboBoxData.add(login);
                    }
                    // The first record is always loaded, and a later matching record overwrites
                    // it: with records a;p1;e1;k1 and b;p2;e2;k2 and choosenLogin "b", the form
                    // ends with p2, e2, k2 and "b" is returned.
                    if (firstLine || choosenLogin.equals(login)) {
                        ret = login;
                        String playerName = fields[1];
                        playernameField.setText(playerName);
                        // The IRC nick changes only when IRC is running and the record has a
                        // non-blank player name.
                        if (playerName != null && !playerName.trim().equals("") && ircStarted) {
                            ircRunnable.setNick(playerName);
                        }
                        String email = fields[2];
                        emailField.setText(email);
                        String key = fields[3];
                        keyField.setText(key);
                        firstLine = false;
                    }

                    line = br.readLine();
                }
            } finally {
                br.close();
            }
        } catch (FileNotFoundException exc) {
            exc.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the text after the first colon of the first line that contains the key anywhere,
     * e.g. "RenX-Dir:C:\Games" gives "C:\Games"; a line with no colon is returned whole.
     */
    private String getValueFromConfig(String key) {
        String renxDir = "";

        chatFile = new File("config.ini");
        if (chatFile.exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(chatFile));
                try {
                    String line = br.readLine();
                    while (line != null) {
                        // The first line that matches wins, so the settings lines must come before
                        // any record that might contain a key name; saveToConfig writes them
                        // first.
                        if (line.contains(key)) {
                            renxDir = line.substring(line.indexOf(":") + 1);
                            break;
                        }
                        line = br.readLine();
                    }
                } finally {
                    br.close();
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        return renxDir;
    }

    @FXML
    private void joinServer(Event event) {
        joinSelectedServer();
    }

    /**
     * Settings are saved before the chat log, and IRC is stopped last, only if it was ever
     * started.
     */
    public void shutDown() throws IOException, InterruptedException {
        saveToConfig();
        saveChatLog();
        if (ircRunnable != null) {
            ircRunnable.shutDown();
        }

    }

    public TextField getChatTextField() {
        return chatTextField;
    }

    public void setChatTextField(TextField chatTextField) {
        this.chatTextField = chatTextField;
    }

    public TextArea getChatWindow() {
        return chatWindow;
    }

    public TableView getChatPlayerNamesTable() {
        return chatPlayerNamesTable;
    }

    public void setChatWindow(TextArea chatWindow) {
        this.chatWindow = chatWindow;
    }

    /**
     * Does nothing when the desktop or its browse action is not supported, and a browse failure is
     * only printed.
     */
    public static void openWebpage(URI uri) {
        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
            try {
                desktop.browse(uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @FXML
    private void chooseInstallDirButtonPressed(MouseEvent event) {
        DirectoryChooser dirChooser = new DirectoryChooser();
        // Returns null when the dialog is cancelled; File with a null parent resolves the child
        // path on its own, and that path is the one checked below.
        File rxDir = dirChooser.showDialog(null);
        File udkExeLocation = new File(rxDir, "\\Binaries\\Win32\\UDK.exe");
        if (!udkExeLocation.exists()) {
            Stage stage = (Stage) installDirTextField.getScene()
                    .getWindow();
            MessageBox.show(stage,
                    "Invalid Directory",
                    "Error",
                    65536);
            return;
        }

        // The new directory is saved to config.ini at once, not only at shutdown.
        installDirTextField.setText(rxDir.getAbsolutePath());

        saveToConfig();
    }

    /**
     * Rewrites config.ini: the four settings as key:value lines in the order that
     * getValueFromConfig expects to find them, then the login records that it held.
     */
    public void saveToConfig() {
        // Creates the file if it is missing, so the read below always has a file to read.
        chatFile = new File("config.ini");
        try {
            String lineToSave = "";
            if (!chatFile.exists()) {
                chatFile.createNewFile();
            }
            String records = "";
            // The records are collected before the stream opens, because opening with append false
            // truncates the file.
            for (String line : Files.readAllLines(chatFile.toPath(), Charset.defaultCharset())) {
                // Keeps every non-blank line that is not one of the four settings, so saved logins
                // survive the rewrite.
                if (!line.trim().isEmpty() && !line.matches(SETTINGS_LINE)) {
                    records += line + "\r\n";
                }
            }
            FileOutputStream fop = new FileOutputStream(chatFile, false);

            lineToSave += "RenX-Dir:" + installDirTextField.getText() + "\r\n";
            byte[] contentInBytes = lineToSave.getBytes();
            fop.write(contentInBytes);
            fop.flush();

            lineToSave = "IRC-Name:" + chatNameTextField.getText() + "\r\n";
            contentInBytes = lineToSave.getBytes();
            fop.write(contentInBytes);
            fop.flush();

            // Written as "true" or "false", which initialize reads back with a case-insensitive
            // compare.
            lineToSave = "NotifyOnPlayername:" + notifyOnPlayerName.isSelected() + "\r\n";
            contentInBytes = lineToSave.getBytes();
            fop.write(contentInBytes);
            fop.flush();

            lineToSave = "OtherNotifys:" + notifysTextField.getText() + "\r\n" + records;
            contentInBytes = lineToSave.getBytes();
            fop.write(contentInBytes);
            fop.flush();

            fop.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveChatLog() {
        // A blank chat window writes no log file.
        if (chatWindow.getText() == null || chatWindow.getText().trim().equals("")) {
            return;
        }
        DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
        Date date = new Date();
        // The name has minute precision, so two saves in the same minute write to the same file,
        // and the second replaces the first.
        chatFile = new File("ChatLog_" + dateFormat.format(date) + ".txt");
        try {
            String lineToSave = "";
            if (!chatFile.exists()) {
                chatFile.createNewFile();
            }
            FileOutputStream fop = new FileOutputStream(chatFile, false);

            String chatText = getChatWindow().getText();
            // Starts each "[" on a new line: "[a] hi[b] yo" becomes "\r\n[a] hi\r\n[b] yo".
            chatText = chatText.replaceAll("\\[", "\r\n[");

            lineToSave += chatText + "\r\n";
            byte[] contentInBytes = lineToSave.getBytes();
            fop.write(contentInBytes);
            fop.flush();

            fop.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void connectToIrcButtonClicked(MouseEvent event) {
        String chatName = chatNameTextField.getText();
        // A null or empty chat name only shows an error; blank text of spaces still passes.
        if (chatName == null || chatName.equals("")) {
            Stage stage = (Stage) chatNameTextField.getScene().getWindow();
            MessageBox.show(stage,
                    "No chat name specified",
                    "Error",
                    65536);
            return;
        }
        // Later presses are ignored once IRC has been started.
        if (!ircStarted) {
            startIrc();
        }
    }

    /**
     * Returns the notify words as raw text from the field, with no splitting.
     */
    public String getNotifyWords() {
        return notifysTextField.getText();
    }

    public boolean isNotifyOnPlayerName() {
        return notifyOnPlayerName.isSelected();
    }
}
