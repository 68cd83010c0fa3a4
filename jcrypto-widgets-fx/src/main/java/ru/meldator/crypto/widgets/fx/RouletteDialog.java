/*
 * Each showDialog call loads the roulette pane with this object as controller and shows it as a
 * modal utility stage, blocking until it hides. On showing, a new BioRandom is created and fed
 * pointer positions, typed characters and the pane's size. Its property change events drive the
 * progress bar and percentage text, and at full progress the result is stored and the window
 * closes. The call returns that BioRandomResult, or null when the dialog is cancelled or closed
 * first.
 */
package ru.meldator.crypto.widgets.fx;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ProgressBar;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import ru.meldator.common.util.UTF8ResourceBundleControl;
import ru.meldator.crypto.inspector.JCryptoSignatureException;
import ru.meldator.crypto.random.BioRandom;
import ru.meldator.crypto.random.BioRandomResult;
import ru.meldator.crypto.verification.VerificationException;
import ru.meldator.crypto.verification.VerificationProvider;
import ru.meldator.crypto.verification.VerificationState;

/**
 * Modal dialog that gathers randomness from mouse movements and key presses
 * within its pane and closes once enough has been collected.
 */
public final class RouletteDialog {
    private final ResourceBundle resourceBundle;
    private BioRandom bioRandom;
    private BioRandomResult result;

    @FXML private Pane pane;
    @FXML private ProgressBar progressBar;
    @FXML private Text progressText;

    /**
     * Same library check as ContainerDialog: it is skipped when already verified, and otherwise
     * any state but OK, or a VerificationException, aborts with a JCryptoSignatureException.
     */
    public RouletteDialog() {
        resourceBundle = ResourceBundle.getBundle(RouletteDialog.class.getName() + "Messages",
                new UTF8ResourceBundleControl());
        if (!VerificationProvider.isVerified("jcrypto-widgets-fx")) {
            try {
                if (VerificationProvider.verify("jcrypto-widgets-fx") != VerificationState.OK) {
                    throw new JCryptoSignatureException("Verification failed");
                }
            } catch (VerificationException e) {
                throw new JCryptoSignatureException(e.getMessage(), e);
            }
        }
    }

    private StringProperty title = new SimpleStringProperty(this, "title");
    public StringProperty titleProperty() {
        return title;
    }
    public String getTitle() {
        return title.get();
    }
    public void setTitle(String value) {
        title.set(value);
    }

    private void bindStage() {
        bioRandom = new BioRandom();
        bioRandom.addPropertyChangeListener(new PropertyChangeListener() {
            @Override public void propertyChange(PropertyChangeEvent event) {
                // Every change event from BioRandom is read as a Float progress and passed
                // straight to the bar, whose range is 0 to 1.
                float progress = (Float) event.getNewValue();
                progressBar.setProgress(progress);
                if (progress == 1.0) {
                    // The result is read before hide because hiding runs unbindStage, which drops
                    // the BioRandom reference.
                    result = bioRandom.getResult();
                    pane.getScene().getWindow().hide();
                }
            }
        });

        // The text follows the bar: 0.427 times 100 is 42.7, which formats as " 43%" with a width
        // of three and no decimals.
        progressText.textProperty().bind(progressBar.progressProperty().multiply(100).asString("%3.0f%%"));
        // Starts the bar from the new BioRandom's current progress rather than from the pane's
        // value.
        progressBar.setProgress(bioRandom.getProgress());
        pane.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
            @Override public void changed(
                    ObservableValue<? extends Bounds> observableValue, Bounds oldBounds, Bounds newBounds) {
                // The size is passed only when both dimensions are positive, and it is truncated,
                // so 399.6 by 250.2 becomes 399 by 250.
                if ((newBounds.getWidth() > 0) && (newBounds.getHeight() > 0)) {
                    bioRandom.setMotionBounds((int) newBounds.getWidth(), (int) newBounds.getHeight());
                }
            }
        });
        pane.setOnMouseMoved(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent event) {
                // Coordinates are in the pane's own space, truncated to whole pixels.
                bioRandom.addMotionEvent((int) event.getX(), (int) event.getY());
            }
        });
        pane.setOnKeyTyped(new EventHandler<KeyEvent>() {
            @Override public void handle(KeyEvent event) {
                // Only the first code point of the typed character string is fed in.
                bioRandom.addKeyEvent(event.getCharacter().codePointAt(0));
            }
        });
    }

    private void unbindStage() {
        // The next showing builds a fresh BioRandom, so no collected state carries over between
        // dialogs.
        bioRandom = null;
    }

    public BioRandomResult showDialog(Window ownerWindow) {
        // Cleared first so that a cancelled or closed dialog returns null.
        result = null;
        showDialog(ownerWindow, loadFXML("roulettePane.fxml"), resourceBundle.getString("title"));
        return result;
    }

    private void showDialog(Window ownerWindow, Parent root, String defaultTitle) {
        Stage stage = new Stage(StageStyle.UTILITY);
        stage.setTitle(getTitle() == null ? defaultTitle : getTitle());
        stage.setScene(new Scene(root));
        stage.setResizable(false);
        stage.setOnShowing(new EventHandler<WindowEvent>() {
                    @Override public void handle(WindowEvent windowEvent) {
                        bindStage();
                    }
                });
        stage.setOnHiding(new EventHandler<WindowEvent>() {
                    @Override public void handle(WindowEvent windowEvent) {
                        unbindStage();
                    }
                });
        stage.initOwner(ownerWindow);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.showAndWait();
    }

    private Parent loadFXML(String fxmlResourceName) {
        FXMLLoader loader = new FXMLLoader(
                RouletteDialog.class.getResource(fxmlResourceName),
                resourceBundle);
        loader.setController(this);
        try {
            return loader.load();
        } catch (IOException exception) {
            throw new AssertionError(exception);
        }
    }

    private Window getWindow(Event event) {
        return ((Node) event.getSource()).getScene().getWindow();
    }

    @FXML private void cancel(ActionEvent event) {
        // Hides before progress completes, leaving result null.
        getWindow(event).hide();
    }
}
