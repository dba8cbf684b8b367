/*
 * Holds one leaderboard row as seven JavaFX string properties, so a table column can bind to each
 * property accessor while the code that fills the row writes through the setters. Every value,
 * numbers included, is kept as text. The properties are made once in the constructor and never
 * replaced, so a binding made before the row is filled still sees later set calls.
 */
package sample;

import javafx.beans.property.SimpleStringProperty;

/**
 * Leaderboard row model, in the style of Server: every field is a string property.
 */
public class Player {
    private final SimpleStringProperty place;
    private final SimpleStringProperty login;
    private final SimpleStringProperty score;
    private final SimpleStringProperty level;
    private final SimpleStringProperty gdiWins;
    private final SimpleStringProperty nodWins;
    private final SimpleStringProperty kills;

    /**
     * Each property starts out holding null until its setter is called, so a row shown before it
     * is filled has no values yet.
     */
    public Player() {
        this.place = new SimpleStringProperty();
        this.login = new SimpleStringProperty();
        this.score = new SimpleStringProperty();
        this.level = new SimpleStringProperty();
        this.gdiWins = new SimpleStringProperty();
        this.nodWins = new SimpleStringProperty();
        this.kills = new SimpleStringProperty();
    }

    public SimpleStringProperty placeProperty() {
        return place;
    }

    public void setPlace(String place) {
        this.place.set(place);
    }

    public SimpleStringProperty loginProperty() {
        return login;
    }

    public void setLogin(String login) {
        this.login.set(login);
    }

    /**
     * Score is the only field with a plain getter; it returns the stored text as it is.
     */
    public String getScore() {
        return score.get();
    }

    public SimpleStringProperty scoreProperty() {
        return score;
    }

    public void setScore(String score) {
        this.score.set(score);
    }

    public SimpleStringProperty levelProperty() {
        return level;
    }

    public void setLevel(String level) {
        this.level.set(level);
    }

    public SimpleStringProperty gdiWinsProperty() {
        return gdiWins;
    }

    public void setGdiWins(String gdiWins) {
        this.gdiWins.set(gdiWins);
    }

    public SimpleStringProperty nodWinsProperty() {
        return nodWins;
    }

    public void setNodWins(String nodWins) {
        this.nodWins.set(nodWins);
    }

    public SimpleStringProperty killsProperty() {
        return kills;
    }

    public void setKills(String kills) {
        this.kills.set(kills);
    }
}
