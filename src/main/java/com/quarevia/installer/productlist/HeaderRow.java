/*
 * A list row that draws a section title into a cell, and holds the product rows belonging to its
 * section for subclasses to use.
 */
package com.quarevia.installer.productlist;

import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.Pane;

public class HeaderRow extends Row {

    String title;
    Pane box = new Pane();
    Label titleLabel = new Label();
    /**
     * `sectionRows` stays null until `setSectionRows` is called, and subclasses that iterate it
     * rely on that call.
     */
    List<ProductRow> sectionRows;
    
    public HeaderRow(ListView<Row> listView, ProductListController controller, String tagLine) {
        super(listView, controller);
        this.title = tagLine;
    }

    @Override
    public void updateCell(ProductCell cell) {        
        // The box is cleared first so that repeated updates, including subclass additions, rebuild
        // its children instead of stacking labels.
        box.getChildren().clear();
        titleLabel.setText(title);
        titleLabel.getStyleClass().add("sectionTitle");
        titleLabel.setLayoutY(2);
        titleLabel.setLayoutX(56);
        box.getChildren().add(titleLabel); 
        cell.setStyle("-fx-background-color: white");
        cell.getStyleClass().add("headerCell");
        cell.setPrefHeight(32);        
        cell.setGraphic(box);
    }

    public List<ProductRow> getSectionRows() {
        return sectionRows;
    }

    public void setSectionRows(List<ProductRow> sectionRows) {
        this.sectionRows = sectionRows;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
