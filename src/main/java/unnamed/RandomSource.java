/*
 * Linear congruential generator returning shorts in an inclusive range; equal bounds return min
 * without advancing the seed.
 */
package unnamed;

public final class RandomSource {
  public int seed;

  public final short nextInRange(short min, short max) {
    if (max == min) {
      return min;
    }
    this.seed = (this.seed * 214013) + 2531011;
    return (short) (min + ((this.seed >> 16) & 32767) % (max - min + 1));
  }

  public RandomSource() {
    this(0);
  }

  private RandomSource(int seed) {
    this.seed = seed;
  }
}
