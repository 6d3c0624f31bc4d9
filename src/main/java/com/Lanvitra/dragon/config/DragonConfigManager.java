/*
 * Holds the dragon module's settings and chat prefix, and sends messages with that prefix in
 * front. loadConfig fills every setting with fixed values written in code rather than reading a
 * file, so reload restores those same values. valid starts true and only turns false if loading
 * throws; DragonModule checks it after construction and stops enabling when it is false.
 */
package com.Lanvitra.dragon.config;

import com.Lanvitra.dragon.DragonModule;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;

public class DragonConfigManager {

    private final DragonModule dragonModule;

    private boolean valid;

    private Component pluginPrefix;
    private boolean silent;
    private boolean flyThroughBlocks;
    private boolean doGriefing;
    private boolean interactEntities;
    private boolean damageEntities;
    private boolean rightClickRide;
    private boolean leftClickRide;
    private boolean deathAnimation;
    private double speedMultiplier;
    private int shootCooldown;
    private float wingDamage;
    private float headDamage;

    public DragonConfigManager(DragonModule dragonModule) {
        // valid is set before loadConfig so that a failure inside it can clear the flag; reload
        // never sets it back to true.
        this.valid = true;
        this.dragonModule = dragonModule;

        loadConfig();
    }

    private void loadConfig() {
        try {
            // Default configuration values
            pluginPrefix = Component.textOfChildren(
                    Component.text("[", NamedTextColor.GOLD),
                    Component.text("X", NamedTextColor.WHITE),
                    Component.text("] ", NamedTextColor.GOLD)
            );

            silent = false;
            flyThroughBlocks = false;
            doGriefing = false;
            interactEntities = true;
            damageEntities = false;
            rightClickRide = true;
            leftClickRide = false;
            deathAnimation = true;
            speedMultiplier = 0.7;
            shootCooldown = 1;
            wingDamage = 5.0f;
            headDamage = 10.0f;

        } catch (Exception e) {
            // On failure, fields assigned before the exception keep their new values and the rest
            // keep whatever they held before.
            valid = false;
            dragonModule.getPlugin().getLogger().severe("Failed to initialize dragon config: " + e.getMessage());
        }
    }

    public void reload() {
        loadConfig();
    }

    public void sendMessage(CommandSender sender, DragonMessage message) {
        // Sends the message in its own colour with any placeholders left exactly as written in the
        // template.
        sender.sendMessage(pluginPrefix.append(message.component()));
    }

    public void sendMessage(CommandSender sender, DragonMessage message, Map<String, String> replacements) {
        // Placeholders are filled from the map through DragonMessage.component(Map); a null or
        // empty map falls back to the plain template.
        sender.sendMessage(pluginPrefix.append(message.component(replacements)));
    }

    public void sendMessage(CommandSender sender, Component content) {
        // Lets callers send any component with the same prefix, not only the predefined messages.
        sender.sendMessage(pluginPrefix.append(content));
    }

    public DragonModule getDragonModule() {
        return dragonModule;
    }

    public boolean isValid() {
        return valid;
    }

    public Component getPluginPrefix() {
        return pluginPrefix;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isFlyThroughBlocks() {
        return flyThroughBlocks;
    }

    public boolean isDoGriefing() {
        return doGriefing;
    }

    public boolean isInteractEntities() {
        return interactEntities;
    }

    public boolean isDamageEntities() {
        return damageEntities;
    }

    public boolean isRightClickRide() {
        return rightClickRide;
    }

    public boolean isLeftClickRide() {
        return leftClickRide;
    }

    public boolean isDeathAnimation() {
        return deathAnimation;
    }

    public double getSpeedMultiplier() {
        return speedMultiplier;
    }

    public int getShootCooldown() {
        return shootCooldown;
    }

    public float getWingDamage() {
        return wingDamage;
    }

    public float getHeadDamage() {
        return headDamage;
    }
}
