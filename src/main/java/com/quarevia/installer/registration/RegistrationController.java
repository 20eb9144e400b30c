/*
 * Collects a product key typed into five four-letter fields and submits it to the license service
 * from a window-modal dialog. The static show builds the dialog and keeps its Stage in a static
 * field. The Activate handler wired in initialize later closes that Stage, so show must have run
 * before the button can act. AuthCodeFilter listeners uppercase each field, cap it at four
 * characters and pass focus along the chain. validateCodeAndSubmit then checks all five parts,
 * joins them and hands the key on.
 */
package com.quarevia.installer.registration;

import com.quarevia.installer.MainApp;
import com.quarevia.installer.Services;
import com.quarevia.util.AlertDialog;
import com.quarevia.util.ServiceException;
import com.quarevia.util.Translater;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RegistrationController implements Initializable {
    private static final Logger LOG = LogManager.getLogger(RegistrationController.class.getName());

    /**
     * Shared by the static show and the instance button handler. Each show call replaces it, and
     * it keeps its previous value if loading the layout fails.
     */
    private static Stage stage;

    @FXML
    private TextField productKeyField1;
    @FXML
    private TextField productKeyField2;
    @FXML
    private TextField productKeyField3;
    @FXML
    private TextField productKeyField4;
    @FXML
    private TextField productKeyField5;

    @FXML
    private Button activateButton;
    @FXML
    private Label activateMessageLabel;

    public static void show() {
        try {
            ResourceBundle bundle = Translater.getBundle();
            Parent root = FXMLLoader.load(RegistrationController.class.getResource("/fxml/Registration.fxml"), bundle);

            Scene scene = new Scene(root);
            scene.getStylesheets().add("/styles/Styles.css");

            stage = new Stage();
            stage.setScene(scene);
            stage.setTitle(Translater.get("activation.title"));

            // Window-modal to the main application window, so that window takes no input while the
            // dialog is open. Any failure while loading or showing is only logged, and no dialog
            // appears.
            stage.initModality(Modality.WINDOW_MODAL);
            stage.initOwner(MainApp.getStage().getScene().getWindow());
            stage.show();

        } catch(Exception ex) {
            LOG.error("", ex);
        }
    }

    /**
     * Each part must be exactly four letters A to Z, so lowercase letters, digits or a short part
     * throw the translated typo message before anything is submitted. Valid parts are joined with
     * single spaces: ABCD, EFGH, IJKL, MNOP and QRST give "ABCD EFGH IJKL MNOP QRST".
     */
    private void validateCodeAndSubmit() throws ServiceException {
        String[] entries = new String[] {
                productKeyField1.getText(),
                productKeyField2.getText(),
                productKeyField3.getText(),
                productKeyField4.getText(),
                productKeyField5.getText()
        };

        String code = "";
        for(int i=0; i<5; i++) {
            if (!entries[i].matches("[A-Z]{4}"))
                throw new ServiceException(Translater.get("activation.typo"));

            // Skips the separator before the first part, so the key has no leading space.
            if (code.length() > 0)
                code += " ";

            code += entries[i];
        }

        Services.licenseService.activateCode(code);
    }

    class AuthCodeFilter implements ChangeListener<String> {
        TextField textField;
        TextField nextTextField;

        public AuthCodeFilter(TextField textField, TextField nextTextField) {
            this.textField = textField;
            this.nextTextField = nextTextField;
        }

        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            // Pasting "abcde" into an empty field gives five characters, so the old text is
            // restored in uppercase and the paste is dropped. Typing a fourth letter gives a full
            // field and moves focus on.
            newValue = newValue.toUpperCase();

            if (newValue.length() > 4) {
                textField.setText(oldValue.toUpperCase());
                return;
            }

            textField.setText(newValue);

            // move focus to next field when full
            if (newValue.length() == 4 && nextTextField != null)
                nextTextField.requestFocus();
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // Chains the fields one to five. The last field gets no next field, so filling it leaves
        // focus where it is.
        productKeyField1.textProperty().addListener(new AuthCodeFilter(productKeyField1, productKeyField2));
        productKeyField2.textProperty().addListener(new AuthCodeFilter(productKeyField2, productKeyField3));
        productKeyField3.textProperty().addListener(new AuthCodeFilter(productKeyField3, productKeyField4));
        productKeyField4.textProperty().addListener(new AuthCodeFilter(productKeyField4, productKeyField5));
        productKeyField5.textProperty().addListener(new AuthCodeFilter(productKeyField5, null));

        activateButton.setOnAction((ActionEvent event)-> {
            // We have a separate try catch to prevent the dialog from being closed
            try {
                validateCodeAndSubmit();
            } catch (ServiceException ex) {
                AlertDialog.warning("Registration failure", ex.getMessage());
                return;
            }

            // Reached only when validation and activation raised no ServiceException. The dialog
            // is closed before listeners hear of the license change and before the success message
            // is shown.
            stage.close();

            // Notify all interested objects that we have successfully activated a new code
            Services.notifyListeners("licenseChanged", null);

            AlertDialog.information(Translater.get("activation.success"), Translater.get("activation.success-message"));
        });
    }

}
