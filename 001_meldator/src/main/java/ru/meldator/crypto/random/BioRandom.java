package ru.meldator.crypto.random;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.util.ByteOrder;
import ru.meldator.crypto.gost3411.GostR341112v256Spi;

/**
 * Сбор случайных данных по движениям мыши и нажатиям клавиш. Каждое принятое событие (координаты или код символа и
 * время) хэшируется по ГОСТ Р 34.11-2012 (256 бит); после {@value #EVENT_COUNT} событий хэш даёт результат.
 * Слушатели получают событие "progress" с новым значением типа {@link Float} от 0 до 1 в потоке, передавшем событие.
 */
@ExcludeObfuscation
public final class BioRandom {
  private static final int EVENT_COUNT = 256;

  private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
  private final GostR341112v256Spi digest = new GostR341112v256Spi();
  private final byte[] eventData = new byte[16];
  private int width = Integer.MAX_VALUE;
  private int height = Integer.MAX_VALUE;
  private int lastX = -1;
  private int lastY = -1;
  private int count;
  private BioRandomResult result;

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    listeners.addPropertyChangeListener(listener);
  }

  public float getProgress() {
    return (float) count / EVENT_COUNT;
  }

  /**
   * @return результат (32 байта) или null, пока прогресс меньше 1.
   */
  public BioRandomResult getResult() {
    return result;
  }

  /**
   * Задаёт размер области: движения вне [0, width) x [0, height) не учитываются.
   */
  public void setMotionBounds(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /**
   * Учитывает положение мыши относительно области; повтор предыдущего положения не учитывается.
   */
  public void addMotionEvent(int x, int y) {
    if (x < 0 || y < 0 || x >= width || y >= height || (x == lastX && y == lastY)) {
      return;
    }
    lastX = x;
    lastY = y;
    addEvent(x, y);
  }

  public void addKeyEvent(int codePoint) {
    addEvent(codePoint, -1);
  }

  private void addEvent(int a, int b) {
    if (result != null) {
      return;
    }
    ByteOrder.LittleEndian.intToBytes(a, eventData, 0);
    ByteOrder.LittleEndian.intToBytes(b, eventData, 4);
    ByteOrder.LittleEndian.longToBytes(System.nanoTime(), eventData, 8);
    digest.engineUpdate(eventData, 0, eventData.length);
    float old = getProgress();
    if (++count == EVENT_COUNT) {
      result = new BioRandomResult(digest.engineDigest());
    }
    listeners.firePropertyChange("progress", old, getProgress());
  }
}
