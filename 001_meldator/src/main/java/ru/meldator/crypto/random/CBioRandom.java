package ru.meldator.crypto.random;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.util.ByteOrder;
import ru.meldator.crypto.gost3411.GostR341112v256Spi;

/**
 * Сбор случайных данных по нажатиям на движущиеся круги. Каждое принятое нажатие (координаты и время) хэшируется по
 * ГОСТ Р 34.11-2012 (256 бит); после circleCount принятых нажатий хэш даёт результат. Слушатели получают событие
 * "progress" с новым значением типа {@link Float} от 0 до 1 в потоке, передавшем нажатие.
 */
@ExcludeObfuscation
public final class CBioRandom {
  private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
  private final GostR341112v256Spi digest = new GostR341112v256Spi();
  private final byte[] eventData = new byte[20];
  private final int circleCount;
  private int lastX = -1;
  private int lastY = -1;
  private int count;
  private BioRandomResult result;

  /**
   * @param circleCount число кругов (нажатий).
   * @param sectorCount число секторов круга; входит в хэш вместе с числом кругов.
   */
  public CBioRandom(int circleCount, int sectorCount) {
    this.circleCount = circleCount;
    ByteOrder.LittleEndian.intToBytes(circleCount, eventData, 0);
    ByteOrder.LittleEndian.intToBytes(sectorCount, eventData, 4);
    digest.engineUpdate(eventData, 0, 8);
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    listeners.addPropertyChangeListener(listener);
  }

  public float getProgress() {
    return (float) count / circleCount;
  }

  /**
   * @return результат (32 байта) или null, пока прогресс меньше 1.
   */
  public BioRandomResult getResult() {
    return result;
  }

  /**
   * Учитывает нажатие.
   *
   * @return false, если нажатие отклонено: результат уже получен или нажатие пришлось в ту же точку сцены, что и
   * предыдущее принятое.
   */
  public boolean addMouseEvent(int localX, int localY, int sceneX, int sceneY, int nanoTimeLow32) {
    if (result != null || (sceneX == lastX && sceneY == lastY)) {
      return false;
    }
    lastX = sceneX;
    lastY = sceneY;
    ByteOrder.LittleEndian.intToBytes(localX, eventData, 0);
    ByteOrder.LittleEndian.intToBytes(localY, eventData, 4);
    ByteOrder.LittleEndian.intToBytes(sceneX, eventData, 8);
    ByteOrder.LittleEndian.intToBytes(sceneY, eventData, 12);
    ByteOrder.LittleEndian.intToBytes(nanoTimeLow32, eventData, 16);
    digest.engineUpdate(eventData, 0, eventData.length);
    float old = getProgress();
    if (++count == circleCount) {
      result = new BioRandomResult(digest.engineDigest());
    }
    listeners.firePropertyChange("progress", old, getProgress());
    return true;
  }
}
