/*
 * Runs the AquavasionSmack Processing sketch in a real window against a fresh temporary sketch
 * directory whose bunk/hs.txt holds a given score table, then drives it by posting mouse and key
 * events and checks its fields. Each step waits for a few drawn frames so the sketch's own thread
 * has handled the posted events before anything is asserted. The hit helper places clickers so
 * that one click lands on a chosen clicker. The round helpers shift the first timer to jump ahead
 * in time. openLines compares Java Sound source lines before and after a hit to find the lines a
 * sound opened.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;

import org.junit.After;
import org.junit.Test;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

public class AquavasionSmackTest {

	AquavasionSmack s;
	Path dir;

	/**
	 * The table is written before runSketch because the sketch reads it while starting; five
	 * frames give setup time to finish.
	 */
	void start(String hs) throws Exception {
		dir = Files.createTempDirectory("smack");
		Files.createDirectories(dir.resolve("bunk"));
		Files.writeString(dir.resolve("bunk/hs.txt"), hs);
		s = new AquavasionSmack();
		PApplet.runSketch(new String[] { "--sketch-path=" + dir, "AquavasionSmack" }, s);
		frames(5);
	}

	@After
	public void stop() {
		s.dispose();
		s.frame.dispose();
	}

	/**
	 * Polls every 10 ms, up to 1000 times (about ten seconds), until frameCount has grown by n;
	 * for example from 40 with n = 3 it waits for 43.
	 */
	void frames(int n) throws Exception {
		int end = s.frameCount + n;
		for (int i = 0; i < 1000 && s.frameCount < end; i++) {
			Thread.sleep(10);
		}
		assertTrue("the sketch stopped drawing", s.frameCount >= end);
	}

	/**
	 * Press and release go to the same point and are handled on the sketch's thread, so three
	 * frames must pass before their effect shows.
	 */
	void click(int x, int y) throws Exception {
		s.postEvent(new MouseEvent(null, 0, MouseEvent.PRESS, 0, x, y, PApplet.LEFT, 1));
		s.postEvent(new MouseEvent(null, 0, MouseEvent.RELEASE, 0, x, y, PApplet.LEFT, 1));
		frames(3);
	}

	/** Moves the other clickers away from the middle, so that a release there hits clicker i alone. */
	void hit(int i) throws Exception {
		// An index that matches no clicker, such as -1, sends every clicker to -500, so the click
		// is a miss.
		for (int j = 0; j < s.clickers.size(); j++) {
			((AquavasionSmack.Clickers) s.clickers.get(j)).xVal = j == i ? 300 : -500;
			((AquavasionSmack.Clickers) s.clickers.get(j)).yVal = 200;
		}
		click(300, 200);
	}

	void type(String keys) throws Exception {
		for (char c : keys.toCharArray()) {
			s.postEvent(new KeyEvent(null, 0, KeyEvent.TYPE, 0, c, 0));
		}
		frames(3);
	}

	AquavasionSmack.TimerMe round() {
		return (AquavasionSmack.TimerMe) s.times.get(0);
	}

	/** Lets the round run down through the countdown, where the bonus clicker comes, to its end. */
	void endRound() throws Exception {
		// The frames between the two shifts let the sketch draw the countdown stage before the
		// round's end is reached.
		round().startIn(1000 - round().timeLeft());
		frames(3);
		round().startIn(-2000);
		frames(3);
	}

	/**
	 * Gathers the source lines of every mixer, so that two snapshots can be compared.
	 */
	Set<Line> openLines() {
		Set<Line> lines = new HashSet<>();
		for (Mixer.Info info : AudioSystem.getMixerInfo()) {
			lines.addAll(Arrays.asList(AudioSystem.getMixer(info).getSourceLines()));
		}
		return lines;
	}

	int kind(int i) {
		return ((AquavasionSmack.Clickers) s.clickers.get(i)).objVal;
	}

	@Test
	public void startReadsTheTableAndPlaysTwoClickers() throws Exception {
		// The line without a tab and the line with three fields are dropped, so only two entries
		// are left.
		start("ann\t50\nno score\nbob\t90\nx\t1\t2\n");
		assertEquals("Aquavasion Smack", s.frame.getTitle());
		assertEquals(2, s.scores.size());
		assertEquals("bob: 90", s.scores.get(1).toString());
		assertEquals(2, s.clickers.size());
		assertEquals(1, kind(0));
		assertEquals(2, kind(1));
		assertEquals(130, s.finalScore);
		assertTrue(s.music.isLooping() && s.music2.isLooping() && s.music3.isLooping());
		Thread.sleep(500); // Minim's fades step in time slices of about a tenth of a second
		assertTrue("the quiet track is faded in", s.music2.getGain() > s.music.getGain());
	}

	@Test
	public void hitScoresMovesTheClickerAndKeepsOneLiveEntry() throws Exception {
		start("");
		hit(-1);
		assertEquals(0, s.scoreVal);
		// Taken before the hit, so that removing it from the later set leaves only lines opened by
		// the hit's sound.
		Set<Line> lines = openLines();
		hit(0);
		Set<Line> sound = openLines();
		sound.removeAll(lines);
		assertFalse(sound.isEmpty());
		hit(1);
		assertEquals(20, s.scoreVal);
		AquavasionSmack.Clickers moved = (AquavasionSmack.Clickers) s.clickers.get(1);
		assertFalse(moved.xVal == 300 && moved.yVal == 200);
		assertEquals(1, s.scores.size());
		assertEquals("you: 20", s.scores.get(0).toString());
		assertTrue(s.player.isPlaying());
		Thread.sleep(500); // Minim's output thread closes its line after its current buffer
		for (Line line : sound) {
			assertFalse("the last hit's sound is closed", line.isOpen());
		}
		assertTrue(s.success);
		// With scoreVal at 20, the next hit adds 10 and reaches this target of 30.
		s.finalScore = 30;
		hit(0);
		assertFalse("the success sound is played once the target is reached", s.success);
	}

	@Test
	public void firstHitStartsTheTwelveSecondRound() throws Exception {
		start("");
		assertEquals(0, round().delayTime());
		hit(0);
		assertEquals(12000, round().delayTime());
		assertTrue(round().timeLeft() > 11000 && round().timeLeft() <= 12000);
		assertFalse(s.runonceTimer);
		Thread.sleep(500); // Minim's fades step in time slices of about a tenth of a second
		assertTrue("the round music is faded in", s.music.getGain() > s.music2.getGain());
	}

	@Test
	public void bonusClickerAppearsUnderTheCountdownAndAddsFiveSeconds() throws Exception {
		start("");
		hit(0);
		// Jumping 9 s into the 12 s round leaves about 3 s, which is where the bonus clicker and a
		// 3000 ms countdown appear.
		round().startIn(-9000);
		frames(3);
		assertEquals(3, s.clickers.size());
		assertEquals(3, kind(2));
		assertEquals(3000, s.timerCountdown);
		hit(0);
		assertEquals(30, s.scoreVal);
		hit(2);
		assertEquals(30, s.scoreVal);
		assertEquals(2, s.clickers.size());
		assertTrue(round().timeLeft() > 7000);
		assertFalse(s.fading2);
		round().startIn(-6000);
		frames(3);
		assertEquals("one more bonus, 300 ms later", 2700, s.timerCountdown);
		assertEquals(3, s.clickers.size());
	}

	@Test
	public void roundEndTakesANameAndWritesTheTable() throws Exception {
		start("ann\t50\n");
		s.finalScore = 0;
		hit(0);
		endRound();
		assertTrue(s.type);
		assertEquals(0, s.clickers.size());
		hit(-1);
		assertEquals(10, s.scoreVal);
		// The leading space is not kept and the backspace removes the last letter, turning " Al
		// Bo" into "Al B".
		type(" Al Bo\b");
		assertEquals("Al B", s.input);
		type("\n");
		assertFalse(s.type);
		assertEquals(10, s.finalScore);
		assertEquals(2, s.clickers.size());
		hit(1);
		int second = s.scoreVal;
		endRound();
		// Of the 13 letters typed, only 11 are kept, so the name is capped at eleven characters.
		type("abcdefghijklm");
		assertEquals("abcdefghijk", s.input);
		type("\b\b\b\b\b\b\b\b\b\b\b\b\n");
		// The name erased down to nothing is saved as "opponent".
		assertEquals("Al B\t10\nopponent\t" + second + "\nann\t50\n", Files.readString(dir.resolve("bunk/hs.txt")));
	}

	@Test
	public void resetSetsTheScoreToZeroAndTheNextHitStartsANewRound() throws Exception {
		start("");
		hit(0);
		type("r");
		assertEquals(0, s.scoreVal);
		// Moving 13 s on passes the 12 s round without going through the countdown, so the next
		// hit starts a new round instead of name entry.
		round().startIn(-13000);
		frames(3);
		hit(0);
		assertEquals(10, s.scoreVal);
		assertFalse(s.type);
		assertTrue(round().timeLeft() > 11000);
		endRound();
		assertTrue(s.type);
	}
}
