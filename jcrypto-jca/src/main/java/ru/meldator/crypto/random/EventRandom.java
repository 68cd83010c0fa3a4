package ru.meldator.crypto.random;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.gost3411.GostR341112v256Spi;

/**
 * Общая часть {@link BioRandom} и {@link CBioRandom}: каждое принятое событие хэшируется по ГОСТ Р 34.11-2012
 * (256 бит); после заданного числа событий хэш даёт результат. Слушатели получают событие "progress" с новым
 * значением типа {@link Float} от 0 до 1 в потоке, передавшем событие.
 */
@ExcludeObfuscation
abstract class EventRandom {
  private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
  private final GostR341112v256Spi digest = new GostR341112v256Spi();
  private final int eventCount;
  private int count;
  private BioRandomResult result;

  EventRandom(int eventCount) {
    this.eventCount = eventCount;
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    listeners.addPropertyChangeListener(listener);
  }

  public float getProgress() {
    return (float) count / eventCount;
  }

  /**
   * @return результат (32 байта) или null, пока прогресс меньше 1.
   */
  public BioRandomResult getResult() {
    return result;
  }

  /**
   * Хэширует {@code length} байт данных; событием считается, только если {@code event}.
   */
  final void update(byte[] data, int length, boolean event) {
    digest.engineUpdate(data, 0, length);
    if (!event) {
      return;
    }
    float old = getProgress();
    if (++count == eventCount) {
      result = new BioRandomResult(digest.engineDigest());
    }
    listeners.firePropertyChange("progress", old, getProgress());
  }
}
