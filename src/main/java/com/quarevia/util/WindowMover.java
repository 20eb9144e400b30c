package com.quarevia.util;

import javafx.scene.Node;
import javafx.stage.Stage;

/**
 * Helps moving borderless windows
 */
public class WindowMover {
  private double mouseDragOffsetX;
  private double mouseDragOffsetY;

  /**
   * Makes it easy to move a borderless window
   * 
   * @param dragNode
   *            Node of the UI representing the title bar to drag on. The mouse handlers are
   *            attached to this node
   * @param stage
   *            The Java FX stage to move
   */
  public static void install(Node dragNode, final Stage stage) {
    // The instance is not stored. The handler lambdas capture it and keep the offsets alive.
    new WindowMover(dragNode, stage);
  }

  public WindowMover(Node dragNode, final Stage stage) {
    // The scene position on press is the cursor's offset inside the window. The drag handler keeps
    // that point under the cursor. These setters replace any pressed and dragged handlers already
    // on the node.
    dragNode.setOnMousePressed(e -> {
      mouseDragOffsetX = e.getSceneX();
      mouseDragOffsetY = e.getSceneY();
    });
    dragNode.setOnMouseDragged(e -> {
      stage.setX(e.getScreenX() - mouseDragOffsetX);
      stage.setY(e.getScreenY() - mouseDragOffsetY);
    });
  }

}
