/*
 * Lets the user resize a stage vertically by dragging near the bottom of a node. A press records
 * the screen Y and stage height, and each drag adds the Y movement to that stored height. Moving
 * the mouse shows a resize cursor in the bottom 10-pixel band. install replaces any existing
 * press, drag, move and exit handlers on the node.
 */
package com.quarevia.util;

import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

public class WindowSizer
{
    private double mouseDragOffsetY;
    private double height;

    private WindowSizer(Node node, Stage stage)
    {
        node.setOnMousePressed( (MouseEvent event) -> {
            this.mouseDragOffsetY  = event.getScreenY();
            this.height = stage.getHeight();
        });

        node.setOnMouseDragged( (MouseEvent event) -> {
            // With a press at screen Y 500 and height 800, dragging to 450 gives 750 and dragging
            // to 350 gives 650, which is raised to 700.
            double newHeight = height + (event.getScreenY() - mouseDragOffsetY);
            if (newHeight < 700) {
                newHeight = 700;
            }
            stage.setHeight(newHeight);
        });

        node.setOnMouseMoved( (MouseEvent event) -> {
            if (event.getSceneY() > stage.getHeight() - 10) {
                stage.getScene().setCursor(Cursor.S_RESIZE);
            }
            else {
                stage.getScene().setCursor(Cursor.DEFAULT);
            }
        });

        node.setOnMouseExited( (MouseEvent event) -> {
            stage.getScene().setCursor(Cursor.DEFAULT);
        });
    }

    public static void install(Node node, Stage stage) {
        // The instance stays reachable through the lambdas registered on the node.
        new WindowSizer(node, stage); 
    }
}
