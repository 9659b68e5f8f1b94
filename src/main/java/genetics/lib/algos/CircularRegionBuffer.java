/*
 * Keeps a sliding window of values addressed by absolute positions from basePosition up to
 * basePosition + length, stored in a ring array whose oldest slot is start. expand grows the
 * window at its end and reallocates when it no longer fits; remove drops values from the front and
 * advances both start and basePosition. get and set turn an absolute position into an array slot
 * through getRealIndex, so positions stay fixed while the window slides.
 */
package genetics.lib.algos;

import java.security.InvalidParameterException;
import java.util.Arrays;

public class CircularRegionBuffer<T>
{
  private T[]  buffer;
  /**
   * Absolute position of the value held in slot start; remove moves it forward so the surviving
   * values keep their positions.
   */
  private int  basePosition = 0;
  private int  length       = 0;
  private int  start        = 0;
  private int  end          = -1;

  public CircularRegionBuffer() {
    this(1000);
  }

  public CircularRegionBuffer(int size) {
    this(size, 0);
  }

  @SuppressWarnings("unchecked")
  public CircularRegionBuffer(int size, int startPosition) {
    buffer = (T[]) new Object[size];
    basePosition = startPosition;
  }

  public void set(int pos, T value) {
    int index = getRealIndex(pos);
    buffer[index] = value;
  }

  @SuppressWarnings("unchecked")
  public void expand(int amount) {
    // When the grown length does not fit, the array is replaced by one twice the new length, e.g.
    // 900 held in 1000 slots plus 300 gives 2400 slots, and the live values are copied so the
    // oldest sits at index 0.
    if (length() + amount > getBufferSize()) {
      int newLength = length() + amount;
      T[] temp = (T[]) new Object[newLength * 2];
      if (end != -1) {
        // A wrapped window is copied in two runs: start to the array end, then slots 0 to end.
        if (start > end) {
          int firstPartLength = buffer.length - start;
          System.arraycopy(buffer, start, temp, 0, firstPartLength);
          System.arraycopy(buffer, 0, temp, firstPartLength, end + 1);
        } else {
          System.arraycopy(buffer, start, temp, 0, length());
        }
      }
      start = 0;
      end = newLength - 1;
      buffer = temp;
    } else {
      // The window still fits, so end only advances by amount and wraps modulo the array size.
      end = (end + amount) % getBufferSize();
    }
    length += amount;
  }

  public void remove(int amount) {
    if (amount < 0)
      throw new InvalidParameterException("Can not remove a negative amount from buffer " + amount);
    // A negative amount throws; otherwise start wraps modulo the array length.
    start = (start + amount) % buffer.length;
    basePosition += amount;
    length -= amount;
  }

  public T get(int index) {
    return buffer[getRealIndex(index)];
  }

  public int length() {
    return length;
  }

  public int getStartPosition() {
    return basePosition;
  }

  public int getEndPosition() {
    return basePosition + length;
  }

  public void reset() {
    reset(0);
  }

  public void reset(int basePosition) {
    start = 0;
    end = -1;
    this.basePosition = basePosition;
    length = 0;
    // Nulls every slot so the old values are no longer referenced.
    Arrays.fill(buffer, null);
  }

  public int getBufferSize() {
    return buffer.length;
  }

  private int getRealIndex(int index) {
    assert (index >= basePosition && index < basePosition + length);
    // The offset from basePosition is added to start, and one subtraction handles wrap-around,
    // e.g. start 990, basePosition 100, position 115 in 1000 slots gives 1005 and then slot 5.
    int newIndex = start + index - basePosition;
    int bufferLength = buffer.length;

    // This checks if we are shifted to the point of falling off the
    // end of the buffer and thus wrapping around.
    if (newIndex < bufferLength)
      return newIndex;

    return newIndex - bufferLength;
  }
}
