/*
 * Pseudo-random generator using the same 48-bit linear congruential step, multiplier, increment
 * and seed scrambling as java.util.Random, with bounded integer draws.
 */
package unnamed;

public final class LcgRandom 
{

	private static volatile long seedUniquifier = 8682522807148012L;

	public long seed;
	
	public LcgRandom() 
	{
		this(++seedUniquifier + System.currentTimeMillis());
	}

	private LcgRandom(long seedValue) 
	{
		this.setSeed(seedValue);
	}


	public final void setSeed(long newSeed) 
	{
	    this.seed = (newSeed ^ 25214903917L) & 281474976710655L;
	}

	private int next(int bits) 
	{
	    this.seed = this.seed * 25214903917L + 11L & 281474976710655L;
	    return (int)(this.seed >>> 48 - bits);
	}	
	
	public final int nextInt(int limit) 
	{
	    // Handle power-of-two case
	    if ((limit & -limit) == limit) // Power-of-two
	    {
	        // For a power of two the top bits of next(31) are used: limit 8 keeps the top 3 bits,
	        // giving 0..7.
	        return (int)((long)limit * (long)next(31) >> 31);
	    }
	  
	    int bits, value;
	    do 
	    {
	        bits = next(31);
	        value = bits % limit;
	    } 
	    while (bits - value + (limit - 1) < 0);
	  
	    return value;
	}
	
    public final int nextIntRange(int min, int max)
    {
        // Both ends are inclusive: nextIntRange(3, 5) draws nextInt(3) and adds 3, giving 3, 4 or
        // 5.
        return nextInt((max - min) + 1) + min;
    }	
}
