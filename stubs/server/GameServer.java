// Stand-in for the game's lobby server and web host, for play on this machine only. Not the real
// server: it keeps only what the client uses (accounts, lobby, chat, challenges, results,
// leaderboards, replays) in memory while it runs, and listens on the loopback address only.
// Start: java -cp target/classes server.GameServer [udpPort [httpPort]] (defaults 27888, 8080);
// a line "stop" on stdin (or ending the process) stops it. From a test: GameServer.start(0, 0), stop().
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Runs a UDP lobby and an HTTP answerer for the game client on one daemon thread, keeping
 * accounts, sessions, replays, pending resends and match results only in memory, so everything is
 * lost when it stops. The thread waits at most 100 ms per receive, handles each datagram under the
 * server's lock, then calls expire, which resends unacknowledged PID packets every 5 s (at most 3
 * resends) and logs out sessions silent for 60 s. web takes the same lock, so HTTP answers never
 * see state that a packet is halfway through changing. A datagram starts with a 4-byte
 * little-endian session hash and a marker byte: 1 marks a command whose key/value strings end at
 * four zero bytes, and '#' marks a replay upload or download chunk. A match is set up in steps: a
 * "C" offer to each side, an "N" accept or cancel, "R" ready bits, then "G" with a new match id
 * once both are ready. For each match id only the first "s" result report changes scores, and any
 * later report gets that stored outcome back.
 */
public final class GameServer {
	/** A registered player; kept while the server runs. */
	static final class Account {
		String name, password, country = "ZZ", journey = "";
		int score = 1000, wins, loses, draws, matches, disconnects, highExp, highLevel;
	}

	/** A logged-in client, known by the address its packets come from. */
	static final class Session {
		InetSocketAddress address;
		Account account;
		int hash, flags, mode, accept, bouts, slot, matchId;
		boolean searching, ready, challenged;
		String device = "PC", deviceFlags = "MTS", journey = "";
		Session opponent;
		long lastSeen;
		byte[] upload;
	}

	/** One finished upload: a replay record (256 bytes of metadata, then the data). */
	static final class Replay {
		byte[] record;
		String stamp, author, source;
		char kind;
		int numKeys, masked, unmasked, xSize, ySize, material, downloads;
		byte[] palette = new byte[0];
	}

	/** A packet sent with a PID, resent until the client acknowledges it with "p PID". */
	static final class Pending {
		InetSocketAddress address;
		byte[] data;
		long sentAt;
		int tries;
	}

	public static final long SESSION_TIMEOUT = 60000;
	public static final long RESEND_AFTER = 5000;

	final Map<String, Account> accounts = new LinkedHashMap<>();
	final Map<InetSocketAddress, Session> sessions = new LinkedHashMap<>();
	final List<Replay> replays = new ArrayList<>();
	final Map<Integer, Pending> pending = new HashMap<>();
	final Map<Integer, String> results = new HashMap<>();
	final Random random = new Random();
	int nextPid = 1, nextMatch = 1;
	/** The version the version list offers (the client's own, so no update is announced). */
	public String latestVersion = "1.165";
	public String country = Locale.getDefault().getCountry().length() == 2 ? Locale.getDefault().getCountry() : "US";

	DatagramSocket socket;
	HttpServer http;
	Thread thread;
	volatile boolean running;

	public static void main(String[] args) throws Exception {
		GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 27888, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Stand-in game server: lobby udp localhost:" + server.udpPort() + ", web " + server.webUrl());
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (line.trim().equals("stop")) {
				server.stop();
				return;
			}
		}
		server.thread.join(); // no input (e.g. started in the background): runs until the process is ended
	}

	/** Starts the lobby (UDP) and web (HTTP) answers on the loopback address; port 0 takes any free port. */
	public static GameServer start(int udpPort, int httpPort) throws IOException {
		GameServer server = new GameServer();
		InetAddress loopback = InetAddress.getLoopbackAddress();
		server.socket = new DatagramSocket(new InetSocketAddress(loopback, udpPort));
		server.socket.setSoTimeout(100);
		server.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		server.http.createContext("/", server::web);
		server.http.start();
		server.running = true;
		server.thread = new Thread(server::run, "stand-in game server");
		server.thread.setDaemon(true);
		server.thread.start();
		return server;
	}

	public int udpPort() {
		return socket.getLocalPort();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	/** Base URL of the web answers (what the client's web-URL setting points at). */
	public String webUrl() {
		return "http://localhost:" + httpPort() + "/";
	}

	public void stop() {
		synchronized (socket) {
			if (!running)
				return;
			running = false;
		}
		socket.close();
		http.stop(0);
		try {
			thread.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	void run() {
		byte[] buffer = new byte[16384];
		while (running) {
			DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(datagram);
				synchronized (this) {
					receive((InetSocketAddress) datagram.getSocketAddress(), buffer, datagram.getLength());
				}
			} catch (SocketTimeoutException e) {
			} catch (Exception e) {
				if (running)
					e.printStackTrace();
			}
			synchronized (this) {
				expire(System.currentTimeMillis());
			}
		}
	}

	// ---- packets --------------------------------------------------------------------------

	static int readInt(byte[] d, int p) {
		return d[p] & 0xff | (d[p + 1] & 0xff) << 8 | (d[p + 2] & 0xff) << 16 | (d[p + 3] & 0xff) << 24;
	}

	static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v);
		out.write(v >> 8);
		out.write(v >> 16);
		out.write(v >> 24);
	}

	static void writeShort(ByteArrayOutputStream out, int v) {
		out.write(v);
		out.write(v >> 8);
	}

	/** A string as the client reads it: a length byte (or 253 and a 32-bit length), then one byte per char. */
	static void writeString(ByteArrayOutputStream out, String s) {
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		if (b.length >= 253) {
			out.write(253);
			writeInt(out, b.length);
		} else {
			out.write(b.length);
		}
		out.write(b, 0, b.length);
	}

	/** Command header: session hash, a 1-char command string. */
	static ByteArrayOutputStream header(int hash, char cmd) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeInt(out, hash);
		out.write(1);
		out.write(cmd);
		return out;
	}

	/** A key/value packet ended by the 4 zero bytes the client's reader stops at. */
	static byte[] packet(int hash, char cmd, Map<String, String> values) {
		ByteArrayOutputStream out = header(hash, cmd);
		for (Map.Entry<String, String> e : values.entrySet()) {
			writeString(out, e.getKey());
			writeString(out, e.getValue());
		}
		writeInt(out, 0);
		return out.toByteArray();
	}

	static Map<String, String> values(Object... pairs) {
		Map<String, String> map = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2)
			map.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		return map;
	}

	/** Reads the key/value pairs from offset 6 up to an empty key (values kept byte for byte). */
	static Map<String, String> parse(byte[] d, int length) {
		Map<String, String> map = new LinkedHashMap<>();
		int p = 6;
		while (p < length) {
			int keyLength = d[p++];
			if (keyLength <= 0 || p + keyLength >= length)
				break;
			String key = new String(d, p, keyLength, StandardCharsets.ISO_8859_1);
			p += keyLength;
			int valueLength = d[p++] & 0xff;
			if (valueLength == 253) {
				valueLength = readInt(d, p);
				p += 4;
			} else if (valueLength > 253)
				break;
			if (valueLength < 0 || p + valueLength > length)
				break;
			map.put(key, new String(d, p, valueLength, StandardCharsets.ISO_8859_1));
			p += valueLength;
		}
		return map;
	}

	void send(InetSocketAddress to, byte[] data) {
		try {
			socket.send(new DatagramPacket(data, data.length, to));
		} catch (IOException e) {
			if (running)
				e.printStackTrace();
		}
	}

	void send(Session s, char cmd, Map<String, String> values) {
		send(s.address, packet(s.hash, cmd, values));
	}

	/** Sends with a PID the client acknowledges; resent until then (at most 3 times). */
	void sendReliable(Session s, char cmd, Map<String, String> values) {
		int pid = nextPid++;
		values.put("PID", String.valueOf(pid));
		Pending p = new Pending();
		p.address = s.address;
		p.data = packet(s.hash, cmd, values);
		p.sentAt = System.currentTimeMillis();
		pending.put(pid, p);
		send(p.address, p.data);
	}

	void expire(long now) {
		for (Iterator<Pending> it = pending.values().iterator(); it.hasNext();) {
			Pending p = it.next();
			if (now - p.sentAt > RESEND_AFTER) {
				if (++p.tries > 3 || !sessions.containsKey(p.address)) {
					it.remove();
				} else {
					p.sentAt = now;
					send(p.address, p.data);
				}
			}
		}
		List<Session> gone = new ArrayList<>();
		for (Session s : sessions.values())
			if (now - s.lastSeen > SESSION_TIMEOUT)
				gone.add(s);
		for (Session s : gone)
			logout(s, "TIMED OUT");
	}

	void receive(InetSocketAddress from, byte[] d, int length) {
		if (length < 6)
			return;
		int hash = readInt(d, 0);
		Session s = sessions.get(from);
		if (d[4] == '#') {
			if (s != null && s.hash == hash) {
				s.lastSeen = System.currentTimeMillis();
				transfer(s, d, length);
			}
			return;
		}
		if (d[4] != 1)
			return; // peer frame packets ('$') go from client to client, not through here
		char cmd = (char) (d[5] & 0xff);
		Map<String, String> in = parse(d, length);
		if (cmd == 'l') {
			login(from, in);
			return;
		}
		if (cmd == 'i') {
			info(from, in);
			return;
		}
		if (s == null || s.hash != hash) {
			if (cmd != 'q' && cmd != 'p')
				send(from, packet(hash, 'M', values("ERR", 1, "MSG", "NOT LOGGED IN!")));
			return;
		}
		s.lastSeen = System.currentTimeMillis();
		switch (cmd) {
		case '.':
			keepAlive(s, in);
			break;
		case 'p':
			pending.remove(toInt(in.get("PID"), 0));
			break;
		case 'q':
			logout(s, "LEFT");
			break;
		case 'r':
			send(s, 'T', lobby(s));
			break;
		case 'c':
			chat(s, in);
			break;
		case 'h':
			challenge(s, in.get("OP"));
			break;
		case 't':
			s.accept = toInt(in.get("ACC"), s.accept);
			if (in.containsKey("JRNY"))
				s.journey = in.get("JRNY");
			send(s, 'T', statsAndLobby(s));
			if (s.challenged && s.opponent != null)
				accept(s);
			break;
		case 'n':
			if ("ACCEPT".equals(in.get("HINT")) && s.opponent != null) {
				if (s.challenged)
					accept(s);
				else
					ready(s);
			} else
				decline(s, in.get("RSN"));
			break;
		case 'f':
		case 'g':
			ready(s);
			break;
		case 's':
			result(s, in);
			break;
		}
	}

	static int toInt(String s, int def) {
		try {
			return s == null ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static boolean validName(String name) {
		return name != null && name.matches("[A-Za-z0-9_]{4,15}");
	}

	/** Finds the account for the handshake's name and password, registering a new name. Null: a reply was sent. */
	Account account(InetSocketAddress from, Map<String, String> in, boolean register) {
		String name = in.get("NAME");
		String password = in.containsKey("UUID") ? "UUID:" + in.get("UUID") : in.getOrDefault("PWD", "");
		if (!validName(name)) {
			send(from, packet(0, 'M', values("ERR", 1, "MSG", "INVALID FIGHTERTAG!")));
			return null;
		}
		Account a = accounts.get(name.toLowerCase(Locale.US));
		if (a == null) {
			if (!register)
				return null;
			a = new Account();
			a.name = name;
			a.password = password;
			accounts.put(name.toLowerCase(Locale.US), a);
		} else if (!a.password.equals(password)) {
			// a login naming a tag that another player owns: the client clears it and asks for a new one
			send(from, packet(0, 'M', values("ERR", 1, "MSG", "WRONG PASSWORD!", "HINT", register ? "TAGEXISTS" : "")));
			return null;
		}
		if (in.containsKey("KUNI"))
			a.country = in.get("KUNI");
		if (in.containsKey("JRNY"))
			a.journey = in.get("JRNY");
		a.highExp = toInt(in.get("HIGHEXP"), a.highExp);
		a.highLevel = toInt(in.get("HIGHLVL"), a.highLevel);
		return a;
	}

	void login(InetSocketAddress from, Map<String, String> in) {
		Account a = account(from, in, true);
		if (a == null)
			return;
		Session s = sessions.get(from);
		if (s != null && (s.account != a || s.opponent != null)) {
			// a new login from this address ends what the old session was doing
			logout(s, "LEFT");
			s = null;
		}
		if (s == null) {
			for (Session old : new ArrayList<>(sessions.values()))
				if (old.account == a && toInt(in.get("BFLAGS"), -1) == -1 && old.flags == -1)
					logout(old, "LOGGED IN AGAIN");
			s = new Session();
			s.address = from;
			s.account = a;
			do {
				s.hash = random.nextInt();
			} while (s.hash == 0 || s.hash == 0xFEFEFEFE);
			sessions.put(from, s);
		}
		s.lastSeen = System.currentTimeMillis();
		s.flags = toInt(in.get("BFLAGS"), -1);
		s.mode = toInt(in.get("MODE"), 0);
		s.accept = toInt(in.get("ACC"), 0);
		s.bouts = toInt(in.get("NBOUTS"), 0);
		s.device = in.getOrDefault("DEV", "PC");
		s.deviceFlags = in.getOrDefault("DEVFLG", "MTS");
		s.journey = in.getOrDefault("JRNY", "");
		if (s.flags != -1) {
			// upload (-100) or download (-200) session: logged in, but not shown in the lobby
			send(s, 'O', values("ACK", "A", "HASH", s.hash));
			return;
		}
		Map<String, String> reply = values("NAME", a.name, "HASH", s.hash);
		reply.putAll(statsAndLobby(s));
		send(s, 'T', reply);
		updateLobby(s);
	}

	void logout(Session s, String reason) {
		sessions.remove(s.address);
		if (s.opponent != null) {
			Session o = s.opponent;
			o.opponent = null;
			o.ready = o.challenged = false;
			if (!results.containsKey(s.matchId))
				sendReliable(o, 'N', values("HINT", "CANCEL", "RSN", s.account.name + " " + reason));
		}
		if (s.flags == -1)
			updateLobby(s);
	}

	List<Session> lobbySessions() {
		List<Session> list = new ArrayList<>();
		for (Session s : sessions.values())
			if (s.flags == -1)
				list.add(s);
		return list;
	}

	/** The lobby list for s: everyone else logged in, with country and state (1 = in a match). */
	Map<String, String> lobby(Session s) {
		Map<String, String> map = new LinkedHashMap<>();
		int n = 0;
		for (Session o : lobbySessions()) {
			if (o == s)
				continue;
			map.put("OP" + n, o.account.name);
			map.put("FLG" + n, (o.account.country + "ZZ").substring(0, 2) + (o.opponent != null ? 1 : 0));
			n++;
		}
		map.put("COUNT", String.valueOf(n));
		return map;
	}

	void updateLobby(Session except) {
		for (Session o : lobbySessions())
			if (o != except)
				send(o, 'T', lobby(o));
	}

	List<Account> ranking() {
		List<Account> list = new ArrayList<>(accounts.values());
		list.sort((x, y) -> y.score != x.score ? y.score - x.score : x.name.compareToIgnoreCase(y.name));
		return list;
	}

	Map<String, String> stats(Session s) {
		Account a = s.account;
		return values("SCORE", a.score, "WINS", a.wins, "LOSES", a.loses, "DRAWS", a.draws, "MATCHES", a.matches,
				"DISCON", a.disconnects, "RANK", ranking().indexOf(a) + 1);
	}

	void keepAlive(Session s, Map<String, String> in) {
		s.accept = toInt(in.get("ACC"), s.accept);
		s.searching = "1".equals(in.get("QM"));
		if (in.containsKey("LPNG"))
			send(s, 'm', values("PLID", 100, "PID", in.get("LPNG")));
		if (s.searching && s.opponent == null) {
			for (Session o : lobbySessions()) {
				if (o != s && o.searching && o.opponent == null) {
					s.searching = o.searching = false;
					pair(o, s, false);
					break;
				}
			}
		}
	}

	void chat(Session s, Map<String, String> in) {
		String to = in.getOrDefault("MSGID", "");
		for (Session o : lobbySessions()) {
			if (o.account.name.equalsIgnoreCase(to)) {
				sendReliable(o, 'A', values("MSGID", s.account.name, "CHAT", in.getOrDefault("CHAT", "")));
				return;
			}
		}
		send(s, 'A', values("MSGID", "Server", "CHAT", to + " is not online."));
	}

	void challenge(Session s, String name) {
		Session target = null;
		for (Session o : lobbySessions())
			if (o != s && o.account.name.equalsIgnoreCase(name))
				target = o;
		if (target == null || s.opponent != null) {
			send(s, 'M', values("ERR", 0, "MSG", (name == null ? "" : name) + " IS NOT ONLINE!"));
		} else if (target.opponent != null) {
			send(s, 'M', values("ERR", 0, "MSG", target.account.name + " IS BUSY!"));
		} else {
			pair(s, target, true);
		}
	}

	/** Offers each of the two players to the other ("C"): first takes slot 0, second slot 1. */
	void pair(Session first, Session second, boolean challenge) {
		first.opponent = second;
		second.opponent = first;
		first.slot = 0;
		second.slot = 1;
		first.ready = second.ready = false;
		first.challenged = false;
		second.challenged = challenge && first.mode >= 2;
		first.matchId = second.matchId = 0;
		sendReliable(first, 'C', offer(second, first.mode, 0, first.bouts));
		sendReliable(second, 'C', offer(first, first.mode, challenge ? 1 : 0, first.bouts));
		updateLobby(null);
	}

	/** What a client learns of its opponent o: name, record, journey, and o's address as seen here. */
	Map<String, String> offer(Session o, int mode, int challenge, int bouts) {
		Account a = o.account;
		Map<String, String> map = values("NAME", a.name, "PLID", o.slot, "RANK", ranking().indexOf(a) + 1, "NBOUTS", bouts,
				"MODE", mode, "CHAL", challenge, "IP", o.address.getAddress().getHostAddress(), "LPORT", o.address.getPort(),
				"SCORE", a.score, "WINS", a.wins, "LOSES", a.loses, "DRAWS", a.draws, "MATCHES", a.matches, "DISCON",
				a.disconnects, "KUNI", a.country, "DEV", o.device, "DEVFLG", o.deviceFlags);
		if (o.journey.length() > 0)
			map.put("JRNY", o.journey);
		return map;
	}

	void accept(Session s) {
		s.challenged = false;
		sendReliable(s.opponent, 'N', values("HINT", "ACCEPT"));
		sendReliable(s, 'N', values("HINT", "ACCEPT"));
	}

	void decline(Session s, String reason) {
		Session o = s.opponent;
		if (o == null)
			return;
		s.opponent = o.opponent = null;
		s.ready = o.ready = s.challenged = o.challenged = false;
		sendReliable(o, 'N', values("HINT", "CANCEL", "RSN", reason != null ? reason : s.account.name + " DECLINED."));
		sendReliable(s, 'N', values("HINT", "CANCEL"));
		updateLobby(null);
	}

	void ready(Session s) {
		Session o = s.opponent;
		if (o == null)
			return;
		s.ready = true;
		int bits = (s.ready ? 1 << s.slot : 0) | (o.ready ? 1 << o.slot : 0);
		send(s, 'R', values("READY", bits));
		send(o, 'R', values("READY", bits));
		if (s.ready && o.ready && s.matchId == 0) {
			s.matchId = o.matchId = nextMatch++;
			sendReliable(s, 'G', values("MID", s.matchId, "MTCID", s.matchId, "HOSTED", 0));
			sendReliable(o, 'G', values("MID", s.matchId, "MTCID", s.matchId, "HOSTED", 0));
		}
	}

	/** "s": a client's match result (1 won, 2 lost, 3 draw, 0/4 broken off). The first report counts. */
	void result(Session s, Map<String, String> in) {
		int match = toInt(in.get("MTCID"), s.matchId);
		String outcome = results.get(match);
		if (outcome == null) {
			int res = toInt(in.get("RES"), 0) & 15;
			Session o = s.opponent;
			Account me = s.account, other = o != null ? o.account : null;
			Account winner = res == 1 ? me : res == 2 ? other : null;
			Account loser = res == 1 ? other : res == 2 ? me : null;
			int delta = 0;
			if (winner != null && loser != null) {
				delta = Math.max(1, Math.min(30, 15 + (loser.score - winner.score) / 40));
				winner.score += delta;
				winner.wins++;
				loser.score = Math.max(0, loser.score - delta);
				loser.loses++;
			} else if (res == 3 && other != null) {
				me.draws++;
				other.draws++;
			} else if (other != null) {
				me.disconnects++;
			}
			if (other != null) {
				me.matches++;
				other.matches++;
			}
			int winnerSlot = winner == me ? s.slot : winner != null ? o.slot : -1;
			outcome = winnerSlot + "," + (winner != null ? winner.name : "") + "," + delta;
			results.put(match, outcome);
		}
		String[] f = outcome.split(",", -1);
		send(s, 'S', values("WINNER", f[0], "VICTOR", f[1], "WSCORE", f[2]));
		if (s.opponent != null && s.opponent.opponent == s)
			s.opponent.opponent = null;
		s.opponent = null;
		s.ready = false;
		send(s, 'T', statsAndLobby(s));
		updateLobby(s);
	}

	/** Every "T" carries the lobby list: the client rebuilds its lobby menu from each one. */
	Map<String, String> statsAndLobby(Session s) {
		Map<String, String> map = stats(s);
		map.putAll(lobby(s));
		return map;
	}

	// ---- info ("i" -> "I") ------------------------------------------------------------------

	void info(InetSocketAddress from, Map<String, String> in) {
		Account me = validName(in.get("NAME")) ? account(from, in, false) : null;
		if (me == null && validName(in.get("NAME")) && accounts.containsKey(in.get("NAME").toLowerCase(Locale.US)))
			return; // wrong password: "M" was sent
		int code = toInt(in.get("BFLAGS"), 0);
		ByteArrayOutputStream out = header(0, 'I');
		if (code == 65280 || code == 65533) {
			String[] p = (code == 65280 ? in.getOrDefault("LPARAM", "C|20|0|0") : "C|20|" + (me != null ? me.name : "0") + "|0").split("\\|");
			channel(out, p);
		} else {
			ranking(out, me, code);
		}
		writeInt(out, 0);
		send(from, out.toByteArray());
	}

	/** Ranking rows: own rank, first and last row index, then per row name, score, slot, win %. */
	void ranking(ByteArrayOutputStream out, Account me, int code) {
		List<Account> list = ranking();
		int own = me != null ? list.indexOf(me) + 1 : 0;
		if (code == 65534) {
			// journey ranking: by highest experience; rows [min, max)
			list.sort((x, y) -> y.highExp - x.highExp);
			int max = Math.min(20, list.size());
			writeInt(out, me != null ? list.indexOf(me) + 1 : 0);
			writeInt(out, 0);
			writeInt(out, max);
			for (int i = 0; i < max; i++) {
				Account a = list.get(i);
				writeString(out, a.name);
				writeShort(out, a.highExp);
				writeShort(out, a.highLevel);
				out.write(0);
				out.write(a.wins);
			}
			out.write(0);
			out.write(0);
			return;
		}
		int min = code == 0 || code == 65535 || own == 0 ? 0 : Math.max(0, own - 10);
		int max = Math.min(list.size(), min + 20) - 1;
		writeInt(out, own);
		writeInt(out, min);
		writeInt(out, max);
		for (int i = min; i <= max; i++) {
			Account a = list.get(i);
			writeString(out, a.name);
			writeInt(out, a.score);
			out.write(isOnline(a) ? 1 : 0);
			out.write(a.matches > 0 ? a.wins * 100 / a.matches : 0);
		}
		out.write('K');
		for (int i = min; i <= max; i++) {
			String c = (list.get(i).country + "ZZ").substring(0, 2);
			out.write(c.charAt(0));
			out.write(c.charAt(1));
		}
		out.write(0);
	}

	boolean isOnline(Account a) {
		for (Session s : sessions.values())
			if (s.account == a && s.flags == -1)
				return true;
		return false;
	}

	/**
	 * Replay list: "C"/"M" newest fights/combos (optionally of one player), "c"/"m" the most
	 * downloaded, "L" likes a replay (counted as a download) and lists fights.
	 */
	void channel(ByteArrayOutputStream out, String[] p) {
		String type = p.length > 0 && p[0].length() > 0 ? p[0] : "C";
		int count = p.length > 1 ? Math.max(1, Math.min(50, toInt(p[1], 20))) : 20;
		String who = p.length > 2 ? p[2] : "0";
		if (type.equals("L")) {
			for (Replay r : replays)
				if (r.stamp.equals(p.length > 1 ? p[1] : ""))
					r.downloads++;
			type = "C";
			who = "0";
		}
		boolean combos = Character.toUpperCase(type.charAt(0)) == 'M';
		List<Replay> list = new ArrayList<>();
		for (int i = replays.size() - 1; i >= 0; i--) {
			Replay r = replays.get(i);
			if ((r.kind == 'M') == combos && (who.equals("0") || who.equalsIgnoreCase(r.author) || who.equalsIgnoreCase(r.source)))
				list.add(r);
		}
		if (Character.isLowerCase(type.charAt(0)))
			list.sort((x, y) -> y.downloads - x.downloads);
		if (list.size() > count)
			list = list.subList(0, count);
		writeString(out, "CHANNEL");
		writeInt(out, list.size());
		for (Replay r : list) {
			writeString(out, r.stamp);
			writeString(out, r.author);
			writeString(out, combos ? "M" : r.source);
			out.write(r.record.length > 257 ? r.record[256] : 0);
			out.write(r.record.length > 257 ? r.record[257] : 0);
			if (combos) {
				out.write(r.unmasked);
				writeShort(out, r.xSize);
				writeShort(out, r.ySize);
				writeShort(out, r.material);
				out.write(r.palette.length);
				out.write(r.palette, 0, r.palette.length);
			} else {
				writeInt(out, r.numKeys);
				out.write(r.masked);
				out.write(r.unmasked);
				out.write(0);
			}
			out.write(0);
		}
	}

	// ---- replay transfer ("#U" upload, "#D"/"#d" download) -------------------------------------

	void transfer(Session s, byte[] d, int length) {
		char type = (char) d[5];
		if (type == 'U' && length >= 22) {
			int chunk = readInt(d, 10), offset = readInt(d, 14), total = readInt(d, 18);
			if (total <= 0 || total > 1 << 20 || chunk < 0 || offset < 0 || offset + chunk > total || 22 + chunk > length)
				return;
			if (s.upload == null || s.upload.length != total)
				s.upload = new byte[total];
			System.arraycopy(d, 22, s.upload, offset, chunk);
			if (offset + chunk == total && chunk > 0)
				store(s.upload);
			send(s, 'O', values("ACK", "R", "APTR", offset));
		} else if ((type == 'D' || type == 'd') && length >= 23) {
			int offset = readInt(d, 14);
			int nameLength = d[22] & 0xff;
			String name = new String(d, 23, Math.min(nameLength, length - 23), StandardCharsets.ISO_8859_1);
			ByteArrayOutputStream blob = new ByteArrayOutputStream();
			for (Replay r : replays) {
				if (type == 'd' ? r.stamp.equals(name) : name.equalsIgnoreCase(r.author) || name.equalsIgnoreCase(r.source)) {
					if (offset == 0)
						r.downloads++;
					blob.write(r.record, 0, r.record.length);
				}
			}
			byte[] all = blob.toByteArray();
			offset = Math.max(0, Math.min(offset, all.length));
			int chunk = Math.min(1000, all.length - offset);
			send(s, 'O', values("ACK", "D", "APTR", offset, "TSIZE", all.length, "D",
					new String(all, offset, chunk, StandardCharsets.ISO_8859_1)));
		}
	}

	/** Keeps an uploaded record once (by stamp), reading the metadata the lists show. */
	void store(byte[] record) {
		try {
			Replay r = new Replay();
			int[] p = { 0 };
			r.stamp = readString(record, p);
			r.author = readString(record, p);
			r.source = readString(record, p);
			p[0] += 4 + 4;
			r.numKeys = readInt(record, p[0]);
			p[0] += 4;
			r.masked = record[p[0]++] & 0xff;
			r.unmasked = record[p[0]++] & 0xff;
			int dataSize = readInt(record, p[0]);
			p[0] += 4;
			r.kind = (char) record[p[0]++];
			p[0] += 8;
			r.xSize = (short) (record[p[0]] & 0xff | record[p[0] + 1] << 8);
			r.ySize = (short) (record[p[0] + 2] & 0xff | record[p[0] + 3] << 8);
			r.material = (short) (record[p[0] + 4] & 0xff | record[p[0] + 5] << 8);
			int paletteSize = record[p[0] + 6] & 0xff | record[p[0] + 7] << 8;
			p[0] += 8;
			if (paletteSize > 0 && paletteSize < 128) {
				r.palette = new byte[paletteSize];
				System.arraycopy(record, p[0], r.palette, 0, paletteSize);
			}
			if (dataSize < 0 || 256 + dataSize > record.length)
				return;
			r.record = new byte[256 + dataSize];
			System.arraycopy(record, 0, r.record, 0, r.record.length);
			for (Iterator<Replay> it = replays.iterator(); it.hasNext();)
				if (it.next().stamp.equals(r.stamp))
					it.remove();
			replays.add(r);
		} catch (RuntimeException e) {
			// a malformed record is not kept
		}
	}

	static String readString(byte[] d, int[] p) {
		int length = d[p[0]++] & 0xff;
		if (length == 253) {
			length = readInt(d, p[0]);
			p[0] += 4;
		}
		String s = new String(d, p[0], length, StandardCharsets.ISO_8859_1);
		p[0] += length;
		return s;
	}

	// ---- web answers ------------------------------------------------------------------------

	void web(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = null;
		synchronized (this) {
			if (path.endsWith("/slashver.txt")) {
				// "FLAGS|version|url" (no flags: every platform), then news rows "FLAGS;TYPE;label;code;text"
				String base = "http://localhost:" + httpPort() + "/";
				body = "|" + latestVersion + "|" + base + "\n" + ";L;" + lobbySessions().size() + " PLAYERS ONLINE;" + base + ";"
						+ accounts.size() + " accounts, " + replays.size() + " replays on this stand-in server\n";
			} else if (path.endsWith("/slashserv.txt")) {
				// "COUNTRIES:host:port", ZZ = every country
				body = "ZZ:localhost:" + udpPort() + "\n";
			} else if (path.endsWith("/geoip")) {
				String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
				body = "{\"ip\":\"" + ip + "\",\"country_code\":\"" + country + "\",\"country\":\"" + new Locale("", country).getDisplayCountry(Locale.US) + "\"}\n";
			}
		}
		byte[] bytes = (body != null ? body : "not found\n").getBytes(StandardCharsets.ISO_8859_1);
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}
}
