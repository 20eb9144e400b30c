/*
 * Lays out a product's title, a detail line and a right-aligned 100-pixel expiration label in a
 * pane, or a "More information..." link when there is no detail text. The pane is cached through
 * ProductView. The setters do not clear that cache, so new values show only after the cached node
 * is set to null and update runs again.
 */
package com.quarevia.installer.productlist;

import com.quarevia.installer.MainApp;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

/**
 * Product title with detail and expiration labels.
 *
 */
public class ProductTitle extends ProductView
{
    private final ProductController       controller;

    private String title;
    private String installationPath;
    private String expirationMessage;

    /**
     * @param controller
     */
    public ProductTitle(ProductController controller)
    {
        this.controller = controller;
    }

    public Node update()
    {
        // Without a title an empty HBox is returned and nothing is cached, so a later call with a
        // title still builds the full pane.
        if (title == null)
        {
            return new HBox();
        }

        if (getNode() != null)
        {
            return getNode();
        }

        Pane box = new Pane();

        box.setPrefWidth(330);
        box.setMinWidth(0);

        // Title
        Label titleLabel = new Label();

        titleLabel.setLayoutX(0);
        titleLabel.setLayoutY(3);
        titleLabel.prefWidthProperty().bind(box.widthProperty());
        titleLabel.setText(title);
        titleLabel.getStyleClass().add("listTitle");

        box.getChildren().add(titleLabel);

        if (installationPath != null)
        {
            Label pathLabel = new Label();

            pathLabel.setLayoutX(0);
            pathLabel.setLayoutY(27);
            // The path label gives up 100 pixels for the expiration label whenever a message is
            // non-null, even an empty one. With a 330-pixel box the path is 230 wide and the
            // expiration label starts at x 230.
            pathLabel.prefWidthProperty().bind(box.widthProperty().subtract((expirationMessage==null)?0:100));
            pathLabel.setText(installationPath);
            pathLabel.getStyleClass().add("listLabel");
            pathLabel.setAlignment(Pos.CENTER_LEFT);

            box.getChildren().add(pathLabel);
            pathLabel.setTooltip(new Tooltip(installationPath));
        }
        else if (controller.getLicenseState() == 0 && controller.getProduct().getBuyLink() != null)
        {
            Hyperlink link = new Hyperlink();

            link.setLayoutX(-5);
            link.setLayoutY(25);
            link.setText("More information...");
            link.setOnAction(e -> MainApp.openWebSite(controller.getProduct().getBuyLink()));

            box.getChildren().add(link);
        }

        if (expirationMessage != null)
        {
            Label expirationLabel = new Label();

            expirationLabel.layoutXProperty().bind(box.widthProperty().subtract(100));
            expirationLabel.setLayoutY(27);
            expirationLabel.setPrefWidth(100);
            expirationLabel.setText(expirationMessage);
            expirationLabel.getStyleClass().add("listLabel");
            expirationLabel.setAlignment(Pos.CENTER_RIGHT);

            box.getChildren().add(expirationLabel);
        }

        setNode(box);
        return box;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getExpirationMessage()
    {
        return expirationMessage;
    }

    public void setExpirationMessage(String expirationMessage)
    {
        this.expirationMessage = expirationMessage;
    }

    public String getInstallationPath()
    {
        return installationPath;
    }

    public void setInstallationPath(String installationPath)
    {
        this.installationPath = installationPath;
    }

}
