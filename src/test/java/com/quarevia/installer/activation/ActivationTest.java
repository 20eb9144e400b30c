/*
 * Drives activation in one launched program: showList signs in with a stored token and waits for
 * the product list once for both tests. One test fires the OPUS row's activation and reads the
 * dialog it opens; the other builds a License in memory and walks the ActivationPopupController's
 * tabs without a licence session. Work on the window goes through the ProgramTestSupport helpers
 * fx, fxRun and fxLater, which run it on the FX thread.
 */
package com.quarevia.installer.activation;

import static com.quarevia.installer.ProgramTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarevia.installer.Settings;
import com.quarevia.installer.productlist.ProductController;
import com.quarevia.installer.productlist.ProductRow;
import com.quarevia.model.License;
import com.quarevia.util.Translater;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ListView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Activation, started behind the licence check (the stand-in account holds no licence): the
 * "no licence" notice of a product row, and the wizard for a licence made here, which the
 * licence manager's stand-in never authenticates.
 */
class ActivationTest {

    /**
     * Runs once, so both tests share the same program and product list; the token is stored before
     * launch so the start finds it and skips the login screen.
     */
    @BeforeAll
    static void showList() throws Exception {
        prepare();
        startServer();
        storeToken();
        launch();
        waitFor("the product list", () -> "list".equals(screen()), 30);
    }

    @Test
    void productWithoutLicenceShowsNotice() {
        // Picks the first list item that is a ProductRow titled "OPUS"; orElseThrow fails the test
        // when the list holds no such row.
        ProductController opus = fx(() -> ((ListView<?>) node("productListView")).getItems().stream()
                .filter(r -> r instanceof ProductRow p && p.getProduct().getTitle().equals("OPUS"))
                .map(r -> ((ProductRow) r).getProductController()).findFirst().orElseThrow());
        // Queued with fxLater, without waiting, because the call opens a dialog; answerDialog then
        // answers it and returns the dialog's text.
        fxLater(() -> opus.activateProduct(true));
        assertTrue(answerDialog(null).contains(Translater.get("no-license")));
    }

    @Test
    void wizardWithoutLicenceSessionAsksToSignIn() throws Exception {
        // The licence exists only in this test, with no activations used of two allowed.
        License licence = new License();
        licence.setProductName("OPUS");
        licence.setProductGuid("5A0D1E2F-0000-4000-8000-000000009100");
        licence.setLicenseId("9100-standin");
        licence.setType("full");
        licence.setActivationCount(0);
        licence.setMaxActivationCount(2);
        ActivationPopupController wizard = new ActivationPopupController();
        fxRun(() -> wizard.show(new ArrayList<>(List.of(licence)), true));

        // no session: intro and sign-in tabs stay, the licence tab goes for a single licence
        assertEquals(List.of(wizard.introTab, wizard.authorizeTab, wizard.locationTab), fx(() -> List.copyOf(wizard.container.getTabs())));
        fxRun(() -> wizard.introNextButton.fire());
        assertTrue(wizard.authorizeTab.isSelected());
        fxRun(() -> wizard.authorizeNextButton.fire());
        File log = new File(BASE, "browser.log");
        // The next button on the sign-in tab opens the sign-in page, seen here as a line in
        // browser.log that names the pace id.
        waitFor("the sign-in page", () -> fx(() -> read(log)).contains("linkRequestFor" + Settings.getPaceId()), 15);

        // Jumping to the location tab without signing in shows the no-session message and leaves
        // the rail of locations empty.
        fxRun(() -> wizard.container.getSelectionModel().select(wizard.locationTab));
        assertEquals(Translater.get("activation.session-not-available"), fx(() -> wizard.locationMessage.getText()));
        assertTrue(fx(() -> wizard.locationRail.getChildren().isEmpty()));
        fxRun(() -> wizard.locationNextButton.fire()); // "Close"
        assertFalse(fx(() -> wizard.background.getScene().getWindow().isShowing()));
    }
}
