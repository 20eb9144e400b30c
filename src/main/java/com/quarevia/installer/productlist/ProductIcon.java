/*
 * Builds the product's 56-pixel icon pane on first request and keeps it through ProductView, so
 * later calls return the same node. The icon name must be set before that first call. When the
 * product has a buy link, releasing the mouse on the image opens it in the browser.
 */
package com.quarevia.installer.productlist;

import com.quarevia.installer.MainApp;
import com.quarevia.util.ImageCache;

import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;

/**
 * Product icon.
 *
 */
public class ProductIcon extends ProductView
{
    private final ProductController       controller;
    private String icon;

    /**
     * @param controller
     */
    public ProductIcon(ProductController controller)
    {
        this.controller = controller;
    }

    public Node update()
    {
        // A cached node is returned as is, so changes made later with setIcon do not appear.
        if (getNode() != null)
        {
            return getNode();
        }

        try
        {
            Pane border = new Pane();

            border.setPrefWidth(56);
            border.setMinWidth(56);
            border.setPrefHeight(56);

            ImageView imageview = new ImageView(ImageCache.load(getIcon()));

            imageview.setFitHeight( 48 );
            imageview.setFitWidth ( 48 );

            // Place icon in border
            border.getChildren().add(imageview);

            if (controller.getProduct().getBuyLink() != null)
            {
                // The buy link is read again at click time, but the handler is only attached if a
                // link existed when the node was built.
                imageview.setOnMouseReleased(e -> MainApp.openWebSite(controller.getProduct().getBuyLink()));
            }

            setNode(border);

            return border;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    public String getIcon()
    {
        return icon;
    }

    public void setIcon(String icon)
    {
        this.icon = icon;
    }

}
