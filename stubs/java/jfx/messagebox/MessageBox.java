package jfx.messagebox;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

/**
 * Stand-in for the third-party jfx MessageBox dialog library, which no registry here serves. It
 * holds the one member the launcher calls: a modal dialog with the title, the message and an OK
 * button, shown on JavaFX's own Alert. The style is not read: every call shows an OK button.
 */
public class MessageBox {

    public static void show(Stage owner, String message, String title, int style) {
        Alert alert = new Alert(Alert.AlertType.NONE, message, ButtonType.OK);
        alert.initOwner(owner);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.showAndWait();
    }
}
