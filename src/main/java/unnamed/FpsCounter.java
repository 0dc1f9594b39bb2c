/*
 * Growable int list that starts with 16 slots and doubles its array on the add that finds it full.
 */
package unnamed;

public final class FpsCounter
{
	public int[] samples;
	public int count;

	public FpsCounter()
	{
		this.samples = new int[16];
		this.count = 0;
	}

	public final void add(int value)
	{
		if (this.count == this.samples.length)
		{
			int[] grown = new int[this.count * 2];
			System.arraycopy(this.samples, 0, grown, 0, this.count);
			this.samples = grown;
		}

		this.samples[this.count++] = value;
	}
}
