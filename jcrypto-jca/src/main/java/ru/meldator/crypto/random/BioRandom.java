package ru.meldator.crypto.random;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.util.ByteOrder;

/**
 * Сбор случайных данных по движениям мыши и нажатиям клавиш. Каждое принятое событие (координаты или код символа и
 * время) хэшируется по ГОСТ Р 34.11-2012 (256 бит); после {@value #EVENT_COUNT} событий хэш даёт результат.
 * Слушатели получают событие "progress" с новым значением типа {@link Float} от 0 до 1 в потоке, передавшем событие.
 */
@ExcludeObfuscation
public final class BioRandom extends EventRandom {
  private static final int EVENT_COUNT = 256;

  private final byte[] eventData = new byte[16];
  private int width = Integer.MAX_VALUE;
  private int height = Integer.MAX_VALUE;
  private int lastX = -1;
  private int lastY = -1;

  public BioRandom() {
    super(EVENT_COUNT);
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
    if (getResult() != null) {
      return;
    }
    ByteOrder.LittleEndian.intToBytes(a, eventData, 0);
    ByteOrder.LittleEndian.intToBytes(b, eventData, 4);
    ByteOrder.LittleEndian.longToBytes(System.nanoTime(), eventData, 8);
    update(eventData, eventData.length, true);
  }
}
