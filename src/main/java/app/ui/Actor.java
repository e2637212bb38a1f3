package app.ui;

/**
 * Shared static state of every unit and of the menu. It declares no methods: Unit and
 * GameMenuScreen only implement it to reach these arrays by their plain names.
 */
interface Actor {
    /**
     * Automatic potion thresholds in percent of max HP ([0]) and max MP ([1]), 0 to 80.
     */
    int[] autoRefill = new int[2];
    /**
     * Strikes left to the summons of skills 5 ([0]) and 6 ([1]); a cast sets 2.
     */
    int[] summonStrikes = new int[2];
    /**
     * Ticks left to the buff items in slots 7 ([0]) and 8 ([1]); World counts them down and
     * releases the slot at 0.
     */
    int[] buffTimers = new int[2];
}
