/*
 * JavaFX entry point: main hands control to launch, which calls start on the FX thread. start
 * loads the window layout from the FXML resource beside this class, titles the stage and shows it.
 */
package edu.branovex.droidguard.client;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Starts the client: the main window of DroidGuardClient.fxml.
 */
public class DroidGuardClient extends Application {
	@Override
	public void start(Stage stage) throws Exception {
		Parent root = FXMLLoader.load(getClass().getResource("DroidGuardClient.fxml"));
		stage.setTitle("DroidGuard");
		stage.setScene(new Scene(root));
		stage.show();
	}

	public static void main(String[] args) {
		launch(args);
	}
}
