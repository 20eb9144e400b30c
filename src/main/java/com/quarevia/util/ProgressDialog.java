/*
 * Builds a borderless, fixed-size, application-modal window showing a title label above a progress
 * bar. The window stays hidden until activateProgressBar binds the bar to a JavaFX Task's progress
 * and shows it. Callers reach the stage through getDialogStage to close it.
 */
package com.quarevia.util;

import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class ProgressDialog {
  private final Stage dialogStage;
  private final ProgressBar pb = new ProgressBar();

  public ProgressDialog(String title) {

    dialogStage = new Stage();
    dialogStage.initStyle(StageStyle.UNDECORATED);
    dialogStage.setResizable(false);
    // JavaFX allows initStyle and initModality only before the stage is first shown, which is why
    // they run in the constructor.
    dialogStage.initModality(Modality.APPLICATION_MODAL);

    //Progress bar
    Label label = new Label();
    label.setText(title);
    pb.setProgress(0);
    pb.setPrefWidth(250);
    pb.setPrefHeight(10);

    // Root
    VBox vb = new VBox(10);
    vb.setStyle("-fx-padding:15");
    vb.setAlignment(Pos.CENTER_LEFT);
    vb.getChildren().addAll(new Node[] {label, pb});

    // Scene
    Scene scene = new Scene(vb);
    scene.getStylesheets().add("/styles/Styles.css");
    dialogStage.setScene(scene);
  }

  public void activateProgressBar(final Task<?> task) {
    // While bound, the bar follows the task's progress, including -1 for indeterminate, and
    // calling setProgress on it would throw.
    pb.progressProperty().bind(task.progressProperty());
    dialogStage.show();
  }


  public Stage getDialogStage() {
    return dialogStage;
  }
}
