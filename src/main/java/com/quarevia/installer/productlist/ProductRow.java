package com.quarevia.installer.productlist;

import com.quarevia.model.Product;

import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;

/**
 * Abstract super class for all product rows.
 *
 */
public abstract class ProductRow extends Row
{
    protected final Product                 product;
    protected final ProductController       productController;

    private final ProductIcon                 icon;
    private final ProductTitle              title;
    private final ProductAction           action;

    private HBox box = null;

    /**
     * Create a product row.
     *
     * @param parent            Node containing row
     * @param controller        Product list controller
     * @param productController Product controller
     * @param action            Product action
     */
    protected ProductRow(Node parent, ProductListController controller, ProductController productController, ProductAction action)
    {
        super(parent, controller);
        // model and product both hold the controller's product, so getModel() and getProduct()
        // return the same object.
        this.model              = productController.getProduct();
        this.product            = productController.getProduct();
        this.productController  = productController;

        icon  = new ProductIcon  (productController);
        title = new ProductTitle (productController);
        this.action = action;
    }

    /**
     * Return product.
     *
     * @return product instance
     */
    public final Product getProduct()
    {
        return product;
    }

    /**
     * Return product controller.
     *
     * @return product controller
     */
    public final ProductController getProductController()
    {
        return productController;
    }

    /**
     * Access product list controller.
     *
     * @return product list controller
     */
    public final ProductListController getController()
    {
        return controller;
    }

    /**
     * Access update text.
     *
     * @return path or update text
     */
    protected abstract String getDetailText();

    protected String getIconName()
    {
        return product.getIcon();
    }

    /**
     * The HBox is built once and reused until update() clears it. The icon's cached node is never
     * cleared, so getIconName() only matters for the first build.
     */
    @Override
    public void updateCell(ProductCell cell)
    {
        if (box == null)
        {
            icon.setIcon(getIconName());

            box = new HBox();

            box.getChildren().add( icon  .update() );
            box.getChildren().add( title .update() );
            box.getChildren().add( action.update() );
        }

        // The row height equals the 56-pixel height of the icon pane.
        cell.setPrefHeight(56);
        cell.setGraphic(box);
    }

    @Override
    public void hilite(ProductCell cell, boolean state)
    {
        action.hilite(cell, state);
    }

    /**
     * Update the contents of the product row from the controller.
     *
     */
    public void update()
    {
        title.setTitle(product.getTitle());
        title.setInstallationPath(getDetailText());
        title.setExpirationMessage(productController.getLicenseMessage());

        // Clearing box, the title node and the action node makes the next updateCell rebuild them
        // with the new texts.
        box  = null;

        // Update changes
        title .setNode(null);
        action.setNode(null);

        // Firing an edit-commit event at the row's index makes the ListView refresh that cell.
        // Nothing fires when the parent is not a ListView or the row is not in its items.
        fireInvalidationEvent();
    }

    /**
     * Throw an edit event when row changes visible.
     *
     */
    protected final void fireInvalidationEvent()
    {
        // Trigger refresh
        if (parent instanceof ListView)
        {
            @SuppressWarnings("unchecked")
            ListView<Row> listView = ((ListView<Row>) parent);

            if (listView.getItems() != null)
            {
                int index = listView.getItems().indexOf(this);

                if (index != -1)
                {
                    listView.fireEvent(
                        new ListView.EditEvent<Row>(
                            listView,
                            ListView.<Row>editCommitEvent(),
                            this, index
                        )
                    );
                }
            }
        }
    }

}
