/*
 * Runs an IRC chat client on its own thread and mirrors one channel into the controller's chat
 * window and player table. run() connects and registers the nick, waits for the registration
 * reply, and joins the channel. It then loops over server lines: it answers pings, formats and
 * highlights messages, and tracks joins, quits and the initial names list. Every UI change made
 * from that loop goes through Platform.runLater. The writer, reader and channel fields are shared
 * with sendChatMessage and shutDown, which do nothing while the writer is still null.
 */
package sample;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import eu.hansolo.enzo.notification.Notification;

class IrcThread implements Runnable {
    /**
     * Set by run when the socket opens and left null before that; sendChatMessage and shutDown
     * test it to tell whether a connection exists.
     */
    private BufferedWriter ircWriter;
    private BufferedReader ircReader;
    private Controller controller;
    /**
     * Sent in NICK and USER at registration and used for mention matching, so setNick only changes
     * the registered name if it is called before run reaches that point.
     */
    private String nick = "chat-guest";
    /**
     * Empty until run sets it; sendChatMessage uses it as the PRIVMSG target, and the names-reply
     * parsing uses it to find where the name list starts.
     */
    private String channel = "";


    @Override
    public void run() {
        try {
            // Waits two seconds before connecting; an interrupt only prints the trace and the
            // connection still goes ahead.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        String line = null;
        String server = "irc.renegade-x.com";
        // The leading space makes the JOIN line read "JOIN <channel> <key>".
        String channelPw = " CHANNEL_PASSWORD";
        channel = "#renegadex.beta";

        try
        {
            Socket socket = new Socket(server, 6667);
            ircWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            ircReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            // IRC commands end in CRLF, and the single flush below sends both registration lines
            // together.
            ircWriter.write("NICK " + nick + "\r\n");
            ircWriter.write("USER " + nick + " 8 * : Test Bot\r\n");
            ircWriter.flush();

            // Reads until a line contains "004" or "433" anywhere, not only as the reply code. If
            // the stream ends first, the loop exits and JOIN is still written.
            while ((line = ircReader.readLine()) != null)
            {
                if (line.indexOf("004") >= 0)
                {
                    // setText replaces whatever the window held, while later messages are
                    // appended.
                    Platform.runLater(() -> controller.getChatWindow().setText("Connection established to #renegadex.beta on irc.renegade-x.com\r\n\r\n"));
                    break;
                }
                else if (line.indexOf("433") >= 0)
                {
                    Platform.runLater(() -> controller.getChatWindow().setText("Nickname is already in use."));
                    // On a nick clash the thread ends without joining, and the writer stays open
                    // and non-null.
                    return;
                }
            }

            ircWriter.write("JOIN " + channel + channelPw + "\r\n");
            ircWriter.flush();

            // Collects the names from every names reply line. When the end-of-names line arrives,
            // they are read as the names list.
            String channelNames = "";
            // The loop ends when the server closes the stream. The branches are tested in order,
            // so a PRIVMSG line is never checked for QUIT or JOIN text.
            while ((line = ircReader.readLine()) != null)
            {
                // The prefix test ignores case, and substring(5) keeps the token, so "PING :abc"
                // is answered with "PONG :abc".
                if (line.toLowerCase().startsWith("ping "))
                {
                    // We must respond to PINGs to avoid being disconnected.
                    ircWriter.write("PONG " + line.substring(5) + "\r\n");
                    ircWriter.flush();
                }
                else if(line.contains(" PRIVMSG "))
                {
                    // Any PRIVMSG line containing "StatServ" anywhere is dropped before
                    // highlighting or display.
                    if(line.contains("StatServ"))
                        continue;

                    // The sender is the nick between the leading ":" and the first "!". For
                    // example, ":bob!u@h PRIVMSG #c :hi" gives "bob".
                    String user = (getCurrentTime() + line.substring(1, line.indexOf("!")) + ": ");
                    // The text starts after the first " :", which follows the target (the channel
                    // or our nick), giving "hi".
                    String chatMsg = (line.substring(line.indexOf(" :") + 2) + "\r\n");
                    // With the example above this gives "[12:00:01] bob: hi\r\n".
                    String param = user + chatMsg;

                    // Matching is case-insensitive and checks sender plus text, so a sender whose
                    // name contains the nick also triggers it. The popup follows the "notify on
                    // player name" setting.
                    if(param.toLowerCase().contains(nick.toLowerCase()))
                    {
                        if(controller.isNotifyOnPlayerName())
                            doNotification("Your nick was mentioned", param);
                        // The marker is added even when the mention popup is switched off.
                        param = (">>" + param);
                    }

                    // Notify words are separated by ";" and trimmed, and blank ones are skipped.
                    // Each word that matches adds another ">>" prefix, so two hits give ">>>>".
                    StringTokenizer st = new StringTokenizer(controller.getNotifyWords(), ";");
                    while (st.hasMoreTokens())
                    {
                        String t = st.nextToken();
                        t = t.trim();
                        if(!t.isEmpty() && param.toLowerCase().contains(t.toLowerCase())) {
                            doNotification(t + " was mentioned", param);
                            param = (">>" + param);
                        }
                    }
                    // param is reassigned above, so the lambda needs this unchanging copy.
                    String shown = param;
                    Platform.runLater(() -> controller.getChatWindow().appendText(shown));
                    System.out.println(line + "\r\n");
                }
                else if(line.contains(" QUIT :"))
                {
                    handleQuit(line);
                }
                else if(line.contains(" JOIN :"))
                {
                    handleJoin(line);
                }
                else{
                    // The end-of-names line hands every name collected so far to the table in one
                    // step.
                    if(line.contains("End of /NAMES list."))
                    {
                        addInitialPlayerNames(channelNames);
                    }
                    else if(line.contains(" 353 "))
                    {
                        // On a names reply line, the text after "<channel> :" is the
                        // space-separated list of names.
                        channelNames += line.substring(line.indexOf(channel + " :") + channel.length() + 2) + " ";
                    }

                    System.out.println(line + "\r\n");
                }

            }

        }
        catch (IOException exc)
        {
            exc.printStackTrace();
        }
        System.out.println("EndOfConnect");
    }

    /**
     * Adds the joining user to the player table without checking for duplicates and posts a join
     * line in the chat window.
     */
    private void handleJoin(String line) {
        // The items list, the header text and the chat window are changed through
        // Platform.runLater. The user is the nick between the leading ":" and the first "!".
        String user = cleanedNick(line.substring(1, line.indexOf("!")));

        Platform.runLater(new Runnable() {
            @Override public void run() {
                TableView chatPlayerNamesTable = controller.getChatPlayerNamesTable();
                ObservableList<Chatter> chatters = chatPlayerNamesTable.getItems();
                chatters.add(new Chatter(user));
                ((TableColumn) controller.getChatPlayerNamesTable().getColumns().get(0)).setText(controller.getChatPlayerNamesTable().getItems().size() + " People in Chat");
                controller.getChatWindow().appendText(
                        getCurrentTime() + user + " joined the channel\r\n");
            }
        });

        System.out.println(line + "\r\n");
    }

    /**
     * Removes the first table entry whose cleaned name equals the quitting nick. Both sides are
     * cleaned because entries from the names list keep prefixes such as "@". If none matches,
     * nothing is removed, but the leave line is still shown.
     */
    private void handleQuit(String line) {
        String user = cleanedNick(line.substring(1, line.indexOf("!")));

        Platform.runLater(new Runnable() {
            @Override public void run() {
                TableView chatPlayerNamesTable = controller.getChatPlayerNamesTable();
                ObservableList<Chatter> chatters = chatPlayerNamesTable.getItems();
                for (Chatter chatter : chatters) {
                    if(cleanedNick(chatter.getName()).equals(user))
                    {
                        chatters.remove(chatter);
                        // Stopping right after the removal means the for-each does not continue
                        // over the changed list.
                        break;
                    }
                }
                ((TableColumn) controller.getChatPlayerNamesTable().getColumns().get(0)).setText(controller.getChatPlayerNamesTable().getItems().size() + " People in Chat");
                controller.getChatWindow().appendText(
                        getCurrentTime() + user + " left the channel\r\n");
            }
        });

        System.out.println(line + "\r\n");
    }

    private String cleanedNick(String nick)
    {
        if(nick.startsWith("@") || nick.startsWith("~") || nick.startsWith("%") || nick.startsWith("+"))
            return nick.substring(1);
        return nick;
    }

    /**
     * Builds a fresh list on the reading thread, then, on the FX thread, sets the first column to
     * read each Chatter's "name" property and replaces the table's items. Names are stored as
     * received, with any status prefixes.
     */
    private void addInitialPlayerNames(String lastLine)
    {
        System.out.println(lastLine + "\r\n");

        TableView chatPlayerNamesTable = controller.getChatPlayerNamesTable();
        ObservableList<Chatter> data =
                FXCollections.observableArrayList();
        StringTokenizer tokenizer = new StringTokenizer(lastLine, " ");
        while(tokenizer.hasMoreTokens())
        {
            String name = tokenizer.nextToken();
            data.add(new Chatter(name));
        }

        Platform.runLater(new Runnable() {
            @Override public void run() {
                ((TableColumn) chatPlayerNamesTable.getColumns().get(0)).setCellValueFactory(new PropertyValueFactory("name"));
                chatPlayerNamesTable.setItems(data);
                ((TableColumn) controller.getChatPlayerNamesTable().getColumns().get(0)).setText(controller.getChatPlayerNamesTable().getItems().size() + " People in Chat");
            }
        });
    }


    public void setController(Controller controller) {
        this.controller = controller;
    }

    public Controller getController() {return this.controller;}

    /**
     * Writes QUIT, waits half a second, then flushes and closes both streams; closing a socket
     * stream also closes the socket.
     */
    public void shutDown() throws IOException, InterruptedException {
        if(ircWriter != null) {
            ircWriter.write("QUIT \r\n");
            Thread.sleep(500);
            ircWriter.flush();
            ircWriter.close();
            ircReader.close();
        }
    }

    /**
     * Echoes the message locally first, because an IRC server does not send your own PRIVMSG back
     * to you. The echo shows the original text, before line breaks are replaced.
     */
    public void sendChatMessage(String text) {
        try {
            if(ircWriter == null)
                return;
            controller.getChatWindow().appendText(getCurrentTime() + nick + ": " + text + "\r\n");
            // Line breaks would end the IRC command early and let the rest be sent as a new command
            String safeText = String.valueOf(text).replaceAll("[\r\n]", " ");
            // This line ends in "\n" only, while run's commands use "\r\n".
            ircWriter.write("PRIVMSG " + channel + " :" + safeText + "\n");
            ircWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a popup through the notifier's shared instance, on the FX thread.
     */
    private void doNotification(String title, String param)
    {
        Platform.runLater(new Runnable() {
            @Override public void run() {
                // build notification
                Notification info = new Notification(title, param);
                Notification.Notifier.INSTANCE.notify(info);
            }
        });
    }

    /**
     * A new SimpleDateFormat is made per call because that class must not be shared between
     * threads; it gives a 24-hour stamp such as "[09:05:07] ".
     */
    private String getCurrentTime()
    {
        DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        Date date = new Date();
        return "[" + dateFormat.format(date) + "] ";
    }

    void setNick(String nick) {
        this.nick = nick;
    }
}
