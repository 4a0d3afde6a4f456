/*
 * Iterative radix-2 complex FFT over 2^bits points, in place. The constructor builds a
 * bit-reversal table once. transform runs the butterfly stages on naturally ordered input, then
 * puts the output into order with that table, and scales by 1/n when the flag is false.
 */
package com.quavefen.tunerlib.pitch;

public class FFT
{
    private int[] bitReverse;
    private int bits;	// log2 of the transform size

    public FFT(int bits)
    {
        // The table is fixed at 2^15 entries, which is why bits above 15 are rejected.
        bitReverse = new int[32768];
        this.bits = bits;

        if (bits > 15)
        {
        	throw new RuntimeException((new StringBuilder()).append(bits)
        	  .append(" is too big").toString());
        }
        
        // Reverses the low bits of each index; with bits = 3, i = 1 (001) becomes 4 (100) and i =
        // 6 (110) becomes 3 (011).
        for (int i = (1 << bits) - 1; i >= 0; i--)
        {
            int reversed = 0;
            for (int j = 0; j < bits; j++)
            {
                reversed *= 2;
                if ((1 << j & i) != 0)
                    reversed++;
            }

            bitReverse[i] = reversed;
        }
    }
    
    /**
     * Works in place on the real part (real) and imaginary part (imag), each at least 2^bits
     * long. A true flag negates the sine; a false flag scales by 1/n.
     */
    public void transform(double real[], double imag[], boolean flag)
    {
        int n = 1 << bits;
        // Butterfly half-width: it starts at n/2 and halves each stage, for bits stages in all.
        int span = n / 2;

        for (int i = 0; i < bits; i++)
        {
            int k = 0;
            while (k < n)
            {
                for (int i1 = 0; i1 < span; i1++)
                {
                    // Every butterfly in a block shares one twiddle angle,
                    // 2π·bitReverse[k/span]/n; with n = 8 and span = 2, the block at k = 4 uses
                    // bitReverse[2] = 2, which is π/2.
                    double angle = (bitReverse[k / span] * 6.2831853071795862D) / (double)n;
                    double cos = Math.cos(angle);
                    double sin = Math.sin(angle);
                    if (flag)
                        sin = -sin;
                    double productReal = cos * real[k + span] + sin * imag[k + span];
                    double productImag = cos
                        * imag[k + span] - sin * real[k + span];
                    real[k + span] = real[k] - productReal;
                    imag[k + span] = imag[k] - productImag;
                    real[k] += productReal;
                    imag[k] += productImag;
                    k++;
                }

                // The inner loop has already updated the block's upper half through k + span, so k
                // jumps over it to the next block.
                k += span;
            }

            span /= 2;
        }

        for (int l = 0; l < n; l++)
        {
            int j;
            // Swapping only when the partner index is larger exchanges each pair once and leaves
            // self-reversed indices alone.
            if ((j = bitReverse[l]) <= l) continue;
            
            double swapReal = real[l];
            double swapImag = imag[l];
            real[l] = real[j];
            imag[l] = imag[j];
            real[j] = swapReal;
            imag[j] = swapImag;
        }

        if (!flag)
        {
            double scale = 1.0D / (double)n;
            for (int i1 = 0; i1 < n; i1++)
            {
                real[i1] *= scale;
                imag[i1] *= scale;
            }
        }
    }
}
