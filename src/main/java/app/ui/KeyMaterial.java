package app.ui;

/**
 * The parts of the licence key that TopViewBaseActivity joins in its static initializer:
 * encodedParts taken in shuffleOrder, 40 times.
 *
 * No key material is held here. shuffleOrder has the 40 entries the initializer reads, all
 * pointing at the single empty part, so the class loads and the joined key is empty; the licence
 * check still runs and is refused.
 */
public interface KeyMaterial {
    int[] shuffleOrder = new int[40];
    String[] encodedParts = {""};
}
