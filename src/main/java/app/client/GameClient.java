/*
 * Runs the client side of networked two-player matches: a server connection that logs in,
 * searches, challenges and transfers files, plus a direct exchange of per-frame inputs with the
 * matched peer. All state is static and shared. The start*, send* and queue* methods only store a
 * pending request or packet, and tick must be called once per game tick to send, resend, time out
 * and receive. Control messages go through handlePacket and end in Billing.handleCommand, while
 * frame data tagged 36 goes through receivePackets and the lockstep buffers in tick. Server lookup
 * and update download run on a background thread via run, coordinated through serverLookupState
 * and updateState.
 */
package app.client;

import app.archive.Achievement;
import app.archive.KeyValueTable;
import app.archive.PackedBlock;
import app.archive.Packet;
import app.archive.TelemetryReport;
import app.archive.Transport;
import game.Arena;
import game.Billing;
import game.Game;
import game.GameLoader;
import game.Renderer;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The Runnable side serves background work only: run picks the server lookup or the update
 * download from updateState, which the caller sets before starting the thread.
 */
public final class GameClient extends ClientBase implements Runnable {
	/**
	 * Number of frames local input is scheduled ahead of the frame being executed; setFrameDelay
	 * clamps it to minFrameDelay..maxFrameDelay and only ever raises it.
	 */
	public static int frameDelay;
	/**
	 * Byte stored in slot 2 of each executed local frame; receivePackets compares it with the
	 * peer's byte for the same frame to detect a desync.
	 */
	public static int syncCheck;
	public static String replayData;
	public static String connectError;
	/**
	 * 0 means no lookup yet, 1 the lookup thread is running, 2 a host was found, and 3 the lookup
	 * failed and backupHost was chosen. tick waits only while the value is below 2, so 3 also goes
	 * on to connect. It is volatile because run writes it from another thread.
	 */
	public static volatile int serverLookupState;
	/**
	 * 0 is idle, 1 means an update download is running and tick does nothing, 2 means it finished,
	 * and -1 means it failed. tick reports 2 or -1 once and then resets the value to 0.
	 */
	public static int updateState;
	/**
	 * When above zero, received packets are dropped at random with roughly this percentage, to
	 * simulate loss.
	 */
	public static int packetLossPercent;
	public static int pauseFrames;
	public static int fileStatus;
	public static Transport socket;
	/**
	 * Server request that tick resends until a matching reply (such as M, S, W, T, or O with ACK
	 * A) clears it.
	 */
	private static Packet pendingPacket;
	/**
	 * Ticket reported with match results; set from MTCID on a G message, falling back to the match
	 * id.
	 */
	private static int matchTicketId;
	private static int connectTimeout;
	private static int matchId;
	/**
	 * Upload source or download target; position is the acknowledged or received offset and
	 * dataEnd is the total size.
	 */
	private static Packet transferPacket;
	/**
	 * Size of the last upload chunk sent, so that an R acknowledgement can advance position by it.
	 */
	private static int transferChunk;
	private static char transferType;
	private static int pingSamples;
	/**
	 * One-shot packet that tick sends on its next run and then drops, with no retry.
	 */
	private static Packet queuedPacket;
	/**
	 * Address the frame stream goes to. A non-null value means a peer match is set up, and
	 * timeouts, decline hints and ready/ack packets all depend on it.
	 */
	private static InetSocketAddress peerAddress;
	private static Packet receivePacket;
	/**
	 * One array per player slot, four bytes per frame; 262144 bytes hold 65536 frames.
	 */
	private static byte[][] frameBuffers;
	/**
	 * Write cursor into sendBuffer; tick resets it at the start of each in-match frame packet.
	 */
	private static int sendLength;
	private static int waitTicks;
	private static int frameIndex;
	/**
	 * 0 means in sync, 1 a mismatch was found, and 2 the mismatch was shown; createGameRoom flags
	 * any non-zero state in the result.
	 */
	private static int desyncState;
	/**
	 * Ticks left, counted in steps of 3, for the peer to echo the queued command; -1 disables the
	 * check.
	 */
	private static int desyncCountdown;
	/**
	 * Command byte at index 0 followed by its data, sent in a 33 block on every in-match tick;
	 * limited to 32 bytes.
	 */
	private static byte[] inputBuffer;
	private static int inputLength;
	private static boolean searching;
	private static int localPort;
	/**
	 * Selects the handshake in connect and the transfer mode in tick: 0 or more asks for info with
	 * BFLAGS, -1 logs in, -100 uploads and -200 downloads.
	 */
	private static int requestFlags;
	private static String localAddress;
	private static String pendingHost;
	private static String pendingPassword;
	private static String pendingFile;
	private static String pendingCode;
	private static String pendingChat;
	private static String pendingCommand;
	private static String pendingParam;
	public static String statusText;
	/**
	 * Tick of the last server send; keep-alive and retry intervals are counted from it.
	 */
	static int lastSendTick;
	static int lastActionTick;
	public static int tickCount;
	public static int gameMode;
	public static int connectMode;
	public static String versionCode;
	public static int versionNumber;
	public static boolean hasServerList;
	public static boolean showErrors = true;
	public static PlayerSession localPlayer = new PlayerSession();
	public static PlayerSession remotePlayer = new PlayerSession();
	/**
	 * 0 means no match, 1 the command phase carrying inputBuffer commands, and 2 frame lockstep.
	 */
	public static int gameState = 0;
	/**
	 * When set, frame packets go out only on even ticks, and setFrameDelay rounds the delay up to
	 * an even number.
	 */
	public static boolean evenMode = false;
	public static String clientVersion = "1.165";
	public static int latestVersion = 0;
	public static int maxConnectAttempts = 5;
	public static String[] serverList = new String[32];
	public static int serverCount = 0;
	/**
	 * This setting, the next one, the ping thresholds and the delay limits can all be replaced by
	 * the CNP list of a login reply.
	 */
	private static int settingMaxFrames = 16;
	private static int settingRetries = 9;
	public static int settingPingLimit = 20;
	/**
	 * Keep-alive interval in ticks while a peer is known but the match has not begun (sessionState
	 * below 5); longPingThreshold is used in every other case.
	 */
	private static int busyPingThreshold = 30;
	private static int longPingThreshold = 150;
	public static int minFrameDelay = 2;
	public static int maxFrameDelay = 20;
	public static String localCountry = "US";
	public static String detectedCountry = "";
	public static String uuid = "";
	public static String latestUrl = "";
	public static String updateUrl = webUrl + "release/slupdate1081.zip";
	public static String displayVersion;
	private static String updateVersion;
	public static boolean useAltPort;
	public static boolean debugFlag;
	private static int retryCount;
	/**
	 * One row per slot; bytes 0 and 1 hold that slot's input for the frame just executed and are
	 * written to the replay.
	 */
	private static byte[][] syncData;
	private static byte[] sendBuffer;
	private static byte[] remoteInput;
	public static PackedBlock replay;
	/**
	 * Tick at which each frame's local input was filled; only the first 2048 frames are recorded.
	 */
	private static int[] frameTimes;
	/**
	 * Names of players already challenged or declined during this login. connect clears it, and a
	 * C challenge from a listed name is declined.
	 */
	private static KeyValueTable challenges;
	public static int rateSound;
	public static Object currentMatch;

	// Reads a little-endian 32-bit integer.
	private static int readInt(byte[] data, int offset) {
		// Each byte is masked with 0xFF so that a negative byte does not sign-extend over the
		// higher bytes; for example, bytes 01 02 00 00 give 0x0201 = 513.
		return data[(offset + 0)] & 0xFF | (data[(offset + 1)] & 0xFF) << 8 | (data[(offset + 2)] & 0xFF) << 16
				| (data[(offset + 3)] & 0xFF) << 24;
	}

	/**
	 * Reads the version file from webUrl. Lines with exactly three '|' fields set latestVersion
	 * and latestUrl when the first field passes Renderer.checkFlags; other lines longer than four
	 * characters are kept as server entries, up to 32. It then reads one line from geoipUrl to
	 * find the country code. Each step catches and prints its own failure, so a failed first
	 * request still lets the country lookup run.
	 */
	public static void fetchServerList() {
		String[] info = new String[16];
		latestUrl = "";
		latestVersion = 0;
		try {
			InputStream in = new URL(webUrl + "slashver.txt").openStream();
			serverCount = 0;
			// The loop starts with an empty string, which the length test skips, and then reads
			// until readLineFrom returns null.
			for (String s = ""; s != null; s = GameLoader.readLineFrom(in)) {
				if (s.length() > 4) {
					int cnt = GameLoader.splitChar(info, s, '|');
					if (cnt == 3) {
						if (Renderer.checkFlags(info[0])) {
							latestVersion = parseTrailingNumber(info[1]);
							latestUrl = info[2];
						}
					} else if (serverCount < serverList.length) {
						// hasServerList is still false before the first entry is stored, so the
						// count is cleared then.
						if (!hasServerList)
							serverCount = 0;
						serverList[(serverCount++)] = s;
						hasServerList = true;
					}
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			InputStream in = new URL(geoipUrl).openStream();
			String s = GameLoader.readLineFrom(in);
			in.close();
			// Splitting on both ',' and ':' turns the line into alternating keys and values; an
			// odd token count makes nextToken throw, and the catch absorbs it.
			StringTokenizer tokens = new StringTokenizer(s, ",:");
			while (tokens.hasMoreTokens()) {
				String key = tokens.nextToken();
				String val = tokens.nextToken();
				// Values keep their quotes, so a two-letter code arrives as four characters;
				// "\"US\"" gives substring(1, 3) = US.
				if ((key.equals("\"country_code\"")) && (val.length() == 4) && (val.startsWith("\""))) {
					detectedCountry = val.substring(1, 3);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		GameLoader.showMessage(detectedCountry + "|" + "LATEST VERSION:" + latestVersion + " URL:" + latestUrl);
	}

	/**
	 * Enters the command phase. The peer sees the command in each 33 block; if it does not echo
	 * the same command byte before the countdown (timestamp, minus 3 per tick) runs out, tick
	 * declares the game out of sync. data must fit in the 31 bytes after the command byte.
	 */
	public static final void queueCommand(int command, byte[] data, int timestamp) {
		gameState = 1;
		desyncCountdown = timestamp;
		frameIndex = 0;
		inputBuffer[0] = ((byte) command);
		if (data == null) {
			inputLength = 1;
		} else {
			System.arraycopy(data, 0, inputBuffer, 1, data.length);
			inputLength = (data.length + 1);
		}
	}

	/**
	 * Only records the request: when pendingHost is set, tick runs the server lookup and then
	 * connect. requestFlags -1 makes connect send an "l" login.
	 */
	public static void startConnect(String host, String password) {
		pendingHost = host;
		pendingPassword = password;
		requestFlags = -1;
		pendingParam = "";
	}

	/**
	 * A non-negative flag makes connect send an "i" info request with BFLAGS instead of a login;
	 * negative values are raised to 0.
	 */
	public static void startConnectWithFlags(String host, String pass, int allPlayers) {
		pendingHost = host;
		pendingPassword = pass;
		requestFlags = Math.max(0, allPlayers);
		pendingParam = "";
	}

	/**
	 * The packet's current write position becomes the upload size, and reading restarts at 0. Once
	 * logged in, tick sends a chunk every 20 ticks, and handlePacket advances on each R
	 * acknowledgement.
	 */
	public static void startUpload(String host, String pass, Packet data) {
		pendingHost = host;
		pendingPassword = pass;
		requestFlags = -100;
		transferPacket = data;
		data.dataEnd = data.position;
		transferPacket.position = 0;
		transferChunk = 0;
		transferType = 'U';
		statusText = Game.localize("Uploading...");
	}

	public static void startConnectWithCode(String host, String password, String code) {
		pendingHost = host;
		pendingPassword = password;
		pendingCode = code;
		requestFlags = -1;
		pendingParam = "";
	}

	/**
	 * The output buffer is emptied. tick requests the file from the current position every 20
	 * ticks, and handlePacket copies in each D reply until TSIZE bytes have arrived.
	 */
	public static void startDownload(String host, String pass, String file, char type, Packet outBuffer) {
		pendingHost = host;
		pendingPassword = pass;
		requestFlags = -200;
		pendingFile = file;
		transferPacket = outBuffer;
		transferPacket.dataEnd = 0;
		transferPacket.position = 0;
		transferChunk = 0;
		transferType = type;
		statusText = Game.localize("Downloading...");
	}

	/**
	 * Appends after any data already queued and sets the command byte to 2, so repeated calls
	 * accumulate until inputLength reaches the 32-byte buffer size. The desync countdown is
	 * disabled for raw input.
	 */
	public static final void queueRawInput(byte[] data) {
		gameState = 1;
		desyncCountdown = -1;
		frameIndex = 0;
		System.arraycopy(data, 0, inputBuffer, inputLength, data.length);
		inputBuffer[0] = 2;
		inputLength += data.length;
	}

	private static void appendSendBuffer(byte[] data, int offset, int length) {
		System.arraycopy(data, offset, sendBuffer, sendLength, length);
		sendLength += length;
	}

	/**
	 * Starts a new match only when none is running and a peer address exists; otherwise it changes
	 * nothing and returns false. All per-match buffers, queued packets, transfers and status are
	 * cleared before Arena.startNetMatch.
	 */
	public static final boolean resetGame(int challengeLevel) {
		boolean bOk = true;
		if ((gameState == 0) && (peerAddress != null)) {
			gameState = 1;
			resetFrameState();
			sendLength = 0;
			for (int i = 0; i < 4; i++) {
				syncData[0][i] = 0;
				syncData[1][i] = 0;
			}
			for (int i = 0; i < 32; i++) {
				inputBuffer[i] = 0;
				remoteInput[i] = 0;
			}
			inputLength = 1;
			desyncCountdown = -1;
			pendingPacket = null;
			queuedPacket = null;
			replayData = null;
			pendingCommand = null;
			transferPacket = null;
			transferChunk = 0;
			statusText = null;
			String challengeKey = localPlayer.tag + remotePlayer.tag;
			evenMode = false;
			Arena.startNetMatch(challengeLevel);
		} else {
			bOk = false;
		}
		return bOk;
	}

	/**
	 * Queues an "s" packet with RES and PNTS, which tick resends until an S reply arrives. Bit 16
	 * of RES is set when a desync was seen, and the ticket id is added when known. Clearing
	 * peerAddress and gameState ends the peer link.
	 */
	public static boolean createGameRoom(int roomId, int rank) {
		Packet pData = new Packet("s");
		if (desyncState != 0)
			roomId |= 16;
		if (matchTicketId > 0) {
			pData.writeKeyIntValue("MTCID", matchTicketId);
		}
		pData.writeKeyIntValue("RES", roomId);
		pData.writeKeyIntValue("PNTS", rank);
		peerAddress = null;
		gameState = 0;
		statusText = null;
		pendingPacket = pData;
		return true;
	}

	/**
	 * Stamps the local hash into the first four bytes before sending. Before login (sessionState 1
	 * or less) it connects to host first, using backupPort when the socket mode is not 0, and a
	 * quit packet closes the connection instead of being sent. Returns false when there is no
	 * socket or a send fails.
	 */
	private static boolean sendPacket(Packet pData) {
		boolean bOk;
		if (socket == null) {
			bOk = false;
		} else {
			pData.writeIntAt(0, localPlayer.hash);
			pData.markHeader();
			if (localPlayer.sessionState <= 1) {
				if (pData.matchesCommand("q")) {
					closeConnection();
					return false;
				}
				if (socket.connect(host, socket.getMode() == 0 ? port : backupPort) >= 0) {
					if (!socket.send(pData.data, pData.dataEnd))
						return false;
				}
			} else if (!socket.send(pData.data, pData.dataEnd)) {
				return false;
			}
			bOk = true;
		}
		return bOk;
	}

	/**
	 * Reads a slot's four sync bytes as a little-endian int; only bytes 0 and 1 are ever written,
	 * so the value is that slot's last executed 16-bit input.
	 */
	public static int getSyncValue(int slot) {
		return readInt(syncData[slot], 0);
	}

	/**
	 * updateState is set to 1 before the thread starts so that run chooses downloadUpdate. A quit
	 * is then sent and the connection closed, while tick idles until the download finishes.
	 */
	public static void startUpdate() {
		if (socket != null) {
			statusText = Game.localize("Downloading Update...");
			updateState = 1;
			new Thread(new GameClient()).start();
			sendPacket(new Packet("q"));
			closeConnection();
		}
	}

	// Handles a control message; packets tagged 36 carry frame data and are skipped here.
	private static final void handlePacket(Packet packet) {
		if (packet.data[4] == 36)
			return;
		if (!packet.rewind()) {
			GameLoader.showMessage("INVALID PACKET: " + packet.readPayloadText());
			return;
		}
		String cmd = packet.readString();
		// contains is a substring test, so these letters are logged when the debug overlay is on.
		// A marker is added when the packet did not come from the server address.
		if (("TCSGW".contains(cmd)) && (Game.debugOverlay)) {
			GameLoader.showMessage(packet.readPayloadText()
					+ (packet.address.equals(socket.remoteAddress) ? "" : new StringBuilder("(CLIENT)").toString()));
		}
		// Properties of a C message describe the opponent. Every other message, except those
		// letters, updates the local session properties before the per-command handling reads
		// them.
		if (!("IWOmAN".contains(cmd))) {
			if (cmd.equals("C")) {
				remotePlayer.readProperties(packet);
			} else {
				localPlayer.readProperties(packet);
			}
		}
		if (cmd.equals("M")) {
			// An M reply with ERR above zero drops the session back to the start; any M clears the
			// pending request and the retry state.
			if (localPlayer.getIntOrZero("ERR") > 0) {
				localPlayer.sessionState = 0;
				gameState = 0;
			}
			statusText = null;
			searching = false;
			pendingPacket = null;
			retryCount = 0;
			connectTimeout = 0;
		} else if (cmd.equals("G")) {
			remotePlayer.readProperties(packet);
			remotePlayer.ready = false;
			localPlayer.ready = false;
			// A match was assigned; MTCID falls back to MID. With HOSTED set, frames go through
			// the server address instead of a direct peer address.
			matchId = localPlayer.getInt("MID", -1);
			matchTicketId = localPlayer.getInt("MTCID", matchId);
			statusText = null;
			searching = false;
			localPlayer.sessionState = 5;
			if (localPlayer.getIntOrZero("HOSTED") != 0)
				peerAddress = socket.remoteAddress;
		} else if (cmd.equals("R")) {
			// READY bit 0 belongs to slot 0 and bit 1 to slot 1; for example, READY=2 with local
			// slot 0 marks only the remote player as ready.
			int reaState = localPlayer.getIntOrZero("READY");
			if (localPlayer.slot == 0) {
				localPlayer.ready = ((reaState & 0x1) != 0);
				remotePlayer.ready = ((reaState & 0x2) != 0);
			} else {
				remotePlayer.ready = ((reaState & 0x1) != 0);
				localPlayer.ready = ((reaState & 0x2) != 0);
			}
			statusText = null;
			searching = false;
		} else if (cmd.equals("C")) {
			localPlayer.ready = false;
			remotePlayer.ready = false;
			remotePlayer.load();
			remotePlayer.rank = remotePlayer.getIntOrZero("RANK");
			localPlayer.slot = (remotePlayer.slot ^ 0x1);
			localPlayer.outs = remotePlayer.getIntOrZero("NBOUTS");
			gameMode = remotePlayer.getIntOrZero("MODE");
			replayData = null;
			matchTicketId = 0;
			matchId = 0;
			fileStatus = 0;
			lastSendTick = tickCount;
			localPlayer.sessionState = 3;
			searching = false;
			pendingPacket = null;
			retryCount = 0;
			int mode = remotePlayer.getInt("CHAL", -1);
			String journey = remotePlayer.getRaw("JRNY");
			if (journey != null) {
				if (remotePlayer.connection == null)
					remotePlayer.connection = new TelemetryReport();
				remotePlayer.connection.parse(journey, true);
			}
			localPlayer.connection = Arena.player.report;
			if (gameMode < 2) {
				statusText = null;
				startMatchSetup();
			} else if (mode == 1) {
				if ((Arena.player.report.place > 0) && (Billing.currentState != 24)) {
					localPlayer.sessionState = 2;
					sendDecline("PLAYER IS FIGHTING A BOSS!\rPLEASE CHALLENGE LATER!");
				} else if ((challenges.get(remotePlayer.name) != null)
						|| ((Billing.currentState != 0) && (Billing.currentState != 24) && (Billing.currentState != 11))) {
					localPlayer.sessionState = 2;
					sendDecline("PLAYER IS NOT READY!\rTRY AGAIN LATER!");
				} else {
					Game.setPrompt(String.format(Game.localize("Challenged by &4%s&5 %d&7\rDo you accept?"),
							new Object[] { remotePlayer.connection.callsign, Integer.valueOf(remotePlayer.connection.level) }),
							1950, 0, 35);
				}
				statusText = null;
			}
			cmd = "";
		} else if (cmd.equals("N")) {
			// CANCEL resets readiness and search. With a peer set, it also returns Arena to index
			// 29; otherwise a reason is shown unless the opponent came from a challenge. ACCEPT
			// starts match setup.
			String hint = packet.getString("HINT", "CANCEL");
			if (hint.equals("CANCEL")) {
				localPlayer.ready = false;
				remotePlayer.ready = false;
				statusText = null;
				retryCount = 0;
				connectTimeout = 0;
				searching = false;
				localPlayer.sessionState = 2;
				if (peerAddress != null) {
					peerAddress = null;
					Arena.setCurrentIndex(29);
					Billing.onAction(11);
				} else {
					String msg = packet.getString("RSN", "");
					if ((msg.length() > 0) && (remotePlayer.getIntOrZero("CHAL") != 1)) {
						GameLoader.setStatusText(Game.localize(msg), 500, 0);
						GameLoader.setCurrentIndex(32);
					}
				}
			} else if (hint.equals("ACCEPT")) {
				startMatchSetup();
				cmd = "";
			}
		} else if (cmd.equals("S")) {
			// S and W acknowledge a pending "s" result or "l" login; any other S or W only resets
			// the connect timeout.
			if ((pendingPacket != null) && (pendingPacket.matchesCommand("s"))) {
				statusText = null;
				searching = false;
				retryCount = 0;
				pendingPacket = null;
			} else
				connectTimeout = 0;
		} else if (cmd.equals("W")) {
			if ((pendingPacket != null) && (pendingPacket.matchesCommand("l"))) {
				statusText = null;
				searching = false;
				retryCount = 0;
				pendingPacket = null;
			} else {
				connectTimeout = 0;
			}
		} else if (cmd.equals("T")) {
			// A T with NAME is a successful login; without NAME it only refreshes the local stats.
			// The sound call runs when the score went up.
			int LastScore = localPlayer.score;
			statusText = null;
			pendingPacket = null;
			retryCount = 0;
			connectTimeout = 0;
			if (packet.getString("NAME", null) != null) {
				localPlayer.hash = localPlayer.getIntOrZero("HASH");
				localPlayer.load();
				localPlayer.sessionOffset = 0;
				localPlayer.sessionState = 2;
				GameLoader.showMessage(GameLoader.platform.getLocale() + " CLIENT - " + localPlayer.name + " "
						+ packet.address.getAddress() + ":" + packet.address.getPort());
				Game.player.news = localPlayer.getInt("NEWS", Game.player.news);
				String params = packet.getString("CNP", "");
				if (params.length() > 0) {
					// CNP is parsed into this array in order, starting from the current values;
					// index 4 is parsed but not stored. For example, a list of two numbers
					// replaces only the delay limits.
					int[] values = { minFrameDelay, maxFrameDelay, settingMaxFrames, settingRetries, 1, settingPingLimit,
							busyPingThreshold, longPingThreshold };
					GameLoader.parseIntList(params, values);
					minFrameDelay = values[0];
					maxFrameDelay = values[1];
					settingMaxFrames = values[2];
					settingRetries = values[3];
					settingPingLimit = values[5];
					busyPingThreshold = values[6];
					longPingThreshold = values[7];
				}
				params = localPlayer.getString("PRS", "");
				if (params.length() > 1) {
					StringTokenizer st = new StringTokenizer(params, ",");
					while (st.hasMoreTokens()) {
						Achievement achievement = Achievement.findByKey(st.nextToken());
						if (achievement != null) {
							achievement.unlocked = true;
							Billing.unlockAchievement(achievement, (!achievement.selected) || (achievement.consumable));
						}
					}
				}
				// An update is offered when the trailing number of UPDATE exceeds versionNumber;
				// UPATH overrides the default path.
				updateVersion = packet.getString("UPDATE", "");
				if (parseTrailingNumber(updateVersion) > versionNumber) {
					updateUrl = packet.getString("UPATH",
							webUrl + "release/slupdate" + updateVersion + ".zip");
					GameLoader.setPrompt(Game.localize("Gameplay update available!\rDownload now?"), 1300, 0, 20);
				}
			} else {
				localPlayer.extraFlag = localPlayer.getInt("F1", -1);
				localPlayer.score = localPlayer.getIntOrZero("SCORE");
				localPlayer.wins = localPlayer.getIntOrZero("WINS");
				localPlayer.loses = localPlayer.getIntOrZero("LOSES");
				localPlayer.draws = localPlayer.getIntOrZero("DRAWS");
				localPlayer.matches = localPlayer.getIntOrZero("MATCHES");
				localPlayer.disconnects = localPlayer.getIntOrZero("DISCON");
				localPlayer.rank = localPlayer.getIntOrZero("RANK");
			}
			if (localPlayer.score > LastScore)
				GameLoader.platform.supportsSound();
		} else if (cmd.equals("P")) {
			// The server's P probe is sent straight back with the local hash; returning here also
			// skips the PID acknowledgement.
			packet.writeIntAt(0, localPlayer.hash);
			packet.markHeader();
			socket.send(packet.data, packet.dataEnd);
			return;
		} else if (cmd.equals("m")) {
			int slot = Integer.parseInt(packet.getString("PLID", "-1"));
			if (slot < 0)
				return;
			if (slot == 100) {
				// PLID 100 times a server round trip into maxPing, weighted 11/16 new and 5/16
				// old; an old value of 100 and a latency of 200 give (2200 + 500) / 16 = 168.
				int latency = (int) (System.currentTimeMillis() - Long.parseLong(packet.getString("PID", "-1")));
				localPlayer.maxPing = ((latency * 11 + localPlayer.maxPing * 5) / 16);
			} else if (slot != localPlayer.slot) {
				// Forward the ping to the address it came from
				if ((peerAddress != null) && (!packet.address.equals(socket.remoteAddress)))
					peerAddress = packet.address;
				// A peer's ping is echoed with the local hash to whatever address it came from.
				// When that address is not the server, peerAddress follows it, so frames go where
				// the peer was actually reachable.
				packet.writeIntAt(0, localPlayer.hash);
				socket.send(packet.address, packet.data, packet.dataEnd);
			} else {
				// Our own ping came back from the peer. A ping of 9999 or more means there is no
				// sample yet, so the first latency is taken as is, and later ones are smoothed
				// like maxPing.
				long pid_long = Long.parseLong(packet.getString("PID", "-1"));
				if (pid_long > 0L) {
					int latency = (int) (System.currentTimeMillis() - pid_long);
					localPlayer.ping = (localPlayer.ping < 9999 ? (latency * 11 + localPlayer.ping * 5) / 16 : latency);
				}
			}
		} else if (cmd.equals("p")) {
			return;
		} else if (cmd.equals("A")) {
			// The chat text is decoded as UTF-8 from the raw packet at the CHAT value offset, with
			// Packet.lastLength as its length.
			int nChatOffset = packet.findValueOffset("CHAT", 6);
			String sMessage;
			if (nChatOffset > 0)
				sMessage = Packet.decodeUtf8(packet.data, nChatOffset, Packet.lastLength);
			else
				sMessage = "";
			String sMessageId = packet.getString("MSGID", "");
			Billing.acceptedName = sMessageId;
			// During a match, messages from anyone other than the opponent show as a caption.
			// Server notices may rename the opponent while the button state is 17. Outside a
			// match, the chat screen opens when no menu is up.
			if ((gameState > 0) && (!sMessageId.equals(remotePlayer.name))) {
				if (sMessageId.equals("Server")) {
					Arena.showCaption(sMessage, -20);
					if ((Arena.player.buttonState == 17) && (sMessage.endsWith(" is Online!")))
						remotePlayer.name = sMessage.substring(0, sMessage.indexOf(' '));
				} else {
					Game.appendChatLine(sMessageId, localPlayer.name, sMessage);
					Arena.showCaption(String.format(Game.localize("%s sent you a message."), new Object[] { sMessageId }),
							-20);
				}
			} else if (Arena.menuState == 0) {
				Game.appendChatLine(sMessageId, localPlayer.name, sMessage);
				Arena.menuState = 2;
				Arena.inputFlags = 0;
				Arena.player.inputText = null;
				Arena.setCurrentIndex(5);
			} else {
				Game.appendChatLine(sMessageId, localPlayer.name, sMessage);
			}
		} else if (cmd.equals("I")) {
			// An info reply ends the session and goes to Billing directly, returning before the
			// PID acknowledgement.
			localPlayer.sessionState = 0;
			statusText = null;
			pendingPacket = null;
			retryCount = 0;
			connectTimeout = 0;
			Billing.handleCommand(cmd, packet);
			return;
		} else if (cmd.equals("O")) {
			// cmd is cleared so that only completed transfers (U or D) reach Billing.
			String ack = packet.getString("ACK", "");
			cmd = "";
			if (ack.equals("A")) {
				// ACK A accepts the login and supplies the hash used in every later packet header.
				localPlayer.hash = Integer.parseInt(packet.getString("HASH", "-16843010"));
				pendingPacket = null;
				retryCount = 0;
				connectTimeout = 0;
				localPlayer.sessionState = 2;
			} else if (ack.equals("R")) {
				// R acknowledges an upload chunk. It counts only when APTR equals the current
				// position, so a stale or duplicate acknowledgement changes nothing and tick sends
				// the same chunk again.
				int mAptr = Integer.parseInt(packet.getString("APTR", "0"));
				if (mAptr == transferPacket.position) {
					transferPacket.position += transferChunk;
					if (transferPacket.position == transferPacket.dataEnd) {
						transferPacket = null;
						if (requestFlags == -100) {
							statusText = null;
							closeConnection();
							cmd = "U";
						}
					}
				}
			} else if (ack.equals("D")) {
				// D carries a download chunk: APTR is where it goes, TSIZE is the full size, and
				// the bytes sit at the D value. Once position reaches the size, the buffer is
				// rewound and a quit is queued.
				transferPacket.position = Integer.parseInt(packet.getString("APTR", "0"));
				transferPacket.dataEnd = Integer.parseInt(packet.getString("TSIZE", "1"));
				int chunkOffset = packet.findValueOffset("D", 6);
				System.arraycopy(packet.data, chunkOffset, transferPacket.data, transferPacket.position, Packet.lastLength);
				transferPacket.position += Packet.lastLength;
				if (transferPacket.position == transferPacket.dataEnd) {
					transferPacket.position = 0;
					pendingPacket = new Packet("q");
					statusText = null;
					searching = false;
					requestFlags = 0;
					gameState = 0;
					cmd = "D";
				} else {
					// Progress is position * 100 / size in integer steps; 2500 of 10000 bytes
					// shows 25.
					statusText = (Game.localize("Downloading %") + transferPacket.position * 100 / transferPacket.dataEnd);
				}
			}
		} else {
			cmd = "";
			GameLoader.showMessage("UNKOWN MSG FROM SERVER:" + packet.readPayloadText());
		}
		// Acknowledge packets that carry a PID
		String sPid = packet.getString("PID", null);
		// Every handled message that carries a PID is acknowledged with a "p" packet echoing it,
		// except in the branches that returned above.
		if (sPid != null) {
			Packet packet1 = new Packet("p");
			packet1.writeKeyValue("PID", sPid);
			sendPacket(packet1);
		}
		if (cmd.length() > 0)
			Billing.handleCommand(cmd, packet);
	}

	/**
	 * 65280 is non-negative, so connect sends an info request whose LPARAM carries param.
	 */
	public static void startConnectWithParam(String host, String pass, String param) {
		pendingHost = host;
		pendingPassword = pass;
		requestFlags = 65280;
		pendingParam = param;
	}

	/**
	 * In a match, text for the opponent rides in the next frame packet as a chat block; otherwise
	 * it goes through the server in a "c" packet. Both paths cut the text to 50 characters and
	 * echo it locally.
	 */
	public static final boolean sendChat(String sendName, String msg) {
		if ((sendName.equals(remotePlayer.name)) && (gameState > 0)) {
			if (msg.length() > 50)
				msg = msg.substring(0, 50);
			pendingChat = msg;
			Game.appendChatLine(localPlayer.name, remotePlayer.name, msg);
		} else {
			if (msg.length() > 50)
				msg = msg.substring(0, 50);
			queuedPacket = new Packet("c");
			queuedPacket.writeKeyValue("MSGID", sendName);
			queuedPacket.writeString("CHAT");
			queuedPacket.writeUtf8(msg);
			Game.appendChatLine(localPlayer.name, sendName, msg);
		}
		return true;
	}

	/**
	 * Runs one client tick. It returns 0 when nothing advanced, 1 when the lockstep frame is
	 * waiting, and 2 when a command tick or a frame was executed. The order is: update and lookup
	 * states, transfers, keep-alive or retries, queued packets, and receiving last, because
	 * receiving may end the match.
	 */
	public static int tick(int input) {
		int out = 0;
		tickCount += 1;
		switch (updateState) {
		case -1:
			updateState = 0;
			statusText = null;
			displayVersion = clientVersion;
			Game.setStatusText(Game.localize("ERROR DOWNLADING UPDATE!"), 500, 15);
			break;
		case 2:
			updateState = 0;
			statusText = null;
			displayVersion = updateVersion;
			versionCode = clientVersion.replace(".", "");
			versionNumber = parseTrailingNumber(clientVersion);
			Game.setStatusText(Game.localize("UPDATE SUCCESSFUL!\rPLEASE RESTART THE GAME."), 500, 16);
			break;
		case 1:
			return 0;
		}
		// The first tick with a pending host starts the lookup thread. Each tick then waits until
		// the lookup reports 2 or 3, after which connect runs once.
		if (pendingHost != null) {
			if (serverLookupState < 2) {
				if (serverLookupState == 0) {
					statusText = Game.localize("Locating Game Server...");
					serverLookupState = 1;
					updateState = 0;
					new Thread(new GameClient()).start();
				}
				return 0;
			}
			connect(pendingHost, pendingPassword, pendingCode);
			pendingHost = null;
		}
		if (socket == null) {
			return 0;
		}
		// Once logged in, a transfer step runs after more than 20 ticks. A download request (tag
		// 35) carries the current position and the file name. An upload sends up to 1000 bytes
		// with the position and the total, so 2500 bytes go out as 1000, 1000 and 500, each resent
		// until acknowledged.
		if ((transferPacket != null) && ((requestFlags == -100) || (requestFlags == -200))
				&& (tickCount - lastActionTick > 20) && (localPlayer.sessionState > 1)) {
			if (requestFlags == -200) {
				Packet sndBuffer = new Packet();
				sndBuffer.writeInt(localPlayer.hash);
				sndBuffer.writeByte(35);
				sndBuffer.writeByte(transferType);
				sndBuffer.writeInt(0);
				sndBuffer.writeInt(0);

				sndBuffer.writeInt(transferPacket.position);
				sndBuffer.writeInt(0);
				sndBuffer.writeString(pendingFile);
				socket.send(sndBuffer.data, sndBuffer.position);
			} else {
				int chunk = Math.min(1000, transferPacket.dataEnd - transferPacket.position);
				if (chunk > 0) {
					Packet sndBuffer = new Packet();
					sndBuffer.writeInt(localPlayer.hash);
					sndBuffer.writeByte(35);
					sndBuffer.writeByte(transferType);
					sndBuffer.writeInt(matchTicketId);
					sndBuffer.writeInt(chunk);
					sndBuffer.writeInt(transferPacket.position);
					sndBuffer.writeInt(transferPacket.dataEnd);
					System.arraycopy(transferPacket.data, transferPacket.position, sndBuffer.data, sndBuffer.position, chunk);
					sndBuffer.position += chunk;
					new CRC32().update(sndBuffer.data, 0, sndBuffer.position);
					socket.send(sndBuffer.data, sndBuffer.position);
					transferChunk = chunk;
				}
			}
			lastActionTick = tickCount;
		}
		// Keep-alives go out every 30 ticks while a peer is set up but the match has not started,
		// and every 150 ticks otherwise.
		int timeout = (peerAddress != null) && (localPlayer.sessionState < 5) ? busyPingThreshold : longPingThreshold;
		if ((tickCount - lastSendTick > timeout) && (localPlayer.sessionState >= 2)) {
			// Keep-alive, also carrying match results and peer pings
			Packet packet = new Packet(".");
			// In frame mode the keep-alive carries replay data for the result. Otherwise it
			// carries the search flag and, with a peer, sends a timestamped "m" ping whose echo
			// updates ping. RPNG is reported once more than eight pings have been sent.
			if (gameState == 2) {
				if ((matchId > 0) && (replayData != null)) {
					packet.writeKeyValue("MDATA", replayData);
					packet.writeKeyIntValue("FTIME", replay.usedPercent());
					packet.writeKeyIntValue("FSTS", fileStatus);
				}
			} else {
				if (connectMode < 2) {
					packet.writeKeyValue("QM", (searching) && (localPlayer.accept == 0) ? "1" : "0");
					packet.writeKeyIntValue("ACC", localPlayer.accept);
				} else {
					packet.writeKeyValue("QM", "0");
					packet.writeKeyValue("ACC", "0");
				}
				if (peerAddress != null) {
					String sPid = String.valueOf(System.currentTimeMillis());
					Packet oSend = new Packet("m");
					oSend.writeKeyIntValue("PLID", localPlayer.slot);
					oSend.writeKeyValue("PID", sPid);
					oSend.markHeader();
					socket.send(peerAddress, oSend.data, oSend.dataEnd);
					pingSamples += 1;
					packet.writeKeyValue("LPNG", sPid);
					if (pingSamples > 8)
						packet.writeKeyIntValue("RPNG", localPlayer.ping);
				}
			}
			sendPacket(packet);
			lastSendTick = tickCount;
		} else if ((localPlayer.sessionState == 1) && (Game.player.busy == 0)) {
			if (tickCount - lastSendTick > connectTimeout) {
				connectTimeout += 40;
				if (connectTimeout > 300)
					showConnectError(Game.localize("Can not connect to server."));
				else if (pendingPacket != null) {
					sendPacket(pendingPacket);
				}
			}
		} else {
			// Other requests go out at once when retryCount is 0 and then every 41 ticks.
			// retryCount is taken from byte 5 of the packet, so a zero there resends on every
			// tick. Each send adds 32 to connectTimeout; from 0 that allows sends at 0, 32, ...,
			// 192, seven in all, before the check above 200 fails, unless a reply resets it.
			if ((pendingPacket != null) && ((retryCount == 0) || (tickCount - lastSendTick > 40))) {
				if ((localPlayer.sessionState == 0) && (pendingPacket.matchesCommand("l")))
					localPlayer.sessionState = 1;
				if (connectTimeout > 200) {
					showConnectError(Game.localize("Can not connect to server."));
					return 0;
				}
				if (!sendPacket(pendingPacket))
					return 0;
				lastSendTick = tickCount;
				retryCount = pendingPacket.data[5];
				connectTimeout += 32;
				// A quit request is sent once and then the connection closes.
				if ((pendingPacket != null) && (pendingPacket.matchesCommand("q"))) {
					closeConnection();
					return 0;
				}
			}
		}
		if (queuedPacket != null) {
			sendPacket(queuedPacket);
			queuedPacket = null;
		}
		// Outside a match every waiting packet is handled now; each one is dropped at random when
		// loss is simulated.
		if (gameState == 0) {
			while ((socket != null) && (socket.receive(receivePacket))) {
				if ((packetLossPercent == 0) || (GameLoader.randomRange(0, 100) > packetLossPercent)) {
					handlePacket(receivePacket);
				}
			}
		} else {
			// In a match, one frame packet is built per tick: the hash and tag 36, followed by
			// blocks of tag byte, length byte and payload, which receivePackets parses on the
			// peer.
			sendLength = 0;
			writeInt(localPlayer.hash);
			writeByte(36);
			int processed = receivePackets();
			if (gameState == 0)
				return 0;
			// A tick with no peer data while no prompt is up counts toward a timeout: after 60
			// such ticks the waiting text shows, and after 480 the match is aborted. Any data
			// resets the count.
			if ((processed == 0) && (Arena.promptText == null)) {
				if (waitTicks > 60)
					statusText = String.format(Game.localize("WAITING PLAYER %d"), new Object[] { Integer.valueOf(remotePlayer.slot + 1) });
				waitTicks += 1;
				if (waitTicks > 480) {
					Arena.abortNetMatch(String.format(Game.localize("PLAYER %d DISCONNECTED!"),
							new Object[] { Integer.valueOf(remotePlayer.slot + 1) }));
					gameState = 0;
					return 0;
				}
			} else {
				waitTicks = 0;
				statusText = null;
			}
			// In even mode only every second tick is sent
			boolean bOk = true;
			if ((evenMode) && ((tickCount & 0x1) != 0))
				bOk = false;
			writeByte(33);
			writeByte(inputLength);
			appendSendBuffer(inputBuffer, 0, inputLength);
			// Only slot 0 announces its frame delay (block 69), and the peer adopts it through
			// setFrameDelay.
			if (localPlayer.slot == 0) {
				writeByte(69);
				writeByte(1);
				writeByte(frameDelay);
			}
			if (gameState == 1) {
				// The countdown falls by 3 per tick, so a timestamp of 300 gives the peer 100
				// ticks to echo the command. When it expires, a 126 block tells the peer and the
				// match ends.
				if (desyncCountdown > 0) {
					desyncCountdown -= 3;
					if (desyncCountdown <= 0) {
						writeByte(126);
						writeByte(0);
						flushSend();
						desyncState = 1;
						Arena.abortNetMatch(Game.localize("GAME OUT OF SYNC"));
						gameState = 0;
						desyncCountdown = -1;
						return 0;
					}
				}
				if (bOk)
					flushSend();
				out = 2;
			} else {
				if (pauseFrames > 0) {
					pauseFrames -= 1;
					return 1;
				}
				writeByte(70);
				writeByte(1);
				writeByte(frameDelay);
				if (desyncState == 1) {
					desyncState = 2;
					if (Arena.debugOverlay)
						Arena.showCaption("Game Out of Sync", 0);
				}
				// When pollInput reports input, the frame packet is sent but the frame does not
				// advance this tick.
				if (GameLoader.pollInput(false) > 0) {
					if (bOk)
						flushSend();
					return 1;
				}
				// Each frame takes 4 bytes: input low, input high, sync check, filled flag
				boolean remotePad = frameBuffers[remotePlayer.slot][(frameIndex * 4 + 3)] == 0;
				// Local input goes into the frame frameDelay ahead of the one executing; with
				// frameIndex 10 and delay 3, it fills frame 13 at byte 52. A frame already flagged
				// is not overwritten.
				int futurePad = (frameIndex + frameDelay) * 4;
				byte[] localPad = frameBuffers[localPlayer.slot];
				if (localPad[(futurePad + 3)] == 0) {
					localPad[(futurePad + 0)] = ((byte) (input & 0xFF));
					localPad[(futurePad + 1)] = ((byte) (input >> 8 & 0xFF));
					localPad[(futurePad + 3)] = 1;
					if (frameIndex + frameDelay < frameTimes.length) {
						frameTimes[(frameIndex + frameDelay)] = tickCount;
					}
				}
				// The replay header is fixed once the first remote frame has arrived, with the
				// frame delay stored in its byte 11.
				if ((!remotePad) && (replayData == null)) {
					byte[] header = replay.headerBytes();
					header[11] = ((byte) frameDelay);
					replayData = GameLoader.toHex(header);
				}
				// Resend up to the last 400 bytes of local frames in blocks of 200
				int offset = futurePad;
				// The blocks carry the frames before futurePad, newest first, and each length
				// includes a 4-byte starting frame index. With futurePad 1000 the blocks are bytes
				// 800..999 as frame 200 onward and 600..799 as frame 150 onward; with futurePad 52
				// there is one block of 52 bytes from frame 0.
				int remaining = Math.min(offset, 400);
				while (remaining > 0) {
					int headerPad = Math.min(remaining, 200);
					writeByte(36);
					writeByte(headerPad + 4);
					writeInt((offset - headerPad) / 4);
					appendSendBuffer(localPad, offset - headerPad, headerPad);
					offset -= headerPad;
					remaining -= 200;
				}
				if (bOk)
					flushSend();
				// Without the remote frame the game stays on this frame.
				if (remotePad)
					return 1;
				// Executing the frame stores syncCheck for comparison, copies both players' inputs
				// into syncData and the replay, and advances frameIndex.
				int curPad = frameIndex * 4;
				frameBuffers[localPlayer.slot][(curPad + 2)] = ((byte) syncCheck);
				syncData[0][0] = frameBuffers[0][(curPad + 0)];
				syncData[0][1] = frameBuffers[0][(curPad + 1)];
				syncData[1][0] = frameBuffers[1][(curPad + 0)];
				syncData[1][1] = frameBuffers[1][(curPad + 1)];
				replay.writeWord(syncData[0]);
				replay.writeWord(syncData[1]);
				frameIndex += 1;
				out = 2;
			}
		}
		return out;
	}

	/**
	 * Returns the local base name when a local asset exists and its first byte is above zero; read
	 * returns that byte, so an empty file counts as missing. Failing that, it returns the name
	 * itself when the platform can open it as a stream. Otherwise the URL is downloaded into the
	 * local file, and "" is returned when the output cannot be opened or the download fails.
	 */
	public static String cacheFile(String name) {
		String local = GameLoader.baseName(name);
		try {
			InputStream in = GameLoader.platform.openAsset(local);
			if (in != null) {
				int size = in.read();
				if (size > 0) {
					in.close();
					return local;
				}
				in.close();
			}
			in = GameLoader.platform.openStream(name);
			if (in != null) {
				in.close();
				return name;
			}
		} catch (Exception e) {
		}
		OutputStream osLocal = GameLoader.platform.openOutput(local, false);
		if (osLocal == null) {
			return "";
		}
		byte[] buffer = new byte[1024];
		try {
			InputStream in = new URL(name).openStream();
			for (int len = in.read(buffer); len > 0; len = in.read(buffer)) {
				osLocal.write(buffer, 0, len);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			local = "";
		}
		try {
			osLocal.close();
			// A failed download leaves the file empty, so the next call downloads it again.
			if (local.length() == 0)
				GameLoader.platform.openOutput(GameLoader.baseName(name), false).close();
		} catch (Exception ex1) {
		}
		return local;
	}

	/**
	 * Queues a quit, which tick sends before closing the socket, and ends any match or transfer. A
	 * lookup still running is abandoned by clearing pendingHost, and the state returns to 0 so
	 * that the next connect starts a new lookup.
	 */
	public static void reset() {
		pendingPacket = new Packet("q");
		statusText = null;
		searching = false;
		gameState = 0;
		transferPacket = null;
		localPlayer.sessionState = 0;
		if (serverLookupState == 1) {
			serverLookupState = 0;
			pendingHost = null;
		}
		System.gc();
	}

	/**
	 * With an existing logged-in session (sessionState 2 or more) it only queues a "t" refresh.
	 * Otherwise it binds a new socket in a port range starting at 27875 (27870 with useAltPort)
	 * and queues an "i" info request or an "l" login, depending on requestFlags, for tick to send.
	 * A bind failure shows an error and leaves no socket.
	 */
	private static void connect(String connectGameId, String passId, String lobby) {
		connectError = null;
		if ((socket != null) && (socket.isDisconnected()))
			showConnectError(Game.localize("Server Connection Error."));
		else if ((!host.equals("localhost")) && (!GameLoader.platform.isOnline()))
			showConnectError(Game.localize("No Network Available!"));
		else {
			if (receivePacket == null)
				receivePacket = new Packet(16384);
			versionCode = clientVersion.replace(".", "");
			versionNumber = parseTrailingNumber(versionCode);
			retryCount = 0;
			connectTimeout = 0;
			if (localPlayer.sessionState >= 2) {
				pendingPacket = new Packet("t");
				pendingPacket.writeKeyIntValue("ACC", localPlayer.accept);
				if (connectMode == 2)
					pendingPacket.writeKeyValue("JRNY", Game.player.report.serialize(true));
			} else {
				closeConnection();
				localPlayer.name = connectGameId;
				localPlayer.password = passId;
				localPlayer.extraFlag = -1;
				localPlayer.score = -1;
				localPlayer.wins = -1;
				localPlayer.loses = -1;
				localPlayer.draws = -1;
				localPlayer.sessionState = 0;

				// Placeholder hash used in packet headers until an O reply with ACK A supplies the
				// real one.
				localPlayer.hash = -16843010;
				int nStartPort = useAltPort ? 27870 : 27875;
				int nEndPort = nStartPort + 5;
				socket = new Transport(useAltPort ? 1 : 0);
				int localPort = socket.bindPort(nStartPort, nEndPort);
				if (localPort < 0) {
					closeConnection();
					connectError = "Connection Error:";
					GameLoader.setStatusText(connectError, 500, 1);
					GameLoader.setCurrentIndex(29);
				} else {
					GameClient.localPort = localPort;
					if (localAddress == null)
						localAddress = GameLoader.platform.getPlatform();
					if (requestFlags >= 0) {
						statusText = Game.localize("Requesting Info...");
						Packet localBuffer = GameClient.createHandshake("i");
						localBuffer.writeKeyIntValue("BFLAGS", requestFlags);
						if (pendingParam.length() > 0)
							localBuffer.writeKeyValue("LPARAM", pendingParam);
						pendingPacket = localBuffer;
					} else {
						// A new login forgets earlier challenges. An existing status text such as
						// "Uploading..." is kept unless this is a plain login.
						challenges.size = 0;
						statusText = ((statusText == null) || (requestFlags == -1) ? Game.localize("Connecting...")
								: new StringBuilder().append(statusText).toString());
						Packet localBuffer = GameClient.createHandshake("l");
						localBuffer.writeKeyIntValue("BFLAGS", requestFlags);
						if (lobby != null) {
							localBuffer.writeKeyValue("CAPT", lobby);
						}
						pendingPacket = localBuffer;
					}
					// The first send happens on the next tick; this value plus 32 per send sets
					// the later resend interval.
					connectTimeout = 40;
					lastSendTick = tickCount;
				}
			}
		}
	}

	/**
	 * Clamps the request to the configured limits and, in even mode, rounds an odd value up, so 5
	 * becomes 6. The delay only grows: each added frame is flagged as filled in the local buffer,
	 * because local input now skips it. Raising delay 3 to 5 at frameIndex 10 flags frames 13 and
	 * 14. A smaller request leaves frameDelay unchanged, and the resulting delay is returned.
	 */
	public static int setFrameDelay(int requestFrameDelay) {
		if (requestFrameDelay < minFrameDelay)
			requestFrameDelay = minFrameDelay;
		if (requestFrameDelay > maxFrameDelay)
			requestFrameDelay = maxFrameDelay;
		if (evenMode)
			requestFrameDelay += (requestFrameDelay & 0x1);
		// Mark the frames skipped by the larger delay as filled
		int frameOff = (frameIndex + frameDelay) * 4;
		byte[] uninitiated = frameBuffers[localPlayer.slot];
		int unoffset = frameOff + 3;
		while (frameDelay < requestFrameDelay) {
			uninitiated[unoffset] = 1;
			frameDelay += 1;
			unoffset += 4;
		}
		System.out.println("DELAY CHANGED:" + frameDelay + (evenMode ? "(EVEN MODE)" : ""));
		return frameDelay;
	}

	/**
	 * Queues a "t" with ACC when the connection checks out; tick resends it until a reply clears
	 * it.
	 */
	public static void sendRematchRequest() {
		if (checkConnection()) {
			Packet pack = new Packet("t");
			pack.writeKeyIntValue("ACC", localPlayer.accept);
			pendingPacket = pack;
		}
	}

	/**
	 * Queues an "h" request naming the opponent and records the name, so that the same player's
	 * counter-challenge is declined. Returns false when there is no usable connection.
	 */
	public static boolean challengePlayer(String challengeId) {
		boolean bOk = false;
		if (checkConnection()) {
			Packet packet = new Packet("h");
			packet.writeKeyValue("OP", challengeId);
			pendingPacket = packet;
			statusText = String.format(Game.localize("Challenging %s"), new Object[] { challengeId });
			challenges.put(challengeId, null);
			bOk = true;
		}
		return bOk;
	}

	public static void sendHintRequest() {
		if (socket != null)
			queuedPacket = new Packet("r");
	}

	/**
	 * There is no bounds check here: a frame packet must stay within the 16384-byte send buffer.
	 */
	private static void writeByte(int value) {
		sendBuffer[(sendLength++)] = ((byte) value);
	}

	/**
	 * Without a socket, Billing gets action 15. In a peer match the hint is CANCEL, otherwise NO.
	 * With an empty reason, mode 2 outside a peer match marks the challenger as declined. Below
	 * mode 2 it reports the better of the two pings when a sample exists, since 9999 means none.
	 */
	public static void sendDecline(String reason) {
		if (socket == null) {
			Billing.onAction(15);
		} else {
			queuedPacket = new Packet("n");
			queuedPacket.writeKeyValue("HINT", peerAddress != null ? "CANCEL" : "NO");
			if (reason.length() > 0) {
				queuedPacket.writeKeyValue("RSN", reason);
			} else if ((gameMode == 2) && (peerAddress == null) && (remotePlayer.name != null)) {
				challenges.put(remotePlayer.name, "1");
			} else if (gameMode < 2) {
				int ping = Math.min(localPlayer.maxPing, localPlayer.ping);
				if (ping < 9000)
					queuedPacket.writeKeyIntValue("BTPING", ping);
			}
		}
	}

	public static void sendAcceptChallenge() {
		if (socket == null) {
			Billing.onAction(15);
		} else {
			queuedPacket = new Packet("n");
			queuedPacket.writeKeyValue("HINT", "ACCEPT");
		}
	}

	/**
	 * Builds a login or info packet with identity, version, device, locale, local address and
	 * port, and player progress. UUID replaces the password when set, and selected achievements
	 * are listed in PRS unless Renderer.checkFlags("W") holds. localPlayer.accept is set first, so
	 * the packet and later keep-alives agree.
	 */
	private static final Packet createHandshake(String msg) {
		localPlayer.accept = Game.player.specialCount;
		Packet challengeId = new Packet(msg);
		challengeId.writeKeyValue("NAME", localPlayer.name);
		if (uuid.length() > 0)
			challengeId.writeKeyValue("UUID", uuid);
		else
			challengeId.writeKeyValue("PWD", localPlayer.password);
		challengeId.writeKeyValue("MODE", String.valueOf(connectMode));
		challengeId.writeKeyIntValue("ACC", localPlayer.accept);
		challengeId.writeKeyValue("VER", versionCode);
		challengeId.writeKeyValue("DEV", GameLoader.platform.getLocale());
		challengeId.writeKeyValue("DEVFLG", Renderer.flags);
		challengeId.writeKeyValue("KUNI", localCountry);
		challengeId.writeKeyValue("LOCIP", localAddress);
		challengeId.writeKeyValue("LOCPORT", String.valueOf(localPort));
		challengeId.writeKeyValue("GTIME", String.valueOf(Game.frameCounter / 216000.0D));
		challengeId.writeKeyValue("PLAYC", GameLoader.joinInts(Game.player.statsArray));
		challengeId.writeKeyValue("JRNY", Game.player.report.serialize(true));
		challengeId.writeKeyIntValue("HIGHEXP", Game.player.highExp);
		challengeId.writeKeyIntValue("HIGHLVL", Game.player.highLevel);
		challengeId.writeKeyIntValue("ACADE", Game.player.academyData);
		if (!Renderer.checkFlags("W")) {
			StringBuffer buff = new StringBuffer();
			if (Achievement.testUnlock.selected)
				buff.append(Achievement.testUnlock.key).append(",");
			for (Achievement achievement : Achievement.allUnlocks)
				if (achievement.selected)
					buff.append(achievement.key).append(",");
			if (buff.length() > 0)
				challengeId.writeKeyValue("PRS", buff.toString());
		}
		challengeId.writeKeyIntValue("NBOUTS", Game.player.boutCount);

		return challengeId;
	}

	// Writes a little-endian 32-bit integer to the send buffer.
	private static void writeInt(int v) {
		// For example, 0x01020304 is written as 04 03 02 01, which readInt reads back.
		sendBuffer[(sendLength++)] = ((byte) (v >> 0));
		sendBuffer[(sendLength++)] = ((byte) (v >> 8));
		sendBuffer[(sendLength++)] = ((byte) (v >> 16));
		sendBuffer[(sendLength++)] = ((byte) (v >> 24));
	}

	/**
	 * Queues the packet only after an opponent has arrived (sessionState 3) with a peer address
	 * set; sendAck follows the same rule.
	 */
	public static void sendReady() {
		if ((peerAddress != null) && (localPlayer.sessionState == 3))
			queuedPacket = new Packet("f");
	}

	/**
	 * Shows the error, resets the session, search and match state, and closes the socket. The
	 * server lookup is redone on the next connect only when backupHost is not a local address and
	 * statusMessage is empty.
	 */
	private static void showConnectError(String err) {
		connectError = err;
		GameLoader.setStatusText(err, 500, !Billing.isState(11) && !Billing.isState(14) ? 0 : 1);
		GameLoader.setCurrentIndex(29);
		localPlayer.sessionState = 0;
		statusText = null;
		searching = false;
		gameState = 0;
		if ((!backupHost.startsWith("localhost")) && (!backupHost.startsWith("192.168."))) {
			if (statusMessage.length() == 0)
				serverLookupState = 0;
		}
		closeConnection();
	}

	public static void sendAck() {
		if ((peerAddress != null) && (localPlayer.sessionState == 3))
			queuedPacket = new Packet("g");
	}

	/**
	 * Sends one search keep-alive right away. After that, tick's keep-alives repeat QM while
	 * searching stays true, until an M, G, R or C reply or stopSearch clears it.
	 */
	public static boolean startSearch() {
		boolean bOk;
		if (!checkConnection()) {
			bOk = false;
		} else {
			Packet packet = new Packet(".");
			packet.writeKeyValue("QM", localPlayer.accept == 0 ? "1" : "0");
			packet.writeKeyIntValue("ACC", localPlayer.accept);
			queuedPacket = packet;
			searching = true;
			if (Billing.isState(11))
				statusText = Game.localize("Searching Opponent...");
			bOk = true;
		}
		return bOk;
	}

	public static boolean isSearching() {
		return searching;
	}

	/**
	 * Clears the status only when it is the searching text, so other messages stay visible.
	 */
	public static void stopSearch() {
		if ((statusText != null) && (statusText.contains(Game.localize("Searching Opponent...")))) {
			statusText = null;
		}
		searching = false;
	}

	public static boolean isConnected() {
		return (socket != null) && (localPlayer.sessionState >= 2);
	}

	/**
	 * The Q goes out in the next frame packet through flushSend, which also queues a zero-point
	 * result and ends the match.
	 */
	public static void requestQuit() {
		if (gameState > 0)
			pendingCommand = "Q";
	}

	public static final byte[] getRemoteInput() {
		return remoteInput;
	}

	/**
	 * Enters frame lockstep with fresh buffers. The first frameDelay frames of both players are
	 * flagged as filled with zero input, because local input starts at frame frameDelay; with
	 * delay 2, frames 0 and 1 run without waiting.
	 */
	public static final void startGameSession() {
		gameState = 2;
		frameIndex = 0;
		frameBuffers = new byte[2][262144];
		for (int i = 0; i < frameDelay; i++) {
			frameBuffers[localPlayer.slot][(i * 4 + 3)] = 1;
			frameBuffers[remotePlayer.slot][(i * 4 + 3)] = 1;
		}
		System.gc();
	}

	/**
	 * Called by resetGame before a match; the delay returns to minFrameDelay.
	 */
	public static void resetFrameState() {
		waitTicks = 0;
		pingSamples = 0;
		for (int i = 0; i < frameTimes.length; i++) {
			frameTimes[i] = 0;
		}
		frameDelay = minFrameDelay;
		frameIndex = 0;
		desyncState = 0;
		frameBuffers = new byte[2][262144];
		syncCheck = 0;
	}

	/**
	 * Runs on the background thread and unpacks each accepted zip entry into a platform output
	 * file, updating statusText for each entry. The loop stops early once updateState is no longer
	 * 1. Any exception sets -1 and closes the streams; a complete pass sets 2 only if the state is
	 * still 1.
	 */
	private static void downloadUpdate() {
		InputStream in = null;
		ZipInputStream zip = null;
		OutputStream fos = null;
		try {
			in = new URL(updateUrl).openStream();
			zip = new ZipInputStream(new BufferedInputStream(in));
			byte[] buffer = new byte[1024];
			while (updateState == 1) {
				ZipEntry entry = zip.getNextEntry();
				if (entry == null)
					break;
				if (!isRelativeEntryName(entry.getName()))
					continue;
				fos = GameLoader.platform.openOutput(entry.getName(), false);
				while (true) {
					int len = zip.read(buffer);
					if (len == -1)
						break;
					fos.write(buffer, 0, len);
				}
				fos.close();
				fos = null;
				statusText = (Game.localize("Downloading Update...\r") + entry.getName());
			}
			zip.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			updateState = -1;
			GameLoader.closeQuietly(fos);
			GameLoader.closeQuietly(zip);
			GameLoader.closeQuietly(in);
			return;
		}
		if (updateState == 1)
			updateState = 2;
	}

	// Accepts only entry names that stay below the output folder.
	private static boolean isRelativeEntryName(String name) {
		// For example, "data/a.bin" passes, while "/etc/x", "C:x" and "a/../b" are rejected;
		// backslashes count as separators.
		String n = name.replace('\\', '/');
		if (n.startsWith("/") || n.indexOf(':') >= 0)
			return false;
		for (String part : n.split("/")) {
			if (part.equals(".."))
				return false;
		}
		return true;
	}

	/**
	 * Drops the peer and all pending server traffic and returns to sessionState 0; it also works
	 * when there is no socket.
	 */
	public static final void closeConnection() {
		peerAddress = null;
		if (socket != null)
			socket.close();
		socket = null;
		pendingPacket = null;
		queuedPacket = null;
		retryCount = 0;
		connectTimeout = 0;
		localPlayer.sessionState = 0;
	}

	/**
	 * maxPing starts from the opponent's PPING, or 9999 (no sample) when it is absent, and ping is
	 * reset to 9999. When Transport.connected holds, frames go to the server's address; otherwise
	 * they go to the IP and LPORT the opponent reported.
	 */
	private static void startMatchSetup() {
		localPlayer.maxPing = remotePlayer.getInt("PPING", 9999);
		if (Transport.connected) {
			peerAddress = socket.remoteAddress;
		} else {
			String ip = remotePlayer.getRaw("IP");
			int port = remotePlayer.getInt("LPORT", 0);
			peerAddress = new InetSocketAddress(ip, port);
		}
		String msg = remotePlayer.getString("MSG", "");
		if (msg.length() > 1) {
			Game.setStatusText(Game.localize(msg), 500, 0);
		}
		statusText = null;
		localPlayer.ping = 9999;
		frameDelay = minFrameDelay;
		Billing.handleCommand("C", null);
	}

	/**
	 * Without a peer, nothing is sent and true is returned. Pending chat and commands are appended
	 * before the send. A Q command also queues an "s" result (RES 2 in frame lockstep, otherwise
	 * 0), ends the match and makes the call return false.
	 */
	private static boolean flushSend() {
		int mode = 2;
		boolean bOk = false;
		if (peerAddress == null) {
			bOk = true;
		} else {
			if (pendingChat != null) {
				writeByte(67);
				sendLength += (Packet.encodeUtf8(pendingChat, sendBuffer, sendLength) + 1);
				pendingChat = null;
			}
			boolean bQuit = false;
			if (pendingCommand != null) {
				writeByte(pendingCommand.charAt(0));
				bQuit = pendingCommand.equals("Q");
				if (bQuit) {
					Packet packet = new Packet("s");
					packet.writeKeyIntValue("RES", gameState != 2 ? 0 : mode);
					packet.writeKeyValue("PNTS", "0");
					if (matchTicketId > 0)
						packet.writeKeyIntValue("MTCID", matchTicketId);
					pendingPacket = packet;
					gameState = 0;
					desyncCountdown = -1;
					statusText = null;
				}
				pendingCommand = null;
			}
			socket.send(peerAddress, sendBuffer, sendLength);
			if (!bQuit)
				bOk = true;
		}
		return bOk;
	}

	// Reads the blocks of peer frame packets (tag byte, length byte, payload); returns the bytes read.
	private static int receivePackets() {
		int nProcessed = 0;
		int len;
		// When simulated loss hits, nothing is read this tick, and packets stay queued for the
		// next call.
		if ((packetLossPercent > 0) && (GameLoader.randomRange(0, 100) <= packetLossPercent)) {
			return 0;
		}
		nProcessed = 0;
		while (socket.receive(receivePacket)) {
			if (receivePacket.data[4] != 36)
				handlePacket(receivePacket);
			else {
				int nLen = receivePacket.dataEnd;
				// Blocks are walked by their length byte; each has a tag, then the length, then
				// that many payload bytes.
				for (int i = 5; i < nLen; i += 2 + len) {
					len = receivePacket.data[(i + 1)] & 0xFF;
					switch (receivePacket.data[i]) {
					case 126:
						desyncState = 1;
						Arena.abortNetMatch(Game.localize("GAME OUT OF SYNC"));
						gameState = 0;
						return nProcessed + nLen;
					// Block 33 is the peer's command input. A higher command byte than the last
					// one seen puts this side back into the command phase. An echo equal to our
					// own command byte stops the desync countdown, and bytes past the block are
					// zeroed.
					case 33:
						if (receivePacket.data[(i + 2)] > remoteInput[0])
							gameState = 1;
						System.arraycopy(receivePacket.data, i + 2, remoteInput, 0, Math.min(len, remoteInput.length));
						for (int j = len; j < 32; j++) {
							remoteInput[j] = 0;
						}
						if ((len > 0) && (remoteInput[0] == inputBuffer[0]))
							desyncCountdown = -1;
						break;
					case 67:
						String s = Packet.decodeUtf8(receivePacket.data, i + 2, len);
						Game.appendChatLine(remotePlayer.name, localPlayer.name, s);
						if (Arena.menuState == 0) {
							Arena.menuState = 2;
							Arena.inputFlags = 0;
							Arena.player.inputText = null;
						}
						break;
					// 81 is the character Q, the peer's quit sent by flushSend.
					case 81:
						gameState = 0;
						Arena.abortNetMatch(
								String.format(Game.localize("PLAYER %d EXIT THE GAME"),
										new Object[] { Integer.valueOf(remotePlayer.slot + 1) }));
						return nProcessed + nLen;
					// An 80 block is answered with an 82 block that echoes its four payload bytes
					// in this tick's frame packet.
					case 80:
						writeByte(82);
						writeByte(4);
						appendSendBuffer(receivePacket.data, i + 2, 4);
						break;
					case 69:
						byte fdRequest = receivePacket.data[(i + 2)];
						if (fdRequest != frameDelay) {
							setFrameDelay(fdRequest);
							GameLoader.showMessage(new StringBuilder("FRAME DELAY:").append(fdRequest).toString());
						}
						break;
					case 36:
						if (gameState == 2) {
							byte[] fbLocal = frameBuffers[localPlayer.slot];
							byte[] otBuffer = frameBuffers[(localPlayer.slot ^ 0x1)];
							// The first four payload bytes give the starting frame, and the rest
							// are frame bytes. The bound keeps the copy inside the buffer: with
							// len 204, offsets up to (262144 - 200) / 4 = 65486 are accepted.
							int remoteOffset = len >= 4 ? readInt(receivePacket.data, i + 2) : -1;
							if ((remoteOffset < 0) || (remoteOffset > (otBuffer.length - (len - 4)) / 4))
								break;
							System.arraycopy(receivePacket.data, i + 6, otBuffer, remoteOffset * 4, len - 4);
							// Compare sync checks of frames both sides have filled
							if ((remoteOffset >= 200) && (desyncState == 0)) {
								int start = remoteOffset * 4;
								for (int k = start; k < start + len - 4; k += 4) {
									if ((fbLocal[(k + 2)] != 0) && (otBuffer[(k + 2)] != 0)
											&& (fbLocal[(k + 2)] != otBuffer[(k + 2)])) {
										desyncState = 1;
										break;
									}
								}
							}
						}
					}
				}
				nProcessed += nLen;
			}
		}
		return nProcessed;
	}

	/**
	 * Shows an error unless there is a live socket; the no-socket message is suppressed when
	 * showErrors is false.
	 */
	private static boolean checkConnection() {
		boolean bOk = false;
		if (socket == null) {
			if (showErrors)
				showConnectError(Game.localize("No Network Available!"));
		} else if (socket.isDisconnected())
			showConnectError(Game.localize("Server Connection Error."));
		else {
			bOk = true;
		}
		return bOk;
	}

	@Override
	public final void run() {
		// updateState chooses the job: 1 downloads the update, and 0 looks up the game server.
		switch (updateState) {
		case 1:
			downloadUpdate();
			break;
		case 0:
			try {
				InputStream in = new URL(webUrl + "slashserv.txt").openStream();
				String curCountry = localCountry;
				// Lines longer than ten characters are split on ':'. A line applies when its first
				// field is ZZ or contains the local country, and a later matching line overrides
				// an earlier one. The third field, when present, sets the port.
				for (String line = ""; line != null; line = GameLoader.readLineFrom(in)) {
					if (line.length() > 10) {
						String[] fields = new String[8];
						int cnt = GameLoader.splitChar(fields, line, ':');
						if (!fields[0].equals("ZZ")) {
							if (!fields[0].contains(curCountry)) {
								continue;
							}
						}
						host = fields[1];
						if (cnt > 2)
							port = Integer.parseInt(fields[2]);
					}
				}
				GameLoader.showMessage(new StringBuilder("Server:").append(host).append(":").append(port)
						.toString());
				in.close();
			} catch (Exception e) {
				// Any failure falls back to backupHost on port 27888 and reports state 3, which
				// tick treats as finished.
				host = backupHost;
				port = 27888;
				serverLookupState = 3;
				return;
			}
			serverLookupState = 2;
		}
	}

	static {
		displayVersion = clientVersion;
		updateVersion = "";
		useAltPort = false;
		debugFlag = false;
		retryCount = 0;
		syncData = new byte[2][4];
		// Send buffer for frame packets; writeByte and writeInt do not check its bounds.
		sendBuffer = new byte[16384];
		inputBuffer = new byte[32];
		remoteInput = new byte[32];

		replay = new PackedBlock();
		frameTimes = new int[2048];
		challenges = new KeyValueTable(16);
	}
}
