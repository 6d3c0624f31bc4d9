/*
 * Checks effects that outlast a cast: fall protection after a leap, a spell pig that gives neither
 * pork nor experience, and spells stopped when their caster quits. Each test casts with a wand
 * given by command, picks the spell with select, and fires it with a left click. Results are read
 * from health, entity counts, the particle count and the server's printed lines in out, which this
 * class never clears.
 */
package com.Lanvitra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** The listeners of spells that Wands registers, and the cleanup on quit. */
class SpellCleanupTest extends ServerTest {

    /**
     * Lifts the player 10 blocks and ticks one at a time until they land, for at most 100 ticks,
     * so the fall damage is in before the caller reads health.
     */
    private void fall(StandInPlayer p) {
        p.teleport(p.getLocation().add(0, 10, 0));
        for (int i = 0; i < 100 && !p.isOnGround(); i++) tick(1);
    }

    @ParameterizedTest
    @CsvSource({"/ww, Wortel Leap", "/rw, RafgLeap"})
    void aFallSoonAfterALeapDoesNoDamage(String wand, String spell) {
        command(wand);
        select(spell);
        player.leftClick();
        // Lets the leap run for 130 ticks, so the falls below come after the caster has landed.
        tick(130);
        // The name uses the spell's length so each row joins a different player: "Wortel Leap"
        // gives Bystander11 and "RafgLeap" gives Bystander8.
        StandInPlayer bystander = join("Bystander" + spell.length());

        fall(player);
        fall(bystander);

        assertEquals(20, player.getHealth());
        // The bystander takes the same 10-block fall and drops to 13 of 20, which shows that the
        // caster's unchanged 20 comes from the leap.
        assertEquals(13, bystander.getHealth());
    }

    @Test
    void wortelPigsPigDropsNothing() {
        // Spawned before the cast, so the filter below can tell the spell's pig from this one by
        // identity.
        LivingEntity plainPig = summon(EntityType.PIG, 3);
        command("/ww");
        select("WortelPig");
        player.leftClick();
        LivingEntity pig = world.getEntitiesByClass(org.bukkit.entity.Pig.class).stream()
                .filter(p -> p != plainPig).findFirst().orElseThrow();

        // Counted before both kills, so the one extra item must come from the plain pig alone.
        int items = world.getEntitiesByClass(Item.class).size();
        plainPig.damage(100, player);
        pig.damage(100, player);

        assertEquals(items + 1, world.getEntitiesByClass(Item.class).size(), "only the plain pig drops pork");
        assertEquals(1, out.stream().filter(l -> l.contains("pig dropped")).count(), "only the plain pig gives experience");
    }

    @Test
    void quittingStopsThePlayersBloodBlockAndMephiMine() {
        player.look(0, 60);
        command("/bm");
        select("Blood Block");
        player.leftClick();
        command("/hoe");
        player.selectSlot(1);
        select("MephiMine");
        player.look(0, 45);
        player.leftClick();
        // The emerald block proves the mine was placed before the quit, so the later change back
        // to air is the cleanup.
        assertTrue(out.stream().anyMatch(l -> l.endsWith("air -> emerald_block")));
        tick(5);

        player.quit();
        // Counted after the quit, so any particle in the next 20 ticks would come from a spell
        // still running for the gone player.
        int particles = world.getParticleCount();
        tick(20);

        assertEquals(particles, world.getParticleCount(), "no ready particles after the quit");
        assertTrue(out.stream().anyMatch(l -> l.endsWith("emerald_block -> air")), "the mine is taken away");
    }
}
