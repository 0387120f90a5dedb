/*
 * Holds a fixed catalog of keyboard styles as Patch values and copies a chosen one into the user's
 * Prefs. Each Patch carries an id, a display name, an integer category from the constants below, a
 * description, a boolean flag, seven ARGB colors written as Long literals, named layout and effect
 * numbers, and an optional map of extra settings. byId resolves an id against ALL, then
 * CLASSIC_LIST, then ThemeLibrary. of reads the stored patch id from Prefs and resolves it through
 * byId, while apply writes a Patch into Prefs with one setPatch call. The id stored by apply is
 * therefore the key that of later uses to find the same Patch again.
 */
package com.example.materialkeyboard

import com.example.materialkeyboard.keyscafe.ThemeLibrary

/**
 * Conjunto curado de estilos ("patches") que se sobrepõem ao tema.
 *
 * Cada patch é um snapshot dos ajustes visuais que o usuário
 * configura na tela "Cores e temas" (com `preset` neutro e `Prefs.patch`
 * preenchido).
 */
object Patches {

    // ---------------- CATEGORIAS ----------------

    const val GAMES = 0
    /**
     * Category numbers run from 0 to 6 and follow the positions in CATEGORY_NAMES, so MATERIAL (1)
     * pairs with "Material You". Changing a value here without reordering that list would give
     * patches the wrong label. In ALL this group mixes both flag values: my_forest and my_sunset
     * pass true as the fifth constructor argument, and the others pass false. my_lemon is the only
     * entry in the group with an extras map, which sets expressive 0, accentShape 6 and
     * boardRadius 30.
     */
    const val MATERIAL = 1
    /**
     * Position 2 in CATEGORY_NAMES, "Marcas". The brand entries in ALL use keyStyle 0, 1 or 2 and
     * radius values from 8 to 20. brand_messenger is the only one with an extras map, and it sets
     * boardRadius 0 and barStyle 1 on top of the common fields.
     */
    const val BRANDS = 2
    /**
     * Every GLASS entry in ALL uses keyStyle 3, and no entry outside this group does. This group
     * is also the only one that passes blur, with values from 70 (glass_rose) to 90. Patches in
     * other categories leave blur at the Patch default, which apply still writes under blurAmount.
     * glass_vidro and glass_vidro_light carry identical extras maps: keyDepth 2, boardRadius 30,
     * animBounce 75, animSpeed 110, micShape 2, toolShape 2 and previewShape 3.
     */
    const val GLASS = 3
    /**
     * All eight AMOLED entries share some values: the first of the seven colors is 0xFF000000
     * (opaque black), the fifth argument is true, and keyAlpha is 60. They differ in their
     * accent-like colors, keyStyle, keyShape and radius. amoled_blue is the only one in the group
     * with extras, and it adds keyBorder 1.
     */
    const val AMOLED = 4
    /**
     * Position 5 in CATEGORY_NAMES, "Comunidade". No entry in ALL or CLASSIC_LIST carries this
     * category. Within this object, a patch with it could come back only through the ThemeLibrary
     * step of byId.
     */
    const val COMMUNITY = 5
    /**
     * Position 6, "Clássicos". No entry in ALL uses this category; the classic patches live in
     * CLASSIC_LIST, which byId searches second, so code that walks ALL alone does not see them.
     * Every CLASSIC_LIST entry sets boardRadius, previewShape, micShape, toolShape, barStyle and
     * expressive in its extras. classic_gboard and classic_gboard_dark carry the same extras
     * values.
     */
    const val CLASSIC = 6

    /**
     * Seven labels in category order, one for each constant from 0 to 6, so a category value also
     * works as an index: CATEGORY_NAMES[GLASS] is "Liquid Glass". Adding a category needs both a
     * new constant and a name at the matching position. Reading an index past 6 from this List
     * throws IndexOutOfBoundsException.
     */
    val CATEGORY_NAMES = listOf(
        "Jogos",
        "Material You",
        "Marcas",
        "Liquid Glass",
        "AMOLED",
        "Comunidade",
        "Clássicos"
    )

    /**
     * The 35 non-classic patches, in the order written. They are not contiguous by category: the
     * later GAMES entries come after the first AMOLED block, so grouping has to filter on category
     * rather than take slices. Ids are unique across ALL and CLASSIC_LIST. That matters because
     * byId returns the first match, so a repeated id would hide the later entry. The color
     * literals end in L because values like 0xFF0B0614 are larger than Int.MAX_VALUE.
     */
    val ALL: List<Patch> = listOf(

        // ============ JOGOS ============
        Patch("game_neon", "Neon Cidade 2099", GAMES,
            "Inspirado em cidades cyberpunk: neon magenta, cantos chanfrados e fonte mono.",
            true,
            0xFF0B0614L, 0xFF1A1030L, 0xFF2A1450L,
            0xFFFF2BD6L, 0xFF7FF3FFL, 0xFFE8D9FFL,
            0xFF1A0016L,
            keyStyle = 2, keyShape = 3, pressGlow = true, keyAlpha = 70,
            radius = 8, gap = 3, fontStyle = 3
        ),
        Patch("game_pixel", "Pixel Retrô", GAMES,
            "Inspirado em jogos de 8 bits: teclas quadradas, cores de fliperama e fonte mono.",
            true,
            0xFF1B1B2FL, 0xFF2F3057L, 0xFF43457AL,
            0xFFFFD23FL, 0xFFF1F1F8L, 0xFFFFFFFFL,
            0xFF2B2000L,
            keyStyle = 0, keyShape = 0, pressGlow = false, keyAlpha = 80,
            radius = 2, gap = 4, fontStyle = 3
        ),
        Patch("game_medieval", "Reino Medieval", GAMES,
            "Inspirado em fantasia medieval: couro, ouro velho e letras serifadas.",
            true,
            0xFF241A12L, 0xFF3A2A1CL, 0xFF54402AL,
            0xFFC9A227L, 0xFFF2E6CFL, 0xFFF7EBD2L,
            0xFF2A1F00L,
            keyStyle = 1, keyShape = 0, pressGlow = true, keyAlpha = 80,
            radius = 10, gap = 3, fontStyle = 2
        ),

        // ============ MATERIAL YOU ============
        Patch("my_autumn", "Outono Tonal", MATERIAL,
            "Tons quentes de folhas secas em estilo Material You claro.",
            false,
            0xFFFFF1E6L, 0xFFFFFFFFL, 0xFFFFD9BFL,
            0xFFB5541CL, 0xFF2B170BL, 0xFF3B1E0BL,
            0xFFFFFFFFL,
            keyStyle = 0, keyShape = 0, pressGlow = true, keyAlpha = 60,
            radius = 22, gap = 4, fontStyle = 0
        ),
        Patch("my_lilac", "Pastel Lilás", MATERIAL,
            "Pastel suave de lavanda com teclas em pílula.",
            false,
            0xFFF3EDFFL, 0xFFFFFFFFL, 0xFFE2D6FFL,
            0xFF7B5BD6L, 0xFF1F1636L, 0xFF2A1F4AL,
            0xFFFFFFFFL,
            keyStyle = 0, keyShape = 1, pressGlow = true, keyAlpha = 60,
            radius = 28, gap = 4, fontStyle = 0
        ),
        Patch("my_forest", "Floresta Noturna", MATERIAL,
            "Verdes profundos e naturais em estilo Material You escuro.",
            true,
            0xFF10190FL, 0xFF1D2A1CL, 0xFF2D4230L,
            0xFF8FD694L, 0xFFE3EEE1L, 0xFFE3EEE1L,
            0xFF0A2B10L,
            keyStyle = 0, keyShape = 5, pressGlow = true, keyAlpha = 60,
            radius = 22, gap = 3, fontStyle = 0
        ),

        // ============ MARCAS ============
        Patch("brand_clean", "Estilo Sul-coreano Claro", BRANDS,
            "Inspirado em interfaces sul-coreanas: limpo, claro e com azul vivo.",
            false,
            0xFFF2F3F7L, 0xFFFFFFFFL, 0xFFE4E7EFL,
            0xFF3E7BFAL, 0xFF14161CL, 0xFF1B1E27L,
            0xFFFFFFFFL,
            keyStyle = 2, keyShape = 2, pressGlow = true, keyAlpha = 60,
            radius = 20, gap = 4, fontStyle = 0
        ),
        Patch("brand_dark", "Estilo Minimalista Escuro", BRANDS,
            "Inspirado em interfaces escuras e minimalistas, com laranja discreto.",
            true,
            0xFF0E0E10L, 0xFF1C1C1FL, 0xFF2A2A2EL,
            0xFFFF6A3DL, 0xFFEDEDF0L, 0xFFF5F5F7L,
            0xFF2B0E00L,
            keyStyle = 1, keyShape = 0, pressGlow = false, keyAlpha = 60,
            radius = 9, gap = 3, fontStyle = 5
        ),

        // ============ LIQUID GLASS ============
        Patch("glass_liquid", "Liquid Glass", GLASS,
            "Teclas de vidro translúcido com desfoque, borda iluminada e reflexo suave.",
            true,
            0xFF1A2233L, 0xFF3A4A6BL, 0xFF54648CL,
            0xFF7FD4FFL, 0xFFFFFFFFL, 0xFFFFFFFFL,
            0xFF04222FL,
            keyStyle = 3, keyShape = 0, pressGlow = true, keyAlpha = 55,
            radius = 24, gap = 4, fontStyle = 0, blur = 85
        ),
        Patch("glass_vidro", "Vidro", GLASS,
            "Vidro líquido escuro: translúcido, com desfoque, reflexos, borda luminosa e profundidade.",
            true,
            0xFF141B2BL, 0xFF3D4F73L, 0xFF566A94L,
            0xFF8FD8FFL, 0xFFFFFFFFL, 0xFFFFFFFFL,
            0xFF04222FL,
            keyStyle = 3, keyShape = 0, pressGlow = true, keyAlpha = 50,
            radius = 26, gap = 4, fontStyle = 0, blur = 90,
            extras = mapOf(
                "keyDepth" to 2,
                "boardRadius" to 30,
                "animBounce" to 75,
                "animSpeed" to 110,
                "micShape" to 2,
                "toolShape" to 2,
                "previewShape" to 3
            )
        ),
        Patch("glass_vidro_light", "Vidro Claro", GLASS,
            "Vidro líquido claro e leitoso: translúcido, com desfoque, reflexos, borda luminosa e profundidade.",
            false,
            0xFFE3EDF9L, 0xFFFFFFFFL, 0xFFCFE0F3L,
            0xFF2F8FD8L, 0xFF0D2233L, 0xFF0D2233L,
            0xFFFFFFFFL,
            keyStyle = 3, keyShape = 0, pressGlow = true, keyAlpha = 45,
            radius = 26, gap = 4, fontStyle = 0, blur = 90,
            extras = mapOf(
                "keyDepth" to 2,
                "boardRadius" to 30,
                "animBounce" to 75,
                "animSpeed" to 110,
                "micShape" to 2,
                "toolShape" to 2,
                "previewShape" to 3
            )
        ),

        // ============ AMOLED ============
        Patch("amoled_matrix", "AMOLED Verde", AMOLED,
            "Fundo preto puro e acento verde neon.",
            true,
            0xFF000000L, 0xFF0A0F0AL, 0xFF142014L,
            0xFF22C55EL, 0xFFD9F5DFL, 0xFFE6FFEBL,
            0xFF002B0FL,
            keyStyle = 0, keyShape = 0, pressGlow = true, keyAlpha = 60,
            radius = 18, gap = 3, fontStyle = 0
        ),
        Patch("amoled_cyan", "AMOLED Ciano", AMOLED,
            "Fundo preto puro e acento ciano neon.",
            true,
            0xFF000000L, 0xFF0A1012L, 0xFF11202AL,
            0xFF00E5FFL, 0xFFDDF7FBL, 0xFFE6FBFFL,
            0xFF00262BL,
            keyStyle = 2, keyShape = 2, pressGlow = true, keyAlpha = 60,
            radius = 18, gap = 3, fontStyle = 0
        ),
        Patch("amoled_magenta", "AMOLED Magenta", AMOLED,
            "Fundo preto puro e acento magenta neon.",
            true,
            0xFF000000L, 0xFF120A12L, 0xFF241126L,
            0xFFFF4FD8L, 0xFFF9DDF4L, 0xFFFFE6FAL,
            0xFF2B0024L,
            keyStyle = 0, keyShape = 1, pressGlow = true, keyAlpha = 60,
            radius = 24, gap = 3, fontStyle = 0
        ),
        Patch("amoled_white", "AMOLED Sóbrio", AMOLED,
            "Fundo preto puro e acento branco, discreto.",
            true,
            0xFF000000L, 0xFF121212L, 0xFF1E1E1EL,
            0xFFE8E8E8L, 0xFFEDEDEDL, 0xFFF5F5F5L,
            0xFF111111L,
            keyStyle = 1, keyShape = 0, pressGlow = false, keyAlpha = 60,
            radius = 12, gap = 3, fontStyle = 5
        ),

        // ============ JOGOS — extras ============
        Patch("game_space", "Galáxia Profunda", GAMES,
            "Inspirado em ficção espacial: azul-noite, roxo estelar e brilho no toque.",
            true,
            0xFF070A1FL, 0xFF121A3DL, 0xFF1D2A5EL,
            0xFF8B7CFFL, 0xFFDDE4FFL, 0xFFE8ECFFL,
            0xFF110A3AL,
            keyStyle = 0, keyShape = 5, pressGlow = true, keyAlpha = 70,
            radius = 14, gap = 3, fontStyle = 0
        ),
        Patch("game_racing", "Corrida Noturna", GAMES,
            "Inspirado em corridas de rua: asfalto escuro, amarelo faixa e fonte forte.",
            true,
            0xFF121212L, 0xFF202020L, 0xFF2E2E2EL,
            0xFFFFC400L, 0xFFF2F2F2L, 0xFFFFFFFFL,
            0xFF241A00L,
            keyStyle = 1, keyShape = 0, pressGlow = true, keyAlpha = 75,
            radius = 8, gap = 3, fontStyle = 1
        ),
        Patch("game_lava", "Vulcão Arcade", GAMES,
            "Inspirado em fases de lava: preto vulcânico e acento laranja incandescente.",
            true,
            0xFF1A0B08L, 0xFF2B140EL, 0xFF40201AL,
            0xFFFF5A1FL, 0xFFFFE3D6L, 0xFFFFE9DEL,
            0xFF2B0A00L,
            keyStyle = 0, keyShape = 3, pressGlow = true, keyAlpha = 70,
            radius = 10, gap = 3, fontStyle = 1
        ),
        Patch("game_wild", "Terra Selvagem", GAMES,
            "Inspirado em aventuras na selva: verde musgo, madeira e folhas.",
            true,
            0xFF14210FL, 0xFF223319L, 0xFF35502AL,
            0xFFB7E34AL, 0xFFE9F3D8L, 0xFFEFF7DEL,
            0xFF1C2B00L,
            keyStyle = 0, keyShape = 6, pressGlow = true, keyAlpha = 75,
            radius = 12, gap = 3, fontStyle = 4
        ),

        // ============ MATERIAL YOU — extras ============
        Patch("my_ocean", "Oceano Tonal", MATERIAL,
            "Azuis claros e calmos em estilo Material You.",
            false,
            0xFFEAF4FBL, 0xFFFFFFFFL, 0xFFCFE6F5L,
            0xFF1F78B4L, 0xFF0B1F2EL, 0xFF0F2B40L,
            0xFFFFFFFFL,
            keyStyle = 0, keyShape = 0, pressGlow = true, keyAlpha = 60,
            radius = 12, gap = 3, fontStyle = 0
        ),
        Patch("my_rose", "Rosa Quartzo", MATERIAL,
            "Rosa suave e delicado com teclas arredondadas.",
            false,
            0xFFFFEEF3L, 0xFFFFFFFFL, 0xFFFFD6E2L,
            0xFFC2335FL, 0xFF33101CL, 0xFF40111FL,
            0xFFFFFFFFL,
            keyStyle = 0, keyShape = 0, pressGlow = true, keyAlpha = 60,
            radius = 14, gap = 3, fontStyle = 0
        ),
        Patch("my_mint", "Menta Fresca", MATERIAL,
            "Verde-menta leve e arejado em estilo Material You claro.",
            false,
            0xFFE9F8F1L, 0xFFFFFFFFL, 0xFFC9EDDDL,
            0xFF1F9D6BL, 0xFF0B2A1DL, 0xFF0F3324L,
            0xFFFFFFFFL,
            keyStyle = 0, keyShape = 0, pressGlow = true, keyAlpha = 60,
            radius = 12, gap = 3, fontStyle = 0
        ),
        Patch("my_sunset", "Pôr do Sol", MATERIAL,
            "Roxo e coral em estilo Material You escuro.",
            true,
            0xFF1E1226L, 0xFF2D1D38L, 0xFF442A52L,
            0xFFFF8A65L, 0xFFF3E6F7L, 0xFFF3E6F7L,
            0xFF3A1200L,
            keyStyle = 0, keyShape = 1, pressGlow = true, keyAlpha = 60,
            radius = 22, gap = 3, fontStyle = 0
        ),

        // ============ MARCAS — extras ============
        Patch("brand_search", "Estilo Busca Claro", BRANDS,
            "Inspirado em teclados de buscadores: claro, azul-acinzentado e teclas retas.",
            false,
            0xFFE8EAEFL, 0xFFFFFFFFL, 0xFFD3D8E2L,
            0xFF1A73E8L, 0xFF1F2328L, 0xFF1F2328L,
            0xFFFFFFFFL,
            keyStyle = 0, keyShape = 0, pressGlow = false, keyAlpha = 60,
            radius = 10, gap = 3, fontStyle = 0
        ),
        Patch("brand_graphite", "Grafite Suave", BRANDS,
            "Cinza grafite confortável para a noite, com acento azul-gelo.",
            true,
            0xFF1F2226L, 0xFF30343AL, 0xFF3F444BL,
            0xFF8AB4F8L, 0xFFE8EAEDL, 0xFFE8EAEDL,
            0xFF062449L,
            keyStyle = 0, keyShape = 0, pressGlow = false, keyAlpha = 60,
            radius = 10, gap = 3, fontStyle = 0
        ),

        // ============ LIQUID GLASS — extras ============
        Patch("glass_aurora", "Vidro Aurora", GLASS,
            "Vidro translúcido escuro com acento verde-aurora.",
            true,
            0xFF0F1F2BL, 0xFF2E4A5EL, 0xFF456479L,
            0xFF6BFFC2L, 0xFFFFFFFFL, 0xFFFFFFFFL,
            0xFF00291BL,
            keyStyle = 3, keyShape = 0, pressGlow = true, keyAlpha = 55,
            radius = 22, gap = 4, fontStyle = 0, blur = 90
        ),
        Patch("glass_rose", "Vidro Rosé", GLASS,
            "Vidro claro e leitoso com acento rosé.",
            false,
            0xFFF6E9EFL, 0xFFFFFFFFL, 0xFFEBD3DEL,
            0xFFE0568AL, 0xFF2A1520L, 0xFF2A1520L,
            0xFFFFFFFFL,
            keyStyle = 3, keyShape = 0, pressGlow = true, keyAlpha = 50,
            radius = 22, gap = 4, fontStyle = 0, blur = 70
        ),

        // ============ AMOLED — extras ============
        Patch("amoled_red", "AMOLED Vermelho", AMOLED,
            "Fundo preto puro e acento vermelho vivo.",
            true,
            0xFF000000L, 0xFF120A0AL, 0xFF241111L,
            0xFFFF3B3BL, 0xFFF9DDDDL, 0xFFFFE6E6L,
            0xFF2B0000L,
            keyStyle = 0, keyShape = 0, pressGlow = true, keyAlpha = 60,
            radius = 12, gap = 3, fontStyle = 0
        ),
        Patch("amoled_gold", "AMOLED Dourado", AMOLED,
            "Fundo preto puro e acento dourado elegante.",
            true,
            0xFF000000L, 0xFF14110AL, 0xFF241E10L,
            0xFFFFC53DL, 0xFFF7EBCBL, 0xFFFFF1D1L,
            0xFF2B2000L,
            keyStyle = 1, keyShape = 0, pressGlow = false, keyAlpha = 60,
            radius = 12, gap = 3, fontStyle = 2
        ),
        Patch("amoled_purple", "AMOLED Roxo", AMOLED,
            "Fundo preto puro e acento roxo elétrico.",
            true,
            0xFF000000L, 0xFF0F0A14L, 0xFF1D1126L,
            0xFFB26BFFL, 0xFFEBDDF9L, 0xFFF1E6FFL,
            0xFF1F0033L,
            keyStyle = 0, keyShape = 1, pressGlow = true, keyAlpha = 60,
            radius = 20, gap = 3, fontStyle = 0
        ),

        // ============ Com ajustes extras ============
        Patch("game_arcade", "Fliperama Neon", GAMES,
            "Inspirado em fliperamas: contorno de neon ciano, teclas quadradas e fonte mono.",
            true,
            0xFF0A0A1AL, 0xFF14143AL, 0xFF1F1F55L,
            0xFF00FFC6L, 0xFFE6F0FFL, 0xFFE6F0FFL,
            0xFF002B22L,
            keyStyle = 0, keyShape = 0, pressGlow = true, keyAlpha = 70,
            radius = 6, gap = 4, fontStyle = 3,
            extras = mapOf(
                "keyBorder" to 2,
                "micShape" to 4,
                "toolShape" to 4,
                "barStyle" to 2,
                "previewShape" to 2,
                "boardRadius" to 10
            )
        ),
        Patch("my_lemon", "Limão Tonal", MATERIAL,
            "Amarelo-limão suave, com Enter em cookie e botões em flor, no estilo Material You.",
            false,
            0xFFFAFAE0L, 0xFFFFFFFFL, 0xFFEDEFB4L,
            0xFF6B7A00L, 0xFF1B1D00L, 0xFF262900L,
            0xFFFFFFFFL,
            keyStyle = 0, keyShape = 0, pressGlow = true, keyAlpha = 60,
            radius = 20, gap = 4, fontStyle = 0,
            extras = mapOf(
                "expressive" to 0,
                "accentShape" to 6,
                "micShape" to 1,
                "toolShape" to 0,
                "previewShape" to 5,
                "boardRadius" to 30
            )
        ),
        Patch("brand_messenger", "Estilo Mensageiro Verde", BRANDS,
            "Inspirado em mensageiros: fundo bege, teclas brancas com sombra fina e verde de destaque.",
            false,
            0xFFECE5DDL, 0xFFFFFFFFL, 0xFFD9D2C9L,
            0xFF128C4AL, 0xFF1C1B19L, 0xFF1C1B19L,
            0xFFFFFFFFL,
            keyStyle = 1, keyShape = 0, pressGlow = false, keyAlpha = 60,
            radius = 8, gap = 3, fontStyle = 0,
            extras = mapOf(
                "micShape" to 2,
                "toolShape" to 2,
                "barStyle" to 1,
                "boardRadius" to 0
            )
        ),
        Patch("glass_ice", "Vidro Gelo", GLASS,
            "Vidro claro cor de gelo, com borda iluminada e letras finas.",
            false,
            0xFFDCEBF7L, 0xFFFFFFFFL, 0xFFBFD9EEL,
            0xFF2F8FD8L, 0xFF0D2233L, 0xFF0D2233L,
            0xFFFFFFFFL,
            keyStyle = 3, keyShape = 0, pressGlow = true, keyAlpha = 50,
            radius = 22, gap = 4, fontStyle = 5, blur = 80,
            extras = mapOf(
                "micShape" to 2,
                "toolShape" to 2,
                "previewShape" to 3
            )
        ),
        Patch("amoled_blue", "AMOLED Azul", AMOLED,
            "Fundo preto puro, contorno fino e acento azul elétrico.",
            true,
            0xFF000000L, 0xFF0A0F1AL, 0xFF111B2EL,
            0xFF3D8BFFL, 0xFFDCE8FFL, 0xFFE6EEFFL,
            0xFF001A3DL,
            keyStyle = 0, keyShape = 0, pressGlow = true, keyAlpha = 60,
            radius = 14, gap = 3, fontStyle = 0,
            extras = mapOf(
                "keyBorder" to 1,
                "micShape" to 2,
                "toolShape" to 2
            )
        )
    )

    /** Estilos clássicos (categoria [CLASSIC]). */
    val CLASSIC_LIST: List<Patch> = listOf(
        Patch("classic_2017", "Padrão 2017", CLASSIC,
            "O teclado de 2017: teclas retas com sombra fina, azul de destaque, faixa reta e botões redondos.",
            false,
            0xFFECEFF1L, 0xFFFFFFFFL, 0xFFCFD8DCL,
            0xFF4285F4L, 0xFF37474FL, 0xFF37474FL,
            0xFFFFFFFFL,
            keyStyle = 1, keyShape = 0, pressGlow = false, keyAlpha = 60,
            radius = 4, gap = 3, fontStyle = 0,
            extras = mapOf(
                "boardRadius" to 0,
                "previewShape" to 2,
                "animBounce" to 15,
                "animSpeed" to 120,
                "micShape" to 2,
                "toolShape" to 2,
                "barStyle" to 1,
                "expressive" to 1,
                "textScale" to 104
            )
        ),
        Patch("classic_mech", "Mecânico", CLASSIC,
            "Teclado mecânico: keycaps 3D com lateral e face do topo, laranja no Enter e botões quadrados.",
            true,
            0xFF16181CL, 0xFF2A2D33L, 0xFF3A3E46L,
            0xFFFF6B1AL, 0xFFE8EAEDL, 0xFFE8EAEDL,
            0xFF1A0A00L,
            keyStyle = 4, keyShape = 0, pressGlow = false, keyAlpha = 60,
            radius = 7, gap = 4, fontStyle = 1,
            extras = mapOf(
                "boardRadius" to 6,
                "previewShape" to 2,
                "animBounce" to 10,
                "animSpeed" to 140,
                "micShape" to 4,
                "toolShape" to 4,
                "barStyle" to 2,
                "keyBorder" to 1,
                "keyDepth" to 4,
                "expressive" to 1,
                "textScale" to 104
            )
        ),
        Patch("classic_material", "Material", CLASSIC,
            "Material You com formas expressivas: Enter em cookie, balão e microfone em flor, seta em cookie.",
            false,
            0xFFF7F2FAL, 0xFFFFFFFFL, 0xFFE8DEF8L,
            0xFF6750A4L, 0xFF1D1B20L, 0xFF1D192BL,
            0xFFFFFFFFL,
            keyStyle = 0, keyShape = 0, pressGlow = true, keyAlpha = 60,
            radius = 18, gap = 4, fontStyle = 0,
            extras = mapOf(
                "boardRadius" to 28,
                "accentShape" to 6,
                "previewShape" to 5,
                "previewSize" to 110,
                "animBounce" to 70,
                "micShape" to 1,
                "toolShape" to 0,
                "barStyle" to 0,
                "expressive" to 0
            )
        ),
        Patch("classic_gboard", "Padrão Gboard", CLASSIC,
            "No estilo do teclado do Google: teclas arredondadas, especiais em azul claro e faixa reta.",
            false,
            0xFFE9EEF6L, 0xFFFFFFFFL, 0xFFD3E3FDL,
            0xFF0B57D0L, 0xFF1F1F1FL, 0xFF041E49L,
            0xFFFFFFFFL,
            keyStyle = 0, keyShape = 0, pressGlow = false, keyAlpha = 60,
            radius = 14, gap = 3, fontStyle = 0,
            extras = mapOf(
                "boardRadius" to 0,
                "previewShape" to 0,
                "animBounce" to 40,
                "micShape" to 2,
                "toolShape" to 2,
                "barStyle" to 1,
                "expressive" to 1
            )
        ),
        Patch("classic_gboard_dark", "Gboard Escuro", CLASSIC,
            "A versão escura do estilo Google: teclas cinza-azuladas, especiais em azul-aço e acento azul claro.",
            true,
            0xFF1A1C20L, 0xFF2E3136L, 0xFF2F3D54L,
            0xFFA8C7FAL, 0xFFE3E3E3L, 0xFFD3E3FDL,
            0xFF062E6FL,
            keyStyle = 0, keyShape = 0, pressGlow = false, keyAlpha = 60,
            radius = 14, gap = 3, fontStyle = 0,
            extras = mapOf(
                "boardRadius" to 0,
                "previewShape" to 0,
                "animBounce" to 40,
                "micShape" to 2,
                "toolShape" to 2,
                "barStyle" to 1,
                "expressive" to 1
            )
        )
    )

    /**
     * Searches in a fixed order: first ALL, then CLASSIC_LIST, then ThemeLibrary.patchById, and
     * the Elvis chain stops at the first non-null result. A ThemeLibrary patch that reuses a
     * built-in id is never returned, because the built-in is found first. For "classic_mech", the
     * ALL scan yields null and the CLASSIC_LIST scan returns it without calling ThemeLibrary. of,
     * below, calls this only when themeImage is false and the stored id is not empty. Otherwise it
     * returns null, even when an id is stored.
     */
    fun byId(id: String): Patch? =
        ALL.firstOrNull { it.id == id }
            ?: CLASSIC_LIST.firstOrNull { it.id == id }
            ?: ThemeLibrary.patchById(id)

    /** Patch atual do usuário (ou null se não estiver usando patch). */
    fun of(p: Prefs): Patch? = if (!p.themeImage && p.patch.isNotEmpty()) byId(p.patch) else null

    /** Aplica o patch inteiro no Prefs. */
    fun apply(prefs: Prefs, p: Patch) {
        // Sends the whole patch in one setPatch call: the id, a map of Int settings, a map of
        // Boolean settings, and p.extras unchanged. Several fields are stored under different
        // keys: radius as keyRadius, gap as keyGap, blur as blurAmount and accent as customColor,
        // so both sides must stay in step. preset is always 0 and useCustomColor is always true.
        // accent.toInt() keeps the low 32 bits, so 0xFF3D8BFFL becomes a negative Int with the
        // same bits. For game_neon, the Int map holds keyStyle 2, keyShape 3, keyAlpha 70,
        // keyRadius 8, keyGap 3 and fontStyle 3.
        prefs.setPatch(
            p.id,
            mapOf(
                "preset" to 0,
                "customColor" to p.accent.toInt(),
                "keyStyle" to p.keyStyle,
                "keyShape" to p.keyShape,
                "keyAlpha" to p.keyAlpha,
                "keyRadius" to p.radius,
                "keyGap" to p.gap,
                "fontStyle" to p.fontStyle,
                "blurAmount" to p.blur
            ),
            mapOf(
                "pressGlow" to p.pressGlow,
                "useCustomColor" to true
            ),
            p.extras
        )
    }
}
