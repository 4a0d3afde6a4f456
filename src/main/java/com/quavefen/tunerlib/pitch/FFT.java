package com.quavefen.tunerlib.pitch;

public class FFT
{
    private int[] bitReverse;
    private int bits;	// log2 of the transform size

    /**
     * The table holds 32768 entries, which is 2^15, so bits above 15 are rejected before the table
     * is filled.
     */
    public FFT(int bits)
    {
        bitReverse = new int[32768];
        this.bits = bits;

        if (bits > 15)
        {
        	throw new RuntimeException((new StringBuilder()).append(bits)
        	  .append(" is too big").toString());
        }
        
        // bitReverse[i] reverses the low bits of i. With bits 3, i = 1 (001) maps to 4 (100).
        for (int i = (1 << bits) - 1; i >= 0; i--)
        {
            int l = 0;
            for (int j = 0; j < bits; j++)
            {
                l *= 2;
                if ((1 << j & i) != 0)
                    l++;
            }

            bitReverse[i] = l;
        }
    }
    
    /**
     * Works in place on the real part (dArray) and imaginary part (dArray1), each at least 2^bits
     * long. A true flag negates the sine; a false flag scales by 1/n.
     */
    public void transform(double dArray[], double dArray1[], boolean flag)
    {
        int n = 1 << bits;
        int l3 = n / 2;

        for (int i = 0; i < bits; i++)
        {
            int k = 0;
            while (k < n)
            {
                for (int i1 = 0; i1 < l3; i1++)
                {
                    // The twiddle angle uses the bit-reversed block index, so results come out in
                    // bit-reversed order until the swap loop below.
                    double d = (bitReverse[k / l3] * 6.2831853071795862D) / (double)n;
                    double d1 = Math.cos(d);
                    double d2 = Math.sin(d);
                    if (flag)
                        d2 = -d2;
                    double d3 = d1 * dArray[k + l3] + d2 * dArray1[k + l3];
                    double d4 = d1
                        * dArray1[k + l3] - d2 * dArray[k + l3];
                    dArray[k + l3] = dArray[k] - d3;
                    dArray1[k + l3] = dArray1[k] - d4;
                    dArray[k] += d3;
                    dArray1[k] += d4;
                    k++;
                }

                k += l3;
            }

            l3 /= 2;
        }

        for (int l = 0; l < n; l++)
        {
            int j;
            // Swapping only when j > l exchanges each pair once.
            if ((j = bitReverse[l]) <= l) continue;
            
            double d5 = dArray[l];
            double d6 = dArray1[l];
            dArray[l] = dArray[j];
            dArray1[l] = dArray1[j];
            dArray[j] = d5;
            dArray1[j] = d6;
        }

        if (!flag)
        {
            double d7 = 1.0D / (double)n;
            for (int i1 = 0; i1 < n; i1++)
            {
                dArray[i1] *= d7;
                dArray1[i1] *= d7;
            }
        }
    }
}
