import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;
import org.newdawn.slick.Input;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.Sound;
import org.newdawn.slick.geom.Line;

/**
 * Plays the game's jobs through its own handlers, with no game window; the L dialog needs a display
 */
public class TowerballTest {

	/** A box map, placed with its floor at y=550 and left wall at x=50: a block at 100..200 x 380..400, start (150,500), goal (450,530) */
	private static final String MAP = "0,0,700,0,700,500,0,500,//50,330,150,330,150,350,50,350,//100,450//400,480//";

	/** The game under test */
	private Towerball game;

	/**
	 * A sound that counts how often it is played
	 */
	private static class CountingSound extends Sound {
		/** The number of plays */
		int plays = 0;

		/**
		 * Loads a placeholder sound
		 */
		CountingSound() throws SlickException {
			// The parent still loads this file, so it must exist even though the counting play
			// stays silent.
			super("res/shoot2.ogg");
		}

		/**
		 * Only this overload is counted and silenced.
		 */
		public void play(float pitch, float volume) {
			plays++;
		}
	}

	/**
	 * Creates the game on level 1 with the sound off
	 */
	@Before
	public void setUp() throws Exception {
		game = new Towerball();
		// M turns the sound off, so later tests play nothing unless they press M again.
		game.keyPressed(Input.KEY_M, 'm');
		initLevel(0);
	}

	/**
	 * Reads a private field of the game
	 */
	private Object get(String name) throws Exception {
		Field f = Towerball.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(game);
	}

	/**
	 * Writes a private field of the game
	 */
	private void set(String name, Object value) throws Exception {
		Field f = Towerball.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(game, value);
	}

	/**
	 * Loads a level as init does
	 */
	private void initLevel(int level) throws Exception {
		Method m = Towerball.class.getDeclaredMethod("initLevel", int.class);
		m.setAccessible(true);
		m.invoke(game, level);
	}

	/**
	 * Presses L and answers the dialog with a map, or cancels it when the map is null
	 */
	private void load(final String text) {
		// Pressing L blocks in a modal dialog, so the answer must come from another thread started
		// before the key press.
		Thread answer = new Thread(() -> {
			while(true) {
				for(Window w : Window.getWindows()) {
					if(w instanceof JDialog && w.isShowing()) {
						final JOptionPane pane = (JOptionPane)((JDialog)w).getContentPane().getComponent(0);
						// The pane is changed on the Swing event thread, which then closes the
						// dialog with the chosen value.
						SwingUtilities.invokeLater(() -> {
							if(text != null) pane.setInputValue(text);
							pane.setValue(text != null ? JOptionPane.OK_OPTION : JOptionPane.CANCEL_OPTION);
						});
						return;
					}
				}
				try {
					Thread.sleep(50);
				}
				catch(InterruptedException e) {
					return;
				}
			}
		});
		// A daemon thread cannot keep the test run alive if no dialog ever shows.
		answer.setDaemon(true);
		answer.start();
		game.keyPressed(Input.KEY_L, 'l');
	}

	/**
	 * Runs logic steps
	 */
	private void step(int steps) {
		for(int i = 0;i < steps;i++) {
			game.update(null, 5);
		}
	}

	/**
	 * Runs logic steps until the shot ends, at most 20000
	 */
	private void fly() throws Exception {
		// The cap ends the loop on a shot that never settles, instead of hanging the test.
		for(int i = 0;i < 20000 && (Boolean)get("mayMove");i++) {
			step(1);
		}
	}

	/**
	 * Points the mouse at a map position and lets the game aim
	 */
	private void aim(float x, float y) throws Exception {
		// Mouse positions are on screen, so the camera offset is taken off the map position.
		game.mouseMoved(0, 0, (int)x-(Integer)get("cx"), (int)y-(Integer)get("cy"));
		step(1);
	}

	/**
	 * Aims at a map position and clicks
	 */
	private void shoot(float x, float y) throws Exception {
		aim(x, y);
		game.mousePressed(0, 0, 0);
	}

	/**
	 * Returns a ball of the game
	 */
	private Ball ball(String name) throws Exception {
		return (Ball)get(name);
	}

	/**
	 * Job 2: the aim snaps to 25..175
	 */
	@Test
	public void aimSnapsPower() throws Exception {
		Ball b1 = ball("b1");
		// 87 snaps down to 75, 3 rises to the floor 25 and 400 stops at the ceiling 175.
		aim(b1.x+87, b1.y);
		assertEquals(75, (Double)get("shootDist"), 0);
		assertEquals(b1.x+75, ball("b2").x, 0);
		aim(b1.x+3, b1.y);
		assertEquals(25, (Double)get("shootDist"), 0);
		aim(b1.x+400, b1.y);
		assertEquals(175, (Double)get("shootDist"), 0);
	}

	/**
	 * Job 3: a shot across a wall or past the power left is refused, else it fires and costs its power
	 */
	@Test
	public void shotNeedsClearLineAndPower() throws Exception {
		load(MAP);
		// The line from the start at (150,500) up to 325 crosses the block at 380..400.
		shoot(150, 325);
		assertFalse((Boolean)get("mayMove"));
		aim(150, 450);
		set("usesRemaining", 1);
		game.mousePressed(0, 150, 450);
		assertFalse((Boolean)get("mayMove"));
		set("usesRemaining", 60);
		game.mousePressed(0, 150, 450);
		assertTrue((Boolean)get("mayMove"));
		// This 50-unit shot costs 2 of the 60.
		assertEquals(58, get("usesRemaining"));
		assertEquals(-1.25f, ball("b1").ys, 1E-5f);
	}

	/**
	 * Job 4: a wall's first hit bounces, scores 2 and refunds 1 on an early level; its second hit only bounces
	 */
	@Test
	public void wallScoresOnFirstHitOnly() throws Exception {
		load(MAP);
		Ball b1 = ball("b1");
		set("mayMove", true);
		ball("b2").y = 300;
		b1.x = 600;
		// One step at ys 2 carries the ball across the floor at 550.
		b1.y = 549;
		b1.xs = 1;
		b1.ys = 2;
		step(1);
		assertTrue(b1.ys < 0 && b1.xs > 0 && b1.xs < 1);
		assertEquals(2, get("score"));
		assertEquals(61, get("usesRemaining"));
		assertEquals(1, ((List<?>)get("hitWalls")).size());
		b1.y = 549;
		b1.ys = 2;
		step(1);
		assertTrue(b1.ys < 0);
		assertEquals(2, get("score"));
		assertEquals(61, get("usesRemaining"));
		set("currentLevel", 6);
		// The right wall sits at x=750, the map's 700 plus the offset of 50.
		b1.x = 749;
		b1.y = 300;
		b1.xs = 2;
		step(1);
		assertTrue(b1.xs < 0);
		assertEquals(4, get("score"));
		assertEquals(61, get("usesRemaining"));
	}

	/**
	 * Job 4: a shot on level 1 flies, bounces, scores and ends at rest with the dampening bar refilled
	 */
	@Test
	public void shotEndsAtRest() throws Exception {
		Ball b1 = ball("b1");
		shoot(b1.x+70, b1.y-70);
		set("dampeningPower", 50f);
		fly();
		assertFalse((Boolean)get("mayMove"));
		// A squared speed of at most 0.015 counts as at rest.
		assertTrue(b1.xs*b1.xs+b1.ys*b1.ys <= 0.015);
		assertEquals(100f, (Float)get("dampeningPower"), 0);
		assertEquals(4, get("score"));
	}

	/**
	 * Job 5: Space or the right mouse drains the bar by 0.5 a step while it lasts
	 */
	@Test
	public void dampeningDrainsBar() throws Exception {
		Ball b1 = ball("b1");
		shoot(b1.x+70, b1.y-70);
		game.keyPressed(Input.KEY_SPACE, ' ');
		// Two steps drain 1, so 0.5 each.
		step(2);
		assertEquals(99f, (Float)get("dampeningPower"), 0);
		game.keyReleased(Input.KEY_SPACE, ' ');
		step(1);
		assertEquals(99f, (Float)get("dampeningPower"), 0);
		// Button 1 is the right mouse button.
		game.mousePressed(1, 0, 0);
		step(1);
		assertEquals(98.5f, (Float)get("dampeningPower"), 0);
		set("dampeningPower", 0.25f);
		step(1);
		assertEquals(0.25f, (Float)get("dampeningPower"), 0);
	}

	/**
	 * Job 6: the goal wins with score plus power left, which counts down into the score; a click goes on
	 */
	@Test
	public void goalWinsAndClickGoesOn() throws Exception {
		load(MAP);
		shoot(225, 500);
		fly();
		assertTrue((Boolean)get("won"));
		int finalScore = (Integer)get("finalScore");
		assertEquals(finalScore, (Integer)get("score")+(Integer)get("usesRemaining"));
		int left = (Integer)get("usesRemaining");
		step(120);
		assertTrue((Integer)get("usesRemaining") < left);
		assertEquals(finalScore, (Integer)get("score")+(Integer)get("usesRemaining"));
		game.mousePressed(0, 0, 0);
		assertFalse((Boolean)get("won"));
		// A win on a loaded map goes on to the first map.
		assertEquals(0, get("currentLevel"));
		assertEquals(455, ball("b1").x, 0);
	}

	/**
	 * Job 7: the last power spent, the shot ends with none left and no further shot fires
	 */
	@Test
	public void outOfPower() throws Exception {
		for(int i = 0;i < 6;i++) {
			game.keyPressed(Input.KEY_N, 'n');
		}
		set("usesRemaining", 1);
		Ball b1 = ball("b1");
		shoot(b1.x+25, b1.y);
		fly();
		assertEquals(0, get("usesRemaining"));
		assertFalse((Boolean)get("won"));
		shoot(b1.x+25, b1.y);
		assertFalse((Boolean)get("mayMove"));
	}

	/**
	 * Job 8: R restarts the level, also during a shot and after a win
	 */
	@Test
	public void restartResetsLevel() throws Exception {
		int walls = ((List<?>)get("walls")).size();
		Ball b1 = ball("b1");
		shoot(b1.x+70, b1.y-70);
		fly();
		game.keyPressed(Input.KEY_R, 'r');
		step(1);
		assertEquals(60, get("usesRemaining"));
		assertEquals(0, get("score"));
		assertEquals(walls, ((List<?>)get("walls")).size());
		assertTrue(((List<?>)get("hitWalls")).isEmpty());
		assertEquals(500, ball("b1").y, 0);
		shoot(ball("b1").x+70, ball("b1").y-70);
		set("dampeningPower", 50f);
		game.keyPressed(Input.KEY_R, 'r');
		step(1);
		assertFalse((Boolean)get("mayMove"));
		assertEquals(100f, (Float)get("dampeningPower"), 0);
		load(MAP);
		shoot(225, 500);
		fly();
		game.keyPressed(Input.KEY_R, 'r');
		step(1);
		assertFalse((Boolean)get("won"));
	}

	/**
	 * Job 9: N wraps from the seventh map to the first
	 */
	@Test
	public void skipWrapsToFirstMap() throws Exception {
		for(int i = 0;i < 6;i++) {
			game.keyPressed(Input.KEY_N, 'n');
		}
		assertEquals(6, get("currentLevel"));
		game.keyPressed(Input.KEY_N, 'n');
		assertEquals(0, get("currentLevel"));
		assertEquals(455, ball("b1").x, 0);
	}

	/**
	 * Job 10: L loads a map at its offsets; R keeps it, Cancel or malformed text keeps it, N goes to the first map
	 */
	@Test
	public void customMapLoads() throws Exception {
		load(MAP);
		// -1 marks a loaded map.
		assertEquals(-1, get("currentLevel"));
		List<?> walls = (List<?>)get("walls");
		// Four rim walls and four block walls; every point is moved by 50 in x and y, so (0,0)
		// becomes (50,50) and the goal (400,480) becomes (450,530).
		assertEquals(8, walls.size());
		Line rim = (Line)walls.get(0);
		assertEquals(50, rim.getX1(), 0);
		assertEquals(50, rim.getY1(), 0);
		assertEquals(750, rim.getX2(), 0);
		assertEquals(450, get("goalX"));
		assertEquals(530, get("goalY"));
		// Cancel and the malformed text both leave the loaded map in place.
		load(null);
		load("abc");
		assertEquals(-1, get("currentLevel"));
		// Moving the ball makes R's reset to the start at (150,500) visible.
		ball("b1").x = 300;
		game.keyPressed(Input.KEY_R, 'r');
		step(1);
		assertEquals(8, ((List<?>)get("walls")).size());
		assertEquals(150, ball("b1").x, 0);
		assertEquals(500, ball("b1").y, 0);
		game.keyPressed(Input.KEY_N, 'n');
		assertEquals(0, get("currentLevel"));
	}

	/**
	 * Job 11: the sounds play at their events with the sound on, and none after M
	 */
	@Test
	public void soundToggles() throws Exception {
		load(MAP);
		CountingSound[] sounds = new CountingSound[4];
		for(int i = 0;i < 4;i++) {
			sounds[i] = new CountingSound();
		}
		set("sounds", sounds);
		// This M turns the sound on for the first shot only; the M after it turns it off for the
		// second.
		game.keyPressed(Input.KEY_M, 'm');
		shoot(225, 500);
		fly();
		game.keyPressed(Input.KEY_M, 'm');
		game.mousePressed(0, 0, 0);
		load(MAP);
		shoot(225, 500);
		fly();
		assertTrue((Boolean)get("won"));
		for(CountingSound sound : sounds) {
			assertEquals(1, sound.plays);
		}
	}
}
