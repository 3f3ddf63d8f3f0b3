package com.dralatec.traceback.attribution;

/**
 * The substitution tables of the block ciphers' hidden strings. The tables are hidden data that this tree
 * does not hold: they are empty, and a look-up in them fails.
 */
public final class CipherTables {
    public static final CipherTables instance = new CipherTables();

    public final int[][] sboxes = new int[0][];
    public final int[][] tables = sboxes;

    private CipherTables() {
    }
}
