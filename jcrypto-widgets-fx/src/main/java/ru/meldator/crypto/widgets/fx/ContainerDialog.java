/*
 * Shows a modal dialog, in an open form or a create form, that collects a container name, its
 * folder and a password and returns them as a ContainerDescription, or null when the window closes
 * without confirming. Each show call loads a fresh FXML pane with this object as controller, so
 * the @FXML fields point at the new controls. The stage's showing handler binds those controls to
 * the name and location properties, and its hiding handler unbinds them. The name list holds files
 * in the current folder that ContainerFileFilter accepts, and the browse handlers change name,
 * location and list together.
 */
package ru.meldator.crypto.widgets.fx;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ResourceBundle;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import ru.meldator.common.util.UTF8ResourceBundleControl;
import ru.meldator.crypto.inspector.JCryptoSignatureException;
import ru.meldator.crypto.verification.VerificationException;
import ru.meldator.crypto.verification.VerificationProvider;
import ru.meldator.crypto.verification.VerificationState;

public final class ContainerDialog {

    private final ResourceBundle resourceBundle;

    @FXML private ComboBox<String> containerNameField;

    @FXML private TextField containerLocationField;

    @FXML private PasswordField passwordField;

    @FXML private PasswordField passwordConfirmationField;

    @FXML private Button confirmButton;

    private ContainerDescription result;

    private static boolean verified;

    /**
     * Loads the localized messages, then runs the library check only when VerificationProvider
     * does not already report it verified; any state other than OK, or a VerificationException,
     * aborts construction with a JCryptoSignatureException.
     */
    public ContainerDialog() {
        resourceBundle = ResourceBundle.getBundle(ContainerDialog.class.getName() + "Messages",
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

    private StringProperty initialContainerName = new SimpleStringProperty(this, "initialContainerName");
    public StringProperty initialContainerNameProperty() {
        return initialContainerName;
    }
    public String getInitialContainerName() {
        return initialContainerName.get();
    }
    public void setInitialContainerName(String value) {
        initialContainerName.set(value);
    }

    /**
     * Evaluated once per instance at construction, so it may already be null when user.home cannot
     * be read.
     */
    private ObjectProperty<File> initialContainerLocation =
            new SimpleObjectProperty<>(this, "initialContainerLocation", getDefaultContainerLocation());

    public ObjectProperty<File> initialContainerLocationProperty() {
        return initialContainerLocation;
    }
    public File getInitialContainerLocation() {
        return initialContainerLocation.get();
    }
    public void setInitialContainerLocation(File value) {
        initialContainerLocation.set(value);
    }

    /**
     * Returns null if user.home cannot be read, and the home folder if os.name cannot be read. On
     * Windows it returns home\AppData\Local\Meldator\Containers, which need not exist yet.
     */
    private static File getDefaultContainerLocation() {
        final String userHome;
        try {
            userHome = System.getProperty("user.home");
        } catch (SecurityException e) {
            return null;
        }

        final String osName;
        try {
            osName = System.getProperty("os.name");
        } catch (SecurityException e) {
            return new File(userHome);
        }

        File location = new File(userHome);
        // Only Windows gets a dedicated Containers subfolder under AppData\Local; any other system
        // uses the home folder itself.
        if (osName.startsWith("Windows")) {
            location = Paths.get(userHome, "AppData", "Local", "Meldator", "Containers").toFile();
        }
        return location;
    }

    /**
     * Written by the dialog through the combo box binding and the browse handlers; callers get
     * only a read-only view.
     */
    private ReadOnlyStringWrapper containerName = new ReadOnlyStringWrapper(this, "containerName");
    public ReadOnlyStringProperty containerNameProperty() {
        return containerName.getReadOnlyProperty();
    }
    public String getContainerName() {
        return containerName.get();
    }
    private void setContainerName(String value) {
        containerName.set(value);
    }

    private ReadOnlyObjectWrapper<File> containerLocation = new ReadOnlyObjectWrapper<>(this, "containerLocation");
    public ReadOnlyObjectProperty<File> containerLocationProperty() {
        return containerLocation;
    }
    public File getContainerLocation() {
        return containerLocation.get();
    }
    private void setContainerLocation(File value) {
        containerLocation.set(value);
    }

    /**
     * Copies the field's characters one by one into a new array, so the password is not built as a
     * String here; each call returns a fresh array, empty when the field is empty.
     */
    private char[] getPassword() {
        CharSequence cs = passwordField.getCharacters();
        final char[] password = new char[cs.length()];
        for (int i = 0; i < password.length; ++i) {
            password[i] = cs.charAt(i);
        }
        return password;
    }

    private void bindStage() {
        // These are set before binding because bindBidirectional copies the property's value into
        // the control, so the combo box and text field start from the initial values.
        containerName.set(initialContainerName.get());
        containerLocation.set(initialContainerLocation.get());
        updateContainerNameItems(initialContainerLocation.get());

        containerNameField.valueProperty().bindBidirectional(containerName);
        containerLocationField.textProperty().bindBidirectional(containerLocation, new FileStringConverter());

        // Confirm stays disabled while the password has fewer than 6 characters; with a
        // confirmation field it also stays disabled while the texts differ, so "secret1" against
        // "secret2" keeps it disabled although both have 7 characters.
        BooleanBinding booleanBinding = passwordField.lengthProperty().lessThan(6);
        if (passwordConfirmationField != null) {
            booleanBinding = booleanBinding.or(passwordConfirmationField.textProperty().isNotEqualTo(
                    passwordField.textProperty()));
        }
        confirmButton.disableProperty().bind(booleanBinding);

        // getValueSafe treats a null name as empty, so focus starts on the name list until a name
        // exists.
        if (containerName.getValueSafe().isEmpty()) {
            containerNameField.requestFocus();
        } else {
            passwordField.requestFocus();
        }

        // Закрываем окно по нажатию ESC в списке имён контейнеров.
        containerNameField.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(final KeyEvent keyEvent) {
                // As an event filter this runs before the combo box's own key handling; hiding
                // fires the hiding handler, so unbindStage runs and result stays null.
                if (keyEvent.getCode() == KeyCode.ESCAPE) {
                    ((Node) keyEvent.getSource()).getScene().getWindow().hide();
                }
            }
        });
    }

    private void unbindStage() {
        containerNameField.valueProperty().unbindBidirectional(containerName);
        containerLocationField.textProperty().unbindBidirectional(containerLocation);
        confirmButton.disableProperty().unbind();
        // FXMLLoader assigns only fields whose fx:id is in the loaded file, so clearing this stops
        // a confirmation field from an earlier create pane being checked by a later pane without
        // one.
        passwordConfirmationField = null;
    }

    /**
     * Splits a chosen file, so C:\keys\main.key gives location C:\keys and name main.key; a file
     * with no parent gives a null location and an empty list.
     */
    private void setContainerNameAndLocation(File file) {
        final File directory = file.getParentFile();
        updateContainerNameItems(directory);
        setContainerName(file.getName());
        setContainerLocation(directory);
    }

    private void updateContainerNameItems(File directory) {
        // listFiles returns null when the path is not a listable directory, so a null folder and
        // an unreadable one both clear the list.
        File[] files = directory == null ? null : directory.listFiles(new ContainerFileFilter());
        if (files == null) {
            containerNameField.getItems().clear();
        } else {
            final ObservableList<String> items = FXCollections.observableArrayList();
            for (File file : files) {
                items.add(file.getName());
            }
            containerNameField.setItems(items);
        }
    }

    public ContainerDescription showOpenDialog(Window ownerWindow) {
        // Cleared first because cancel, Escape and closing the window never set it; showDialog
        // blocks until the stage hides.
        result = null;
        showDialog(ownerWindow, loadFXML("openContainerPane.fxml"), resourceBundle.getString("title.open"));
        return result;
    }

    public ContainerDescription showCreateDialog(Window ownerWindow) {
        result = null;
        showDialog(ownerWindow, loadFXML("createContainerPane.fxml"), resourceBundle.getString("title.create"));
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
        // Owner and modality must be set before the stage is shown; WINDOW_MODAL blocks input only
        // to the owner and its ancestors.
        stage.initOwner(ownerWindow);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.showAndWait();
    }

    private Parent loadFXML(String resourceName) {
        // The resource is found next to this class and the bundle resolves localized keys in the
        // FXML; each load injects the @FXML fields and handlers anew.
        FXMLLoader loader = new FXMLLoader(ContainerDialog.class.getResource(resourceName), resourceBundle);
        loader.setController(this);
        try {
            return loader.load();
        } catch (IOException exception) {
            // An unreadable pane becomes an AssertionError, which a caller catching Exception does
            // not trap.
            throw new AssertionError(exception);
        }
    }

    private Window getWindow(Event event) {
        return ((Node) event.getSource()).getScene().getWindow();
    }

    /**
     * The initial directory is set only when the current location is a folder; otherwise the chooser
     * opens in its own default folder.
     */
    private FileChooser getFileChooser(String title) {
        final File location = getContainerLocation();
        final FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        if ((location != null) && location.isDirectory()) {
            chooser.setInitialDirectory(location);
        }
        // A single filter showing every file; the container check applies only to the name list,
        // not to the chooser.
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                resourceBundle.getString("fileChooser.filters.allFiles"), "*.*"
        ));
        return chooser;
    }

    @FXML private void browseContainerLocationForOpen(ActionEvent event) {
        // The chooser returns null on cancel, leaving name, location and focus unchanged.
        File file = getFileChooser(resourceBundle.getString("fileChooser.title.open")).showOpenDialog(getWindow(event));
        if (file != null) {
            setContainerNameAndLocation(file);
            passwordField.requestFocus();
        }
    }

    @FXML private void browseContainerLocationForCreate(ActionEvent event) {
        // A save dialog, so a name that does not exist yet can be chosen for the new container.
        File file = getFileChooser(resourceBundle.getString("fileChooser.title.create")).showSaveDialog(getWindow(event));
        if (file != null) {
            setContainerNameAndLocation(file);
            passwordField.requestFocus();
        }
    }

    @FXML private void confirm(ActionEvent event) {
        // Hiding afterwards runs unbindStage and releases showAndWait, so the show method returns
        // this description with a fresh password copy.
        result = new ContainerDescription(getContainerName(), getContainerLocation(), getPassword());
        getWindow(event).hide();
    }

    @FXML private void cancel(ActionEvent event) {
        // Hides without setting result, so the show method returns null.
        getWindow(event).hide();
    }
}
