package com.almworks.tracklink.toolwindow.tree;

import java.util.Arrays;

/**
 * Keeps insertion indices sorted. Each index counts positions after all earlier insertions.
 */
public class InsertIndexes {
    private static final int[] EMPTY_ARRAY = new int[0];

    private int[] myArray;
    private int myLength = 0;

    public InsertIndexes() {
    }

    /**
     * Register index to insert at
     * @param index will insert at this position considering both original indices and already added ones
     */
    public void add(int index) {

        // unused slots hold MAX_VALUE so the whole array stays sorted for binary search
        if (myArray == null) {
            myArray = new int[50];
            Arrays.fill(myArray, Integer.MAX_VALUE);
        }

        // Searching the whole array works because unused slots hold MAX_VALUE. An equal index is
        // placed before the existing one.
        int r = Arrays.binarySearch(myArray, index);
        if (r < 0) {
            r = -r - 1;
        }
        assert r >= 0 && r <= myLength;

        int oldLength = myArray.length;
        if (myLength >= oldLength) {
            int[] newArray = new int[oldLength * 2];
            if (r > 0)
                System.arraycopy(myArray, 0, newArray, 0, r);
            newArray[r] = index;
            if (r < oldLength)
                System.arraycopy(myArray, r, newArray, r + 1, oldLength - r);
            // Slots zero through oldLength now hold real values, so padding starts one past them.
            Arrays.fill(newArray, oldLength + 1, newArray.length, Integer.MAX_VALUE);
            myArray = newArray;
        } else {
            if (r < myLength)
                System.arraycopy(myArray, r, myArray, r + 1, myLength - r);
            myArray[r] = index; 
        }
        myLength++;
        // Later entries shift right by one. Adding 2 and then 2 again gives [2, 3].
        for (int i =r + 1; i < myLength; i++)
            myArray[i]++;
    }

    /**
     * Returns a trimmed copy, or an empty array if nothing was added.
     */
    public int[] getArray() {
        if (myArray == null || myLength == 0)
            return EMPTY_ARRAY;
        int[] result = new int[myLength];
        System.arraycopy(myArray, 0, result, 0, myLength);
        return result;
    }
}
