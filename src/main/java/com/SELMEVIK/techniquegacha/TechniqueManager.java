/*
 * Loads weighted technique pools per capsule type from config and rolls players into them,
 * applying per-technique owner caps and per-rarity pity guarantees. A roll counts current owners
 * by merging on-disk player data, live online players and other players' pending results, then
 * filters out full entries. It narrows the pool to a ready pity rarity if there is one, draws by
 * weight, and advances the pity counters kept in each player's persistent data. A player's
 * technique is detected from NBT through explicit fields, then capability fields, then a scored
 * scan of every string, and is matched to configured ids through lowercase and letters-and-digits
 * lookup maps that loadFromConfig rebuilds. Setting or swapping a technique writes it to
 * persistent data, to stages and, by reflection, to a capability, or else to an offline player's
 * data file, and then regenerates a JSON ownership report.
 */
package com.SELMEVIK.techniquegacha;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

/**
 * All state lives in static fields, so one set of loaded pools, caches and roll bookkeeping is
 * shared by every caller in the process.
 */
public class TechniqueManager {
    /**
     * Declaration order matters: ordinals rise from COMMON to GODLY, and the preview sort and
     * resolveTechniqueRarity compare ordinals, so a rarer value must stay later in the list.
     */
    public enum Rarity { COMMON, RARE, LEGENDARY, SPECIAL, GODLY }
    /**
     * Returned for players without a trait, and stored when setCurrentTrait gets null or blank;
     * its value matches the private NONE_TECHNIQUE marker.
     */
    public static final String NO_TRAIT = "None";

    /**
     * A maxOwners of 0 means unlimited, because isEntryAvailableForPlayer skips the owner check
     * for it. Weight is relative: an entry of weight 3 next to one of weight 1 is drawn three
     * times in four.
     */
    public record TechniqueEntry(String id, int weight, Rarity rarity, int maxOwners) {}
    /**
     * traitId holds NO_TRAIT when none() builds the result; the disabled-roll path in
     * rollTraitForPlayer may still report an existing trait with hasTrait true.
     */
    public record TraitRollResult(boolean hasTrait, String traitId) {
        public static TraitRollResult none() {
            return new TraitRollResult(false, NO_TRAIT);
        }
    }
    /**
     * chancePercent is the entry's share of the current roll pool's weight, or 0 when an owner cap
     * or an active pity guarantee excludes it.
     */
    public record RollPreviewEntry(String id, Rarity rarity, double chancePercent, int currentOwners, int maxOwners) {}
    /**
     * ready is true only when the pity is enabled and count has reached threshold; count never
     * passes threshold because updatePityCountersAfterRoll caps it there.
     */
    public record PityStatus(Rarity rarity, int count, int threshold, boolean enabled, boolean ready) {}
    /**
     * One row of the JSON report; rarity is null when the technique is None or in no pool, and is
     * then written as NONE.
     */
    private record PlayerReportEntry(
            UUID uuid,
            String playerName,
            String techniqueId,
            Rarity rarity,
            long playtimeTicks,
            long lastOnlineEpochMs
    ) {}
    /**
     * online tells whether a live player was changed or a data file was rewritten; errorMessage is
     * null on success, and failures report previousTechnique as None.
     */
    public record TechniqueUpdateResult(
            boolean updated,
            boolean online,
            UUID uuid,
            String previousTechnique,
            String newTechnique,
            String errorMessage
    ) {}
    /**
     * firstTechnique and secondTechnique are each player's technique before the swap, or None when
     * a check failed before they were read.
     */
    public record TechniqueSwapResult(
            boolean swapped,
            String firstTechnique,
            String secondTechnique,
            String errorMessage
    ) {}
    /**
     * techniqueCount counts distinct ids over all capsule types, so one id in two pools counts
     * once; on failure the count is 0 and errors lists every bad line.
     */
    public record ConfigLoadResult(boolean successful, int techniqueCount, List<String> errors) {}

    /**
     * Validates every capsule type before touching shared state: on any error nothing is replaced
     * and the pools from the last successful load stay in use. Only a fully valid config swaps in
     * all pools, the known-id set and the lookup maps together.
     */
    public static ConfigLoadResult loadFromConfig() {
        Set<String> loadedTechniqueIds = new HashSet<>();
        Map<CapsuleType, List<TechniqueEntry>> loadedPools = new EnumMap<>(CapsuleType.class);
        List<String> errors = new ArrayList<>();

        for (CapsuleType capsuleType : CapsuleType.values()) {
            List<TechniqueEntry> capsulePool = new ArrayList<>();
            loadedPools.put(capsuleType, capsulePool);
            List<? extends String> configuredEntries = TechniqueGachaConfig.getTechniques(capsuleType);

            for (int index = 0; index < configuredEntries.size(); index++) {
                String line = configuredEntries.get(index);
                try {
                    // The -1 limit keeps trailing empty fields, so 'Fire,5,RARE,' splits into four
                    // parts and then fails on the empty owner cap instead of dropping it.
                    String[] parts = line.split(",", -1);
                    if (parts.length < 3 || parts.length > 4) {
                        throw new IllegalArgumentException("expected TechniqueId,Weight,RARITY[,MAX_OWNERS]");
                    }

                    String id = parts[0].trim();
                    if (id.isEmpty()) {
                        throw new IllegalArgumentException("technique ID is empty");
                    }

                    int weight = Integer.parseInt(parts[1].trim());
                    if (weight <= 0) {
                        throw new IllegalArgumentException("weight must be greater than 0");
                    }

                    // The value is trimmed and upper-cased first, so ' rare ' becomes RARE; an
                    // unknown name makes valueOf throw IllegalArgumentException, which becomes an
                    // error line.
                    Rarity rarity = Rarity.valueOf(parts[2].trim().toUpperCase());
                    int maxOwners = 0;
                    if (parts.length >= 4) {
                        maxOwners = Integer.parseInt(parts[3].trim());
                        if (maxOwners < 0) {
                            throw new IllegalArgumentException("MAX_OWNERS cannot be negative");
                        }
                    }

                    capsulePool.add(new TechniqueEntry(id, weight, rarity, maxOwners));
                    loadedTechniqueIds.add(id);
                } catch (Exception e) {
                    String reason = (e instanceof IllegalArgumentException && e.getMessage() != null)
                            ? e.getMessage()
                            : e.getClass().getSimpleName();
                    errors.add(capsuleType.getDisplayName()
                            + " techniqueList entry " + (index + 1)
                            + " ('" + line + "'): " + reason);
                }
            }

            // A pool whose every line failed adds one more error, so a successful load can never
            // leave a capsule type with an empty pool.
            if (capsulePool.isEmpty()) {
                errors.add(capsuleType.getDisplayName() + " techniqueList must contain at least one valid entry");
            }
        }

        if (!errors.isEmpty()) {
            errors.forEach(error -> System.err.println("[TechniqueGacha] Config error: " + error));
            return new ConfigLoadResult(false, 0, List.copyOf(errors));
        }

        for (CapsuleType capsuleType : CapsuleType.values()) {
            List<TechniqueEntry> capsulePool = loadedPools.get(capsuleType);
            TECHNIQUES.put(capsuleType, capsulePool);
            System.out.println("[TechniqueGacha] Loaded " + capsulePool.size() + " techniques for "
                    + capsuleType.getDisplayName() + ".");
        }
        // The set must be replaced before the maps are rebuilt from it, and both after the pools,
        // because canonicalizeTechniqueId reads the set and the maps together.
        knownTechniqueIds = Set.copyOf(loadedTechniqueIds);
        rebuildTechniqueLookupMaps(knownTechniqueIds);
        return new ConfigLoadResult(true, loadedTechniqueIds.size(), List.of());
    }

    /**
     * Plain weighted draw that ignores owner caps and pity and leaves the pity counters alone; an
     * empty pool yields a placeholder entry with id Invalid.
     */
    public static TechniqueEntry rollEntry(CapsuleType capsuleType) {
        List<TechniqueEntry> pool = TECHNIQUES.get(capsuleType);
        if (pool == null || pool.isEmpty()) return new TechniqueEntry("Invalid", 1, Rarity.COMMON, 0);
        return rollEntryFromPool(pool);
    }

    /**
     * Takes one usage snapshot, then filters, applies any pity guarantee, draws, and only then
     * advances the pity counters with the drawn rarity. When caps exclude everything, the Invalid
     * placeholder is returned and the counters are not touched.
     */
    public static TechniqueEntry rollEntryForPlayer(ServerPlayer player, CapsuleType capsuleType) {
        Map<String, Integer> usage = snapshotTechniqueUsage(player);
        List<TechniqueEntry> availablePool = getAvailablePoolForPlayer(player, capsuleType, usage);
        if (availablePool.isEmpty()) {
            return new TechniqueEntry("Invalid", 1, Rarity.COMMON, 0);
        }

        List<TechniqueEntry> rollPool = getPityRollPool(player, capsuleType, availablePool);
        TechniqueEntry entry = rollEntryFromPool(rollPool);
        updatePityCountersAfterRoll(player, capsuleType, entry.rarity());
        return entry;
    }

    /**
     * Builds the same pool as rollEntryForPlayer without drawing or changing pity, so the chances
     * match the next real roll as of this snapshot. Every configured entry is listed, excluded
     * ones at 0 percent.
     */
    public static List<RollPreviewEntry> getRollPreviewForPlayer(ServerPlayer player, CapsuleType capsuleType) {
        List<TechniqueEntry> configuredPool = TECHNIQUES.get(capsuleType);
        if (configuredPool == null || configuredPool.isEmpty()) {
            return List.of();
        }

        Map<String, Integer> usage = snapshotTechniqueUsage(player);
        List<TechniqueEntry> rollPool = getRollPoolForPlayer(player, capsuleType, usage);
        int totalWeight = rollPool.stream().mapToInt(TechniqueEntry::weight).sum();

        // Identity membership asks whether this exact configured entry object survived filtering;
        // the filters keep the original instances, so two config lines with equal values stay
        // separate entries.
        Set<TechniqueEntry> rollSet = Collections.newSetFromMap(new IdentityHashMap<>());
        rollSet.addAll(rollPool);

        List<RollPreviewEntry> preview = new ArrayList<>(configuredPool.size());
        for (TechniqueEntry entry : configuredPool) {
            // Example: roll-pool weights 5, 10 and 5 give totalWeight 20, so the weight-5 entry
            // shows 25.0 percent. An empty roll pool leaves totalWeight 0 and every entry at 0.
            double chancePercent = totalWeight > 0 && rollSet.contains(entry)
                    ? (entry.weight() * 100.0D) / totalWeight
                    : 0.0D;
            preview.add(new RollPreviewEntry(
                    entry.id(),
                    entry.rarity(),
                    chancePercent,
                    usage.getOrDefault(entry.id(), 0),
                    entry.maxOwners()
            ));
        }

        // Rarest first by ordinal, then higher chance first, then id ignoring case, so GODLY rows
        // lead and excluded rows sink to the end of their rarity.
        preview.sort((left, right) -> {
            int rarityCompare = Integer.compare(right.rarity().ordinal(), left.rarity().ordinal());
            if (rarityCompare != 0) {
                return rarityCompare;
            }
            int chanceCompare = Double.compare(right.chancePercent(), left.chancePercent());
            if (chanceCompare != 0) {
                return chanceCompare;
            }
            return left.id().compareToIgnoreCase(right.id());
        });
        return preview;
    }

    /**
     * Returns an empty list early so findActivePityGuarantee is not consulted when nothing is
     * available.
     */
    private static List<TechniqueEntry> getRollPoolForPlayer(
            ServerPlayer player,
            CapsuleType capsuleType,
            Map<String, Integer> usage
    ) {
        List<TechniqueEntry> availablePool = getAvailablePoolForPlayer(player, capsuleType, usage);
        if (availablePool.isEmpty()) {
            return List.of();
        }

        return getPityRollPool(player, capsuleType, availablePool);
    }

    /**
     * When a pity rarity is ready and present, the pool narrows to that rarity alone, so the next
     * draw is sure to hit it; weights inside that rarity still apply.
     */
    private static List<TechniqueEntry> getPityRollPool(
            ServerPlayer player,
            CapsuleType capsuleType,
            List<TechniqueEntry> availablePool
    ) {
        Optional<Rarity> guaranteedRarity = findActivePityGuarantee(player, capsuleType, availablePool);
        if (guaranteedRarity.isPresent()) {
            Rarity rarity = guaranteedRarity.get();
            return availablePool.stream()
                    .filter(entry -> entry.rarity() == rarity)
                    .toList();
        }
        return availablePool;
    }

    /**
     * Takes its own usage snapshot, so the answer can differ from a later roll if other players'
     * state changes in between.
     */
    public static Optional<Rarity> getActivePityGuarantee(ServerPlayer player, CapsuleType capsuleType) {
        Map<String, Integer> usage = snapshotTechniqueUsage(player);
        List<TechniqueEntry> availablePool = getAvailablePoolForPlayer(player, capsuleType, usage);
        return findActivePityGuarantee(player, capsuleType, availablePool);
    }

    /**
     * Checks GODLY, SPECIAL, then LEGENDARY. A ready rarity with no available entry, for example
     * all its techniques at their owner cap, is passed over and the next one is tried.
     */
    private static Optional<Rarity> findActivePityGuarantee(
            ServerPlayer player,
            CapsuleType capsuleType,
            List<TechniqueEntry> availablePool
    ) {
        for (Rarity rarity : PITY_PRIORITY) {
            if (!isPityReady(player, capsuleType, rarity)) {
                continue;
            }
            boolean hasAvailableEntry = availablePool.stream()
                    .anyMatch(entry -> entry.rarity() == rarity);
            if (hasAvailableEntry) {
                return Optional.of(rarity);
            }
        }
        return Optional.empty();
    }

    /**
     * Keeps configured order, which the cumulative walk in rollEntryFromPool follows.
     */
    private static List<TechniqueEntry> getAvailablePoolForPlayer(
            ServerPlayer player,
            CapsuleType capsuleType,
            Map<String, Integer> usage
    ) {
        List<TechniqueEntry> pool = TECHNIQUES.get(capsuleType);
        if (pool == null || pool.isEmpty()) {
            return List.of();
        }

        String currentTechnique = getCurrentTechnique(player);
        return pool.stream()
                .filter(entry -> isEntryAvailableForPlayer(entry, currentTechnique, usage))
                .toList();
    }

    /**
     * Example: maxOwners 2 with usage 2 is full and excluded, unless the player already holds that
     * technique and so is one of the two counted owners.
     */
    private static boolean isEntryAvailableForPlayer(
            TechniqueEntry entry,
            String playerCurrentTechnique,
            Map<String, Integer> usage
    ) {
        int maxOwners = entry.maxOwners();
        if (maxOwners <= 0) {
            return true;
        }

        int currentOwners = usage.getOrDefault(entry.id(), 0);
        if (currentOwners < maxOwners) {
            return true;
        }

        // Allow a player to reroll into their own current technique even from full owner-limit states.
        return entry.id().equals(playerCurrentTechnique);
    }

    /**
     * Counts owners per technique id in three passes: disk files, a correction for online players,
     * then reservations for others' pending results. Example: disk says an online player has X
     * while live data says Y, so X drops by one and Y gains one. As a side effect it refreshes the
     * currentTechniques cache for online players detected live.
     */
    private static Map<String, Integer> snapshotTechniqueUsage(ServerPlayer requester) {
        Set<String> techniqueIds = getKnownTechniqueIds();
        Map<UUID, String> storedTechniques = loadStoredTechniqueMap(requester, techniqueIds);
        Map<String, Integer> usage = new HashMap<>();

        // Start from persisted technique ownership on disk.
        for (String storedTechnique : storedTechniques.values()) {
            incrementUsage(usage, storedTechnique);
        }

        // Reconcile disk snapshot with currently online players to avoid stale counts
        // (for example, legacy UUID data files or unsaved live state).
        for (ServerPlayer onlinePlayer : requester.f_8924_.m_6846_().m_11314_()) {
            UUID onlineUuid = onlinePlayer.m_20148_();

            // Remove any stored count for this UUID first, then add one for canonical live technique.
            String stored = storedTechniques.get(onlineUuid);
            // decrementUsage ignores null, so an online player with no stored entry only gains
            // their live count.
            decrementUsage(usage, stored);

            String live = resolveLiveTechnique(onlinePlayer, techniqueIds);
            // When live detection finds nothing, the cached or persistent-data value is used
            // instead; if that is None it adds nothing.
            if (live == null) {
                live = getCachedOrPersistedTechnique(onlinePlayer);
            } else {
                currentTechniques.put(onlineUuid, live);
            }
            incrementUsage(usage, live);
        }

        // Reserve pending roll results so concurrent rolls/spins don't overfill limited techniques.
        for (Map.Entry<UUID, TechniqueEntry> pending : pendingRolls.entrySet()) {
            TechniqueEntry pendingEntry = pending.getValue();
            // The requester's own pending result is not reserved, so it never counts against their
            // own roll.
            if (pendingEntry == null || pending.getKey().equals(requester.m_20148_())) {
                continue;
            }

            // Only reserve pending results of players who are still online.
            ServerPlayer pendingPlayer = requester.f_8924_.m_6846_().m_11259_(pending.getKey());
            if (pendingPlayer == null) {
                continue;
            }

            String current = getCurrentTechnique(pendingPlayer);
            // A pending result equal to that player's current technique is already counted by the
            // online pass, so reserving it again would count one owner twice.
            if (pendingEntry.id().equals(current)) {
                continue;
            }

            incrementUsage(usage, pendingEntry.id());
        }

        return usage;
    }

    /**
     * Maps UUID to technique for every data file named by a UUID whose technique resolves;
     * unreadable files and files with no detectable technique are left out, and a listing failure
     * returns whatever was collected so far.
     */
    private static Map<UUID, String> loadStoredTechniqueMap(
            ServerPlayer requester,
            Set<String> techniqueIds
    ) {
        Map<UUID, String> stored = new HashMap<>();
        Path playerDataDir = requester.f_8924_.m_129843_(LevelResource.f_78176_);

        if (!Files.isDirectory(playerDataDir)) {
            return stored;
        }

        try (Stream<Path> files = Files.list(playerDataDir)) {
            files
                    .filter(path -> {
                        String name = path.getFileName().toString();
                        return name.endsWith(".dat") && !name.endsWith(".dat_old");
                    })
                    .forEach(path -> {
                        UUID uuid = parseUuidFromFilename(path.getFileName().toString());
                        if (uuid == null) {
                            return;
                        }
                        String technique = readStoredTechnique(path, techniqueIds);
                        if (technique != null) {
                            stored.put(uuid, technique);
                        }
                    });
        } catch (IOException ignored) {
        }

        return stored;
    }

    /**
     * Rebuilds the JSON report next to the player data directory. Offline players come from their
     * data files and stats files, and online players override them with live state. Write failures
     * are ignored.
     */
    public static void refreshPlayerTechniqueReport(MinecraftServer server) {
        if (server == null) {
            return;
        }

        Set<String> techniqueIds = getKnownTechniqueIds();
        Map<UUID, PlayerReportEntry> byPlayer = new HashMap<>();
        Path playerDataDir = server.m_129843_(LevelResource.f_78176_);

        if (Files.isDirectory(playerDataDir)) {
            try (Stream<Path> files = Files.list(playerDataDir)) {
                files
                        .filter(path -> {
                            String name = path.getFileName().toString();
                            return name.endsWith(".dat") && !name.endsWith(".dat_old");
                        })
                        .forEach(path -> {
                            UUID uuid = parseUuidFromFilename(path.getFileName().toString());
                            if (uuid == null) {
                                return;
                            }

                            CompoundTag root = readPlayerData(path);
                            if (root == null) {
                                return;
                            }

                            // A file with no detectable technique still gets a row, as None with
                            // null rarity, so it sorts last.
                            String technique = resolveTechniqueFromNbt(root, techniqueIds);
                            if (technique == null) {
                                technique = NONE_TECHNIQUE;
                            }

                            // Playtime comes from uuid.json in the second level directory;
                            // last-online comes from the lastPlayed tag or the file's modified
                            // time.
                            byPlayer.put(uuid, new PlayerReportEntry(
                                    uuid,
                                    resolvePlayerName(server, uuid),
                                    technique,
                                    resolveTechniqueRarity(technique),
                                    readPlaytimeTicks(server.m_129843_(LevelResource.f_78175_).resolve(uuid + ".json")),
                                    readLastOnlineEpochMillis(root, path)
                            ));
                        });
            } catch (IOException ignored) {
            }
        }

        // Override from live world state so currently online players are always accurate.
        for (ServerPlayer onlinePlayer : server.m_6846_().m_11314_()) {
            UUID uuid = onlinePlayer.m_20148_();
            String technique = resolveLiveTechnique(onlinePlayer, techniqueIds);
            if (technique == null) {
                technique = getCachedOrPersistedTechnique(onlinePlayer);
            } else {
                currentTechniques.put(uuid, technique);
            }

            // An online row replaces the file row for the same UUID, uses the current clock as
            // last-online and reads playtime from live stats.
            byPlayer.put(uuid, new PlayerReportEntry(
                    uuid,
                    onlinePlayer.m_36316_().getName(),
                    technique,
                    resolveTechniqueRarity(technique),
                    readLivePlaytimeTicks(onlinePlayer),
                    System.currentTimeMillis()
            ));
        }

        List<PlayerReportEntry> entries = new ArrayList<>(byPlayer.values());
        // Rarity weight is reversed so GODLY comes first and null-rarity rows last; ties break on
        // lower-cased technique, then name, then UUID, giving the same order on every run.
        entries.sort(
                Comparator
                        .comparingInt((PlayerReportEntry entry) -> raritySortWeight(entry.rarity()))
                        .reversed()
                        .thenComparing(entry -> entry.techniqueId().toLowerCase(Locale.ROOT))
                        .thenComparing(entry -> entry.playerName().toLowerCase(Locale.ROOT))
                        .thenComparing(entry -> entry.uuid().toString())
        );

        // The report sits beside the player data directory, not inside it, so the player-file
        // listings here never pick it up.
        Path reportPath = playerDataDir.resolveSibling(REPORT_FILE_NAME);
        writePlayerReportJson(reportPath, entries);
    }

    /**
     * Returns null on any read or parse failure; callers skip the file or turn it into an error
     * result.
     */
    private static CompoundTag readPlayerData(Path playerDataFile) {
        try (InputStream input = Files.newInputStream(playerDataFile)) {
            return NbtIo.m_128939_(input);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Prefers the online player's profile name, then a GameProfile lookup through the server, and
     * falls back to the UUID string when neither gives a non-blank name or the lookup throws.
     */
    private static String resolvePlayerName(MinecraftServer server, UUID uuid) {
        ServerPlayer onlinePlayer = server.m_6846_().m_11259_(uuid);
        if (onlinePlayer != null) {
            return onlinePlayer.m_36316_().getName();
        }

        try {
            Optional<GameProfile> profile = server.m_129927_().m_11002_(uuid);
            if (profile.isPresent()) {
                String name = profile.get().getName();
                if (name != null && !name.isBlank()) {
                    return name;
                }
            }
        } catch (Exception ignored) {
        }

        return uuid.toString();
    }

    /** Reads the player's stats file; a missing or unreadable file gives 0. */
    private static long readPlaytimeTicks(Path statsFile) {
        try (Reader reader = Files.newBufferedReader(statsFile)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            if (!(root.get(STATS_TAG) instanceof JsonObject stats)) {
                return 0L;
            }

            if (!(stats.get(CUSTOM_STATS_TAG) instanceof JsonObject custom)) {
                return 0L;
            }

            // play_time is tried before play_one_minute, and negative values clamp to 0; a root
            // that is not an object throws and is caught as 0.
            if (custom.has(PLAY_TIME_STAT_KEY)) {
                return Math.max(0L, custom.get(PLAY_TIME_STAT_KEY).getAsLong());
            }
            if (custom.has(PLAY_ONE_MINUTE_STAT_KEY)) {
                return Math.max(0L, custom.get(PLAY_ONE_MINUTE_STAT_KEY).getAsLong());
            }
            return 0L;
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Reads the statistic from the live player's stats instead of the file; any failure gives 0.
     */
    private static long readLivePlaytimeTicks(ServerPlayer player) {
        try {
            return Math.max(
                    0,
                    player.m_8951_().m_13015_(Stats.f_12988_.m_12902_(Stats.f_144255_))
            );
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * A positive lastPlayed value wins; otherwise the file's modified time is used, or 0 on
     * failure, which formatInstant prints as unknown.
     */
    private static long readLastOnlineEpochMillis(CompoundTag root, Path file) {
        if (root != null && root.m_128441_("lastPlayed")) {
            long value = root.m_128454_("lastPlayed");
            if (value > 0L) {
                return value;
            }
        }

        try {
            return Files.getLastModifiedTime(file).toMillis();
        } catch (IOException ignored) {
            return 0L;
        }
    }

    /**
     * An id present in several capsule pools with different rarities resolves to the rarest by
     * ordinal; None, blank or an id in no pool gives null.
     */
    private static Rarity resolveTechniqueRarity(String techniqueId) {
        if (techniqueId == null || techniqueId.isBlank() || NONE_TECHNIQUE.equalsIgnoreCase(techniqueId)) {
            return null;
        }

        Rarity rarest = null;
        for (List<TechniqueEntry> entries : TECHNIQUES.values()) {
            for (TechniqueEntry entry : entries) {
                if (!entry.id().equals(techniqueId)) {
                    continue;
                }
                if (rarest == null || entry.rarity().ordinal() > rarest.ordinal()) {
                    rarest = entry.rarity();
                }
            }
        }
        return rarest;
    }

    /**
     * null maps to 0 so rows without a rated technique sort below COMMON once the comparator is
     * reversed.
     */
    private static int raritySortWeight(Rarity rarity) {
        if (rarity == null) {
            return 0;
        }

        return switch (rarity) {
            case GODLY -> 5;
            case SPECIAL -> 4;
            case LEGENDARY -> 3;
            case RARE -> 2;
            case COMMON -> 1;
        };
    }

    /**
     * Builds the JSON by hand: string fields pass through escapeJson, and the comma after each
     * object is left off the last one so the array stays valid.
     */
    private static void writePlayerReportJson(Path reportPath, List<PlayerReportEntry> entries) {
        StringBuilder json = new StringBuilder(256 + entries.size() * 240);
        json.append("{\n");
        json.append("  \"generatedAt\": \"").append(INSTANT_FORMATTER.format(Instant.now())).append("\",\n");
        json.append("  \"sort\": \"rarity_rarest_to_common\",\n");
        json.append("  \"players\": [\n");

        for (int i = 0; i < entries.size(); i++) {
            PlayerReportEntry entry = entries.get(i);
            json.append("    {\n");
            json.append("      \"player\": \"").append(escapeJson(entry.playerName())).append("\",\n");
            json.append("      \"uuid\": \"").append(entry.uuid()).append("\",\n");
            json.append("      \"technique\": \"").append(escapeJson(entry.techniqueId())).append("\",\n");
            json.append("      \"rarity\": \"").append(entry.rarity() == null ? "NONE" : entry.rarity().name()).append("\",\n");
            json.append("      \"playtimeTicks\": ").append(entry.playtimeTicks()).append(",\n");
            // Example: 144000 ticks divided by 72000 prints 2.00; Locale.ROOT keeps the decimal
            // separator a dot whatever the server locale.
            json.append("      \"playtimeHours\": ").append(String.format(Locale.ROOT, "%.2f", entry.playtimeTicks() / 72_000.0D)).append(",\n");
            json.append("      \"lastOnline\": \"").append(formatInstant(entry.lastOnlineEpochMs())).append("\",\n");
            json.append("      \"lastOnlineEpochMs\": ").append(entry.lastOnlineEpochMs()).append("\n");
            json.append(i + 1 < entries.size() ? "    },\n" : "    }\n");
        }

        json.append("  ]\n");
        json.append("}\n");

        // Creates the parent directory first; any write failure is ignored.
        try {
            Files.createDirectories(reportPath.getParent());
            Files.writeString(reportPath, json.toString());
        } catch (IOException ignored) {
        }
    }

    /**
     * Non-positive times print unknown, matching the 0 that readLastOnlineEpochMillis returns on
     * failure.
     */
    private static String formatInstant(long epochMillis) {
        if (epochMillis <= 0L) {
            return "unknown";
        }
        return INSTANT_FORMATTER.format(Instant.ofEpochMilli(epochMillis));
    }

    /**
     * Escapes backslash, double quote, newline, carriage return and tab; null becomes an empty
     * string.
     */
    private static String escapeJson(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder escaped = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                escaped.append("\\\\");
            } else if (c == '"') {
                escaped.append("\\\"");
            } else if (c == '\n') {
                escaped.append("\\n");
            } else if (c == '\r') {
                escaped.append("\\r");
            } else if (c == '\t') {
                escaped.append("\\t");
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Example: a UUID followed by .dat yields that UUID; a name whose first part is not a UUID
     * returns null and the file is skipped.
     */
    private static UUID parseUuidFromFilename(String fileName) {
        if (fileName == null || !fileName.endsWith(".dat")) {
            return null;
        }

        String raw = fileName.substring(0, fileName.length() - 4);
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Combines readPlayerData with resolveTechniqueFromNbt; a None marker in the file comes back
     * as None, which incrementUsage later ignores.
     */
    private static String readStoredTechnique(Path playerDataFile, Set<String> techniqueIds) {
        try (InputStream input = Files.newInputStream(playerDataFile)) {
            CompoundTag root = NbtIo.m_128939_(input);
            if (root == null) {
                return null;
            }
            return resolveTechniqueFromNbt(root, techniqueIds);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * None, null and blank never count, so players without a technique never take an owner slot.
     */
    private static void incrementUsage(Map<String, Integer> usage, String technique) {
        if (technique == null || technique.isBlank() || NONE_TECHNIQUE.equals(technique)) {
            return;
        }
        usage.merge(technique, 1, Integer::sum);
    }

    /**
     * Removes the key at 1 so the map never holds zero or negative counts; decrementing an absent
     * technique does nothing.
     */
    private static void decrementUsage(Map<String, Integer> usage, String technique) {
        if (technique == null || technique.isBlank() || NONE_TECHNIQUE.equals(technique)) {
            return;
        }

        Integer current = usage.get(technique);
        if (current == null) {
            return;
        }
        if (current <= 1) {
            usage.remove(technique);
            return;
        }
        usage.put(technique, current - 1);
    }

    /**
     * Returns the loaded set after a successful config load; before that it builds a set from the
     * pools, which start as empty lists, while the lookup maps stay empty.
     */
    private static Set<String> getKnownTechniqueIds() {
        if (!knownTechniqueIds.isEmpty()) {
            return knownTechniqueIds;
        }

        Set<String> fallback = new HashSet<>();
        for (List<TechniqueEntry> entries : TECHNIQUES.values()) {
            for (TechniqueEntry entry : entries) {
                fallback.add(entry.id());
            }
        }
        return fallback;
    }

    /**
     * Builds a fresh tag from the player and resolves it the same way as a data file, so live and
     * stored state share one detection path; an empty id set or any exception gives null.
     */
    private static String resolveLiveTechnique(ServerPlayer player, Set<String> techniqueIds) {
        if (player == null || techniqueIds.isEmpty()) {
            return null;
        }

        try {
            CompoundTag playerNbt = player.m_20240_(new CompoundTag());
            return resolveTechniqueFromNbt(playerNbt, techniqueIds);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Tries sources from most to least explicit: the ForgeData and combatLog containers, then
     * capability fields, then a scored scan of every string. An explicit None in a container
     * returns None at once and skips the later steps.
     */
    private static String resolveTechniqueFromNbt(CompoundTag root, Set<String> techniqueIds) {
        if (root == null || techniqueIds == null || techniqueIds.isEmpty()) {
            return null;
        }

        // First-party check for TechniqueGacha's explicit persisted technique field.
        String explicit = readTechniqueFromForgeData(root, techniqueIds);
        if (explicit != null) {
            return explicit;
        }

        // Read cursedfate technique strings directly from Forge capabilities.
        String cursedFateDirect = readTechniqueFromCursedFateCaps(root, techniqueIds);
        if (cursedFateDirect != null) {
            return cursedFateDirect;
        }

        TechniqueScanResult scanResult = new TechniqueScanResult();
        collectTechniqueCandidates(root, "", techniqueIds, scanResult);

        // If exactly one unique technique candidate exists, prefer it directly.
        if (scanResult.preferredMatches.size() == 1) {
            return scanResult.preferredMatches.iterator().next();
        }
        if (scanResult.allMatches.size() == 1) {
            return scanResult.allMatches.iterator().next();
        }

        // Otherwise require a clearly highest-scored candidate.
        return scanResult.getBestMatch();
    }

    /**
     * Reads the ForgeData compound first and falls back to the combatLog compound, the same pair
     * writeTechniqueToPlayerData keeps in step.
     */
    private static String readTechniqueFromForgeData(CompoundTag root, Set<String> techniqueIds) {
        String fromForgeData = readTechniqueFromTagContainer(root, FORGE_DATA_TAG, techniqueIds);
        if (fromForgeData != null) {
            return fromForgeData;
        }
        return readTechniqueFromTagContainer(root, "combatLog", techniqueIds);
    }

    /**
     * Needs the key to hold a compound of the expected type; inside it TECHNIQUE_TAG is tried
     * before the last-canonical tag.
     */
    private static String readTechniqueFromTagContainer(
            CompoundTag root,
            String containerKey,
            Set<String> techniqueIds
    ) {
        if (!root.m_128425_(containerKey, 10)) {
            return null;
        }

        CompoundTag container = root.m_128469_(containerKey);
        String explicit = canonicalizeTechniqueOrNone(container, TECHNIQUE_TAG, techniqueIds);
        if (explicit != null) {
            return explicit;
        }
        return canonicalizeTechniqueOrNone(container, BINDINGVOWS_LAST_CANONICAL_TECHNIQUE_TAG, techniqueIds);
    }

    /**
     * Looks at every compound under ForgeCaps, taking the legacy technique field or else the
     * innate field from each. A value comes back only when all capabilities agree on one id, None
     * counting as one, so any disagreement defers to the scan.
     */
    private static String readTechniqueFromCursedFateCaps(CompoundTag root, Set<String> techniqueIds) {
        if (!root.m_128425_(FORGE_CAPS_TAG, 10)) {
            return null;
        }

        CompoundTag forgeCaps = root.m_128469_(FORGE_CAPS_TAG);
        Set<String> candidates = new HashSet<>();
        for (String capKey : forgeCaps.m_128431_()) {
            Tag capTag = forgeCaps.m_128423_(capKey);
            if (!(capTag instanceof CompoundTag capData)) {
                continue;
            }

            String fromCursedFateTechnique = canonicalizeTechniqueOrNone(
                    capData,
                    CURSEDFATE_LEGACY_TECHNIQUE_TAG,
                    techniqueIds
            );
            if (fromCursedFateTechnique != null) {
                candidates.add(fromCursedFateTechnique);
                continue;
            }

            String fromInnate = canonicalizeTechniqueOrNone(
                    capData,
                    CURSEDFATE_INNATE_TAG,
                    techniqueIds
            );
            if (fromInnate != null) {
                candidates.add(fromInnate);
            }
        }

        if (candidates.size() == 1) {
            return candidates.iterator().next();
        }
        return null;
    }

    /**
     * Returns null when the key is missing, not a string, blank or unmatched; None in any case
     * returns None, which is non-null and so ends the caller's search.
     */
    private static String canonicalizeTechniqueOrNone(CompoundTag container, String key, Set<String> techniqueIds) {
        if (container == null || !container.m_128425_(key, 8)) {
            return null;
        }

        String raw = container.m_128461_(key);
        if (raw == null || raw.isBlank()) {
            return null;
        }
        if (NONE_TECHNIQUE.equalsIgnoreCase(raw.trim())) {
            return NONE_TECHNIQUE;
        }
        return canonicalizeTechniqueId(raw, techniqueIds);
    }

    /**
     * Walks compounds and lists depth-first, building dotted paths such as ForgeCaps.x.Innate;
     * leaves that are neither strings, compounds nor lists fall through both branches and are
     * ignored.
     */
    private static void collectTechniqueCandidates(
            Tag tag,
            String path,
            Set<String> techniqueIds,
            TechniqueScanResult scanResult
    ) {
        if (tag instanceof CompoundTag compound) {
            for (String key : compound.m_128431_()) {
                Tag child = compound.m_128423_(key);
                if (child == null) {
                    continue;
                }

                String childPath = path.isEmpty() ? key : path + "." + key;
                if (child instanceof StringTag stringTag) {
                    String normalized = canonicalizeTechniqueId(stringTag.m_7916_(), techniqueIds);
                    if (normalized != null) {
                        scanResult.recordMatch(
                                normalized,
                                scorePathForTechniqueCandidate(childPath),
                                isPreferredTechniquePath(childPath)
                        );
                    }
                } else {
                    collectTechniqueCandidates(child, childPath, techniqueIds, scanResult);
                }
            }
            return;
        }

        if (tag instanceof ListTag listTag) {
            for (int i = 0; i < listTag.size(); i++) {
                Tag child = listTag.get(i);
                String childPath = path + "[" + i + "]";
                if (child instanceof StringTag stringTag) {
                    String normalized = canonicalizeTechniqueId(stringTag.m_7916_(), techniqueIds);
                    if (normalized != null) {
                        // A string inside a list is scored by the list's own path, not the indexed
                        // one, so strings in a list named technique score like a direct technique
                        // field.
                        scanResult.recordMatch(
                                normalized,
                                scorePathForTechniqueCandidate(path),
                                isPreferredTechniquePath(path)
                        );
                    }
                } else {
                    collectTechniqueCandidates(child, childPath, techniqueIds, scanResult);
                }
            }
        }
    }

    private static boolean looksLikeTechniquePath(String path) {
        if (path == null || path.isBlank()) {
            return false;
        }
        String lower = path.toLowerCase(Locale.ROOT);
        return lower.contains("technique") || lower.contains("innate");
    }

    /**
     * Example: ForgeData.techniquegacha.current_technique scores 1 + 120 for the tag ending + 8
     * for current + 3 for containing technique = 132, while ForgeCaps.x.Innate scores 1 + 35 + 3 =
     * 39. Paths containing .newtechnique or customtechniquename lose points.
     */
    private static int scorePathForTechniqueCandidate(String path) {
        if (path == null || path.isBlank()) {
            return 1;
        }

        String lower = path.toLowerCase(Locale.ROOT);
        int score = 1;

        if (lower.endsWith("." + TECHNIQUE_TAG.toLowerCase(Locale.ROOT))) {
            score += 120;
        }
        if (lower.endsWith(BINDINGVOWS_LAST_CANONICAL_TECHNIQUE_TAG)) {
            score += 100;
        }
        if (lower.endsWith(".cursedfatetechnique")) {
            score += 90;
        }
        if (lower.endsWith(".technique")) {
            score += 40;
        }
        if (lower.endsWith(".innate")) {
            score += 35;
        }
        if (lower.contains(".newtechnique")) {
            score -= 40;
        }
        if (lower.contains("customtechniquename")) {
            score -= 30;
        }
        if (lower.contains("current")) {
            score += 8;
        }
        if (lower.contains("selected")) {
            score += 4;
        }
        if (looksLikeTechniquePath(lower)) {
            score += 3;
        }

        return score;
    }

    /**
     * Uses the same endings that earn the large bonuses in scorePathForTechniqueCandidate; a hit
     * on any marks the candidate preferred, which resolveTechniqueFromNbt checks before scores.
     */
    private static boolean isPreferredTechniquePath(String path) {
        if (path == null || path.isBlank()) {
            return false;
        }
        String lower = path.toLowerCase(Locale.ROOT);
        return lower.endsWith("." + TECHNIQUE_TAG.toLowerCase(Locale.ROOT))
                || lower.endsWith(BINDINGVOWS_LAST_CANONICAL_TECHNIQUE_TAG)
                || lower.endsWith(".cursedfatetechnique")
                || lower.endsWith(".technique")
                || lower.endsWith(".innate");
    }

    /**
     * Uses the current known-id set, whether loaded or fallback.
     */
    private static String normalizeTechniqueId(String raw) {
        return canonicalizeTechniqueId(raw, getKnownTechniqueIds());
    }

    /**
     * Tries exact match, lowercase, the part after the last colon (lowercase then compact), the
     * compact whole string, and finally a case-insensitive scan, returning the configured
     * spelling. With no known ids any non-blank string is accepted as is. Example: known
     * mod:Fire_Arrow and input FIREARROW miss exact and lowercase and have no colon, but compact
     * key firearrow matches, so mod:Fire_Arrow is returned.
     */
    private static String canonicalizeTechniqueId(String raw, Set<String> techniqueIds) {
        if (raw == null) {
            return null;
        }

        String trimmed = raw.trim();
        if (trimmed.isEmpty() || NONE_TECHNIQUE.equalsIgnoreCase(trimmed)) {
            return null;
        }

        if (techniqueIds == null || techniqueIds.isEmpty()) {
            return trimmed;
        }

        if (techniqueIds.contains(trimmed)) {
            return trimmed;
        }

        String lower = trimmed.toLowerCase(Locale.ROOT);
        String byLower = knownTechniqueByLower.get(lower);
        if (byLower != null) {
            return byLower;
        }

        int namespaceIndex = trimmed.lastIndexOf(':');
        if (namespaceIndex >= 0 && namespaceIndex + 1 < trimmed.length()) {
            String plain = trimmed.substring(namespaceIndex + 1);
            byLower = knownTechniqueByLower.get(plain.toLowerCase(Locale.ROOT));
            if (byLower != null) {
                return byLower;
            }

            String byCompactPlain = knownTechniqueByCompact.get(toCompactKey(plain));
            if (byCompactPlain != null) {
                return byCompactPlain;
            }
        }

        String byCompact = knownTechniqueByCompact.get(toCompactKey(trimmed));
        if (byCompact != null) {
            return byCompact;
        }

        for (String configured : techniqueIds) {
            if (configured.equalsIgnoreCase(trimmed)) {
                return configured;
            }
        }
        return null;
    }

    /**
     * Indexes each id by lowercase and by letters-and-digits form, for the whole id and for its
     * part after the last colon. putIfAbsent keeps the first id seen for a shared key, and the
     * set's iteration order decides which that is.
     */
    private static void rebuildTechniqueLookupMaps(Set<String> techniqueIds) {
        Map<String, String> lower = new HashMap<>();
        Map<String, String> compact = new HashMap<>();
        for (String id : techniqueIds) {
            if (id == null || id.isBlank()) {
                continue;
            }
            lower.putIfAbsent(id.toLowerCase(Locale.ROOT), id);
            compact.putIfAbsent(toCompactKey(id), id);

            int namespaceIndex = id.lastIndexOf(':');
            if (namespaceIndex >= 0 && namespaceIndex + 1 < id.length()) {
                String plain = id.substring(namespaceIndex + 1);
                lower.putIfAbsent(plain.toLowerCase(Locale.ROOT), id);
                compact.putIfAbsent(toCompactKey(plain), id);
            }
        }
        knownTechniqueByLower = Map.copyOf(lower);
        knownTechniqueByCompact = Map.copyOf(compact);
    }

    /**
     * Example: Fire_Arrow and fire-arrow both become firearrow; null or blank becomes the empty
     * string.
     */
    private static String toCompactKey(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                builder.append(Character.toLowerCase(c));
            }
        }
        return builder.toString();
    }

    /**
     * Gathers scan hits: distinct ids, the ids seen on preferred paths, and each id's highest
     * score across all its paths.
     */
    private static class TechniqueScanResult {
        private final Set<String> preferredMatches = new HashSet<>();
        private final Set<String> allMatches = new HashSet<>();
        private final Map<String, Integer> scores = new HashMap<>();

        private void recordMatch(String technique, int score, boolean preferredPath) {
            allMatches.add(technique);
            if (preferredPath) {
                preferredMatches.add(technique);
            }
            scores.merge(technique, score, Math::max);
        }

        /**
         * Returns the single top-scoring id, or null on a tie at the top. Example: scores 132 and
         * 39 pick the first; 39 and 39 give null. A lower score seen after the top does not clear
         * a tie.
         */
        private String getBestMatch() {
            if (scores.isEmpty()) {
                return null;
            }

            String best = null;
            int bestScore = Integer.MIN_VALUE;
            boolean tie = false;

            for (Map.Entry<String, Integer> entry : scores.entrySet()) {
                int score = entry.getValue();
                if (score > bestScore) {
                    best = entry.getKey();
                    bestScore = score;
                    tie = false;
                } else if (score == bestScore) {
                    tie = true;
                }
            }

            return tie ? null : best;
        }
    }

    /**
     * Cumulative weight walk: weights 3 and 1 make totalWeight 4, nextInt gives 0 to 3, and 0 to 2
     * land on the first entry, 3 on the second. Negative weights count as 0, and a pool summing to
     * 0 returns its first entry.
     */
    private static TechniqueEntry rollEntryFromPool(List<TechniqueEntry> pool) {
        if (pool == null || pool.isEmpty()) {
            return new TechniqueEntry("Invalid", 1, Rarity.COMMON, 0);
        }

        int totalWeight = 0;
        for (TechniqueEntry entry : pool) {
            totalWeight += Math.max(0, entry.weight());
        }

        if (totalWeight <= 0) {
            return pool.get(0);
        }

        int randomValue = RANDOM.nextInt(totalWeight);
        int current = 0;
        for (TechniqueEntry entry : pool) {
            current += Math.max(0, entry.weight());
            if (randomValue < current) {
                return entry;
            }
        }
        return pool.get(0);
    }

    /**
     * For each pity rarity: reset to 0 if disabled or just rolled, otherwise add one, capped at
     * the threshold. Example: threshold 50 and count 49 becomes 50, making the next roll
     * guaranteed. Rolling GODLY resets only GODLY's counter; SPECIAL and LEGENDARY keep climbing.
     */
    private static void updatePityCountersAfterRoll(ServerPlayer player, CapsuleType capsuleType, Rarity rolledRarity) {
        for (Rarity pityRarity : PITY_PRIORITY) {
            if (!isPityEnabled(capsuleType, pityRarity) || rolledRarity == pityRarity) {
                setPity(player, capsuleType, pityRarity, 0);
            } else {
                int threshold = getPityThreshold(capsuleType, pityRarity);
                int updated = Math.min(threshold, getPity(player, capsuleType, pityRarity) + 1);
                setPity(player, capsuleType, pityRarity, updated);
            }
        }
    }

    /**
     * Stored per player in persistent data under the rarity prefix plus the capsule's config key;
     * negatives clamp to 0.
     */
    private static void setPity(ServerPlayer player, CapsuleType capsuleType, Rarity rarity, int value) {
        player.getPersistentData().m_128405_(getPityTag(capsuleType, rarity), Math.max(0, value));
    }

    /**
     * COMMON and RARE have no tag and throw, so callers must pass one of the three pity rarities.
     */
    private static String getPityTag(CapsuleType capsuleType, Rarity rarity) {
        String prefix = switch (rarity) {
            case LEGENDARY -> LEGENDARY_PITY_TAG_PREFIX;
            case SPECIAL -> SPECIAL_PITY_TAG_PREFIX;
            case GODLY -> GODLY_PITY_TAG_PREFIX;
            default -> throw new IllegalArgumentException(rarity + " does not support pity");
        };
        return prefix + capsuleType.getConfigKey();
    }

    /**
     * Guard for getPity so an unsupported rarity fails before any data is read.
     */
    private static void requirePityRarity(Rarity rarity) {
        if (rarity != Rarity.LEGENDARY && rarity != Rarity.SPECIAL && rarity != Rarity.GODLY) {
            throw new IllegalArgumentException(rarity + " does not support pity");
        }
    }

    /**
     * First exact id match in that capsule's pool only, or null.
     */
    public static TechniqueEntry getEntryById(String id, CapsuleType capsuleType) {
        List<TechniqueEntry> pool = TECHNIQUES.get(capsuleType);
        if (pool == null) return null;
        return pool.stream().filter(e -> e.id().equals(id)).findFirst().orElse(null);
    }

    /**
     * Falls back to COMMON when the id is not in that pool, None included.
     */
    public static Rarity getRarityById(String id, CapsuleType capsuleType) {
        TechniqueEntry entry = getEntryById(id, capsuleType);
        return entry != null ? entry.rarity() : Rarity.COMMON;
    }

    /**
     * Searches pools in capsule-type order and returns the first match's rarity, unlike
     * resolveTechniqueRarity, which picks the rarest; unknown ids give COMMON.
     */
    public static Rarity getRarityById(String id) {
        for (List<TechniqueEntry> pool : TECHNIQUES.values()) {
            for (TechniqueEntry entry : pool) {
                if (entry.id().equals(id)) return entry.rarity();
            }
        }
        return Rarity.COMMON;
    }

    /**
     * swapOnlinePlayerTechniques checks this set to refuse a trade during a roll.
     */
    public static boolean isRolling(ServerPlayer player) {
        return rollingPlayers.contains(player.m_20148_());
    }

    public static void setRolling(ServerPlayer player, boolean value) {
        if (value) {
            rollingPlayers.add(player.m_20148_());
        } else {
            rollingPlayers.remove(player.m_20148_());
        }
    }

    /**
     * While stored, the result counts toward owner limits for other players' rolls in
     * snapshotTechniqueUsage, as long as this player is online.
     */
    public static void setPendingRoll(ServerPlayer player, TechniqueEntry entry) {
        pendingRolls.put(player.m_20148_(), entry);
    }

    /**
     * Removes as it reads, so a pending result can be collected once; a second call returns null.
     */
    public static TechniqueEntry getPendingRoll(ServerPlayer player) {
        return pendingRolls.remove(player.m_20148_());
    }

    public static void setPendingTraitRoll(ServerPlayer player, TraitRollResult result) {
        pendingTraitRolls.put(player.m_20148_(), result);
    }

    public static TraitRollResult getPendingTraitRoll(ServerPlayer player) {
        return pendingTraitRolls.remove(player.m_20148_());
    }

    /**
     * Clears the rolling flag and both pending results together, which also drops the owner-slot
     * reservation the pending technique held.
     */
    public static void clearRollState(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        rollingPlayers.remove(playerId);
        pendingRolls.remove(playerId);
        pendingTraitRolls.remove(playerId);
    }

    public static int getLegendaryPity(ServerPlayer player, CapsuleType capsuleType) {
        return getPity(player, capsuleType, Rarity.LEGENDARY);
    }

    public static int getLegendaryPityThreshold(CapsuleType capsuleType) {
        return TechniqueGachaConfig.getLegendaryPitySpinsRequired(capsuleType);
    }

    public static boolean isLegendaryPityEnabled(CapsuleType capsuleType) {
        return TechniqueGachaConfig.isLegendaryPityEnabled(capsuleType);
    }

    public static boolean isLegendaryPityReady(ServerPlayer player, CapsuleType capsuleType) {
        return isPityReady(player, capsuleType, Rarity.LEGENDARY);
    }

    /**
     * Validates the rarity first; a stored negative reads as 0.
     */
    public static int getPity(ServerPlayer player, CapsuleType capsuleType, Rarity rarity) {
        requirePityRarity(rarity);
        return Math.max(0, player.getPersistentData().m_128451_(getPityTag(capsuleType, rarity)));
    }

    public static int getPityThreshold(CapsuleType capsuleType, Rarity rarity) {
        return switch (rarity) {
            case LEGENDARY -> TechniqueGachaConfig.getLegendaryPitySpinsRequired(capsuleType);
            case SPECIAL -> TechniqueGachaConfig.getSpecialPitySpinsRequired(capsuleType);
            case GODLY -> TechniqueGachaConfig.getGodlyPitySpinsRequired(capsuleType);
            default -> throw new IllegalArgumentException(rarity + " does not support pity");
        };
    }

    public static boolean isPityEnabled(CapsuleType capsuleType, Rarity rarity) {
        return switch (rarity) {
            case LEGENDARY -> TechniqueGachaConfig.isLegendaryPityEnabled(capsuleType);
            case SPECIAL -> TechniqueGachaConfig.isSpecialPityEnabled(capsuleType);
            case GODLY -> TechniqueGachaConfig.isGodlyPityEnabled(capsuleType);
            default -> false;
        };
    }

    /**
     * Ready means enabled and count at or above threshold; with a threshold of 0 an enabled pity
     * is ready on every roll.
     */
    public static boolean isPityReady(ServerPlayer player, CapsuleType capsuleType, Rarity rarity) {
        return isPityEnabled(capsuleType, rarity)
                && getPity(player, capsuleType, rarity) >= getPityThreshold(capsuleType, rarity);
    }

    /**
     * Lists LEGENDARY, SPECIAL, GODLY in that order, the reverse of the priority used to pick a
     * guarantee.
     */
    public static List<PityStatus> getPityStatuses(ServerPlayer player, CapsuleType capsuleType) {
        return List.of(Rarity.LEGENDARY, Rarity.SPECIAL, Rarity.GODLY).stream()
                .map(rarity -> new PityStatus(
                        rarity,
                        getPity(player, capsuleType, rarity),
                        getPityThreshold(capsuleType, rarity),
                        isPityEnabled(capsuleType, rarity),
                        isPityReady(player, capsuleType, rarity)
                ))
                .toList();
    }

    /**
     * Live detection wins and refreshes the cache; only when it finds nothing does the cached or
     * persistent value apply.
     */
    public static String getCurrentTechnique(ServerPlayer player) {
        String detected = resolveLiveTechnique(player, getKnownTechniqueIds());
        if (detected != null) {
            currentTechniques.put(player.m_20148_(), detected);
            return detected;
        }

        return getCachedOrPersistedTechnique(player);
    }

    /**
     * A stored id that matches no known id is returned and cached unchanged rather than turned
     * into None.
     */
    private static String getCachedOrPersistedTechnique(ServerPlayer player) {
        String cached = currentTechniques.get(player.m_20148_());
        if (cached != null) {
            return cached;
        }

        String persisted = player.getPersistentData().m_128461_(TECHNIQUE_TAG);
        if (persisted == null || persisted.isBlank() || NONE_TECHNIQUE.equals(persisted)) {
            return NONE_TECHNIQUE;
        }

        String canonical = canonicalizeTechniqueId(persisted, getKnownTechniqueIds());
        String resolved = canonical != null ? canonical : persisted;
        currentTechniques.put(player.m_20148_(), resolved);
        return resolved;
    }

    /**
     * Unknown ids become None once known ids exist; the same value goes to the cache and to
     * persistent data so both readers agree.
     */
    public static void setCurrentTechnique(ServerPlayer player, String techniqueId) {
        String resolved = canonicalizeTechniqueId(techniqueId, getKnownTechniqueIds());
        if (resolved == null) {
            resolved = NONE_TECHNIQUE;
        }
        currentTechniques.put(player.m_20148_(), resolved);
        player.getPersistentData().m_128359_(TECHNIQUE_TAG, resolved);
    }

    /**
     * None in any case maps to None; otherwise canonicalization decides, and an unmatched name
     * gives an empty result.
     */
    public static Optional<String> resolveTechniqueIdForCommand(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }

        if (NONE_TECHNIQUE.equalsIgnoreCase(raw.trim())) {
            return Optional.of(NONE_TECHNIQUE);
        }

        return Optional.ofNullable(normalizeTechniqueId(raw));
    }

    public static List<String> getKnownTechniqueIdsSorted() {
        List<String> ids = new ArrayList<>(getKnownTechniqueIds());
        ids.sort(String.CASE_INSENSITIVE_ORDER);
        return ids;
    }

    /**
     * Online players are changed in place; offline players have their data file read, edited and
     * rewritten. Both successful paths update the cache and regenerate the report, while
     * validation failures return before anything is written.
     */
    public static TechniqueUpdateResult setTechniqueForPlayer(
            MinecraftServer server,
            UUID uuid,
            String techniqueId,
            boolean resetInnateMastery
    ) {
        if (server == null) {
            return failed(uuid, techniqueId, "Server is not available.");
        }
        if (uuid == null) {
            return failed(null, techniqueId, "Player UUID is not available.");
        }

        String resolved = resolveTechniqueIdForCommand(techniqueId).orElse(null);
        if (resolved == null) {
            return failed(uuid, techniqueId, "Unknown technique: " + techniqueId);
        }

        ServerPlayer onlinePlayer = server.m_6846_().m_11259_(uuid);
        if (onlinePlayer != null) {
            // Read before applying so the result can report the old technique.
            String previousTechnique = getCurrentTechnique(onlinePlayer);

            applyTechniqueToOnlinePlayer(onlinePlayer, resolved, resetInnateMastery);
            refreshPlayerTechniqueReport(server);
            return new TechniqueUpdateResult(true, true, uuid, previousTechnique, resolved, null);
        }

        // The offline path needs an existing file named after the UUID; no file is created.
        Path playerDataFile = server.m_129843_(LevelResource.f_78176_).resolve(uuid + ".dat");
        if (!Files.isRegularFile(playerDataFile)) {
            return failed(uuid, resolved, "No player data file found for " + uuid + ".");
        }

        CompoundTag root = readPlayerData(playerDataFile);
        if (root == null) {
            return failed(uuid, resolved, "Could not read player data for " + uuid + ".");
        }

        // The previous value is read before writeTechniqueToPlayerData changes the same tag.
        String previousTechnique = resolveTechniqueFromNbt(root, getKnownTechniqueIds());
        if (previousTechnique == null) {
            previousTechnique = NONE_TECHNIQUE;
        }

        writeTechniqueToPlayerData(root, resolved, resetInnateMastery);
        // Overwrites the file in place; on failure an error result is returned and the cache is
        // left as it was.
        try (OutputStream output = Files.newOutputStream(playerDataFile)) {
            NbtIo.m_128947_(root, output);
        } catch (IOException ignored) {
            return failed(uuid, resolved, "Could not write player data for " + uuid + ".");
        }

        currentTechniques.put(uuid, resolved);
        refreshPlayerTechniqueReport(server);
        return new TechniqueUpdateResult(true, false, uuid, previousTechnique, resolved, null);
    }

    /**
     * Both players need distinct, non-None techniques and no roll in progress. Each gets the
     * other's technique with mastery reset, then both are read back; if either read-back differs,
     * the originals are applied again without reset and a failure is returned.
     */
    public static TechniqueSwapResult swapOnlinePlayerTechniques(ServerPlayer firstPlayer, ServerPlayer secondPlayer) {
        if (firstPlayer == null || secondPlayer == null) {
            return new TechniqueSwapResult(false, NONE_TECHNIQUE, NONE_TECHNIQUE, "Both players must be online.");
        }

        if (firstPlayer.m_20148_().equals(secondPlayer.m_20148_())) {
            return new TechniqueSwapResult(false, NONE_TECHNIQUE, NONE_TECHNIQUE, "You cannot trade a technique with yourself.");
        }

        if (isRolling(firstPlayer) || isRolling(secondPlayer)) {
            return new TechniqueSwapResult(false, NONE_TECHNIQUE, NONE_TECHNIQUE,
                    "A technique roll is currently in progress. Try again after it finishes.");
        }

        String firstTechnique = getCurrentTechnique(firstPlayer);
        String secondTechnique = getCurrentTechnique(secondPlayer);

        if (NONE_TECHNIQUE.equals(firstTechnique) || NONE_TECHNIQUE.equals(secondTechnique)) {
            return new TechniqueSwapResult(false, firstTechnique, secondTechnique,
                    "Both players must have a technique to trade.");
        }

        if (firstTechnique.equals(secondTechnique)) {
            return new TechniqueSwapResult(false, firstTechnique, secondTechnique,
                    "Both players already have the same technique.");
        }

        applyTechniqueToOnlinePlayer(firstPlayer, secondTechnique, true);
        applyTechniqueToOnlinePlayer(secondPlayer, firstTechnique, true);

        String firstAfter = getCurrentTechnique(firstPlayer);
        String secondAfter = getCurrentTechnique(secondPlayer);
        if (!secondTechnique.equals(firstAfter) || !firstTechnique.equals(secondAfter)) {
            applyTechniqueToOnlinePlayer(firstPlayer, firstTechnique, false);
            applyTechniqueToOnlinePlayer(secondPlayer, secondTechnique, false);
            return new TechniqueSwapResult(false, firstTechnique, secondTechnique,
                    "The technique swap could not be verified, so both original techniques were restored.");
        }

        refreshPlayerTechniqueReport(firstPlayer.f_8924_);
        return new TechniqueSwapResult(true, firstTechnique, secondTechnique, null);
    }

    /**
     * Removes the stage named after every known technique except the current one, then adds the
     * current one unless it is None, so at most one stage from the known set remains.
     */
    public static void syncTechniqueStages(ServerPlayer player) {
        if (player == null) {
            return;
        }

        String currentTechnique = getCurrentTechnique(player);
        for (String knownTechnique : getKnownTechniqueIds()) {
            if (knownTechnique.equals(currentTechnique)) {
                continue;
            }
            GameStagesCompat.removeStage(player, knownTechnique);
        }
        if (!NONE_TECHNIQUE.equals(currentTechnique)) {
            GameStagesCompat.addStage(player, currentTechnique);
        }
    }

    /**
     * The old technique is read before setCurrentTechnique overwrites it, so its stage can still
     * be removed; the capability is updated last.
     */
    private static void applyTechniqueToOnlinePlayer(
            ServerPlayer player,
            String techniqueId,
            boolean resetInnateMastery
    ) {
        String previousTechnique = getCurrentTechnique(player);
        if (!NONE_TECHNIQUE.equals(previousTechnique)) {
            GameStagesCompat.removeStage(player, previousTechnique);
        }
        if (!NONE_TECHNIQUE.equals(techniqueId)) {
            GameStagesCompat.addStage(player, techniqueId);
        }

        setCurrentTechnique(player, techniqueId);
        applyCursedFateCapability(player, techniqueId, resetInnateMastery);
    }

    /**
     * Writes the id into ForgeData, into an existing combatLog, and into three fields of the
     * capability compound, the places resolveTechniqueFromNbt reads first. Each child is put back
     * into its parent after editing so the change lands in root.
     */
    private static void writeTechniqueToPlayerData(CompoundTag root, String techniqueId, boolean resetInnateMastery) {
        CompoundTag forgeData = root.m_128469_(FORGE_DATA_TAG);
        forgeData.m_128359_(TECHNIQUE_TAG, techniqueId);
        forgeData.m_128359_(BINDINGVOWS_LAST_CANONICAL_TECHNIQUE_TAG, techniqueId);
        root.m_128365_(FORGE_DATA_TAG, forgeData);

        // Keep an existing "combatLog" copy in sync with ForgeData.
        if (root.m_128425_("combatLog", 10)) {
            CompoundTag combatLog = root.m_128469_("combatLog");
            combatLog.m_128359_(TECHNIQUE_TAG, techniqueId);
            combatLog.m_128359_(BINDINGVOWS_LAST_CANONICAL_TECHNIQUE_TAG, techniqueId);
            root.m_128365_("combatLog", combatLog);
        }

        CompoundTag forgeCaps = root.m_128469_(FORGE_CAPS_TAG);
        CompoundTag cursedFateVariables = forgeCaps.m_128469_(CURSEDFATE_PLAYER_VARIABLES_CAP);
        cursedFateVariables.m_128359_(CURSEDFATE_TECHNIQUE_TAG, techniqueId);
        cursedFateVariables.m_128359_(CURSEDFATE_LEGACY_TECHNIQUE_TAG, techniqueId);
        cursedFateVariables.m_128359_(CURSEDFATE_INNATE_TAG, techniqueId);

        // Zeroes three mastery values; a swap passes true, a restore after a failed swap passes
        // false.
        if (resetInnateMastery) {
            cursedFateVariables.m_128347_(CURSEDFATE_INNATE_MASTERY_TAG, 0.0D);
            cursedFateVariables.m_128347_(CURSEDFATE_INNATE_MASTERY_XP_TAG, 0.0D);
            cursedFateVariables.m_128347_(CURSEDFATE_INNATE_XP_REWORKED_TAG, 0.0D);
        }

        forgeCaps.m_128365_(CURSEDFATE_PLAYER_VARIABLES_CAP, cursedFateVariables);
        root.m_128365_(FORGE_CAPS_TAG, forgeCaps);
    }

    /**
     * Looks the capability up by class and field name at runtime, so nothing happens when that
     * class is absent. The Technique field is required: if it is missing, the exception skips the
     * optional fields and the sync call. All failures are swallowed.
     */
    private static void applyCursedFateCapability(ServerPlayer player, String techniqueId, boolean resetInnateMastery) {
        try {
            Class<?> variablesClass = Class.forName("cursedfate.network.CursedfateModVariables");
            Field capabilityField = variablesClass.getField("PLAYER_VARIABLES_CAPABILITY");
            Object capability = capabilityField.get(null);
            if (!(capability instanceof Capability<?> forgeCapability)) {
                return;
            }

            LazyOptional<?> optional = player.getCapability(forgeCapability, null);
            optional.ifPresent(variables -> {
                try {
                    Field techniqueField = variables.getClass().getField(CURSEDFATE_TECHNIQUE_TAG);
                    techniqueField.set(variables, techniqueId);

                    setOptionalStringField(variables, CURSEDFATE_LEGACY_TECHNIQUE_TAG, techniqueId);
                    setOptionalStringField(variables, CURSEDFATE_INNATE_TAG, techniqueId);

                    if (resetInnateMastery) {
                        setOptionalDoubleField(variables, CURSEDFATE_INNATE_MASTERY_TAG, 0.0D);
                        setOptionalDoubleField(variables, CURSEDFATE_INNATE_MASTERY_XP_TAG, 0.0D);
                        setOptionalDoubleField(variables, CURSEDFATE_INNATE_XP_REWORKED_TAG, 0.0D);
                    }

                    // Invoked after every field is set, so the sync runs on the updated values.
                    Method syncMethod = variables.getClass().getMethod("syncPlayerVariables", Entity.class);
                    syncMethod.invoke(variables, player);
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets a public String field only when it exists with that type; anything else is ignored.
     */
    private static void setOptionalStringField(Object target, String fieldName, String value) {
        try {
            Field field = target.getClass().getField(fieldName);
            if (field.getType() == String.class) {
                field.set(target, value);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Handles both primitive double and boxed Double fields; other types and missing fields are
     * ignored.
     */
    private static void setOptionalDoubleField(Object target, String fieldName, double value) {
        try {
            Field field = target.getClass().getField(fieldName);
            if (field.getType() == double.class) {
                field.setDouble(target, value);
                return;
            }
            if (field.getType() == Double.class) {
                field.set(target, value);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Failure results always report None as the previous technique and false for online.
     */
    private static TechniqueUpdateResult failed(UUID uuid, String techniqueId, String errorMessage) {
        return new TechniqueUpdateResult(false, false, uuid, NONE_TECHNIQUE, techniqueId, errorMessage);
    }

    /**
     * Cache first, then persistent data; a blank stored value returns NO_TRAIT without caching it.
     */
    public static String getCurrentTrait(ServerPlayer player) {
        String cached = currentTraits.get(player.m_20148_());
        if (cached != null) {
            return cached;
        }

        String persisted = player.getPersistentData().m_128461_(TRAIT_TAG);
        if (persisted == null || persisted.isBlank()) {
            return NO_TRAIT;
        }

        currentTraits.put(player.m_20148_(), persisted);
        return persisted;
    }

    /**
     * Null or blank becomes NO_TRAIT; cache and persistent data are written together.
     */
    public static void setCurrentTrait(ServerPlayer player, String traitId) {
        String resolved = traitId == null || traitId.isBlank() ? NO_TRAIT : traitId;
        currentTraits.put(player.m_20148_(), resolved);
        player.getPersistentData().m_128359_(TRAIT_TAG, resolved);
    }

    public static boolean isTraitRollEnabled(CapsuleType capsuleType) {
        return TechniqueGachaConfig.isTraitRollEnabled(capsuleType);
    }

    public static double getTraitApplyChancePercent(CapsuleType capsuleType) {
        return TechniqueGachaConfig.getTraitApplyChancePercent(capsuleType);
    }

    /**
     * With trait rolling off, the current trait comes back unchanged instead of a new roll.
     * Otherwise the chance is clamped to 0 to 100; at 25 the roll passes when nextDouble times 100
     * is under 25, about one roll in four. Pool entries are trimmed and blanks dropped, then one
     * is picked uniformly; an empty pool gives none().
     */
    public static TraitRollResult rollTraitForPlayer(ServerPlayer player, CapsuleType capsuleType) {
        if (!isTraitRollEnabled(capsuleType)) {
            String current = getCurrentTrait(player);
            return new TraitRollResult(!NO_TRAIT.equals(current), current);
        }

        double chance = Math.max(0.0D, Math.min(100.0D, getTraitApplyChancePercent(capsuleType)));
        if (RANDOM.nextDouble() * 100.0D >= chance) {
            return TraitRollResult.none();
        }

        List<String> pool = TechniqueGachaConfig.getTraitPool(capsuleType).stream()
                .map(String::trim)
                .filter(id -> !id.isEmpty())
                .toList();

        if (pool.isEmpty()) {
            return TraitRollResult.none();
        }

        String trait = pool.get(RANDOM.nextInt(pool.size()));
        return new TraitRollResult(true, trait);
    }

    private static final String LEGENDARY_PITY_TAG_PREFIX = "techniquegacha.legendary_pity.";
    private static final String SPECIAL_PITY_TAG_PREFIX = "techniquegacha.special_pity.";
    private static final String GODLY_PITY_TAG_PREFIX = "techniquegacha.godly_pity.";
    /**
     * Order decides which ready guarantee wins: GODLY before SPECIAL before LEGENDARY.
     */
    private static final List<Rarity> PITY_PRIORITY = List.of(Rarity.GODLY, Rarity.SPECIAL, Rarity.LEGENDARY);
    /**
     * Used both as a persistent-data key and as a field inside the ForgeData and combatLog
     * compounds.
     */
    private static final String TECHNIQUE_TAG = "techniquegacha.current_technique";
    private static final String TRAIT_TAG = "techniquegacha.current_trait";
    private static final String FORGE_DATA_TAG = "ForgeData";
    private static final String NONE_TECHNIQUE = "None";
    private static final String FORGE_CAPS_TAG = "ForgeCaps";
    private static final String CURSEDFATE_PLAYER_VARIABLES_CAP = "cursedfate:player_variables";
    private static final String CURSEDFATE_TECHNIQUE_TAG = "Technique";
    private static final String CURSEDFATE_LEGACY_TECHNIQUE_TAG = "CursedfateTechnique";
    private static final String CURSEDFATE_INNATE_TAG = "Innate";
    private static final String CURSEDFATE_INNATE_MASTERY_TAG = "InnateMastery";
    private static final String CURSEDFATE_INNATE_MASTERY_XP_TAG = "InnateMasteryXp";
    private static final String CURSEDFATE_INNATE_XP_REWORKED_TAG = "InnateXPReworked";
    private static final String BINDINGVOWS_LAST_CANONICAL_TECHNIQUE_TAG = "bindingvows:last_canonical_technique";
    private static final String REPORT_FILE_NAME = "techniquegacha_player_techniques.json";
    private static final String STATS_TAG = "stats";
    private static final String CUSTOM_STATS_TAG = "minecraft:custom";
    private static final String PLAY_TIME_STAT_KEY = "minecraft:play_time";
    private static final String PLAY_ONE_MINUTE_STAT_KEY = "minecraft:play_one_minute";
    private static final DateTimeFormatter INSTANT_FORMATTER = DateTimeFormatter.ISO_INSTANT;
    private static final Random RANDOM = new Random();
    /**
     * Process-wide per-player state keyed by UUID; entries stay until cleared or overwritten by
     * the methods above.
     */
    private static final Set<UUID> rollingPlayers = new HashSet<>();
    private static final Map<UUID, TechniqueEntry> pendingRolls = new HashMap<>();
    private static final Map<UUID, TraitRollResult> pendingTraitRolls = new HashMap<>();
    private static final Map<UUID, String> currentTechniques = new HashMap<>();
    private static final Map<UUID, String> currentTraits = new HashMap<>();
    /**
     * Replaced as a whole by loadFromConfig; empty until the first successful load, so
     * getKnownTechniqueIds falls back to the pools.
     */
    private static Set<String> knownTechniqueIds = Set.of();
    private static Map<String, String> knownTechniqueByLower = Map.of();
    private static Map<String, String> knownTechniqueByCompact = Map.of();
    /**
     * The static block below fills every capsule type with an empty list, so before a successful
     * load every pool is empty and rolls return the Invalid placeholder.
     */
    private static final Map<CapsuleType, List<TechniqueEntry>> TECHNIQUES = new EnumMap<>(CapsuleType.class);

    static {
        for (CapsuleType capsuleType : CapsuleType.values()) {
            TECHNIQUES.put(capsuleType, new ArrayList<>());
        }
    }
}
