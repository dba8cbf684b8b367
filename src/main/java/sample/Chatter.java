package sample;

import javafx.beans.property.SimpleStringProperty;

/**
 * Row model of the chat names table, in the style of Server.
 */
public class Chatter {
    private final SimpleStringProperty name;

    /**
     * Wraps the name in a property so a table column can bind to it.
     */
    public Chatter(String name) {
        this.name = new SimpleStringProperty(name);
    }

    public String getName() {
        return name.get();
    }

    public SimpleStringProperty nameProperty() {
        return name;
    }
}
