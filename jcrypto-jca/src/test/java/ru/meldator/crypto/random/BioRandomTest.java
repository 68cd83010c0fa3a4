/*
 * Checks two collectors that build a 32-byte random result from user input: BioRandom fed with
 * motion points and CBioRandom fed with clicks. Both report progress as Float property-change
 * events, which must rise strictly and end at 1.0.
 */
package ru.meldator.crypto.random;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BioRandomTest {
  @Test
  void movesReachFullProgressInOrder() {
    BioRandom bio = new BioRandom();
    List<Float> progress = new ArrayList<>();
    bio.addPropertyChangeListener(event -> progress.add((Float) event.getNewValue()));
    bio.setMotionBounds(100, 50);
    // These four events contain a point on the width bound, a negative y and a repeated point, and
    // together they must raise exactly one progress event.
    bio.addMotionEvent(100, 1);
    bio.addMotionEvent(1, -1);
    bio.addMotionEvent(3, 4);
    bio.addMotionEvent(3, 4);
    assertEquals(1, progress.size());
    // Walks the grid row by row, so consecutive points always differ, until a result appears.
    for (int i = 0; bio.getResult() == null; i++) {
      bio.addMotionEvent(i % 100, i / 100);
    }
    for (int i = 1; i < progress.size(); i++) {
      assertTrue(progress.get(i) > progress.get(i - 1));
    }
    assertEquals(1.0f, progress.get(progress.size() - 1));
    assertEquals(1.0f, bio.getProgress());
    assertEquals(32, bio.getResult().getValue().length);
  }

  @Test
  void clicksReachFullProgressWithinCircleCount() {
    CBioRandom bio = new CBioRandom(16, 8);
    List<Float> progress = new ArrayList<>();
    bio.addPropertyChangeListener(event -> progress.add((Float) event.getNewValue()));
    // The same click with a later timestamp is refused.
    assertTrue(bio.addMouseEvent(1, 2, 10, 20, 12345));
    assertFalse(bio.addMouseEvent(1, 2, 10, 20, 12399));
    // Fifteen more distinct clicks bring the accepted count to 16, with one event each; the last
    // event reaches 1.0.
    for (int i = 1; i < 16; i++) {
      assertTrue(bio.addMouseEvent(i, i, i, i, i));
    }
    assertEquals(16, progress.size());
    assertEquals(1.0f, progress.get(15));
    assertEquals(32, bio.getResult().getValue().length);
    // After completion, further clicks are refused.
    assertFalse(bio.addMouseEvent(99, 99, 99, 99, 99));
  }
}
