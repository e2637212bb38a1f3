/*
 * Drives a summoned unit each tick: it advances the animation, counts down the strike cooldown and
 * lifetime, and picks a target. It then strikes when within 24 pixels of the target, or otherwise
 * steps 4 pixels toward it. A player-owned summon targets the nearest living enemy found by
 * nearestEnemy, while a boss minion always targets World.player. setKind must run before the first
 * update, because it sets the lifetime that update counts down.
 */
package app.ui;

/**
 * A summoned unit. The player's (skills 5, 6 and 9) go for the nearest enemy and strike with
 * their skill; a boss's minions (kind 51) run at the player and burst on it. Either kind ends
 * after its strikes or its time.
 */
class Summon extends Unit {
    int power;
    final boolean playerOwned;
    private int kind;
    /**
     * Ticks left: 80 for player-owned summons and 150 for minions. When the strike count runs out,
     * it is cut to 6.
     */
    private int life;

    Summon(World world, int stateSize, int attrSize, boolean playerOwned) {
        super(world, stateSize, attrSize);
        this.playerOwned = playerOwned;
    }

    void setKind(int kind) {
        this.kind = kind;
        this.life = this.playerOwned ? 80 : 150;
    }

    boolean update(int key) {
        if (this.isDead(false)) {
            return false;
        }
        // The frame advances every `rate` ticks: with typeBits & 15 = 3 and animMul 2, that is
        // every 6th tick. A rate under 2 advances the frame on every tick.
        int rate = (this.typeBits & 15) * this.animMul;
        if (rate < 2 || this.state[3] % rate == 0) {
            this.state[3] = 0;
            this.state[9] = (short) ((this.state[9] + 1) % this.frames[this.state[5]].length);
            this.loadFrameBox(this.state[5], this.state[9]);
        }
        this.state[3]++;
        // attrs[4] is the strike cooldown. It is decremented before the check below, so a strike
        // at tick T allows the next one at T+8.
        if (this.attrs[4] > 0) {
            this.attrs[4]--;
        }
        Unit target = this.playerOwned ? this.nearestEnemy() : this.world.player;
        // A summon never returns true, so World.playTick never treats it as the player bumping
        // into a unit.
        if (--this.life <= 0 || target == null) {
            this.onDeath();
            return false;
        }
        int dx = target.state[0] - this.state[0];
        int dy = target.state[1] - this.state[1];
        // The larger axis wins and ties go vertical: dx 10, dy -10 gives direction 2 (up, per
        // World.dirOffsets).
        int dir = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 1 : 3) : (dy > 0 ? 0 : 2);
        if (Math.abs(dx) + Math.abs(dy) <= 24) {
            if (this.attrs[9] != 4 || this.attrs[8] != dir) {
                this.setState(dir, 4);
                this.loadFrameBox(this.state[5], this.state[9]);
            }
            if (!this.playerOwned) {
                this.attack(false, this.power, 50, this);
            } else if (this.attrs[4] == 0) {
                this.attrs[4] = 8;
                this.attackAll(true, -1, this.kind);
                // Skills 5 and 6 strike as often as their buff level, skill 9 once.
                if (this.kind == 9 || --Actor.summonStrikes[this.kind - 5] <= 0) {
                    this.life = 6;
                }
            }
        } else {
            if (this.attrs[9] != 1 || this.attrs[8] != dir) {
                this.setState(dir, 1);
            }
            // probe returns the same point when the way is blocked, so a summon against a wall
            // stays where it is.
            short[] step = this.world.probe(this.state[0], this.state[1], 4, dir);
            this.state[0] = step[0];
            this.state[1] = step[1];
            short[] cell = this.world.locate(step[0], step[1], null, true);
            this.attrs[0] = cell[0];
            this.attrs[1] = cell[1];
        }
        return false;
    }

    private Unit nearestEnemy() {
        Unit best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < this.world.units.size(); i++) {
            Unit u = (Unit) this.world.units.elementAt(i);
            // Only living, framed, non-summon units of type 1 to 39 count, and distance is
            // measured as dx plus dy.
            if (u != this.world.player && !(u instanceof Summon) && u.frames != null && !u.isDead(false) && u.getType() > 0
                    && u.getType() < 40) {
                int distance = Math.abs(u.state[0] - this.state[0]) + Math.abs(u.state[1] - this.state[1]);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = u;
                }
            }
        }
        return best;
    }
}
