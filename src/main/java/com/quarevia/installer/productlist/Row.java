package com.quarevia.installer.productlist;

import javafx.scene.Node;

/**
 * Base class for all rows.
 *
 */
public class Row
{
    protected final Node                    parent;
    protected final ProductListController   controller;

    // Data model
    Object model;

    /**
     * Create a row.
     *
     * @param parent        Node containing row
     * @param controller    Product list controller
     */
    public Row(Node parent, ProductListController controller)
    {
        // The container showing the row. ProductRow fires refresh events on it only when it is a
        // ListView.
        this.parent     = parent;
        this.controller = controller;
    }

    /**
     * Responsible for updating cell content.
     *
     * @param cell
     */
    public void updateCell(ProductCell cell)
    {
        // no-op
    }

    /**
     * Return backing data model.
     *
     * @return data model object
     */
    public Object getModel()
    {
        return model;
    }

    /**
     * Set backing data model.
     *
     * @param model
     */
    public void setModel(Object model)
    {
        this.model = model;
    }

    /**
     * Does nothing by default. ProductRow forwards it to its action.
     */
    public void hilite(ProductCell cell, boolean state)
    {
    }

}
