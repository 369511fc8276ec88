/*
 * Implements player-to-player technique trading through chat commands: one player offers their
 * current technique for another player's, and the other player accepts or rejects. An accepted
 * offer swaps the two techniques through TechniqueManager. Pending offers live only in an
 * in-memory map, keyed by requester and each with an expiry. Request and successful-trade
 * cooldowns are stored as epoch-millisecond timestamps in each player's persistent data, so they
 * outlast the map. Each handler resolves both players, checks the config switch and then validates
 * in a fixed order, returning 0 with a red chat error at the first failed check or 1 on success.
 * Accepting re-verifies both techniques against the snapshot taken at send time before swapping.
 */
package com.SELMEVIK.techniquegacha;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class TechniqueTradeManager {
    /**
     * Name of the nested compound inside the player's persistent data that holds both cooldown
     * timestamps; reads and writes both go through it.
     */
    private static final String PLAYER_PERSISTED_TAG = "PlayerPersisted";
    /**
     * Epoch-millisecond time before which the player may not send another request. It is set when
     * a request is sent, reset to zero after a successful trade, and restarted from now after a
     * reject, a cancellation or a failed swap.
     */
    private static final String REQUEST_COOLDOWN_TAG = "techniquegacha.trade.request_cooldown_until";
    /**
     * Epoch-millisecond time set on both players after a swap; while it lies in the future, that
     * player cannot send a trade, receive one or accept one.
     */
    private static final String SUCCESS_COOLDOWN_TAG = "techniquegacha.trade.success_cooldown_until";
    // Pending requests keyed by the requesting player's id; each player has at most one outgoing request.
    private static final Map<UUID, TradeRequest> OUTGOING_REQUESTS = new HashMap<>();

    private TechniqueTradeManager() {
    }

    /**
     * Builds /trade technique <player> to send, plus /trade technique accept <player> and /trade
     * technique reject <player>; every branch reads its single-player argument back under the name
     * "player".
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("trade").then(Commands.m_82127_("technique").then(Commands.m_82127_("accept").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(TechniqueTradeManager::acceptRequest))).then(Commands.m_82127_("reject").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(TechniqueTradeManager::rejectRequest))).then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(TechniqueTradeManager::sendRequest))));
    }

    /**
     * Drops every pending request but leaves the cooldowns stored on players, so a requester whose
     * request vanishes this way still waits out the request cooldown set when it was sent.
     */
    public static void resetRequests() {
        OUTGOING_REQUESTS.clear();
    }

    /**
     * Handles the send command with the command source as requester. Checks run in order: same
     * player, roll in progress, the requester's and then the recipient's success cooldown, a live
     * outgoing request, the request cooldown, a missing technique on either side, and identical
     * techniques.
     */
    private static int sendRequest(CommandContext<CommandSourceStack> context) {
        ServerPlayer requester;
        ServerPlayer recipient;
        // Resolving the source as a player, or the argument as a player, can throw, for example
        // when the command comes from a non-player source; both cases end here with 0.
        try {
            requester = context.getSource().m_81375_();
            recipient = EntityArgument.m_91474_(context, "player");
        } catch (Exception exception) {
            context.getSource().m_81352_(Component.m_237113_("Only online players can use technique trading."));
            return 0;
        }

        if (!ensureEnabled(requester)) {
            return 0;
        } else {
            long now = System.currentTimeMillis();
            // Purges stale entries from all players, so requests that were never answered do not
            // pile up in the map.
            removeExpiredRequests(now);
            if (requester.m_20148_().equals(recipient.m_20148_())) {
                sendError(requester, "You cannot trade a technique with yourself.");
                return 0;
            } else if (!TechniqueManager.isRolling(requester) && !TechniqueManager.isRolling(recipient)) {
                long requesterSuccessCooldown = getCooldownUntil(requester, SUCCESS_COOLDOWN_TAG);
                if (requesterSuccessCooldown > now) {
                    sendError(requester, "You are on a successful-trade cooldown for " + formatDuration(requesterSuccessCooldown - now) + ".");
                    return 0;
                } else {
                    long recipientSuccessCooldown = getCooldownUntil(recipient, SUCCESS_COOLDOWN_TAG);
                    if (recipientSuccessCooldown > now) {
                        sendError(requester, recipient.m_7755_().getString() + " is on a successful-trade cooldown for " + formatDuration(recipientSuccessCooldown - now) + ".");
                        return 0;
                    } else {
                        long requestCooldown = getCooldownUntil(requester, REQUEST_COOLDOWN_TAG);
                        TradeRequest activeOutgoing = OUTGOING_REQUESTS.get(requester.m_20148_());
                        // Checked before the request cooldown, so a requester with a live request
                        // is told when that request expires.
                        if (activeOutgoing != null && activeOutgoing.expiresAtMillis() > now) {
                            sendError(requester, "You already have an active technique trade request. It expires in " + formatDuration(activeOutgoing.expiresAtMillis() - now) + ".");
                            return 0;
                        } else if (requestCooldown > now) {
                            sendError(requester, "You must wait " + formatDuration(requestCooldown - now) + " before sending another technique trade request.");
                            return 0;
                        } else {
                            String offeredTechnique = TechniqueManager.getCurrentTechnique(requester);
                            String requestedTechnique = TechniqueManager.getCurrentTechnique(recipient);
                            // The literal "None" is treated as having no technique; both sides
                            // must hold a real one.
                            if ("None".equals(offeredTechnique)) {
                                sendError(requester, "You do not have a technique to trade.");
                                return 0;
                            } else if ("None".equals(requestedTechnique)) {
                                sendError(requester, recipient.m_7755_().getString() + " does not have a technique to trade.");
                                return 0;
                            } else if (offeredTechnique.equals(requestedTechnique)) {
                                sendError(requester, "You and " + recipient.m_7755_().getString() + " already have the same technique.");
                                return 0;
                            } else {
                                // With a 60-second duration and a 120-second unaccepted cooldown,
                                // a request sent at time T expires at T+60000 and blocks the
                                // requester's next request until T+180000.
                                long expiresAt = now + TechniqueGachaConfig.getTradeRequestDurationSeconds() * 1000L;
                                // Snapshots both current techniques; acceptRequest compares them
                                // to the live values before it swaps.
                                OUTGOING_REQUESTS.put(requester.m_20148_(), new TradeRequest(requester.m_20148_(), recipient.m_20148_(), offeredTechnique, requestedTechnique, expiresAt));
                                // New requests stay blocked until this one expires plus the unaccepted-trade cooldown.
                                setCooldownUntil(requester, REQUEST_COOLDOWN_TAG, expiresAt + TechniqueGachaConfig.getUnacceptedTradeCooldownSeconds() * 1000L);
                                requester.m_213846_(buildSentMessage(recipient, offeredTechnique));
                                recipient.m_213846_(buildReceivedMessage(requester, recipient, offeredTechnique, requestedTechnique));
                                // The accept and reject hints pass the requester's display name as
                                // the player argument.
                                recipient.m_213846_(Component.m_237113_("Use /trade technique accept " + requester.m_7755_().getString() + " or /trade technique reject " + requester.m_7755_().getString()).m_130940_(ChatFormatting.YELLOW));
                                return 1;
                            }
                        }
                    }
                }
            } else {
                sendError(requester, "A technique roll is in progress. Wait for it to finish before trading.");
                return 0;
            }
        }
    }

    /**
     * Handles accept with the command source as recipient and the argument as requester. Order: a
     * matching live request, success cooldowns on both players, no roll in progress, techniques
     * unchanged since sending, and then the swap.
     */
    private static int acceptRequest(CommandContext<CommandSourceStack> context) {
        ServerPlayer recipient;
        ServerPlayer requester;
        try {
            recipient = context.getSource().m_81375_();
            requester = EntityArgument.m_91474_(context, "player");
        } catch (Exception exception) {
            context.getSource().m_81352_(Component.m_237113_("Both trade players must be online."));
            return 0;
        }
        if (!ensureEnabled(recipient)) {
            return 0;
        } else {
            long now = System.currentTimeMillis();
            // The lookup uses the requester's id because the map holds only outgoing requests,
            // keyed by sender.
            TradeRequest request = OUTGOING_REQUESTS.get(requester.m_20148_());
            if (!isMatchingActiveRequest(request, requester, recipient, now)) {
                // The two-argument remove deletes only the entry still mapped to the request just
                // read; when there is no request it does nothing.
                OUTGOING_REQUESTS.remove(requester.m_20148_(), request);
                sendError(recipient, "No active technique trade request from " + requester.m_7755_().getString() + ".");
                return 0;
            } else {
                long requesterCooldown = getCooldownUntil(requester, SUCCESS_COOLDOWN_TAG);
                long recipientCooldown = getCooldownUntil(recipient, SUCCESS_COOLDOWN_TAG);
                // A cooldown or a roll in progress leaves the request in place, so the recipient
                // can retry before it expires.
                if (requesterCooldown <= now && recipientCooldown <= now) {
                    if (!TechniqueManager.isRolling(requester) && !TechniqueManager.isRolling(recipient)) {
                        String requesterCurrent = TechniqueManager.getCurrentTechnique(requester);
                        String recipientCurrent = TechniqueManager.getCurrentTechnique(recipient);
                        // Either player may have gained a new technique since the request was
                        // sent; accepting then would swap techniques that differ from the ones
                        // offered.
                        if (!request.offeredTechnique().equals(requesterCurrent) || !request.requestedTechnique().equals(recipientCurrent)) {
                            OUTGOING_REQUESTS.remove(requester.m_20148_());
                            // Here and after a failed swap, the requester's request cooldown
                            // restarts from now instead of from the request's expiry.
                            setUnacceptedCooldownFromNow(requester, now);
                            sendError(recipient, "The trade was cancelled because one of the techniques changed after the request was sent.");
                            sendError(requester, "Your trade with " + recipient.m_7755_().getString() + " was cancelled because one of the techniques changed.");
                            return 0;
                        } else {
                            TechniqueManager.TechniqueSwapResult result = TechniqueManager.swapOnlinePlayerTechniques(requester, recipient);
                            if (!result.swapped()) {
                                OUTGOING_REQUESTS.remove(requester.m_20148_());
                                setUnacceptedCooldownFromNow(requester, now);
                                sendError(recipient, "Trade failed: " + result.errorMessage());
                                sendError(requester, "Trade failed: " + result.errorMessage());
                                return 0;
                            } else {
                                // A completed swap makes the snapshots stale in every other
                                // pending request either player sent or received, so all of them
                                // are dropped.
                                clearRequestsInvolving(requester.m_20148_(), recipient.m_20148_());
                                long successfulCooldownUntil = now + TechniqueGachaConfig.getSuccessfulTradeCooldownSeconds() * 1000L;
                                // Zero is always in the past, so only the new success cooldown
                                // limits the requester's next request.
                                setCooldownUntil(requester, REQUEST_COOLDOWN_TAG, 0L);
                                setCooldownUntil(requester, SUCCESS_COOLDOWN_TAG, successfulCooldownUntil);
                                setCooldownUntil(recipient, SUCCESS_COOLDOWN_TAG, successfulCooldownUntil);
                                // The success message is broadcast through the server's player
                                // list instead of going only to the two traders.
                                MinecraftServer server = context.getSource().m_81377_();
                                server.m_6846_().m_240416_(buildSuccessMessage(requester, recipient, result.firstTechnique(), result.secondTechnique()), false);
                                return 1;
                            }
                        }
                    } else {
                        sendError(recipient, "A technique roll is in progress. Wait for it to finish before accepting.");
                        return 0;
                    }
                } else {
                    sendError(recipient, "This trade cannot be accepted because one of you is on a successful-trade cooldown.");
                    return 0;
                }
            }
        }
    }

    /**
     * Handles reject with the source as recipient. Only a matching, unexpired request from the
     * named requester can be rejected, and rejecting restarts the requester's request cooldown
     * from now.
     */
    private static int rejectRequest(CommandContext<CommandSourceStack> context) {
        ServerPlayer recipient;
        ServerPlayer requester;
        try {
            recipient = context.getSource().m_81375_();
            requester = EntityArgument.m_91474_(context, "player");
        } catch (Exception exception) {
            context.getSource().m_81352_(Component.m_237113_("Both trade players must be online."));
            return 0;
        }

        if (!ensureEnabled(recipient)) {
            return 0;
        } else {
            TradeRequest request = OUTGOING_REQUESTS.get(requester.m_20148_());
            if (!isMatchingActiveRequest(request, requester, recipient, System.currentTimeMillis())) {
                OUTGOING_REQUESTS.remove(requester.m_20148_(), request);
                sendError(recipient, "No active technique trade request from " + requester.m_7755_().getString() + ".");
                return 0;
            } else {
                OUTGOING_REQUESTS.remove(requester.m_20148_());
                setUnacceptedCooldownFromNow(requester, System.currentTimeMillis());
                recipient.m_213846_(tradePrefix().m_7220_(Component.m_237113_("You rejected " + requester.m_7755_().getString() + "'s technique trade request.").m_130940_(ChatFormatting.RED)));
                requester.m_213846_(tradePrefix().m_7220_(Component.m_237113_(recipient.m_7755_().getString() + " rejected your technique trade request.").m_130940_(ChatFormatting.RED)));
                return 1;
            }
        }
    }

    /**
     * Each of the three handlers calls this first; when trading is off it messages the caller and
     * the handler returns 0.
     */
    private static boolean ensureEnabled(ServerPlayer player) {
        if (TechniqueGachaConfig.isTechniqueTradingEnabled()) {
            return true;
        } else {
            sendError(player, "Experimental technique trading is disabled on this server.");
            return false;
        }
    }

    /**
     * A request matches only if it exists, names these two players in these roles and has not
     * expired. Expiry is exclusive, so a request that expires exactly at now counts as dead.
     */
    private static boolean isMatchingActiveRequest(TradeRequest request, ServerPlayer requester, ServerPlayer recipient, long now) {
        return request != null && request.requesterId().equals(requester.m_20148_()) && request.recipientId().equals(recipient.m_20148_()) && request.expiresAtMillis() > now;
    }

    private static void removeExpiredRequests(long now) {
        OUTGOING_REQUESTS.entrySet().removeIf(entry -> entry.getValue().expiresAtMillis() <= now);
    }

    /**
     * Removes through the iterator, because deleting from the map directly while iterating its
     * entry set would throw ConcurrentModificationException.
     */
    private static void clearRequestsInvolving(UUID firstId, UUID secondId) {
        Iterator<Map.Entry<UUID, TradeRequest>> iterator = OUTGOING_REQUESTS.entrySet().iterator();

        while (iterator.hasNext()) {
            TradeRequest request = iterator.next().getValue();
            if (request.involves(firstId) || request.involves(secondId)) {
                iterator.remove();
            }
        }
    }

    /**
     * The expiry shown is the current config duration, not the request's own stored expiry time.
     */
    private static MutableComponent buildSentMessage(ServerPlayer recipient, String offeredTechnique) {
        return tradePrefix().m_7220_(Component.m_237113_("Request sent to ").m_130940_(ChatFormatting.GRAY)).m_7220_(playerName(recipient, ChatFormatting.RED)).m_7220_(Component.m_237113_(": your ").m_130940_(ChatFormatting.GRAY)).m_7220_(techniqueName(offeredTechnique)).m_7220_(Component.m_237113_(" For Theirs Expires in " + TechniqueGachaConfig.getTradeRequestDurationSeconds() + " seconds.").m_130940_(ChatFormatting.GRAY));
    }

    private static MutableComponent buildReceivedMessage(ServerPlayer requester, ServerPlayer recipient, String offeredTechnique, String requestedTechnique) {
        return tradePrefix().m_7220_(playerName(requester, ChatFormatting.BLUE)).m_7220_(Component.m_237113_(" wants to trade ").m_130940_(ChatFormatting.GRAY)).m_7220_(techniqueName(offeredTechnique)).m_7220_(Component.m_237113_(" for your ").m_130940_(ChatFormatting.GRAY)).m_7220_(techniqueName(requestedTechnique)).m_7220_(Component.m_237113_(". This request expires in " + TechniqueGachaConfig.getTradeRequestDurationSeconds() + " seconds.").m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Uses the techniques from the swap result, so the text shows what TechniqueManager reports as
     * swapped rather than the request snapshot.
     */
    private static MutableComponent buildSuccessMessage(ServerPlayer requester, ServerPlayer recipient, String offeredTechnique, String receivedTechnique) {
        return Component.m_237119_().m_7220_(playerName(requester, ChatFormatting.BLUE)).m_7220_(Component.m_237113_(" Traded ").m_130944_(ChatFormatting.BLUE, ChatFormatting.BOLD)).m_7220_(techniqueName(offeredTechnique)).m_7220_(Component.m_237113_(" For ").m_130944_(ChatFormatting.BLUE, ChatFormatting.BOLD)).m_7220_(techniqueName(receivedTechnique)).m_7220_(Component.m_237113_(" From ").m_130944_(ChatFormatting.BLUE, ChatFormatting.BOLD)).m_7220_(playerName(recipient, ChatFormatting.RED)).m_7220_(Component.m_237113_("!").m_130944_(ChatFormatting.BLUE, ChatFormatting.BOLD));
    }

    private static MutableComponent tradePrefix() {
        return Component.m_237113_("[Technique Trade] ").m_130944_(ChatFormatting.BLUE, ChatFormatting.BOLD);
    }

    private static MutableComponent playerName(ServerPlayer player, ChatFormatting color) {
        return Component.m_237113_(player.m_7755_().getString()).m_130944_(color, ChatFormatting.BOLD);
    }

    /**
     * Looks up the rarity from the technique string and uses it only to pick the text color.
     */
    private static MutableComponent techniqueName(String technique) {
        return Component.m_237113_(technique).m_130944_(rarityColor(TechniqueManager.getRarityById(technique)), ChatFormatting.BOLD);
    }

    /**
     * The switch expression has no default, so it must name every Rarity constant; adding a rarity
     * means adding a case here.
     */
    private static ChatFormatting rarityColor(TechniqueManager.Rarity rarity) {
        return switch (rarity) {
            case COMMON -> ChatFormatting.GRAY;
            case RARE -> ChatFormatting.AQUA;
            case LEGENDARY -> ChatFormatting.GOLD;
            case SPECIAL -> ChatFormatting.LIGHT_PURPLE;
            case GODLY -> ChatFormatting.YELLOW;
        };
    }

    /**
     * Each error uses the trade prefix and red text and goes only to the given player.
     */
    private static void sendError(ServerPlayer player, String message) {
        player.m_213846_(tradePrefix().m_7220_(Component.m_237113_(message).m_130940_(ChatFormatting.RED)));
    }

    /**
     * Cooldowns are absolute epoch-millisecond times; a missing key reads as zero, which counts as
     * no cooldown.
     */
    private static long getCooldownUntil(ServerPlayer player, String key) {
        return getPersistedTradeData(player).m_128454_(key);
    }

    /**
     * Reads the nested compound, writes the key and stores the compound back under the same name,
     * so the value persists even when the nested tag had to be created fresh.
     */
    private static void setCooldownUntil(ServerPlayer player, String key, long epochMillis) {
        CompoundTag playerData = player.getPersistentData();
        CompoundTag persisted = playerData.m_128469_(PLAYER_PERSISTED_TAG);
        persisted.m_128356_(key, epochMillis);
        playerData.m_128365_(PLAYER_PERSISTED_TAG, persisted);
    }

    /**
     * Used after a reject, a cancelled trade or a failed swap; unlike sendRequest, it counts the
     * cooldown from now and not from the request's expiry.
     */
    private static void setUnacceptedCooldownFromNow(ServerPlayer requester, long now) {
        setCooldownUntil(requester, REQUEST_COOLDOWN_TAG, now + TechniqueGachaConfig.getUnacceptedTradeCooldownSeconds() * 1000L);
    }

    private static CompoundTag getPersistedTradeData(ServerPlayer player) {
        return player.getPersistentData().m_128469_(PLAYER_PERSISTED_TAG);
    }

    /**
     * Rounds up to whole seconds with a floor of one and shows at most the two largest units. For
     * 3661500 ms: (3661500 + 999) / 1000 = 3662 s, which is 0 days, 1 hour, 1 minute and 2
     * seconds, printed as "1h 1m". 0 ms prints "1s" and 3600000 ms prints "1h".
     */
    private static String formatDuration(long millis) {
        long seconds = Math.max(1L, (millis + 999L) / 1000L);
        long days = seconds / 86400L;
        long hours = seconds % 86400L / 3600L;
        long minutes = seconds % 3600L / 60L;
        long remainingSeconds = seconds % 60L;
        if (days > 0L) {
            return hours > 0L ? days + "d " + hours + "h" : days + "d";
        } else if (hours > 0L) {
            return minutes > 0L ? hours + "h " + minutes + "m" : hours + "h";
        } else if (minutes > 0L) {
            return remainingSeconds > 0L ? minutes + "m " + remainingSeconds + "s" : minutes + "m";
        } else {
            return remainingSeconds + "s";
        }
    }

    /**
     * A pending offer. The technique strings are the values seen at send time, and the expiry is
     * an epoch-millisecond time.
     */
    private record TradeRequest(UUID requesterId, UUID recipientId, String offeredTechnique, String requestedTechnique,
        long expiresAtMillis) {

        /**
         * True when the player is on either side of the request, as requester or as recipient.
         */
        private boolean involves(UUID playerId) {
            return this.requesterId.equals(playerId) || this.recipientId.equals(playerId);
        }
    }
}
