/*
 * Exercises the container, roulette and circle roulette dialogs end to end. Each dialog's blocking
 * show call runs on the FX thread through open(), whose future completes when the dialog closes.
 * Meanwhile the test thread finds nodes with node() and sets or fires them through onFx(), so
 * every touch happens on the FX thread. It then reads the dialog's result from the future.
 * closeWindows() hides any window left open, so the next test starts with none showing.
 */
package ru.meldator.crypto.widgets.fx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import ru.meldator.crypto.random.BioRandomResult;

/** Drives the dialogs on the JavaFX thread by firing events on their nodes (run under Xvfb). */
@Timeout(60)
class DialogsTest {

    @BeforeAll
    static void start() throws Exception {
        // Platform.startup throws IllegalStateException when the toolkit is already running, for
        // example after another test class started it. Both paths count the latch down.
        CountDownLatch started = new CountDownLatch(1);
        try {
            Platform.startup(started::countDown);
        } catch (IllegalStateException alreadyStarted) {
            started.countDown();
        }
        // Without this, hiding the last dialog would end the FX runtime, and later tests could
        // show nothing.
        Platform.setImplicitExit(false);
        assertTrue(started.await(10, TimeUnit.SECONDS));
    }

    @AfterEach
    void closeWindows() throws Exception {
        onFx(() -> {
            // The list is copied first because hiding a window removes it from Window.getWindows()
            // during iteration.
            new ArrayList<>(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }

    @Test
    void createReturnsNameFolderAndPassword(@TempDir File dir) throws Exception {
        ContainerDialog dialog = new ContainerDialog();
        dialog.setInitialContainerLocation(dir);
        CompletableFuture<ContainerDescription> result = open(() -> dialog.showCreateDialog(null));
        // false means confirm is enabled: a name is set and both six-character passwords match.
        assertFalse(fill("c1", "secret", "secret"));
        fire(node("#confirmButton"));
        ContainerDescription description = result.get(10, TimeUnit.SECONDS);
        assertEquals("c1", description.getName());
        assertEquals(dir, description.getLocation());
        assertArrayEquals("secret".toCharArray(), description.getPassword());
    }

    @Test
    void confirmNeedsSixMatchingCharactersAndCancelGivesNull() throws Exception {
        ContainerDialog dialog = new ContainerDialog();
        CompletableFuture<ContainerDescription> result = open(() -> dialog.showCreateDialog(null));
        // Five matching characters keep confirm disabled, and so do six characters that differ
        // only in the last one.
        assertTrue(fill("c1", "12345", "12345"));
        assertTrue(fill("c1", "123456", "123457"));
        Node confirm = node("#confirmButton");
        // The cancel button has no id, so it is found by style class and isCancelButton() on the
        // FX thread.
        fire(onFx(() -> confirm.getScene().getRoot().lookupAll(".button").stream()
                .filter(b -> ((Button) b).isCancelButton()).findFirst().get()));
        assertNull(result.get(10, TimeUnit.SECONDS));
    }

    @Test
    void openListsOnlyContainerFilesAndReturnsTheChosenOne(@TempDir File dir) throws Exception {
        // Of the three files written here, only c1 must appear in the name list.
        Files.write(new File(dir, "c1").toPath(), "ITCS-container".getBytes());
        Files.write(new File(dir, "notes.txt").toPath(), "plain text".getBytes());
        Files.write(new File(dir, "pass-c1").toPath(), "ITCS-password".getBytes());
        ContainerDialog dialog = new ContainerDialog();
        dialog.setInitialContainerLocation(dir);
        CompletableFuture<ContainerDescription> result = open(() -> dialog.showOpenDialog(null));
        ComboBox<?> names = node("#containerNameField");
        assertEquals(List.of("c1"), onFx(() -> new ArrayList<>(names.getItems())));
        // The open pane has no confirmation field, so fill finds null there and skips it.
        assertFalse(fill("c1", "secret", null));
        fire(node("#confirmButton"));
        ContainerDescription description = result.get(10, TimeUnit.SECONDS);
        assertEquals("c1", description.getName());
        assertEquals(dir, description.getLocation());
    }

    @Test
    void rouletteClosesWithA32ByteResultAfterMouseMoves() throws Exception {
        RouletteDialog dialog = new RouletteDialog();
        CompletableFuture<BioRandomResult> result = open(() -> dialog.showDialog(null));
        Node pane = node("#pane");
        Random random = new Random(1);
        feed(result, () -> {
            // Random points across a 400 by 300 area in the pane's local coordinates, converted to
            // scene coordinates for the event.
            Point2D p = pane.localToScene(random.nextInt(400), random.nextInt(300));
            pane.fireEvent(mouse(MouseEvent.MOUSE_MOVED, p, MouseButton.NONE));
        }, pane);
        // feed returns only after the future is done, so a one-second wait is enough.
        assertEquals(32, result.get(1, TimeUnit.SECONDS).getValue().length);
    }

    @Test
    void circleRouletteClosesAfterItsCirclesAreClicked() throws Exception {
        // Unlike the other dialogs, this one is constructed on the FX thread.
        CircleRouletteDialog dialog = onFx(CircleRouletteDialog::new);
        CompletableFuture<BioRandomResult> result = open(() -> dialog.showDialog(null));
        Node root = node("Group");
        Random random = new Random(1);
        feed(result, () -> {
            Node circle = root.lookup("Circle");
            if (circle != null) {
                // Aims between -10 and +9 pixels from the circle's centre, the range nextInt(20) -
                // 10 spans.
                Point2D p = circle.localToScene(circle.getBoundsInLocal().getCenterX() + random.nextInt(20) - 10,
                        circle.getBoundsInLocal().getCenterY() + random.nextInt(20) - 10);
                circle.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, p, MouseButton.PRIMARY));
            }
        }, root);
        assertEquals(32, result.get(1, TimeUnit.SECONDS).getValue().length);
        // The dialog must close only after every circle has left the group.
        assertTrue(onFx(() -> root.lookup("Circle") == null));
    }

    /** Sets the fields of the showing container pane and tells whether confirm is disabled. */
    private static boolean fill(String name, String password, String confirmation) throws Exception {
        // The confirm button anchors the lookups, since its scene is the showing container pane.
        Node confirm = node("#confirmButton");
        return onFx(() -> {
            @SuppressWarnings("unchecked")
            ComboBox<String> names = (ComboBox<String>) confirm.getScene().lookup("#containerNameField");
            names.setValue(name);
            ((TextField) confirm.getScene().lookup("#passwordField")).setText(password);
            TextField again = (TextField) confirm.getScene().lookup("#passwordConfirmationField");
            if (again != null) {
                again.setText(confirmation);
            }
            // Read in the same FX task as the setters, so it reflects the new field values.
            return confirm.isDisabled();
        });
    }

    /** Repeats the action on the FX thread, in short bursts, until the dialog closes (at most 20 s). */
    private static void feed(CompletableFuture<?> result, Runnable action, Node node) throws Exception {
        // The 2 ms sleep between bursts lets the FX thread close the dialog and complete the
        // future before the next check.
        for (long end = System.nanoTime() + 20_000_000_000L; !result.isDone(); Thread.sleep(2)) {
            if (System.nanoTime() > end) {
                fail("the dialog did not close");
            }
            onFx(() -> {
                // The isShowing check ends a burst as soon as the window closes, so no event goes
                // to a hidden dialog.
                for (int i = 0; i < 20 && node.getScene().getWindow().isShowing(); i++) {
                    action.run();
                }
                return null;
            });
        }
    }

    private static MouseEvent mouse(EventType<MouseEvent> type, Point2D p, MouseButton button) {
        boolean primary = button == MouseButton.PRIMARY;
        // Scene and screen coordinates are both p. A primary press gets click count 1 and the
        // primary-down flag; other buttons get neither.
        return new MouseEvent(type, p.getX(), p.getY(), p.getX(), p.getY(), button, primary ? 1 : 0,
                false, false, false, false, primary, false, false, false, false, false, null);
    }

    private static void fire(Node button) throws Exception {
        onFx(() -> {
            ((Button) button).fire();
            return null;
        });
    }

    /** Waits up to 10 s for a showing window that holds a node matching the selector. */
    @SuppressWarnings("unchecked")
    private static <T extends Node> T node(String selector) throws Exception {
        // fail throws, which is the only exit from this loop besides finding the node, once the 10
        // s deadline passes.
        for (long end = System.nanoTime() + 10_000_000_000L; ; Thread.sleep(20)) {
            Node node = onFx(() -> Window.getWindows().stream().filter(Window::isShowing)
                    .map(w -> w.getScene().lookup(selector)).filter(Objects::nonNull).findFirst().orElse(null));
            if (node != null) {
                // Unchecked cast: a selector that matches a node of another type fails with
                // ClassCastException at the caller.
                return (T) node;
            }
            if (System.nanoTime() > end) {
                fail("no showing " + selector);
            }
        }
    }

    private static <T> T onFx(Callable<T> task) throws Exception {
        // Blocks the caller for up to 10 s. An exception from the task surfaces from get as
        // ExecutionException.
        return open(task).get(10, TimeUnit.SECONDS);
    }

    /** Runs the task on the FX thread without waiting, e.g. a dialog that blocks until it closes. */
    private static <T> CompletableFuture<T> open(Callable<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Catching Throwable completes the future in every case, so a failing task shows
                // at get instead of as a timeout.
                future.complete(task.call());
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }
}
