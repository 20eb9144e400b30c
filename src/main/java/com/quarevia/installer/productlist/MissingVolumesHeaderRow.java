package com.quarevia.installer.productlist;

import com.quarevia.installer.Services;
import com.quarevia.model.Product;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.ListView;

public class MissingVolumesHeaderRow extends HeaderRow{
    
    public MissingVolumesHeaderRow(ListView<Row> listView, ProductListController controller, String tagLine) {
        super(listView, controller, tagLine);
    }
    
    @Override
    public void updateCell(ProductCell cell) {
        // The parent call clears the box and adds the title, so the extra label must be added
        // after it.
        super.updateCell(cell);
        
        Label label = new Label();
        label.setText(title);
        label.getStyleClass().add("listLabel");
        label.setLayoutY(25);
        label.setLayoutX(56);
        box.getChildren().add(label);
        
        List<Product> products = new ArrayList<>();
        // `sectionRows` must have been set before rendering, because the loop reads it directly.
        for (ProductRow row : sectionRows){
           products.add(row.getProduct());
        }
        // list the volumes missing for the products of this section
        String missingVolumes = "";
        List<String> list = Services.fileService.getMissingVolumes(products);
        for (String volume : list) {
            // The prefix is added only before the first volume, so volumes A and B give "Volumes:
            // A, B"; an empty list leaves the label blank.
            missingVolumes += (missingVolumes.isEmpty() ? "Volumes: " : ", ");
            missingVolumes += volume;
        }                       
        label.setText(missingVolumes);
        // The cell is taller than the parent's 32 so that the second label, placed at y 25, fits.
        cell.setPrefHeight(52);
    }

}
