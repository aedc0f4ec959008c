/*
 * Static helpers that compare integers and convert a throughput unit.
 */
package de.meldalio.android.smartphonehilfe.utils.math;

/**
 * All the util-functions needed for math
 */
public class MathUtils 
{
    /**
     * Returns -1, 0 or 1 by direct comparison, so extreme values cannot overflow as subtraction
     * could.
     */
    static public int compareInt(int nVal1, int nVal2)
    {
        return nVal1 < nVal2 ? -1 : nVal1 > nVal2 ? 1 : 0;
    }
    static public int compareLong(long nVal1, long nVal2)
    {
        return nVal1 < nVal2 ? -1 : nVal1 > nVal2 ? 1 : 0;
    }
    /**
     * Equals 1000 * 8 / 1048576, that is milliseconds to seconds, bytes to bits, then bits to
     * 2^20-bit megabits.
     */
    static public final double BYTE_PER_MSEC_TO_MBIT_PER_SEC = 0.00762939453125;
}
