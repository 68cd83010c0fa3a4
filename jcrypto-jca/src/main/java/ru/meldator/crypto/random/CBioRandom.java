package ru.meldator.crypto.random;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.util.ByteOrder;

/**
 * Сбор случайных данных по нажатиям на движущиеся круги. Каждое принятое нажатие (координаты и время) хэшируется по
 * ГОСТ Р 34.11-2012 (256 бит); после circleCount принятых нажатий хэш даёт результат. Слушатели получают событие
 * "progress" с новым значением типа {@link Float} от 0 до 1 в потоке, передавшем нажатие.
 */
@ExcludeObfuscation
public final class CBioRandom extends EventRandom {
  private final byte[] eventData = new byte[20];
  private int lastX = -1;
  private int lastY = -1;

  /**
   * @param circleCount число кругов (нажатий).
   * @param sectorCount число секторов круга; входит в хэш вместе с числом кругов.
   */
  public CBioRandom(int circleCount, int sectorCount) {
    super(circleCount);
    ByteOrder.LittleEndian.intToBytes(circleCount, eventData, 0);
    ByteOrder.LittleEndian.intToBytes(sectorCount, eventData, 4);
    update(eventData, 8, false);
  }

  /**
   * Учитывает нажатие.
   *
   * @return false, если нажатие отклонено: результат уже получен или нажатие пришлось в ту же точку сцены, что и
   * предыдущее принятое.
   */
  public boolean addMouseEvent(int localX, int localY, int sceneX, int sceneY, int nanoTimeLow32) {
    if (getResult() != null || (sceneX == lastX && sceneY == lastY)) {
      return false;
    }
    lastX = sceneX;
    lastY = sceneY;
    ByteOrder.LittleEndian.intToBytes(localX, eventData, 0);
    ByteOrder.LittleEndian.intToBytes(localY, eventData, 4);
    ByteOrder.LittleEndian.intToBytes(sceneX, eventData, 8);
    ByteOrder.LittleEndian.intToBytes(sceneY, eventData, 12);
    ByteOrder.LittleEndian.intToBytes(nanoTimeLow32, eventData, 16);
    update(eventData, eventData.length, true);
    return true;
  }
}
