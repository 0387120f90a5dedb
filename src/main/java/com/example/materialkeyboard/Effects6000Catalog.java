/*
 * Maps a flat effect id from 0 to 6399 onto an engine, palette and motion triple, builds a
 * displayable preset from fixed lookup tables, and keeps the keyboard's effect settings in one
 * SharedPreferences file. getEffect decodes an id by mixed-radix division, takes the category from
 * the engine, then mixes the indexes modulo 16 to pick a color row, a theme name and a style name.
 * search walks every id in a strided order through getEffect and filters by category and text.
 * getActivePresetId returns either the stored preset id or an id encoded from the manual engine,
 * palette and motion, using the same layout getEffect decodes. Every setter writes its preferences
 * first and only then calls into SceneryEngine and LiveKeyboardSync.
 */
package com.example.materialkeyboard;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Effects6000Catalog.java
 * -------------------------------------------------------------------------
 * Katalog efek scenery: 25 engine utama x 16 palet warna x 16 gerakan
 * = 6.400 kombinasi skema efek unik, diorganisasi ke dalam 7 kategori tema.
 *
 * Penyimpanan (PREF_FX): fx_ambient, fx_preset_id, fx_tap_splash,
 * fx_manual_mode, fx_manual_engine, fx_manual_palette, fx_manual_motion,
 * fx_intensity (20-200), fx_speed (20-200), fx_size (40-200).
 */
public class Effects6000Catalog {

    /**
     * Order matters: a position in this array is the category index used by ENGINE_CAT_INDEX and
     * by the first dimension of CAT_THEMES, CAT_STYLES and CAT_PALETTES, so inserting or
     * reordering entries shifts all those lookups. search matches a selected category against
     * these strings by name, ignoring case.
     */
    public static final String[] CATEGORY_LIST = {
        "Keys Cafe Splash",
        "Anime & Cute",
        "Dreamy Aesthetic",
        "Cyber Neon",
        "Hologram & Crystal",
        "Fire & Plasma",
        "Nature & Rain"
    };

    /**
     * These three counts define the id layout engine * 256 + palette * 16 + motion, used by both
     * getEffect and getActivePresetId. PALETTE_COUNT is also the modulus for the theme, style and
     * color-row indexes, so every row of CAT_THEMES, CAT_STYLES and CAT_PALETTES must hold at
     * least 16 entries.
     */
    public static final int ENGINE_COUNT = 25;
    public static final int PALETTE_COUNT = 16;
    public static final int MOTION_COUNT = 16;
    /**
     * 25 * 16 * 16 = 6400, so valid ids run from 0 to 6399; getEffect and setActivePreset wrap any
     * other int into this range.
     */
    public static final int TOTAL_EFFECTS = ENGINE_COUNT * PALETTE_COUNT * MOTION_COUNT;

    /**
     * SharedPreferences file name, always opened with MODE_PRIVATE; all keys below live in this
     * one file.
     */
    public static final String PREF_FX = "zboard_6000_fx_prefs";
    public static final String KEY_ACTIVE_PRESET_ID = "fx_preset_id";
    public static final String KEY_AMBIENT_ENABLED = "fx_ambient";
    public static final String KEY_TAP_SPLASH_ENABLED = "fx_tap_splash";
    /**
     * When this flag is true, getActivePresetId ignores the stored preset id and builds the id
     * from the three manual index keys below.
     */
    public static final String KEY_MANUAL_MODE = "fx_manual_mode";
    public static final String KEY_MANUAL_ENGINE = "fx_manual_engine";
    public static final String KEY_MANUAL_PALETTE = "fx_manual_palette";
    public static final String KEY_MANUAL_MOTION = "fx_manual_motion";
    public static final String KEY_INTENSITY = "fx_intensity";
    public static final String KEY_SPEED = "fx_speed";
    public static final String KEY_SIZE = "fx_size";

    /** Kategori induk (0-6) tiap engine. */
    public static final int[] ENGINE_CAT_INDEX = {
        0, 0, 1, 1,  1, 1, 3, 2,
        5, 6, 4, 1,  3, 5, 2, 2,
        2, 6, 4, 0,  4, 2, 6, 3,
        6
    };

    /**
     * Indexed by engine number, so it must have ENGINE_COUNT entries; the engine name goes into
     * each preset's display name and into search's match text.
     */
    public static final String[] ENGINE_NAMES = {
        "Espresso Crema Splash", "Matcha Boba Ripple", "Sakura Kyoto Storm", "Sweet Love Pop",
        "Kitten Paw Dance", "Magical Girl Star", "Neo-Tokyo Laser Hex", "Cotton Cloud Bokeh",
        "Dragon Ember Sparks", "Monsoon Rain Rings", "Prism Diamond Cut", "Monarch Butterfly",
        "Katakana Glitch Rain", "Raiden Volt Lightning", "Mochi Pillow Drift", "Iridescent Soap Bubble",
        "Lo-Fi Vinyl Notes", "Arctic Alpine Snow", "Bismuth Shimmer Gem", "Harajuku Confetti",
        "Mirror Holo Ribbon", "Golden Pixie Trail", "Boreal Aurora Silk", "Arcade Pixel Burst",
        "Zen Bamboo Foliage"
    };

    /**
     * One glyph per engine, read by the same engine index; it becomes the preset's glyph and the
     * prefix of its badge.
     */
    public static final String[] ENGINE_GLYPHS = {
        "\u2615", "\ud83e\uddcb", "\ud83c\udf38", "\ud83d\udc97", "\ud83d\udc3e",
        "\ud83c\udf1f", "\u2b22", "\u2601\ufe0f", "\ud83d\udd25", "\ud83d\udca7",
        "\ud83d\udc8e", "\ud83e\udd8b", "\uff71", "\u26a1", "\ud83c\udf61",
        "\ud83e\udee7", "\ud83c\udfb6", "\u2744\ufe0f", "\ud83d\udd37", "\ud83c\udf89",
        "\ud83e\udea9", "\u2728", "\ud83c\udf0c", "\ud83d\udc7e", "\ud83c\udf8b"
    };

    /** Jenis bentuk partikel tiap engine. */
    public static final int SHAPE_GLYPH = 0;
    /**
     * These values are what EffectPreset.shapeKind carries; ENGINE_SHAPES stores them per engine
     * rather than storing a shape per preset.
     */
    public static final int SHAPE_RING_RIPPLE = 1;
    public static final int SHAPE_DIAMOND_SHARD = 2;
    public static final int SHAPE_SPARK_STREAK = 3;
    public static final int SHAPE_BOKEH_HALO = 4;
    public static final int SHAPE_PIXEL_BLOCK = 5;

    /**
     * Must have ENGINE_COUNT entries, because getEffect reads it directly with the decoded engine
     * index and no bounds wrap.
     */
    public static final int[] ENGINE_SHAPES = {
        SHAPE_BOKEH_HALO, SHAPE_RING_RIPPLE, SHAPE_GLYPH, SHAPE_GLYPH,
        SHAPE_GLYPH, SHAPE_GLYPH, SHAPE_DIAMOND_SHARD, SHAPE_BOKEH_HALO,
        SHAPE_SPARK_STREAK, SHAPE_RING_RIPPLE, SHAPE_DIAMOND_SHARD, SHAPE_GLYPH,
        SHAPE_GLYPH, SHAPE_SPARK_STREAK, SHAPE_BOKEH_HALO, SHAPE_RING_RIPPLE,
        SHAPE_GLYPH, SHAPE_GLYPH, SHAPE_DIAMOND_SHARD, SHAPE_PIXEL_BLOCK,
        SHAPE_RING_RIPPLE, SHAPE_SPARK_STREAK, SHAPE_BOKEH_HALO, SHAPE_PIXEL_BLOCK,
        SHAPE_GLYPH
    };

    public static final String[] PALETTE_NAMES = {
        "Caramel Macchiato", "Shibuya Sakura", "Cloudy Lavender", "Neo-Tokyo Cyan",
        "Opal Prism Mist", "Inferno Magma", "Misty Forest Rain", "Honey Matcha Cream",
        "Starlight Crimson", "Velvet Midnight", "Electric Magenta", "Glacier Sapphire",
        "Solar Flare Gold", "Pastel Marshmallow", "Emerald Cascade", "Cyber Ultraviolet"
    };

    public static final String[] MOTION_NAMES = {
        "Silky Ripple", "Snap Pop", "Tornado Spin", "Heavy Cascade",
        "Helium Float", "Rubber Bounce", "Heartbeat Pulse", "Galaxy Vortex",
        "Meteor Dash", "Lazy Cloud Drift", "Mirror Twin", "Popcorn Scatter",
        "Orbit Halo", "Diagonal Shower", "Supernova Flare", "Chibi Skip"
    };

    /** 16 tema bernama per kategori. */
    private static final String[][] CAT_THEMES = {
        {"Latte Art Cream", "Boba Brown Sugar", "Caramel Drizzle", "Mocha Velvet", "Yuzu Soda Fizz", "Strawberry Shortcake", "Cinnamon Swirl", "Taro Milkshake", "Vanilla Bean Foam", "Cold Brew Ice", "Whipped Honey", "Raspberry Tart", "Butterscotch Drop", "Honeycomb Crunch", "Salted Matcha", "Cacao Truffle"},
        {"Shibuya Sakura Pink", "Chibi Neko Cream", "Usagi Peach Ribbon", "Magical Wand Glow", "Kyoto Festival Lantern", "Kawaii Strawberry Milk", "Shoujo Pastel Dream", "Cat Ear Berry", "Melonpan Sunshine", "Plushie Mint Ribbon", "Honey Bunny Blush", "Harajuku Candy Pop", "Tsundere Coral Rose", "Maid Cafe Sugar", "Ghibli Meadow Wind", "Neko Taiyaki Warm"},
        {"Cotton Dusk Horizon", "Lavender Moonlit Fog", "Pastel Cloud Lullaby", "Lofi Velvet Sunset", "Peach Sherbet Glow", "Vanilla Sky Mist", "Soft Rosewater Veil", "Twilight Lilac Haze", "Dreamcatcher Pearl", "Angel Dust Champagne", "Whispering Periwinkle", "Frosted Almond Silk", "Cloudburst Violet", "Sleepy Starlight", "Warm Chamomile", "Powder Blue Reverie"},
        {"Arcade Synthwave Grid", "Subzero Laser Blue", "Toxic Acid Matrix", "Hyperpop Magenta", "Nitro Circuit Orange", "Mecha Chrome Pulse", "Hologram Glitch Lime", "Phantom Night Purple", "Overclock Volt Yellow", "Razor Crimson Edge", "Deepweb Cobalt", "Laser Tag Pink", "Quantum Emerald Trace", "Blade Runner Amber", "Ultraviolet Overdrive", "Darknet Ice Byte"},
        {"Opal Liquid Mirror", "Diamond Facet White", "Amethyst Geode", "Iridescent Beetle", "Rose Quartz Cut", "Glacier Ice Prism", "Aurora Titanium", "Silver Mercury Flow", "Celestial Moonstone", "Citrine Sunbeam", "Tourmaline Dichroic", "Sapphire Glass Core", "Obsidian Chrome", "Morganite Gleam", "Ametrine Split", "Rainbow Fluorite"},
        {"Molten Volcano Lava", "Phoenix Wing Flame", "Blue Plasma Ion", "White Hot Supernova", "Cobalt Arc Weld", "Ember Charcoal", "Solar Prominence", "Thunderstorm Strike", "Magma Core Orange", "Violet Tesla Coil", "Inferno Scarlet", "Nuclear Fusion Mint", "Blazing Comet Tail", "Sparks Obsidian", "Sunspot Flare", "High Voltage Cyan"},
        {"Tropical Monsoon", "Fresh Morning Dew", "Cherry Creek Flow", "Alpine Pine Frost", "Golden Autumn Maple", "Misty Bamboo Grove", "Pacific Ocean Foam", "Firefly Summer Night", "Thundercloud Slate", "Mossy Canyon Waterfall", "Arctic Aurora Mist", "Sahara Warm Sand", "Meadow Clover Breeze", "Silver Birch Snow", "Tidal Lagoon Aqua", "Rainforest Fern"}
    };

    /** 16 gaya nama per kategori. */
    private static final String[][] CAT_STYLES = {
        {"Swirl Mix", "Cream Splash", "Sugar Dust", "Ripple Cup", "Foam Rise", "Syrup Drip", "Bubble Tea Pop", "Warm Steam", "Iced Clink", "Jelly Bounce", "Caramel Thread", "Cocoa Shake", "Whisk Spin", "Glaze Coat", "Espresso Shot", "Whipped Crown"},
        {"Petal Flutter", "Sparkle Wink", "Cute Hop", "Heart Throb", "Paw Step", "Ribbon Twirl", "Charm Swing", "Starlight Blink", "Blush Wave", "Chibi Bounce", "Candy Shower", "Paper Crane Glide", "Fan Wave", "Mochi Squish", "Kira Flash", "Pom-Pom Hop"},
        {"Feather Drift", "Halo Bloom", "Mist Diffusion", "Slow Orbit", "Velvet Fade", "Silk Float", "Cloud Pillows", "Soft Focus", "Candle Flicker", "Sigh Wave", "Horizon Melt", "Dream Spiral", "Echo Ripple", "Lullaby Sway", "Nightlight Glow", "Airy Rising"},
        {"Scanline Cut", "Glitch Jitter", "Laser Ricochet", "Digital Cascade", "Hex Grid Pulse", "Turbo Streak", "Warp Jump", "Pixel Shatter", "Circuit Snap", "Data Packet Rush", "Neon Strobe", "Vector Bounce", "Radar Sweep", "Binary Rain", "Overdrive Arc", "Synth Pulse"},
        {"Refraction Split", "Facet Rotation", "Spectral Beam", "Prism Scatter", "Mirror Glimmer", "Crystal Chime", "Shard Float", "Polished Sweep", "Caustic Shimmer", "Laser Diffraction", "Gem Spark", "Cold Gleam", "Frozen Orbit", "Polyhedron Spin", "Chromatic Shift", "Brilliance Cut"},
        {"Flame Lick", "Ember Rise", "Explosion Burst", "Lightning Fork", "Shockwave Ring", "Plasma Arc", "Flare Eruption", "Comet Plume", "Heat Shimmer", "Lava Bubble", "Spark Shower", "Blitz Dash", "Nova Ignition", "Discharge Snap", "Wildfire Sweep", "Static Zap"},
        {"Gentle Drizzle", "Puddle Ring", "Breeze Carry", "Leaf Tumble", "Waterfall Mist", "Snow Flurry", "Tidal Surge", "Wind Gust", "Dew Drop", "Stream Current", "Storm Lash", "Frost Crystal", "Forest Canopy", "Cloudburst", "Gale Spin", "Brook Ripple"}
    };

    /** 7 kategori, masing-masing 16 palet berisi 3 warna (utama, sekunder, aksen). */
    private static final int[][][] CAT_PALETTES;

    static {
        // Indexed as CAT_PALETTES[categoryIdx][textureIdx], where textureIdx is taken modulo
        // PALETTE_COUNT. Each category therefore needs 16 rows, and each row needs three ints read
        // in order as primary, secondary and accent color.
        CAT_PALETTES = new int[][][] {
            {   // Keys Cafe Splash
                {-667479, -3765415, -1817},
                {-2841741, -9482697, -66848},
                {-18685, -293632, -6489},
                {-7514844, -3766718, -933251},
                {-69494, -139193, -1},
                {-35441, -28765, -3853},
                {-2525434, -4959479, -137590},
                {-4160260, -5745161, -792321},
                {-4651, -75862, -1},
                {-8899313, -7192562, -68665},
                {-278748, -680437, -67133},
                {-2024120, -298619, -6938},
                {-1419252, -429290, -4651},
                {-340971, -1395960, -67133},
                {-9508937, -15681151, -1245707},
                {-10731469, -7644629, -2968436}
            },
            {   // Anime & Cute
                {-18491, -28757, -6676},
                {-3152, -11930, -1},
                {-24901, -41585, -7959},
                {-3703297, -2053377, -24901},
                {-38037, -16885, -3610},
                {-20532, -4333314, -14115},
                {-6106369, -14115, -3296037},
                {-45715, -35441, -13099},
                {-11930, -7291283, -1834},
                {-6555905, -3473473, -1},
                {-14593, -21075, -10587},
                {-9244707, -31327, -138524},
                {-36698, -26768, -10640},
                {-299118, -28757, -6676},
                {-8327783, -3671604, -4},
                {-744863, -1609903, -3610}
            },
            {   // Dreamy Aesthetic
                {-3296037, -20532, -6106369},
                {-4669185, -3623169, -1587457},
                {-7282449, -3477256, -987157},
                {-742217, -6454903, -13612},
                {-10566, -19033, -207410},
                {-1187628, -1651534, -660512},
                {-80453, -207410, -335395},
                {-2573313, -6467875, -2053377},
                {-1905431, -138524, -2103299},
                {-797259, -1590127, -4648},
                {-7431505, -3424045, -1059881},
                {-1383753, -2699629, -1816},
                {-8704833, -3703297, -6467875},
                {-12006684, -7282449, -5379852},
                {-72640, -959563, -6595099},
                {-7748903, -5646619, -2032644}
            },
            {   // Cyber Neon
                {-65409, -16714284, -8704833},
                {-16718337, -16739862, -5046439},
                {-12976364, -16713062, -3342592},
                {-54651, -4909154, -9303625},
                {-37632, -25088, -256},
                {-1906448, -13058568, -1},
                {-3342592, -16714284, -65451},
                {-6467875, -11138131, -580219},
                {-5632, -16718337, -49920},
                {-59580, -2818048, -32597},
                {-14059009, -16731905, -8211969},
                {-49023, -16718218, -1},
                {-16711801, -10424321, -16752129},
                {-21760, -37632, -6785},
                {-5635841, -2080517, -15138817},
                {-16711681, -14816842, -2033670}
            },
            {   // Hologram & Crystal
                {-2033670, -476208, -3814679},
                {-1, -1906448, -4528387},
                {-3029783, -6982195, -1185802},
                {-10158118, -12532481, -5011201},
                {-203540, -749647, -1},
                {-8331542, -5051406, -2033670},
                {-8654424, -7282449, -4088096},
                {-3155748, -7297874, -1249295},
                {-5054501, -2034959, -1596},
                {-2659, -8062, -1},
                {-8336444, -749647, -5005861},
                {-11549705, -14043402, -1968642},
                {-7035976, -10193781, -920071},
                {-13124, -21615, -267801},
                {-1982745, -8062, -3238952},
                {-8323109, -9883453, -9244707}
            },
            {   // Fire & Plasma
                {-47872, -29696, -10496},
                {-56320, -38091, -6547},
                {-16730920, -16746570, -3477256},
                {-1, -5632, -44032},
                {-12941569, -16714284, -1},
                {-2349530, -6743269, -219739},
                {-680437, -2525434, -69494},
                {-8530948, -13058568, -984577},
                {-305657, -65426, -16885},
                {-6467875, -8704833, -2053377},
                {-1105092, -2554839, -35441},
                {-13712202, -8327783, -1},
                {-24804, -16535, -1},
                {-429290, -1419252, -139193},
                {-44032, -17152, -65452},
                {-14494738, -16337196, -3147010}
            },
            {   // Nature & Rain
                {-13058568, -16612153, -2034946},
                {-5770288, -13315175, -1245707},
                {-7092739, -10443270, -6938},
                {-7934036, -14498466, -2294553},
                {-429290, -1419252, -148876},
                {-11870592, -15293622, -4458544},
                {-13773633, -15887224, -3343375},
                {-139193, -6035915, -67133},
                {-10193781, -7035976, -3418655},
                {-16337196, -15681151, -2034946},
                {-13315175, -8286984, -14494738},
                {-208051, -2525434, -68665},
                {-9508937, -16411031, -3015963},
                {-1906448, -4528387, -1},
                {-14494738, -15419226, -3343375},
                {-15368131, -11870592, -2294553}
            }
        };
    }

    /**
     * Immutable value object built only by getEffect in this code; id is zero-based, while the
     * badge shows id + 1.
     */
    public static class EffectPreset {
        public final int id;
        public final int engineIdx;
        public final int paletteIdx;
        public final int motionIdx;
        /**
         * categoryIdx comes from the engine, not from the palette or motion, so all 256 presets of
         * one engine share a category.
         */
        public final int categoryIdx;
        public final String category;
        public final String name;
        public final String badge;
        public final int primaryColor;
        public final int secondaryColor;
        public final int accentColor;
        public final String glyph;
        public final int shapeKind;

        public EffectPreset(int id, int engineIdx, int paletteIdx, int motionIdx, int categoryIdx,
                String category, String name, String badge, int primaryColor,
                int secondaryColor, int accentColor, String glyph, int shapeKind) {
            this.id = id;
            this.engineIdx = engineIdx;
            this.paletteIdx = paletteIdx;
            this.motionIdx = motionIdx;
            this.categoryIdx = categoryIdx;
            this.category = category;
            this.name = name;
            this.badge = badge;
            this.primaryColor = primaryColor;
            this.secondaryColor = secondaryColor;
            this.accentColor = accentColor;
            this.glyph = glyph;
            this.shapeKind = shapeKind;
        }
    }

    /**
     * Returns the fixed size of the catalog, the same 6400 used to wrap ids.
     */
    public static int getTotalCount() {
        return TOTAL_EFFECTS;
    }

    public static EffectPreset getEffect(int index) {
        // The double modulo keeps negative inputs in range: -1 gives ((-1 % 6400) + 6400) % 6400 =
        // 6399. Taking % first also means adding 6400 cannot overflow for any int input.
        int id = ((index % TOTAL_EFFECTS) + TOTAL_EFFECTS) % TOTAL_EFFECTS;
        // Mixed-radix decode. For id 1000: engine = 1000 / 256 = 3, rem = 1000 - 768 = 232,
        // palette = 232 / 16 = 14, motion = 232 % 16 = 8.
        int engine = id / (PALETTE_COUNT * MOTION_COUNT);
        int rem = id % (PALETTE_COUNT * MOTION_COUNT);
        int palette = rem / MOTION_COUNT;
        int motion = rem % MOTION_COUNT;

        int categoryIdx = ENGINE_CAT_INDEX[engine];
        String category = CATEGORY_LIST[categoryIdx];
        // The color row and theme are not the raw palette index; the engine shifts them by 3 per
        // engine step. Continuing id 1000: textureIdx = (3 * 3 + 14) % 16 = 23 % 16 = 7.
        int textureIdx = ((engine * 3) + palette) % PALETTE_COUNT;
        // The style mixes engine, motion and palette so neighboring ids get different style words.
        // For id 1000: (3 * 5 + 8 + 14 * 2) % 16 = 51 % 16 = 3.
        int styleIdx = ((engine * 5) + motion + (palette * 2)) % PALETTE_COUNT;

        // Colors come from the row picked by textureIdx. paletteIdx stored in the preset is the
        // raw decoded palette, so two presets with the same paletteIdx but different engines
        // usually get different colors.
        int[] colors = CAT_PALETTES[categoryIdx][textureIdx];
        String categoryTheme = CAT_THEMES[categoryIdx][textureIdx];
        String categoryStyle = CAT_STYLES[categoryIdx][styleIdx];
        // For id 1000, with category 1 (engine 3), this gives CAT_THEMES[1][7] + " · " +
        // ENGINE_NAMES[3] + " [" + CAT_STYLES[1][3] + "]".
        String name = categoryTheme + " · " + ENGINE_NAMES[engine] + " [" + categoryStyle + "]";
        // The badge number is one-based: id 1000 shows "#1001" after the engine glyph.
        String badge = ENGINE_GLYPHS[engine] + " #" + (id + 1);

        return new EffectPreset(id, engine, palette, motion, categoryIdx, category, name, badge,
                colors[0], colors[1], colors[2], ENGINE_GLYPHS[engine], ENGINE_SHAPES[engine]);
    }

    /**
     * Returns a new list on each call, so callers may modify it.
     */
    public static List<String> getCategories() {
        List<String> cats = new ArrayList<>();
        // The first entry is an "all" pseudo-category; search treats any category starting with
        // "Semua" as no filter, so passing this label back selects every category.
        cats.add("Semua (6.400+)");
        for (int i = 0; i < CATEGORY_LIST.length; i++) {
            cats.add(CATEGORY_LIST[i]);
        }
        return cats;
    }

    public static List<EffectPreset> search(String query, String category, int limit) {
        // A null query becomes empty, and an empty or whitespace-only query skips the text filter
        // entirely. Lowercasing with Locale.US keeps matching stable whatever the device locale
        // is.
        String effectiveQuery = query == null ? "" : query.trim().toLowerCase(Locale.US);
        // A null or empty category, or the "all" label from getCategories, disables the category
        // filter.
        boolean allCategories = category == null || category.isEmpty() || category.startsWith("Semua");
        List<EffectPreset> results = new ArrayList<>();
        // Zero or negative limits fall back to 120 results.
        int maxCount = limit > 0 ? limit : 120;

        // Langkah 631 (koprima dengan 6400) menyebar hasil ke semua engine dan tetap mengunjungi tiap efek sekali.
        int stride = 631;
        // The walk visits 0, 631, 1262, 1893 and so on modulo 6400, which puts engines 0, 2, 4 and
        // 7 first. Results therefore come in this spread order, not in ascending id order.
        int current = 0;
        int scanned = 0;
        // scanned bounds the loop to exactly 6400 steps. Because the stride visits each id once, a
        // search with few matches builds all 6400 presets before it returns.
        while (scanned < TOTAL_EFFECTS) {
            EffectPreset effect = getEffect(current);
            current = (current + stride) % TOTAL_EFFECTS;
            scanned++;

            // Category matching is by name and ignores case; a name outside CATEGORY_LIST matches
            // nothing, so the result is empty.
            if (!allCategories && !effect.category.equalsIgnoreCase(category)) continue;

            if (!effectiveQuery.isEmpty()) {
                // The match text joins the display name, category, engine name and the one-based
                // number, so a query like "#100" matches ids shown as #100 and #1000 to #1009. It
                // also matches any name that contains that text.
                String target = (effect.name + " " + effect.category + " "
                    + ENGINE_NAMES[effect.engineIdx] + " #" + (effect.id + 1))
                    .toLowerCase(Locale.US);
                if (!target.contains(effectiveQuery)) continue;
            }

            results.add(effect);
            // Stops as soon as maxCount presets are collected, so a large limit only costs more
            // scanning.
            if (results.size() >= maxCount) break;
        }
        return results;
    }

    public static int getActivePresetId(Context context) {
        // Without a context there are no preferences to read, so preset id 0 is returned.
        if (context == null) return 0;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FX, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_MANUAL_MODE, false)) {
            // Stored manual values are clamped again here, so a value written outside
            // setManualConfig cannot produce an id outside 0 to 6399.
            int engine = Math.max(0, Math.min(ENGINE_COUNT - 1, prefs.getInt(KEY_MANUAL_ENGINE, 0)));
            int palette = Math.max(0, Math.min(PALETTE_COUNT - 1, prefs.getInt(KEY_MANUAL_PALETTE, 0)));
            int motion = Math.max(0, Math.min(MOTION_COUNT - 1, prefs.getInt(KEY_MANUAL_MOTION, 0)));
            // Same layout getEffect decodes: engine 3, palette 14, motion 8 gives 3 * 256 + 14 *
            // 16 + 8 = 1000.
            return engine * PALETTE_COUNT * MOTION_COUNT + palette * MOTION_COUNT + motion;
        }
        // Returned as stored; setActivePreset writes only wrapped values, and getEffect wraps
        // again on use.
        return prefs.getInt(KEY_ACTIVE_PRESET_ID, 0);
    }

    public static boolean isAmbientEnabled(Context context) {
        // Ambient defaults to off, both for a null context and when the key was never written.
        if (context == null) return false;
        return context.getSharedPreferences(PREF_FX, Context.MODE_PRIVATE)
            .getBoolean(KEY_AMBIENT_ENABLED, false);
    }

    public static void setAmbientEnabled(Context context, boolean enabled) {
        if (context == null) return;
        context.getSharedPreferences(PREF_FX, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_AMBIENT_ENABLED, enabled)
            .apply();
        // Enabling also forces the master switch on, so ambient is not saved as enabled while
        // masked by a disabled master. Disabling leaves the master switch alone and only marks the
        // configuration as changed.
        if (enabled) {
            SceneryEngine.setMasterEffectsEnabled(context, true);
        } else {
            SceneryEngine.markConfigDirty();
            LiveKeyboardSync.markFxDirty(context);
        }
    }

    /**
     * Only the master switch and the ambient flag decide this; the tap-splash flag is not
     * consulted.
     */
    public static boolean isAnyEffectActive(Context context) {
        if (context == null) return false;
        if (!SceneryEngine.isMasterEffectsEnabled(context)) return false;
        return isAmbientEnabled(context);
    }

    public static void setActivePreset(Context context, int presetId) {
        if (context == null) return;
        // Wrapped the same way as in getEffect: 6400 is stored as 0 and -1 as 6399.
        int id = ((presetId % TOTAL_EFFECTS) + TOTAL_EFFECTS) % TOTAL_EFFECTS;
        // Choosing a preset turns manual mode off so getActivePresetId reads this id. It also
        // turns ambient and tap splash on, overriding any earlier choice to disable them.
        context.getSharedPreferences(PREF_FX, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_MANUAL_MODE, false)
            .putBoolean(KEY_AMBIENT_ENABLED, true)
            .putBoolean(KEY_TAP_SPLASH_ENABLED, true)
            .putInt(KEY_ACTIVE_PRESET_ID, id)
            .apply();
        // These calls come after apply(). SharedPreferences updates its in-memory values before
        // apply() returns, so code reading the file in the same process during these calls sees
        // the new settings.
        SceneryEngine.setMasterEffectsEnabled(context, true);
        SceneryEngine.markConfigDirty();
        LiveKeyboardSync.markFxDirty(context);
    }

    public static void setManualConfig(Context context, int engine, int palette, int motion,
                                       int intensityPercent, int speedPercent, int sizePercent) {
        if (context == null) return;
        // Every value is clamped before it is saved: engine 30 becomes 24, intensity 500 becomes
        // 200, intensity 5 becomes 20, and size 10 becomes 40, since size has a higher floor than
        // intensity and speed.
        context.getSharedPreferences(PREF_FX, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_MANUAL_MODE, true)
            .putBoolean(KEY_AMBIENT_ENABLED, true)
            .putBoolean(KEY_TAP_SPLASH_ENABLED, true)
            .putInt(KEY_MANUAL_ENGINE, Math.max(0, Math.min(ENGINE_COUNT - 1, engine)))
            .putInt(KEY_MANUAL_PALETTE, Math.max(0, Math.min(PALETTE_COUNT - 1, palette)))
            .putInt(KEY_MANUAL_MOTION, Math.max(0, Math.min(MOTION_COUNT - 1, motion)))
            .putInt(KEY_INTENSITY, Math.max(20, Math.min(200, intensityPercent)))
            .putInt(KEY_SPEED, Math.max(20, Math.min(200, speedPercent)))
            .putInt(KEY_SIZE, Math.max(40, Math.min(200, sizePercent)))
            .apply();
        SceneryEngine.setMasterEffectsEnabled(context, true);
        SceneryEngine.markConfigDirty();
        LiveKeyboardSync.markFxDirty(context);
    }

    public static boolean isTapSplashEnabled(Context context) {
        // Tap splash defaults to on, unlike ambient, so a fresh install or a null context reports
        // it enabled.
        if (context == null) return true;
        return context.getSharedPreferences(PREF_FX, Context.MODE_PRIVATE)
            .getBoolean(KEY_TAP_SPLASH_ENABLED, true);
    }

    public static void setTapSplashEnabled(Context context, boolean enabled) {
        if (context == null) return;
        context.getSharedPreferences(PREF_FX, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_TAP_SPLASH_ENABLED, enabled)
            .apply();
        // Turning tap splash off also clears tap particles through SceneryEngine; turning it on
        // only saves the flag and marks the config changed.
        if (!enabled) {
            SceneryEngine.clearTapParticles();
        }
        SceneryEngine.markConfigDirty();
        LiveKeyboardSync.markFxDirty(context);
    }

    public static int getIntensity(Context context) {
        // Intensity, speed and size all default to 100 when there is no context or no saved value;
        // that default lies inside the ranges setManualConfig clamps to.
        if (context == null) return 100;
        return context.getSharedPreferences(PREF_FX, Context.MODE_PRIVATE)
            .getInt(KEY_INTENSITY, 100);
    }

    public static int getSpeed(Context context) {
        if (context == null) return 100;
        return context.getSharedPreferences(PREF_FX, Context.MODE_PRIVATE)
            .getInt(KEY_SPEED, 100);
    }

    /**
     * Stored values are returned as read, with no clamping here; the 40 to 200 range is enforced
     * only where setManualConfig writes them.
     */
    public static int getSizeScale(Context context) {
        if (context == null) return 100;
        return context.getSharedPreferences(PREF_FX, Context.MODE_PRIVATE)
            .getInt(KEY_SIZE, 100);
    }
}
