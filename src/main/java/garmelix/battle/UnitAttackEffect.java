/*
 * Plays one attack animation on a battle unit and then applies its damage. Each draw advances the
 * unit's attack frame; a unit starting at frame -1 gets its type's sound on the first draw,
 * beginAttack on the second, and the damage on the seventeenth, when the frame passes 15. A unit
 * left with no count is cleared from its slot and released.
 */
package garmelix.battle;

import javax.microedition.lcdui.Graphics;

import garmelix.audio.SoundManager;
import garmelix.game.units.Unit;
import garmelix.net.Logger;

public final class UnitAttackEffect extends Effect {
    private int damage;
    private byte attackType;
    private byte unitId;
    private final Battle state;

    public UnitAttackEffect(Battle battle, byte unit, int dmg, byte type) {
        super(battle);
        this.state = battle;
        this.unitId = unit;
        this.damage = dmg;
        this.attackType = type;
        if (!Battle.isUnitValid(this.state, this.unitId)) {
            return;
        }
    }

    @Override
    final void draw(Graphics graphics) {
        if (!Battle.isUnitValid(this.state, this.unitId)) {
            return;
        }
        Unit actor = this.state.getUnit(this.unitId);
        if (actor != null) {
            if (actor.getAttackFrame() == 0) {
                try {
                    actor.beginAttack(this.damage);
                }
                catch (Exception e) {
                    Logger.log("unitAttackAnimate: " + e, false);
                }
            }
            actor.setAttackFrame((byte)(actor.getAttackFrame() + 1));
            if (actor.getAttackFrame() == 0) {
                // Attack types 2, 1 and 0 pick sounds 8, 13 and 4; other types are silent.
                if (this.attackType == (byte)2) {
                    SoundManager.getInstance().playSound((byte)8);
                } else if (this.attackType == (byte)1) {
                    SoundManager.getInstance().playSound((byte)13);
                } else if (this.attackType == (byte)0) {
                    SoundManager.getInstance().playSound((byte)4);
                }
            }
            if (actor.getAttackFrame() > 15) {
                // Resetting to -1 means the next attack effect on this unit begins with its sound
                // again.
                actor.setAttackFrame((byte)-1);
                actor.applyDamage(this.damage);
                if (actor.getCount() <= 0) {
                    Battle.setUnit(this.state, this.unitId, null);
                    Battle.releaseUnit(this.state, this.unitId);
                }
                // A negative unitId marks the effect finished for isDone; a missing unit ends it
                // the same way.
                this.unitId = (byte)-1;
                return;
            }
            return;
        }
        this.unitId = (byte)-1;
    }

    @Override
    final boolean isDone() {
        if (this.unitId < (byte)0) {
            return super.isDone();
        }
        return false;
    }

    @Override
    final void update() {
    }
}
