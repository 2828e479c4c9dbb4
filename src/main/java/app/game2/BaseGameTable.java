/*
 * Runs a game table from a periodic tick. Each call advances the turn clock and time bank, plays
 * or stops the clock sound, and passes at most one queued server packet to the subclass's
 * parsePacket. When time runs out it either drops the local player for idling or calls onTimeout.
 * Packets come from the game controller's queuedGameMessages list, and every access synchronizes
 * on that list. startGame sizes the per-seat arrays and must precede packet handling. stopAlerts
 * sets aborted, which freezes the clock and makes queue handling skip ahead to the next type 4
 * packet.
 */
package app.game2;

import app.game.ActivityHelper;
import app.game.Screen;
import app.game.TableFragment;
import app.soldanor.GameSettingsStore;
import app.soldanor.PlayerState;
import app.soldanor.Rules;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Base class for game tables: processes queued server packets, chat, labels and timers,
 * and leaves packet parsing and game actions to subclasses.
 */
public abstract class BaseGameTable extends ActivityHelper{
    protected BaseGameTable(MainActivity act) {
        super(act);
    }

    // number of players at the table
    public int playerCount = 4;
    // time bank in milliseconds
    public int timeBankMs = 105 * 4 * 1000;
    public boolean started = false;
    // while set, queued packets are skipped up to the next type 4 packet
    public boolean aborted = false;
    public boolean pendingCardSound = false;
    // time bank is counted down while set
    public boolean timerRunning;
    public int state;
    public Rules tableInfo;
    public PlayerState stats;
    public String[] labels;
    // label display times in milliseconds
    public int[] timeouts;
    /**
     * Set to -1 by startGame, then to the leaving player's seat, or to 0 when the local player is
     * dropped for idling.
     */
    public int leaverSeat;
    /**
     * Allocated only for locked tables, where pairScores[i][j] is what seat i holds against seat j
     * and the diagonal stays 0.
     */
    protected int[][] pairScores;
    protected int[] scores;
    // last 3 chat messages per player
	 public String[][] chatMessages;
	// display times of the chat messages in milliseconds
    public int[][] chatTimers;
    public int roundCount;
    /**
     * Turn clock in milliseconds, reduced by tick while isCountingDown is true; its rounded-up
     * seconds decide whether tick asks for a redraw.
     */
    public int timeLeftMs;
    public boolean inRoom;
    protected boolean waiting;

    /**
     * Returns true when a packet was parsed. If parsePacket returns false, the packet stays at the
     * head and is retried on the next tick. The lock is held across parsing, so a subclass may
     * edit the queue meanwhile. The identity check removes the head only if it is still the packet
     * just parsed.
     */
    private boolean handleQueuedPacket() {
        if (isMyTurn()) {
            activity.gameController.flushQueuedRequests();
        }
        synchronized (activity.gameController.queuedGameMessages) {
            ArrayList messages = activity.gameController.queuedGameMessages;
            // While aborted, leading packets are dropped until one whose first byte is 4, which is
            // kept and parsed.
            if (aborted) {
                while (messages.size() > 0) {
                    if (((byte[])messages.get(0))[0] == 4) {
                        break;
                    }
                    messages.remove(0);
                }
            }
            if (messages.size() > 0) {
                byte[] m = (byte[])messages.get(0);
                if (parsePacket(new DataInputStream(new ByteArrayInputStream(m)))) {
                    if (messages.size() > 0 && m == messages.get(0)) {
                        messages.remove(0);
                    }
                    TableFragment fr = getGameFragment();
                    if (fr != null) fr.dirty = true;
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isSpectator() {
        // True once started when findSeatIndex gives a negative index for the local player id.
        return started && activity.gameController.findSeatIndex(activity.gameController.getMyPlayerId()) < 0;
    }

    public abstract boolean isMyTurn();

    public boolean canPlay() {
        // In a friendly room (isInRoom), play is allowed only when the rules' extraRule is set.
        return started && !isSpectator() && (!isInRoom() || tableInfo.extraRule);
    }

    public void playSlideSound() {
        activity.soundPlayer.playSound(R.raw.slide);
    }

    public void onTurnChanged(int turn) {
    }

    protected abstract boolean isSeatValid();

    public abstract boolean isRoundEnding();

    protected boolean onConnectionFailed(DataInputStream data) {
        stopAlerts();
        activity.showScreen(Screen.DIALOG_COULD_NOT_CONNECT);
        return true;
    }

    // reason code: 0 - left, 1 - kicked, 2 - banned, 3 - idle, 4 - losing on purpose
    protected boolean onPlayerLeft(DataInputStream data) throws IOException {
        // Both bytes are read before any check. Returning false when isSeatValid() is true leaves
        // the packet queued for a later tick.
        int seatIndex = data.readByte();
        int code = data.readByte();
        if (isSeatValid()) {
            return false;
        }
        // Outside a friendly room, a departure ends the round. Inside one, the seat is cleared and
        // play goes on unless the room's user count drops to 1 or less.
        if (!isInRoom()) {
        	stopAlerts();
            if (isRoundEnding()){
                activity.showScreen(Screen.REMOVE_DIALOGS);
            }
            // A plain leave (code 0) while the round is ending shows no message and leaves
            // leaverSeat unchanged.
            if (code != 0 || !isRoundEnding()) {
                // Unknown codes keep the PlayerLeft text. For code 2, the text starts as
                // PlayerLeft and is replaced by PlayerBanned.
                int messageId = (code == 4) ? R.string.PenaltyForLosingOnPurpose : R.string.PlayerLeft;
                if (code == 3) messageId = R.string.DisconnectedDueToIdle;
                if (code == 1) messageId = R.string.PlayerKicked;
                if (code == 2) messageId = R.string.PlayerBanned;
                if (code != 0 || !isRoundEnding()) {
                    activity.navigator.postAction(Screen.DIALOG_SHOW_TEXT, String.format(getText(messageId), activity.gameController.getRegistryNick(activity.gameController.seatIds[seatIndex])));
                }
                leaverSeat = seatIndex;
            }
            onRoundEnded();
        } else {
            activity.gameController.clearSeat(seatIndex);
            if (!hasOtherPlayers()) {
            	stopAlerts();
            	 activity.showScreen(Screen.DIALOG_OTHERS_HAS_LEFT);
            }
        }
        return true;
    }

    public abstract void onGameStarted();

    public abstract void onRoundEnded();

    /**
     * Locked tables send playerCount × (playerCount − 1) shorts, row by row without the diagonal,
     * and each seat's total is its row sum; with 4 players that is 12 shorts. Other tables send
     * one short per seat. The array is replaced on each call.
     */
    protected boolean readScores(DataInputStream data) throws IOException {
        scores = new int[playerCount];
        if (tableInfo.isLocked()) {
            pairScores = new int[playerCount][];
            for (int i = 0; i < playerCount; i++) {
                pairScores[i] = new int[playerCount];
                scores[i] = 0;
                for (int j = 0; j < playerCount; j++) {
                    if (i != j) {
                        pairScores[i][j] = data.readShort();
                        scores[i] += pairScores[i][j];
                    }
                }
            }
        } else {
            for (int i = 0; i < playerCount; i++) {
                scores[i] = data.readShort();
            }
        }
        TableFragment fr = getGameFragment();
        if (fr != null) fr.dirty = true;
        return true;
    }

    /**
     * Scores are hundredths, shown with the fewest decimals (at most 2) that hold the value and
     * with a plus sign when positive. For example, 150 gives +1.5, -200 gives -2 and 0 gives 0.
     */
    public String formatScore(int seat) {
        if (scores == null) {
            return "";
        }
        double val = scores[seat];
        val = val / 100.0d;
        int decimalPlaces;
        for (decimalPlaces = 0; decimalPlaces < 2; decimalPlaces++) {
            if (Math.pow(10.0d, decimalPlaces) * val % 1.0d == 0.0d) {
                break;
            }
        }
        return String.format((val <= 0.0d ? "%." : "%+.") + decimalPlaces + "f", val);
    }

    /**
     * Only in friendly rooms: drops queued type 1 packets whose second byte names a seat whose
     * playerCards entry is not -1. Walks backwards so removals do not shift entries still to be
     * visited.
     */
    public void removeStaleCards(int[] playerCards) {
        if (!isInRoom()) {
            return;
        }
        synchronized (activity.gameController.queuedGameMessages) {
            ArrayList list = activity.gameController.queuedGameMessages;
            for (int i = list.size() - 1; i >= 0; i--) {
                if (((byte[])list.get(i))[0] == 1 && playerCards[((byte[])list.get(i))[1]] != -1) {
                    list.remove(i);
                }
            }
        }
    }

    /**
     * Each send method writes a command byte and passes the packet to sendGameUpdate: 0 here, 5
     * for pass, 6 for resign, 3 for leave, and 1 for request followed by its argument byte.
     */
    protected void sendReady() {
        PacketWriter chatBytes = new PacketWriter();
        chatBytes.writeByte(0);
        activity.gameController.sendGameUpdate(chatBytes);
    }

    public abstract boolean updateClock(int timeLeftPassed);

    public void sendPass() {
        PacketWriter chatBytes = new PacketWriter();
        chatBytes.writeByte(5);
        activity.gameController.sendGameUpdate(chatBytes);
    }

    protected void sendResign() {
        PacketWriter chatBytes = new PacketWriter();
        chatBytes.writeByte(6);
        activity.gameController.sendGameUpdate(chatBytes);
    }

    public void sendLeave() {
        PacketWriter chatBytes = new PacketWriter();
        chatBytes.writeByte(3);
        activity.gameController.sendGameUpdate(chatBytes);
    }

    public void sendRequest(int cmd) {
        PacketWriter chatBytes = new PacketWriter();
        chatBytes.writeByte(1);
        chatBytes.writeByte(cmd);
        activity.gameController.sendGameUpdate(chatBytes);
    }

    public abstract  boolean isTimerActive();

    public boolean isSeatAllowed(int offset) {
        return false;
    }
    public abstract boolean isCountingDown();

    // sets a player's label shown for the given time in milliseconds
    public void setPlayerLabel(int seat, String label, int time) {
        // Ignored before startGame allocates the arrays or for a negative seat; a time of 0 means
        // 1000 ms.
        if (timeouts != null && seat >= 0) {
            timeouts[seat] = (time == 0) ? 1000 : time;
            labels[seat] = label;
            TableFragment fr = getGameFragment();
            if (fr != null) fr.dirty = true;
        }
    }

    /**
     * playerCount is taken from the rules before the per-seat arrays are sized, and inRoom is
     * cached before onGameStarted so the subclass sees it.
     */
    public void startGame(Rules ti) {
        started = true;
        tableInfo = ti;
        leaverSeat = -1;
        aborted = false;
        playerCount = tableInfo.players;
        chatMessages = new String[playerCount][];
        chatTimers = new int[playerCount][];
        for (int i = 0; i < playerCount; i++) {
        	chatMessages[i] = new String[3];
        	chatTimers[i] = new int[3];
        }
        labels = new String[playerCount];
        timeouts = new int[playerCount];
        activity.showScreen(Screen.LOAD_INTERSTITIAL);
        inRoom = isInRoom();
        onGameStarted();
    }

    // stops packet processing and the clock and slide sounds
	public void stopAlerts() {
		// aborted stays set until the next startGame.
		aborted = true;
		activity.soundPlayer.stopSound(R.raw.clock);
		activity.soundPlayer.stopSound(R.raw.slide);
	}

    /**
     * Returns true when the table needs a redraw; two ticks on the same table never run at once.
     */
    public synchronized boolean tick(int timeLeftPassed) {
        boolean redraw = false;
        if (pendingCardSound) {
       	 pendingCardSound = false;
       	 if(GameSettingsStore.soundVolume > 0){
       		activity.soundPlayer.playSound(R.raw.card);
       		roundCount=Math.max(roundCount, timeLeftPassed+1);
					}
        }
        // Remaining whole seconds rounded up, so 4001 ms gives 5; a change in this value forces a
        // redraw.
        int prevSeconds = (timeLeftMs + 999) / 1000;
        if (started && activity.gameController.reconnectPending) {
        	// While a reconnect is pending no time passes, so neither the turn clock nor the time
        	// bank runs.
        	timeLeftPassed = 0;
        }
        if (!aborted && isCountingDown()) {
            timeLeftMs = (timeLeftMs - timeLeftPassed);
        }
        // clock sound starts when the remaining time drops below 5 seconds
        if (!aborted && isCountingDown() && isTimerActive() && timeLeftMs < 5000) {
            // Plays once, on the tick that crosses 5000 ms. With 5200 ms left and 300 elapsed,
            // 4900 remains and 4900 + 300 >= 5000 starts the sound; on the next tick, 4600 + 300
            // does not.
            if (timeLeftMs + timeLeftPassed >= 5000) {
                activity.soundPlayer.playSound(R.raw.clock);
            }
        } else {
            activity.soundPlayer.stopSound(R.raw.clock);
        }
        if (started && timerRunning && !aborted && !isInRoom()) {
            timeBankMs = timeBankMs - timeLeftPassed;
        }
        // A handled packet ends the tick early, so timeout checks wait for a tick with no packet.
        if (started && handleQueuedPacket()) {
            return true;
        }
        if (aborted) {
            return false;
        }
        if (isCountingDown() && timeLeftMs <= 0) {
            // The local player is dropped only on a four-player table outside a friendly room,
            // with both the turn clock and the time bank spent. It then sends request 3, stops the
            // table and shows the idle message with its own nick. Every other expiry goes to
            // onTimeout.
            if (started && !isInRoom() && timeBankMs <= 0 && isTimerActive() && tableInfo.isFourPlayers()) {
                	sendRequest(3);
                    stopAlerts();
                    leaverSeat = 0;
                    onRoundEnded();
                    activity.navigator.postAction(Screen.DIALOG_SHOW_TEXT, String.format(getText(R.string.DisconnectedDueToIdle), activity.gameController.getRegistryNick(activity.gameController.getMyPlayerId())));
            } else {
                onTimeout();
            }
            return true;
        }
        redraw = redraw || updateClock(timeLeftPassed);
        return (prevSeconds != (timeLeftMs + 999) / 1000) || redraw;

    }

    public boolean isAutoPlayAllowed(int wait) {
        return true;
    }

    public void addChatMessage(int playerIndex, String msg, boolean spread) {
        // A non-spread message from a muted player becomes a chat_off label shown for the default
        // 1000 ms.
        if (!spread && activity.gameController.isMuted(playerIndex)) {
            setPlayerLabel(playerIndex, "chat_off", 0);
            return;
        }
        if (spread) {
            activity.soundPlayer.playSound(R.raw.chat);
        }
        // shift out the oldest message and append the new one
                System.arraycopy(chatMessages[playerIndex], 1, chatMessages[playerIndex], 0, chatMessages[playerIndex].length - 1);
                // Timers shift with the messages so both arrays stay aligned. The oldest of the
                // three is dropped, and the newest lands at the last index with 3000 ms.
                System.arraycopy(chatTimers[playerIndex], 1, chatTimers[playerIndex], 0, chatTimers[playerIndex].length - 1);
                chatMessages[playerIndex][chatMessages[playerIndex].length - 1] = msg;
                chatTimers[playerIndex][chatMessages[playerIndex].length - 1] = 3000;
        	TableFragment fr = getGameFragment();
		       if (fr != null) fr.dirty = true;
    }

    public boolean hasOtherPlayers() {
        return activity.gameController.currentRoom.getUserCount() > 1;
    }
    
    public boolean canInteract() {
        return started && (!activity.gameController.isChatDisabled() || isMyTurn());
    }
    
    public boolean canRequestAction() {
        // Before the game starts, voiceEnabled is not required; gameType 2 always refuses.
        return (!started || activity.gameController.voiceEnabled) && activity.gameController.gameType != 2
                && !isSpectator() && canInteract();
    }

    public boolean isSeatBlocked(int seat) {
   	 return activity.gameController.isSeatBlocked(seat);
   }

    public boolean isInRoom() {
        return activity.gameController.isFriendlyRoom();
    }

    public abstract boolean parsePacket(DataInputStream data);

    public abstract void onTimeout();

}
