/*
 * Static helpers show modal JavaFX alerts that carry the shared stylesheet and block in
 * showAndWait until the user dismisses them. The warning, information and debug variants return
 * nothing. The two question overloads turn the pressed button into its 1-based position, so
 * callers can branch on an int without handling ButtonType.
 */
package com.quarevia.util;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

public class AlertDialog extends Stage{       
    public static void warning(String header, String message){
        Alert alert = new Alert(Alert.AlertType.WARNING, message);
        // The path has no scheme, so it resolves against the classpath root, and Styles.css must
        // sit under /styles in the resources.
        alert.getDialogPane().getStylesheets().add("/styles/Styles.css");
        alert.setHeaderText(header);
        alert.showAndWait();   
    }
    public static void information(String header, String message){
        Alert alert = new Alert(Alert.AlertType.INFORMATION, message);
        alert.getDialogPane().getStylesheets().add("/styles/Styles.css");
        alert.setHeaderText(header);
        alert.showAndWait();              
    }
    
    public static void debugMessage(String message){
        Alert alert = new Alert(Alert.AlertType.WARNING, message);
        alert.getDialogPane().getStylesheets().add("/styles/Styles.css");
        alert.setHeaderText("Debug");
        alert.showAndWait();
    }
    
    /**
    int res = AlertDialog.question("Title", "Question",   "Yes", "No");
    if (res == 2){...}
    **/    
    public static int question(String sTitle, String sQuestion, String sBtn1, String sBtn2){
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, sQuestion);
        alert.getDialogPane().getStylesheets().add("/styles/Styles.css");
        alert.setHeaderText(sTitle);
        // OK, Yes
        ButtonType bt1 = new ButtonType(sBtn1, ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonType bt2 = new ButtonType(sBtn2);
        // setAll replaces the default OK and Cancel buttons of a CONFIRMATION alert, so only the
        // two given labels appear.
        alert.getButtonTypes().setAll(bt1, bt2);
        
        Optional<ButtonType> result = alert.showAndWait();
        if(result.get().equals(bt1))
            return 1;
       else
            return 2;
    }

    /**
    int res = AlertDialog.question("Title", "Question",   "Yes", "No", "Cancel");
    if (res == 3){...}
    **/     
    public static int question(String sTitle, String sQuestion, String sBtn1, String sBtn2, String sBtn3){
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, sQuestion);
        alert.getDialogPane().getStylesheets().add("/styles/Styles.css");
        alert.setHeaderText(sTitle);
        // Yes, No, Cancel
        ButtonType bt1 = new ButtonType(sBtn1);
        ButtonType bt2 = new ButtonType(sBtn2);
        ButtonType bt3 = new ButtonType(sBtn3);
        alert.getButtonTypes().setAll(bt1, bt2, bt3);        
        Optional<ButtonType> result = alert.showAndWait();
        // Any result other than the first two buttons counts as the third and yields 3.
        if(result.get().equals(bt1))
            return 1;
        else if(result.get().equals(bt2))
            return 2;
        else
            return 3;
    }   
}
