/*
 * Starts GameServer on free ports and points the client at it through the web and lobby properties
 * that Launcher.start reads. A second lobby user, BobBob, is played over a raw DatagramSocket
 * using Packet. The client's login with BobBob's tag is refused; it then logs in as Alice1, sees
 * BobBob and receives his chat. Six more raw logins then chat until the chat log grows. Each wait
 * loop draws a frame and sleeps 2 ms, for at most 600 turns.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

import app.archive.Packet;
import app.client.GameClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norvovia.android.NorvoviaActivity;
import server.GameServer;

/** Job 11: the game logs in to the lobby stand-in on this machine (a tag another player owns is refused and cleared), sees another player and chats with them. */
@RunWith(RobolectricTestRunner.class)
public class NetPlayTest {
	@Test
	public void loginLobbyAndChat() throws Exception {
		GameServer server = GameServer.start(0, 0);
		System.setProperty("web", server.webUrl());
		System.setProperty("lobby", String.valueOf(server.udpPort()));
		// Port 0 takes any free port. The 3-second timeout makes a missing answer fail in receive
		// instead of blocking the test.
		DatagramSocket bob = new DatagramSocket(0);
		bob.setSoTimeout(3000);
		InetSocketAddress lobby = new InetSocketAddress("localhost", server.udpPort());
		Packet login = new Packet("l");
		login.writeKeyValue("NAME", "BobBob");
		login.writeKeyValue("PWD", "bobpw");
		// A login is sent with a fixed value in the hash slot. Later packets from the same socket
		// use the HASH returned in the welcome.
		send(bob, lobby, login, -16843010);
		Packet welcome = receive(bob);
		assertEquals('T', (char) welcome.data[5]);
		int hash = Integer.parseInt(welcome.getString("HASH", "0"));

		Launcher.start(NorvoviaActivity.class);
		// A login with Bob's tag and another password: the answer's TAGEXISTS hint clears the tag for a new one.
		Billing.fighterTag = "BobBob";
		GameClient.startConnect("BobBob", "alicepw");
		// The loop ends as soon as the refused login has emptied Billing.fighterTag. The sleep
		// leaves time for UDP answers between frames.
		for (int i = 0; i < 600 && Billing.fighterTag.length() > 0; i++) {
			Launcher.frames(1);
			Thread.sleep(2);
		}
		assertEquals("", Billing.fighterTag);
		GameClient.startConnect("Alice1", "alicepw");
		for (int i = 0; i < 600 && !GameClient.isConnected(); i++) {
			Launcher.frames(1);
			Thread.sleep(2);
		}
		assertTrue(GameClient.isConnected());
		assertEquals("BobBob", GameClient.localPlayer.getRaw("OP0"));

		// This is the first packet Bob receives after Alice logs in. It is only checked later, for
		// carrying more than 6 bytes.
		Packet lobbyUpdate = receive(bob);
		Packet chat = new Packet("c");
		chat.writeKeyValue("MSGID", "Alice1");
		chat.writeString("CHAT");
		chat.writeUtf8("hello");
		send(bob, lobby, chat, hash);
		for (int i = 0; i < 600 && !"BobBob".equals(Billing.acceptedName); i++) {
			Launcher.frames(1);
			Thread.sleep(2);
		}
		assertEquals("BobBob", Billing.acceptedName);
		assertTrue(lobbyUpdate.dataEnd > 6);
		// Six more players write too: the seventh chat partner outgrows the six channels the chat log starts with.
		for (int n = 1; n <= 6; n++) {
			DatagramSocket guest = new DatagramSocket(0);
			guest.setSoTimeout(3000);
			Packet guestLogin = new Packet("l");
			guestLogin.writeKeyValue("NAME", "Guest" + n);
			guestLogin.writeKeyValue("PWD", "guestpw");
			send(guest, lobby, guestLogin, -16843010);
			int guestHash = Integer.parseInt(receive(guest).getString("HASH", "0"));
			Packet hello = new Packet("c");
			hello.writeKeyValue("MSGID", "Alice1");
			hello.writeString("CHAT");
			hello.writeUtf8("hi");
			send(guest, lobby, hello, guestHash);
		}
		// Waits for the last guest's name rather than a count, so all six chats have time to be
		// read.
		for (int i = 0; i < 600 && !Arrays.asList(Game.logChannels.values).contains("Guest6"); i++) {
			Launcher.frames(1);
			Thread.sleep(2);
		}
		assertEquals(7, Game.logChannels.count);
		assertTrue(Arrays.asList(Game.logChannels.values).contains("Guest6"));
		server.stop();
		Launcher.stop();
	}

	static void send(DatagramSocket socket, InetSocketAddress to, Packet packet, int hash) throws Exception {
		// The hash is written into the first four bytes after the packet is built, then markHeader
		// runs. Only the bytes up to dataEnd are sent.
		packet.writeIntAt(0, hash);
		packet.markHeader();
		socket.send(new DatagramPacket(packet.data, packet.dataEnd, to));
	}

	static Packet receive(DatagramSocket socket) throws Exception {
		Packet packet = new Packet(16384);
		DatagramPacket datagram = new DatagramPacket(packet.data, packet.data.length);
		socket.receive(datagram);
		// dataEnd is set from the datagram's length, so reads stop at the received end of the
		// 16384-byte buffer.
		packet.dataEnd = datagram.getLength();
		return packet;
	}
}
