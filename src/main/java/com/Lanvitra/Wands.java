/*
 * Sets up the whole plugin in three phases. onLoad records the singleton and creates the dragon
 * module, and onEnable assigns the item keys, fills one spell list per wand type, registers the
 * listeners and commands, and then enables the dragon module. onDisable clears the spell state
 * held in static fields before disabling the module. The wand-type strings used as map keys are
 * the same strings WandsGiveCommand writes onto items through createWand, and WandListener
 * receives the complete map. Both item factories are static and read the static keys, so they
 * depend on onEnable having assigned those keys first.
 */
package com.Lanvitra;

import com.Lanvitra.commands.CommandManager;
import com.Lanvitra.dragon.DragonModule;
import com.Lanvitra.spells.Bloedmagie.BloodBlock;
import com.Lanvitra.spells.Bloedmagie.BloodSpark;
import com.Lanvitra.spells.Bloedmagie.BloodWave;
import com.Lanvitra.spells.ContinuousSpellManager;
import com.Lanvitra.spells.EmpireWand.Capture;
import com.Lanvitra.spells.EmpireWand.Comet;
import com.Lanvitra.spells.EmpireWand.Confuse;
import com.Lanvitra.spells.EmpireWand.EnderEgg;
import com.Lanvitra.spells.EmpireWand.Escape;
import com.Lanvitra.spells.EmpireWand.Explode;
import com.Lanvitra.spells.EmpireWand.ExplosionWave;
import com.Lanvitra.spells.EmpireWand.Explosive;
import com.Lanvitra.spells.EmpireWand.FlameWave;
import com.Lanvitra.spells.EmpireWand.Flamethrower;
import com.Lanvitra.spells.EmpireWand.Launch;
import com.Lanvitra.spells.EmpireWand.Leap;
import com.Lanvitra.spells.EmpireWand.LightningArrow;
import com.Lanvitra.spells.EmpireWand.Lightningstorm;
import com.Lanvitra.spells.EmpireWand.LittleSpark;
import com.Lanvitra.spells.EmpireWand.PoisonWave;
import com.Lanvitra.spells.EmpireWand.Spark;
import com.Lanvitra.spells.RafgtagarWand.RafgCircle;
import com.Lanvitra.spells.RafgtagarWand.RafgCloud;
import com.Lanvitra.spells.RafgtagarWand.RafgExplosive;
import com.Lanvitra.spells.RafgtagarWand.RafgLaunch;
import com.Lanvitra.spells.RafgtagarWand.RafgLeap;
import com.Lanvitra.spells.RafgtagarWand.RafgRain;
import com.Lanvitra.spells.RafgtagarWand.RafgShockwave;
import com.Lanvitra.spells.RafgtagarWand.RafgSpark;
import com.Lanvitra.spells.RafgtagarWand.RafgWave;
import com.Lanvitra.spells.RafgtagarWand.RafgWolf;
import com.Lanvitra.spells.Spell;
import com.Lanvitra.spells.WortelWand.WortelBomb;
import com.Lanvitra.spells.WortelWand.WortelCanon;
import com.Lanvitra.spells.WortelWand.WortelConfuse;
import com.Lanvitra.spells.WortelWand.WortelLeap;
import com.Lanvitra.spells.WortelWand.WortelLightning;
import com.Lanvitra.spells.WortelWand.WortelPig;
import com.Lanvitra.spells.ZeisDerMephidantes.MephiAura;
import com.Lanvitra.spells.ZeisDerMephidantes.MephiAway;
import com.Lanvitra.spells.ZeisDerMephidantes.MephiChoke;
import com.Lanvitra.spells.ZeisDerMephidantes.MephiCircle;
import com.Lanvitra.spells.ZeisDerMephidantes.MephiDisappear;
import com.Lanvitra.spells.ZeisDerMephidantes.MephiGod;
import com.Lanvitra.spells.ZeisDerMephidantes.MephiGrabwave;
import com.Lanvitra.spells.ZeisDerMephidantes.MephiMine;
import com.Lanvitra.spells.ZeisDerMephidantes.MephiSpark;
import com.Lanvitra.spells.ZeisDerMephidantes.MephiStun;
import com.Lanvitra.spells.ZeisDerMephidantes.MephiTeleport;
import com.Lanvitra.spells.ZeisDerMephidantes.MephiThrow;
import com.Lanvitra.spells.ZeisDerMephidantes.MephiZombie;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class Wands extends JavaPlugin {
    /**
     * Assigned in onLoad, so getInstance returns null until the server has loaded the plugin.
     */
    private static Wands instance;
    /**
     * Created in onLoad rather than onEnable so that the module's own onLoad runs in the server's
     * load phase; onDisable still null-checks it.
     */
    private DragonModule dragonModule;

    @Override
    public void onLoad() {
        // Assigned before the module is built, so anything reached from the DragonModule
        // constructor or its onLoad already sees a non-null getInstance.
        instance = this;
        dragonModule = new DragonModule(this);
        dragonModule.onLoad();
    }

    // Map to store wand-specific spell lists
    private final Map<String, List<Spell>> wandSpells = new HashMap<>();
    /**
     * Static and only assigned in onEnable, so createWand and any other reader must run after
     * onEnable or they get a null key.
     */
    public static NamespacedKey ACTIVE_SPELL_KEY;
    public static NamespacedKey WAND_TYPE_KEY;

    @Override
    public void onEnable() {
        // Initialize NamespacedKeys
        ACTIVE_SPELL_KEY = new NamespacedKey(this, "activeSpell");
        // Stores the wand type string; createWand writes it onto each wand, and the same strings
        // are the keys of wandSpells.
        WAND_TYPE_KEY = new NamespacedKey(this, "wandType");
        // Initialize spells and register listeners

        // Empire Wand spells
        List<Spell> empireSpells = new ArrayList<>();
        // Capture, EnderEgg, Escape and Leap, the Wortel spells but WortelConfuse, RafgExplosive and
        // RafgLeap are also registered as event listeners. A spell that needs its own event
        // callbacks must be registered here as well as added to the list, unless it registers itself.
        Capture capture = new Capture();
        // The same Capture object goes into the list and is registered as a listener, so any state
        // it keeps is shared between casting and its event handlers.
        empireSpells.add(capture);
        getServer().getPluginManager().registerEvents(capture, this);

        empireSpells.add(new Comet());
        empireSpells.add(new Confuse());

        EnderEgg enderEgg = new EnderEgg();
        empireSpells.add(enderEgg);
        getServer().getPluginManager().registerEvents(enderEgg, this);

        Escape escape = new Escape();
        empireSpells.add(escape);
        getServer().getPluginManager().registerEvents(escape, this);

        empireSpells.add(new Explode());
        empireSpells.add(new ExplosionWave());
        empireSpells.add(new Explosive());
        empireSpells.add(new Flamethrower());
        empireSpells.add(new FlameWave());
        empireSpells.add(new Launch());

        Leap leap = new Leap();
        empireSpells.add(leap);
        getServer().getPluginManager().registerEvents(leap, this);

        empireSpells.add(new LightningArrow());
        empireSpells.add(new Lightningstorm());
        empireSpells.add(new LittleSpark());
        empireSpells.add(new PoisonWave());
        empireSpells.add(new Spark());

        // The key "empire" has to equal the wand type that WandsGiveCommand passes to createWand;
        // otherwise the map has no entry for that item's type.
        wandSpells.put("empire", empireSpells);

        // Bloedmagie Wand spells
        List<Spell> bloedmagieSpells = new ArrayList<>();
        bloedmagieSpells.add(new BloodSpark());
        bloedmagieSpells.add(new BloodWave());
        bloedmagieSpells.add(new BloodBlock());
        // "bloedmagie" matches the type given by the bloedmagie command.
        wandSpells.put("bloedmagie", bloedmagieSpells);

        // Mephi's Hoe spells
        List<Spell> mephiSpells = new ArrayList<>();
        mephiSpells.add(new MephiAura());
        mephiSpells.add(new MephiAway());
        mephiSpells.add(new MephiChoke());
        mephiSpells.add(new MephiCircle());
        mephiSpells.add(new MephiDisappear());
        mephiSpells.add(new MephiGod());
        mephiSpells.add(new MephiGrabwave());
        mephiSpells.add(new MephiMine());
        mephiSpells.add(new MephiSpark());
        mephiSpells.add(new MephiStun());
        mephiSpells.add(new MephiTeleport());
        mephiSpells.add(new MephiThrow());
        mephiSpells.add(new MephiZombie());
        // "mephi" is the type written onto the Zeis der Mephidantes item.
        wandSpells.put("mephi", mephiSpells);

        // Wortel Wand spells
        List<Spell> wortelSpells = new ArrayList<>();
        WortelBomb wortelBomb = new WortelBomb();
        wortelSpells.add(wortelBomb);
        getServer().getPluginManager().registerEvents(wortelBomb, this);

        WortelCanon wortelCanon = new WortelCanon();
        wortelSpells.add(wortelCanon);
        getServer().getPluginManager().registerEvents(wortelCanon, this);

        wortelSpells.add(new WortelConfuse());

        WortelLeap wortelLeap = new WortelLeap();
        wortelSpells.add(wortelLeap);
        getServer().getPluginManager().registerEvents(wortelLeap, this);

        WortelLightning wortelLightning = new WortelLightning();
        wortelSpells.add(wortelLightning);
        getServer().getPluginManager().registerEvents(wortelLightning, this);

        WortelPig wortelPig = new WortelPig();
        wortelSpells.add(wortelPig);
        getServer().getPluginManager().registerEvents(wortelPig, this);
        // The key is "wortel", not the command name "wortelwand"; only the type stored on the item
        // has to match.
        wandSpells.put("wortel", wortelSpells);

        // Ragftagar Wand spells
        List<Spell> rafgSpells = new ArrayList<>();
        rafgSpells.add(new RafgCircle());
        rafgSpells.add(new RafgCloud());

        RafgExplosive rafgExplosive = new RafgExplosive();
        rafgSpells.add(rafgExplosive);
        getServer().getPluginManager().registerEvents(rafgExplosive, this);

        rafgSpells.add(new RafgLaunch());

        RafgLeap rafgLeap = new RafgLeap();
        rafgSpells.add(rafgLeap);
        getServer().getPluginManager().registerEvents(rafgLeap, this);

        rafgSpells.add(new RafgRain());
        rafgSpells.add(new RafgShockwave());
        rafgSpells.add(new RafgSpark());
        rafgSpells.add(new RafgWave());
        rafgSpells.add(new RafgWolf());
        // "rafg" matches the type the rafg command writes.
        wandSpells.put("rafg", rafgSpells);

        // Register the main wand listener and the dagger listener
        getServer().getPluginManager().registerEvents(new WandListener(wandSpells), this);
        // createDagger marks its item under Dagger.DAGGER_KEY, a key defined on this listener's
        // class.
        getServer().getPluginManager().registerEvents(new Dagger(this), this);

        // Commands are bound after the keys are assigned, so a give command cannot reach
        // createWand before the keys exist.
        new CommandManager(this).registerAll();
        // The dragon module is enabled last, after the wands, listeners and commands are in place.
        dragonModule.onEnable();
        getLogger().info("Wands plugin is enabled!");
    }

    @Override
    public void onDisable() {
        // Stop all continuous spells to clean up
        ContinuousSpellManager.stopAllSpells();
        // Spell classes that keep static state are cleared through their own static methods here,
        // alongside the shared ContinuousSpellManager.
        MephiMine.cleanupAll();
        MephiGod.stopAllSpells();
        BloodBlock.cleanupAll();
        // Null only if onLoad did not get as far as creating the module.
        if (dragonModule != null) {
            dragonModule.onDisable();
        }
        // Listeners are automatically unregistered when the plugin disables
        getLogger().info("Wands plugin is disabled!");
    }

    // Static method to create a wand item
    public static ItemStack createWand(String displayName, String wandType, Material material, NamedTextColor color) {
        // A new ItemStack built from only a material has an amount of one.
        ItemStack wand = new ItemStack(material);
        ItemMeta meta = wand.getItemMeta();
        // getItemMeta returns null for air; in that case the stack comes back without a name or
        // tags.
        if (meta != null) {
            // Italic is switched off because custom display names render in italics by default.
            meta.displayName(Component.text(displayName, color)
                    .decoration(TextDecoration.ITALIC, false));
            // Store wand type and active spell index in PersistentDataContainer
            meta.getPersistentDataContainer().set(WAND_TYPE_KEY, PersistentDataType.STRING, wandType);
            // Every new wand starts with 0 stored as its active spell index.
            meta.getPersistentDataContainer().set(ACTIVE_SPELL_KEY, PersistentDataType.INTEGER, 0);
            // Making the wand unbreakable means use never wears it down; the flags below then hide
            // that tooltip line and the other listed sections.
            meta.setUnbreakable(true);
            meta.addItemFlags(
                    ItemFlag.HIDE_UNBREAKABLE,
                    ItemFlag.HIDE_ATTRIBUTES,
                    ItemFlag.HIDE_ENCHANTS,
                    ItemFlag.HIDE_DYE,
                    ItemFlag.HIDE_ARMOR_TRIM
            );
            // The meta object is a copy, so the changes only reach the item once they are written
            // back here.
            wand.setItemMeta(meta);
        }
        return wand;
    }

    public static ItemStack createDagger() {
        // A music disc is used as the dagger's base item, in a stack of one.
        ItemStack dagger = new ItemStack(Material.MUSIC_DISC_MALL, 1);
        ItemMeta meta = dagger.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text("Theros Dagger", NamedTextColor.DARK_GRAY)
                    .decoration(TextDecoration.ITALIC, false));
            meta.lore(List.of(Component.text("Het bevat ongekende krachten...", NamedTextColor.GRAY)));
            // Stores the string "true" under Dagger.DAGGER_KEY; a plain music disc carries no such
            // tag.
            meta.getPersistentDataContainer().set(Dagger.DAGGER_KEY, PersistentDataType.STRING, "true");
            dagger.setItemMeta(meta);
        }
        return dagger;
    }

    /**
     * Returns null until onLoad has run.
     */
    public static Wands getInstance() {
        return instance;
    }

    public DragonModule getDragonModule() {
        return dragonModule;
    }
}
