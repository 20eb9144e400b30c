/*
 * Holds the JavaFX node a product view has built, so subclasses can reuse it until it is reset to
 * null.
 */
package com.quarevia.installer.productlist;

import javafx.scene.Node;

/**
 * Product component parent class.
 *
 */
public class ProductView
{
    Node node;

    public Node getNode()
    {
        return node;
    }

    public void setNode(Node node)
    {
        this.node = node;
    }

}
