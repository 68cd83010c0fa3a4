/*
 * Holds a key container's name, location and password. The password array is copied on the way in
 * and on every read, so callers never hold the internal array. dispose zero-fills that internal
 * copy, and later getPassword calls return zeros.
 */
package ru.meldator.crypto.widgets.fx;

import java.io.File;
import java.util.Arrays;

import ru.meldator.common.util.Disposable;

/**
 * Описание контейнера ключей
 * 
 */
public final class ContainerDescription implements Disposable
{
  private String name;
  private File location;
  private char[] password;

  /**
   * All three arguments are required; null throws IllegalArgumentException.
   */
  ContainerDescription(String name, File location, char[] password)
  {
    if (name == null)
      throw new IllegalArgumentException("{name} is null");
    if (location == null)
      throw new IllegalArgumentException("{location} is null");
    if (password == null)
      throw new IllegalArgumentException("{password} is null");

    this.name = name;
    this.location = location;
    this.password = password.clone();
  }

  public String getName()
  {
    return name;
  }

  public File getLocation()
  {
    return location;
  }

  public char[] getPassword()
  {
    return password.clone();
  }

  @Override
  public void dispose()
  {
    Arrays.fill(password, (char)0);
  }
}
