/*
 * Builds the action column of a product row and picks what to show in a fixed order. A running
 * download task for the product comes first and shows a progress bar with a pause button;
 * otherwise the controller's action code chooses a button or label layout, and activation state
 * refines the up-to-date case. Unless a download is showing, a menu button with extra actions is
 * laid over the box, and its items are rebuilt each time it opens. The built pane is stored with
 * setNode and returned as is on later calls. Subclasses add content through renderFindCase and
 * addTypeSpecificMenuItems.
 */
package com.quarevia.installer.productlist;

import com.quarevia.installer.Services;
import com.quarevia.model.Product;
import com.quarevia.service.InstallerService;
import com.quarevia.service.production.DownloadTask;
import com.quarevia.util.Translater;
import com.quarevia.util.Utils;

import java.text.NumberFormat;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public abstract class ProductAction extends ProductView {
	/**
	 * Action codes that are compared against controller.getAction() in update and addMenuItems.
	 */
	public static final int UPTODATE = -1;
	public static final int INIT = 0;
	public static final int INSTALL = 2;
	public static final int BUY = 3;
	public static final int RENEW = 4;
	public static final int UPDATE = 5;
	public static final int CONTINUE = 7;
	public static final int FIND = 8;
	public static final int SUB_HEADER = 20;

	/**
	 * Null before the first build and whenever the download view is showing, and hilite does
	 * nothing in either case.
	 */
	private MenuButton menu = null;
	protected final ProductController controller;

	protected ProductAction( ProductController controller ) {
		this.controller = controller;
	}

	/**
	 * Hover only changes opacity, so at 0 the menu button stays in the layout and keeps its place.
	 */
	public void hilite( ProductCell cell, boolean state ) {
		if ( menu != null ) {
			if ( state ) {
				menu.setStyle( "-fx-opacity: 1.0" );

			} else {
				menu.setStyle( "-fx-opacity: 0" );
			}
		}
	}

	public Node update() {
		// A fresh empty HBox is returned without being stored, so once the action leaves INIT the
		// next call builds the real node.
		if ( controller.getAction() == INIT ) {
			return new HBox();
		}
		// The stored pane is returned unchanged, so a state change shows only after that stored
		// node is replaced.
		if ( getNode() != null ) {
			return getNode();
		}
		boolean notTool = false;

		Product product = controller.getProduct();
		BorderPane box = new BorderPane();
		box.setPrefWidth( ActionWidth.preferred() );
		box.setMinWidth( ActionWidth.preferred() );

		// An active download task overrides the action code completely.
		if ( Services.installerService.getTask( product ) != null ) {
			Pane pane = new Pane();
			pane.setLayoutY( 10 );
			pane.setPrefHeight( 40 );
			box.setCenter( pane );

			// A value of -1 makes the bar indeterminate until the first progress callback arrives.
			ProgressBar progress = new ProgressBar( -1 );
			progress.setLayoutY( 10 );
			progress.setLayoutX( 15 );
			progress.getStyleClass().addAll( "listProgressBar", "statusProgressBar" );
			pane.getChildren().add( progress );

			Button pauseButton = new Button();
			pauseButton.setLayoutX( 70 );
			pauseButton.setLayoutY( 28 );
			pauseButton.getStyleClass().add( "listProgressPause" );
			pauseButton.setPickOnBounds( true );
			pauseButton.setFocusTraversable( false );
			pauseButton.setAccessibleText( Translater.get( "pause-download" ) );
			pauseButton.setTooltip( new Tooltip( Translater.get( "pause-download" ) ) );
			pane.getChildren().add( pauseButton );

			Label percentLabel = new Label();
			percentLabel.setLayoutX( 15 );
			percentLabel.setLayoutY( 28 );
			percentLabel.getStyleClass().add( "listLabel" );
			pane.getChildren().add( percentLabel );

			DownloadTask task = Services.installerService.getTask( product );

			// The listener reads the task's progress property directly. A value inside 0..1, such
			// as 0.42, sets the bar and formats a percent label like "42%" in an English locale.
			// Any other value blanks the label and empties the bar.
			ChangeListener<Number> progressListener = (observable, oldValue, newValue) -> {
				double v = task.progressProperty().get();
				if ( (v >= 0.0) && (v <= 1.0) ) {
					NumberFormat percentFormatter = NumberFormat.getPercentInstance();
					percentLabel.setText( percentFormatter.format( v ) );
					progress.setProgress( v );
				} else {
					percentLabel.setText( "" ); // is this really the correct thing to do?
					progress.setProgress( 0 );  // is this really the correct thing to do?
				}
			};
			task.setListener( progressListener );

			pauseButton.setOnMouseClicked( e -> {
				// An alt-click passes null to cancel instead of this task. The whole list is then
				// refreshed, not just this row.
				Services.installerService.cancel( e.isAltDown() ? null : task );
				controller.updateState();
				controller.getController().updateRows(); // Update the whole list!! In case of alt mouse down...
			} );

			// This suppresses the tool menu for the download view.
			notTool = true;

		} else {
			switch ( controller.getAction() ) {
				case UPTODATE:
					// Activation state 1 shows the missing-key warning, 2 shows an activate
					// button, 3 shows a warning with an explanatory tooltip, and any other value
					// shows a check mark.
					switch ( controller.getActivationState() ) {
						case 1: {
							Label label = new Label( Translater.get( "ilok-missing" ) );
							label.getStyleClass().add( "listLabel" );
							setAlignment( label, Pos.CENTER );
							box.setBottom( label );
							ImageView warnSign = new ImageView( new Image( "/images/WarnIcon.png" ) );
							setAlignment( warnSign, Pos.CENTER );
							box.setCenter( warnSign );
							break;
						}

						case 2: {
							Label label = new Label( Translater.get( "activate" ) );
							label.getStyleClass().add( "listLabel" );
							label.setWrapText( true );
							setAlignment( label, Pos.CENTER );
							box.setBottom( label );
							Button button = new Button();
							button.getStyleClass().add( "listIcon" );
							button.getStyleClass().add( "activateButton" );
							button.setOnAction( e -> controller.activateProduct( true ) );
							setAlignment( button, Pos.CENTER );
							box.setCenter( button );
							break;
						}

						case 3: {
							Label label = new Label( Translater.get( "no-activation" ) );
							label.getStyleClass().add( "listLabel" );
							label.setWrapText( true );
							setAlignment( label, Pos.CENTER );
							box.setBottom( label );
							Tooltip tooltip = new Tooltip(Translater.get( "no-activation-tooltip" ));
							tooltip.setAutoHide( true );
							tooltip.setHideOnEscape( true );
							label.setTooltip( tooltip );
							ImageView warnSign = new ImageView( new Image( "/images/WarnIcon.png" ) );
							setAlignment( warnSign, Pos.CENTER );
							box.setCenter( warnSign );
							break;
						}

						default: {
							Label label = new Label( "\u2713" );
							label.getStyleClass().add( "listUptodate" );
							setAlignment( label, Pos.CENTER );
							box.setCenter( label );
						}
					}
					break;

				case INSTALL: {
					Button button = new Button( Translater.get( "install" ) );
					button.getStyleClass().add( "installButton" );
					button.getStyleClass().add( "listIcon" );
					// An alt-click walks every library row whose action is INSTALL and starts an
					// install for each one that has no task yet. The loop stops at the first
					// installProduct call that returns false. The loop variable named controller
					// shadows the field, which is why the plain click uses this.controller.
					button.setOnMouseClicked( e -> {
						if ( e.isAltDown() ) {
							for ( Row r : this.controller.getController().getProductRows() ) {
								if ( r instanceof LibraryRow lr ) {
									ProductController controller = lr.getProductController();
									if ( controller.getAction() == INSTALL ) {
										Task task = Services.installerService.getTask( controller.getProduct() );
										if ((task == null) && !controller.installProduct( InstallerService.InstallationType.INSTALL, false )) {
											break;
										}
									}
								}
							}
						} else {
							this.controller.installProduct( InstallerService.InstallationType.INSTALL, false );
						}
					} );
					setAlignment( button, Pos.CENTER );
					box.setCenter( button );
					Label sizeLabel = new Label();
					// When the product cannot be downloaded, the label shows the from-disk text
					// instead of the total download size.
					if ( !Services.licenseService.canDownload( product ) ) {
						sizeLabel.setText( Translater.get( "from-hd" ) );
					} else {
						sizeLabel.setText( Utils.readableFileSize( Services.installerService.calcTotalDownloadSize( product, InstallerService.InstallationType.INSTALL ) ) );
					}
					sizeLabel.getStyleClass().add( "listLabel" );
					setAlignment( sizeLabel, Pos.CENTER );
					box.setBottom( sizeLabel );
					break;
				}

				case BUY: {
					Button button = new Button( Translater.get( "buy" ) );
					button.getStyleClass().addAll( "listButton", "listColumnButton" );
					button.setOnAction( e -> controller.buyProduct() );
					setAlignment( button, Pos.CENTER );
					box.setCenter( button );
					break;
				}

				// RENEW leaves the box empty, but the tool menu is still added below.
				case RENEW: {
					break;
				}

				case UPDATE: {
					Button button = new Button( Translater.get( "update" ) );
					button.getStyleClass().add( "listIcon" );
					button.getStyleClass().add( "updateButton" );
					button.setOnMouseClicked( e -> {
						controller.updateProduct();
					} );
					setAlignment( button, Pos.CENTER );
					box.setCenter( button );
					Label sizeLabel = new Label();
					sizeLabel.setText( Translater.get( "update" ) );
					sizeLabel.getStyleClass().add( "listLabel" );
					setAlignment( sizeLabel, Pos.CENTER );
					box.setBottom( sizeLabel );
					break;
				}

				// The alt-click behaviour mirrors INSTALL, but it applies to rows whose action is
				// CONTINUE and uses the CONTINUE installation type.
				case CONTINUE: {
					Button button = new Button( Translater.get( "continue" ) );
					button.getStyleClass().add( "continueButton" );
					button.getStyleClass().add( "listIcon" );
					button.setOnMouseClicked( e -> {
						if ( e.isAltDown() ) {
							for ( Row r : this.controller.getController().getProductRows() ) {
								if ( r instanceof LibraryRow lr ) {
									ProductController controller = lr.getProductController();
									if ( controller.getAction() == CONTINUE ) {
										Task task = Services.installerService.getTask( controller.getProduct() );
										if ((task == null) && !controller.installProduct( InstallerService.InstallationType.CONTINUE, false )) {
											break;
										}
									}
								}
							}
						} else {
							this.controller.installProduct( InstallerService.InstallationType.CONTINUE, false );
						}
					} );
					setAlignment( button, Pos.CENTER );
					box.setCenter( button );
					Label sizeLabel = new Label();
					long totalSize = Services.installerService.calcTotalDownloadSize( product, InstallerService.InstallationType.CONTINUE );
					long downloadedSize = Services.installerService.calcDownloadedSize( product );
					// Both sizes must be positive, which avoids dividing by zero. For example, 300
					// MB downloaded of 1200 MB gives 25.0, so the label reads the translated
					// continue text followed by " (25%)", and the tooltip percent is formatted
					// from 0.25.
					if ((downloadedSize > 0) && (totalSize > 0)) {
						double progressPercent = (double)downloadedSize / totalSize * 100;
						String progressText = Translater.get( "continue" ) + String.format( " (%.0f%%)", progressPercent );
						sizeLabel.setText( progressText );
						String percentText = NumberFormat.getPercentInstance().format( progressPercent / 100.0 );
						String tooltipText = Translater.get( "download.partial-tooltip", percentText, Utils.readableFileSize( downloadedSize ), Utils.readableFileSize( totalSize ) );
						Tooltip tooltip = new Tooltip( tooltipText );
						tooltip.setStyle( "-fx-font-size: 14px;" );
						sizeLabel.setTooltip( tooltip );
						button.setTooltip( tooltip );
					} else {
						sizeLabel.setText( Translater.get( "continue" ) );
					}
					sizeLabel.getStyleClass().add( "listLabel" );
					setAlignment( sizeLabel, Pos.CENTER );
					box.setBottom( sizeLabel );
					break;
				}

				case FIND: {
					// FIND content comes entirely from the subclass hook, which does nothing by
					// default.
					renderFindCase( box );
					break;
				}
			}
		}

		// Tool Section
		Pane pane = new Pane();
		// Wrapping the box in a plain Pane lets the menu button be placed at absolute coordinates
		// over it.
		pane.getChildren().add( box );

		// Update Menu.
		menu = null;
		if ( !notTool ) {
			menu = new MenuButton();
			// Items are rebuilt on each opening, so they reflect the product and activation state
			// at that moment rather than at build time.
			menu.showingProperty().addListener( new ChangeListener<Boolean>() {
				@Override public void changed( ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue ) {
					if ( newValue ) {
						// Rebuild the menu items each time the menu opens.
						menu.getItems().clear();
						addMenuItems( menu );
					}
				}
			} );
			menu.setLayoutX( ActionWidth.menuX() );
			menu.setLayoutY( 2 );
			menu.getStyleClass().add( "toolIcon" );
			pane.getChildren().add( menu );
		}

		setNode( pane );
		return pane;
	}

	/**
	 * Items are added in this order: show directory (only for an installed product when the action
	 * is not FIND), deactivate for state 0, activate for state 2, reinstall unless the action is
	 * INSTALL or CONTINUE, restart and cancel for CONTINUE, and last the subclass items.
	 */
	private void addMenuItems( MenuButton menu ) {
		Product product = controller.getProduct();

		if ( controller.getAction() != FIND ) {
			if ( product.isInstalled() ) {
				MenuItem item = new MenuItem( Translater.get( "show-directory" ) );
				item.setOnAction( e -> controller.showDirectory() );
				menu.getItems().addAll( item );
			}
		}

		if ( controller.getActivationState() == 0 ) {
			MenuItem item = new MenuItem( Translater.get( "deactivate-license" ) );
			item.setOnAction( e -> controller.activateProduct( false ) );
			menu.getItems().addAll( item );
		}
		if ( controller.getActivationState() == 2 ) {
			MenuItem item = new MenuItem( Translater.get( "activate-license" ) );
			item.setOnAction( e -> controller.activateProduct( true ) );
			menu.getItems().addAll( item );
		}

		if ( (controller.getAction() != INSTALL) && (controller.getAction() != CONTINUE) ) {
			MenuItem item = new MenuItem( Translater.get( "download-and-reinstall" ) );
			item.setOnAction( e -> controller.installProduct( InstallerService.InstallationType.REINSTALL, false ) );
			menu.getItems().addAll( item );
		}

		if ( controller.getAction() == CONTINUE ) {
			MenuItem item = new MenuItem( Translater.get( "restart-download" ) );
			// Restart uses the same REINSTALL type as the reinstall item, but passes true for the
			// second argument where reinstall passes false.
			item.setOnAction( e -> controller.installProduct( InstallerService.InstallationType.REINSTALL, true ) );
			menu.getItems().addAll( item );
			MenuItem item2 = new MenuItem( Translater.get( "cancel-download" ) );
			item2.setOnAction( e -> controller.cancelDownload() );
			menu.getItems().addAll( item2 );
		}
		addTypeSpecificMenuItems( menu );
	}

	protected void renderFindCase( BorderPane box ) {}

	protected void addTypeSpecificMenuItems( MenuButton menu ) {}

	/**
	 * Labeled content is always centred regardless of where; where only sets the position inside
	 * the BorderPane, and the margin is reset to zero.
	 */
	protected void setAlignment( Node node, Pos where ) {
		if ( node instanceof Labeled ) {
			((Labeled)node).setAlignment( Pos.CENTER );
		}
		BorderPane.setAlignment( node, where );
		BorderPane.setMargin( node, new Insets( 0, 0, 0, 0 ) );
	}
}
