package com.dralatec.traceback.attribution;

/**
 * This class enciphers or deciphers a single 64-bit block of data.
 */
public final class CharBlockCipher {

    /**
     * @param data the 64-bit block as four 16-bit chars;
     *      this array is modified by this method to contain the
     *      resulting data
     * @param keyschedule  round keys; indices 0 to 17 are used
     * @param encrypt  when false the key schedule is applied in reverse order
     * @return the resulting block as two ints */
    public static int[] encryptBlock(char[] data, int[] keyschedule,  boolean encrypt ) {

        int n2 = data[0] << 16;
        int n12 = n2 + data[1];

        int n22 = (data[2] << 16) + data[3];

        // reverse the order of the keys
        if (!encrypt) {
            reverseKeys(keyschedule);
        }

        int n3 = n12;
        for (int i = 0; i < 16; i++) {
            n3 = n3 ^ keyschedule[i];  
            int n5 = n22;
            n5 ^= mixWord(n3);
            n22 = n3;
            n3 = n5;
        }
      
        n12 = n3 ^ keyschedule[16];
        n22 = n22 ^ keyschedule[17];

        int[] dataInt = {n22, n12};

        // write the two ints back to the char array, high half first
        char[] charData = new char[4];

        charData[0] = (char)(n22 >>> 16);
        charData[1] = (char) n22;
        charData[2] = (char)(n12 >>> 16);
        charData[3] = (char) n12;

        for (int i = 0; i < charData.length; i++) {
                data[i] = charData[i];
        }
        
        // restore the original order of the keys
        if (!encrypt) {
            reverseKeys(keyschedule);
        }

        return dataInt;
    }


    private static void reverseKeys(int[] current) {
        for (int i = 0; i < current.length / 2; i++) {
            int t = current[i];
            current[i] = current[current.length - i - 1];
            current[current.length - i - 1] = t;
        }
    }

    private static int mixWord(int i) {
        CipherTables tables = CipherTables.instance;
        return (((tables.sboxes[0][i >>> 24] + tables.sboxes[1][(i >>> 16) & 0xff])
                ^ tables.sboxes[2][(i >>> 8) & 0xff])
        + tables.sboxes[3][i & 0xff]);
    }
}
