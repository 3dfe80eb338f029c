// Stand-in for the web-app runtime's mutable reference holder.
package util;

public class Holder<T> {
  private T value;

  public T get() {
    return value;
  }

  public void set(T value) {
    this.value = value;
  }
}
