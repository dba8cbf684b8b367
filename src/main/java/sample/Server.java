/*
 * Holds one server row as five string properties: name, address, player count, bot count and
 * player limit. Counts are kept as strings, not numbers. Each field has a getter, a setter and an
 * xxxProperty accessor, which follows the JavaFX naming pattern that bindings or a
 * PropertyValueFactory use to look up a property by name.
 */
package sample;

import javafx.beans.property.SimpleStringProperty;

public class Server {
    private final SimpleStringProperty name;
    private final SimpleStringProperty address;
    private final SimpleStringProperty numPlayers;
    private final SimpleStringProperty numBots;
    private final SimpleStringProperty maxPlayers;

    /**
     * Each property starts with a null value until its setter is called.
     */
    public Server() {
        this.numPlayers = new SimpleStringProperty();
        this.name = new SimpleStringProperty();
        this.address = new SimpleStringProperty();
        this.numBots = new SimpleStringProperty();
        this.maxPlayers = new SimpleStringProperty();
    }

    public Server(String name, String address, String numPlayers, String numBots, String maxPlayers) {
        this.name = new SimpleStringProperty(name);
        this.address = new SimpleStringProperty(address);
        this.numPlayers = new SimpleStringProperty(numPlayers);
        this.numBots = new SimpleStringProperty(numBots);
        this.maxPlayers = new SimpleStringProperty(maxPlayers);
    }

    public String getName() {
        return name.get();
    }

    public SimpleStringProperty nameProperty() {
        return name;
    }

    /**
     * Setters change the value inside the existing property object, so anything bound to or
     * listening on that property sees the update.
     */
    public void setName(String name) {
        this.name.set(name);
    }

    public String getAddress() {
        return address.get();
    }

    public SimpleStringProperty addressProperty() {
        return address;
    }

    public void setAddress(String address) {
        this.address.set(address);
    }

    public String getNumPlayers() {
        return numPlayers.get();
    }

    public SimpleStringProperty numPlayersProperty() {
        return numPlayers;
    }

    public void setNumPlayers(String numPlayers) {
        this.numPlayers.set(numPlayers);
    }

    public String getNumBots() {
        return numBots.get();
    }

    public SimpleStringProperty numBotsProperty() {
        return numBots;
    }

    public void setNumBots(String numBots) {
        this.numBots.set(numBots);
    }

    public String getMaxPlayers() {
        return maxPlayers.get();
    }

    public SimpleStringProperty maxPlayersProperty() {
        return maxPlayers;
    }

    public void setMaxPlayers(String maxPlayers) {
        this.maxPlayers.set(maxPlayers);
    }
}
