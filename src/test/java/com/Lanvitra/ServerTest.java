package com.Lanvitra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import standin.StandInPlayer;
import standin.StandInServer;
import standin.StandInWorld;

/**
 * Runs the plug-in on the stand-in server, as its start does: one server for the test class, and a
 * fresh player for each test, on ground of their own 100 blocks from the last.
 */
public abstract class ServerTest {
    protected static StandInServer server;
    protected static StandInWorld world;
    /** The lines the server printed: chat, and the changes to the world. */
    protected static final List<String> out = new ArrayList<>();
    private static int players;

    protected StandInPlayer player;

    @BeforeAll
    static void startServer() {
        server = new StandInServer(StandInServer.DEFAULT_VERSION);
        server.setOutput(out::add);
        server.start();
        world = server.getWorld();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void joinPlayer() {
        player = join("Player" + players);
        player.teleport(new Location(world, 100 * players++ + 0.5, StandInWorld.GROUND_TOP + 1, 0.5));
    }

    @AfterEach
    void noPluginErrors() {
        assertEquals(List.of(), server.getErrors(), "the plug-in threw");
    }

    protected StandInPlayer join(String name) {
        StandInPlayer p = server.join(name);
        p.setOp(true);
        return p;
    }

    protected void command(String line) {
        server.dispatchCommand(player, line);
    }

    protected void tick(int ticks) {
        server.tick(ticks);
    }

    /** Right-clicks until the wand in hand has the spell selected. */
    protected void select(String spell) {
        for (int i = 0; i < 20; i++) {
            player.rightClick();
            if (lastMessage().endsWith("Geselecteerd: " + spell)) return;
        }
        throw new AssertionError("No spell " + spell + " on the wand");
    }

    protected String lastMessage() {
        List<String> messages = player.getMessages();
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    /** Spawns a mob on the ground the distance ahead (along +Z) and points the player at its feet. */
    @SuppressWarnings("unchecked")
    protected <T extends LivingEntity> T summon(EntityType type, double distance) {
        Location at = player.getLocation().add(0, 0, distance);
        at.setY(StandInWorld.GROUND_TOP + 1);
        Entity mob = world.spawnEntity(at, type);
        player.lookAt(mob.getLocation().add(0, 0.1, 0));
        return (T) mob;
    }
}
