/*
 * Starts the JavaFX launcher. It loads the layout from RenxFrontend.fxml, keeps the controller
 * that the loader creates, and shows the window. When the application stops, it asks that
 * controller to shut down before it finishes.
 */
package sample;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Main extends Application {
    private Controller controller;

    @Override
    public void start(Stage primaryStage) throws Exception {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("RenxFrontend.fxml"));
        Parent root = fxmlLoader.load();
        controller = fxmlLoader.getController();
        primaryStage.setTitle("Renegade-X Starter v1.01");
        // The scene asks for 600x275, but the stage is resized to 900x650 right after.
        primaryStage.setScene(new Scene(root, 600, 275));
        primaryStage.setWidth(900);
        primaryStage.setHeight(650);
        // Closing the window ends the launcher, even while the notifier's own stage is open.
        primaryStage.setOnCloseRequest(event -> Platform.exit());
        primaryStage.show();
    }

    @Override
    public void stop() throws Exception {
        super.stop();
        controller.shutDown();
        // Gives the controller's shutdown half a second before stop returns.
        Thread.sleep(500);
        System.out.println("stopped");
    }

    public static void main(String[] args) {
        launch(args);
    }
}
