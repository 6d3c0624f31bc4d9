package com.Lanvitra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class DragonCommandsTest extends ServerTest {
    /**
     * Spawn success message; the spawn test expects it once per spawn, both going to the sender.
     */
    static final String SPAWNED = "[X] Draak succesvol gespawned!";

    static Set<EnderDragon> dragons(Player owner) {
        return Wands.getInstance().getDragonModule().getFactory().getDragons(owner);
    }

    static EnderDragon only(Player owner) {
        Set<EnderDragon> all = dragons(owner);
        // Fails with the owner's name if the owner has no dragon or more than one.
        assertEquals(1, all.size(), "dragons of " + owner.getName());
        return all.iterator().next();
    }

    private String console(String line) {
        // Returns the console's latest message, so each call reads only the reply to its own
        // command.
        server.dispatchCommand(server.getConsoleSender(), line);
        List<String> got = server.getConsoleSender().getMessages();
        return got.get(got.size() - 1);
    }

    @Test
    void spawnHatchesADragonWhereTheSenderOrTheNamedPlayerStands() {
        StandInPlayer friend = join("Friend");
        // Friend stands 30 blocks away, so each dragon's position can be told apart.
        friend.teleport(player.getLocation().add(0, 0, 30));
        command("/dragon spawn");
        command("/dragon spawn Friend");

        // The dragon appears at the exact position of whoever it is for, fractions included.
        assertEquals(player.getLocation().toVector(), only(player).getLocation().toVector());
        assertEquals(friend.getLocation().toVector(), only(friend).getLocation().toVector());
        // Both messages go to the sender, not to Friend.
        assertEquals(List.of(SPAWNED, SPAWNED), player.getMessages());
    }

    @Test
    void theConsoleMustNameThePlayerToSpawnFor() {
        int before = world.getEntitiesByClass(EnderDragon.class).size();
        assertEquals("Specificeer een speler!", console("dragon spawn"));
        // Counts every dragon in the world, not only tagged ones, to show the refusal spawned
        // nothing.
        assertEquals(before, world.getEntitiesByClass(EnderDragon.class).size());
    }

    @Test
    void eggGoesToTheNamedPlayer() {
        // The egg command is not player-only, so the console can give an egg by naming the player.
        assertEquals("[X] Je hebt een drakenei ontvangen!", console("dragon egg " + player.getName()));
        ItemStack egg = player.getInventory().getItemInMainHand();
        assertEquals(Material.DRAGON_EGG, egg.getType());
        // The egg is marked by a "dragon_egg" entry with the value "true" in its persistent data.
        assertEquals("true", egg.getItemMeta().getPersistentDataContainer()
                .get(new NamespacedKey(Wands.getInstance(), "dragon_egg"), PersistentDataType.STRING));
    }

    @Test
    void locateListsTheWorldAndBlockPositionOfOnesDragons() {
        command("/dragon locate");
        assertEquals("Geen draken gevonden!", lastMessage());
        // Fractional offsets, so locate must print whole block coordinates rather than the raw
        // position.
        player.teleport(player.getLocation().add(0.3, 0.4, -3.2));
        command("/dragon spawn");
        command("/dragon locate");

        int x = player.getLocation().getBlockX();
        List<String> got = player.getMessages();
        // Only the last two messages are compared: the header and one line for the single dragon.
        assertEquals(List.of("jouw draken:", "- World: world at " + x + ", 64, -3"), got.subList(got.size() - 2, got.size()));
    }

    @Test
    void removeTakesAwayOneOrManyOfTheTargetsDragonsOrFindsNone() {
        command("/dragon remove");
        assertEquals("[X] Geen draken gevonden!", lastMessage());
        command("/dragon spawn");
        command("/dragon remove");
        // One dragon uses the singular word; two use the plural.
        assertEquals("[X] 1 draak verwijderd!", lastMessage());
        command("/dragon spawn");
        command("/dragon spawn");
        command("/dragon remove");
        assertEquals("[X] 2 draken verwijderd!", lastMessage());
        // Remove takes away every dragon of the target, leaving none.
        assertEquals(Set.of(), dragons(player));
    }

    @Test
    void reloadSaysTheSettingsAreReloaded() {
        command("/dragon reload");
        assertEquals("[X] Draken instellingen herladen!", lastMessage());
    }

    @Test
    void refusesAnUnknownSubcommandAMissingPermissionAndTheConsoleWhereAPlayerIsNeeded() {
        String usage = "[X] Gebruik: /dragon <spawn|egg|locate|remove|reload>";
        command("/dragon");
        command("/dragon fly");
        // Taking op away takes away the subcommand permissions, so spawn is refused by the
        // permission check.
        player.setOp(false);
        command("/dragon spawn");
        assertEquals(List.of(usage, usage, "[X] Je hebt geen toestemming om dit commando te gebruiken!"), player.getMessages());
        // The refused spawn created no dragon.
        assertEquals(Set.of(), dragons(player));
        // Locate is player-only, so the console gets the players-only message.
        assertEquals("Only players can use this command!", console("dragon locate"));
    }

    @Test
    void tabCompletesTheSubcommandsTheSenderMayUseThenPlayerNames() {
        // Listed in the order the subcommands were registered.
        assertEquals(List.of("spawn", "egg", "locate", "remove", "reload"), server.tabComplete(player, "dragon "));
        // Only names starting with the typed "re".
        assertEquals(List.of("remove", "reload"), server.tabComplete(player, "dragon re"));
        // Argument completion for spawn offers the names of the online players.
        assertEquals(server.getOnlinePlayers().stream().map(Player::getName).toList(),
                server.tabComplete(player, "dragon spawn "));
        player.setOp(false);
        // Without op no subcommand is offered, and no argument completions either.
        assertEquals(List.of(), server.tabComplete(player, "dragon "));
        assertEquals(List.of(), server.tabComplete(player, "dragon spawn "));
    }
}
