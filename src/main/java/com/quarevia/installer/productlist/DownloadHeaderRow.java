/*
 * A header row that adds nothing to `HeaderRow`; its `updateCell` only delegates to the parent's
 * rendering.
 */
package com.quarevia.installer.productlist;

import javafx.scene.control.ListView;

public class DownloadHeaderRow extends HeaderRow{

    public DownloadHeaderRow(ListView<Row> listView, ProductListController controller, String tagLine) {
        super(listView, controller, tagLine);
    }
    
    @Override
    public void updateCell(ProductCell cell) {
        super.updateCell(cell);
    }    
}
