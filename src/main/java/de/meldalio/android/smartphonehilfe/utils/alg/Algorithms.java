package de.meldalio.android.smartphonehilfe.utils.alg;

public class Algorithms {

    /**
     * Checks whether the given value is contained in the given array.
     *
     * @param sValue
     * @param asArray
     * @return true if the value was found, false otherwise
     */
    public static boolean isStringInsideArray(String sValue, String[] asArray) {
        // A null array counts as not found, and each element's equals does the matching, so a null
        // value never matches.
        if (asArray == null) {
            return false;
        }
        for (String s : asArray) {
            if (s.equals(sValue)) {
                return true;
            }
        }
        return false;
    }

}
