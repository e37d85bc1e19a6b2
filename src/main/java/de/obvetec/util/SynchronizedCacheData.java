/*
 * Builds data once under the instance lock; a null result is rebuilt on the next call.
 */
package de.obvetec.util;

public abstract class SynchronizedCacheData<T> {

  private T data;

  protected abstract T initData();

  public final synchronized T getData() {
    if (data == null) {
      data = initData();
    }
    return data;
  }

}
