/*
 * Runs a Slick2D game in which the player fires a ball tied by an elastic pull to a second,
 * lighter ball through a walled level, scoring for each wall first touched and winning on reaching
 * the goal circle. initLevel turns a level string into a rim polygon, obstacle polygons, wall
 * segments, start and goal points and a minimap. update then either advances the physics one step
 * while mayMove is set or aims the second ball at the mouse. render draws the world through the
 * camera offset and the HUD in screen space, while the input handlers record keys and buttons,
 * fire shots, and skip or load levels. A wall moves from walls to hitWalls on its first contact,
 * and usesRemaining is spent by shots, refunded by wall hits on most levels and, after a win,
 * counted down into the score.
 */
import java.awt.Font;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;

import org.newdawn.slick.AppGameContainer;
import org.newdawn.slick.BasicGame;
import org.newdawn.slick.Color;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.Input;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.Sound;
import org.newdawn.slick.TrueTypeFont;
import org.newdawn.slick.geom.Circle;
import org.newdawn.slick.geom.Line;
import org.newdawn.slick.geom.Polygon;
import org.newdawn.slick.geom.Rectangle;
import org.newdawn.slick.geom.Shape;
import org.newdawn.slick.geom.Transform;

/**
 * strictfp makes this class's float and double arithmetic follow strict IEEE semantics.
 */
public strictfp class Towerball extends BasicGame {

	/** Gravity constant */
	public static final float GRAVITY = 10;

	/** The maximum power */
	public static final int MAX_STR = 7;

	/** The accumulated delta above which a logic step is run */
	public static final int DELTA_LIMIT = 1;

	/** The index of the score sound */
	public static final int SOUND_SCORE = 0;

	/** The index of the bounce sound */
	public static final int SOUND_BOUNCE = 1;

	/** The index of the shoot sound */
	public static final int SOUND_SHOOT = 2;

	/** The index of the victory sound */
	public static final int SOUND_WIN = 3;

	/** The game container */
	private static AppGameContainer container;
	/** The keys that are currently held down */
	private boolean[] keys = new boolean[512];
	/** The outer rim of the map */
	private Polygon outer;
	/** The inner rims of the map */
	private ArrayList<Polygon> inners;
	/** The minimap */
	private ArrayList<Shape> minis;
	/** The walls */
	private ArrayList<Line> walls;
	/** The player has already hit these walls */
	private ArrayList<Line> hitWalls;
	/** The ball in control of the player */
	private Ball b1;
	/** The ball for shooting */
	private Ball b2;
	/** The camera offset */
	private int cx, cy;
	/** The update time */
	private int deltaSum;
	/** Set to true if the ball are to be checked for collision and physics updates */
	private boolean mayMove = false;
	/** Set to true if player has won */
	private boolean won = false;
	/** The mouse x */
	private int mouseX;
	/** The mouse y */
	private int mouseY;
	/** The x position of the goal */
	private int goalX;
	/** The y position of the goal */
	private int goalY;
	/** The x position of the minimap */
	private float miniX;
	/** The y position of the minimap */
	private float miniY;
	/** The shoot distance */
	private double shootDist;
	/** The shoot angle */
	private double shootAngle;
	/** Set if the right mouse button is down */
	private boolean rightMouse = false;
	/** The dampening power */
	private float dampeningPower = 100.0f;
	/** The background textures */
	private Image bg, bg2, bg3;
	/** The strength that remains */
	private int usesRemaining = 60;
	/** The score */
	private int score = 0;
	/** The time since the last countdown step */
	private int time = 0;
	/** The final score */
	private int finalScore = 0;
	/** Whether sound effects are enabled */
	private boolean soundEnabled = true;
	/** The font used for HUD text */
	private TrueTypeFont arial1;
	/** The font used for bigger HUD text */
	private TrueTypeFont arial2;
	/** The font used for even bigger HUD text */
	private TrueTypeFont arial3;
	/** The current level */
	private int currentLevel = 0;
	/** The loaded sounds */
	private Sound[] sounds = new Sound[4];
	/** The custom data for a level */
	private String customLevel;
	/** The level data */
	private String[] map = new String[]{
			"235,320,195,230,200,145,310,150,315,230,390,230,395,150,515,155,520,245,615,245,620,150,750,145,745,240,845,240,840,145,975,145,970,240,930,305,935,1825,660,1825,660,1925,945,1945,950,2750,245,2745,255,2600,520,2625,520,2500,200,2495,225,965,485,945,480,870,230,885,"+
			"//"+
			"650,2265,560,2260,505,2190,430,2240,520,2345,670,2365,785,2225,715,2180,"+
			"//"+
			"255,1605,525,1605,565,1665,255,1665,"+
			"//"+
			"235,1335,385,1335,385,1435,235,1435,"+
			"//"+
			"515,1335,665,1335,665,1435,515,1435,"+
			"//"+
			"790,1335,905,1340,920,1435,790,1435,"+
			"//"+
			"355,1100,800,1095,810,1165,350,1170,"+
			"//"+
			"450,565,880,560,890,655,455,655,"+
			"//"+
			"600,2700"+
			"//"+
			"600,350"+
			"//",
			"250,280,215,200,215,120,350,120,350,240,415,250,420,125,560,130,560,245,635,245,630,125,775,125,775,245,850,240,850,130,980,130,980,245,1050,240,1055,130,1180,130,1175,250,1240,250,1245,135,1375,130,1370,265,1315,350,1320,1975,985,1970,990,2030,1300,2035,1405,2140,1395,2575,1030,2580,1040,2765,245,2750,260,2350,750,2365,745,2255,270,2250,"+
			"//"+
			"380,1820,515,1750,605,1800,665,1755,790,1825,810,1885,680,1830,600,1870,510,1820,380,1890,"+
			"//"+
			"1120,2340,1100,2440,1060,2335,1130,2275,1165,2150,1250,2150,1280,2275,1345,2335,1300,2435,1275,2335,1305,2560,1255,2480,1155,2475,1105,2575,"+
			"//"+
			"1190,2220,1225,2215,1200,2290,"+
			"//"+
			"845,1290,1170,1285,1170,1385,845,1390,"+
			"//"+
			"345,890,660,895,660,995,355,990,"+
			"//"+
			"915,640,1205,635,1210,735,915,740,"+
			"//"+
			"935,1600,1150,1600,1150,1670,935,1665,"+
			"//"+
			"410,2555"+
			"//"+
			"1065,475"+
			"//",
			"255,350,200,305,200,180,315,180,320,290,435,285,435,190,570,185,575,295,675,290,680,185,820,185,820,290,925,285,925,175,1035,175,1040,285,960,370,950,2565,725,2565,725,2640,950,2645,950,2875,705,2865,700,2780,525,2775,525,2865,250,2870,260,2645,505,2645,500,2575,265,2570,270,1765,705,1770,700,1710,260,1715,255,960,630,955,625,895,255,890,"+
			"//"+
			"415,2360,770,2360,775,2415,410,2420,"+
			"//"+
			"405,1975,455,1960,500,2065,720,2070,780,1960,820,1985,755,2120,460,2120,"+
			"//"+
			"695,1390,845,1390,835,1450,695,1455,"+
			"//"+
			"685,1120,835,1120,840,1185,690,1185,"+
			"//"+
			"610,2720"+
			"//"+
			"400,740"+
			"//",
			"245,315,210,235,210,150,320,150,320,245,425,250,430,145,550,145,555,245,650,240,655,150,785,155,785,250,865,245,865,145,1015,150,1000,255,945,355,950,485,740,490,740,535,945,535,935,1275,730,1395,585,1390,515,1315,470,1360,555,1470,755,1475,930,1370,945,2125,715,2125,715,2200,955,2195,950,2290,1100,2285,1110,1930,1375,1935,1370,1860,1115,1860,1115,1710,1055,1620,1050,1515,1175,1510,1180,1605,1240,1605,1235,1505,1345,1500,1345,1615,1420,1610,1420,1500,1520,1500,1525,1625,1580,1615,1580,1495,1685,1510,1680,1655,1620,1725,1615,2060,1240,2055,1240,2135,1620,2140,1615,2760,240,2750,245,2305,425,2305,415,2255,230,2250,230,1150,405,1100,605,1100,605,1045,410,1040,235,1095,"+
			"//"+
			"800,2655,905,2655,905,2530,965,2535,965,2660,1065,2665,1230,2610,1375,2505,1440,2350,1530,2345,1455,2705,380,2700,330,2345,425,2350,460,2490,610,2600,"+
			"//"+
			"330,1915,480,1915,480,2015,330,2015,"+
			"//"+
			"325,1590,475,1590,475,1690,325,1690,"+
			"//"+
			"535,755,685,755,685,855,535,855,"+
			"//"+
			"1255,1755"+
			"//"+
			"600,350"+
			"//",
			"245,285,195,200,195,125,305,125,310,210,415,205,405,120,530,125,535,210,630,210,625,120,770,125,775,215,855,215,870,120,1005,120,1000,220,945,295,950,670,805,855,590,945,450,925,420,855,370,885,435,980,590,1000,825,910,965,745,940,1225,810,1250,810,1380,975,1380,955,1905,470,1910,470,1850,405,1850,410,1965,955,1955,950,2750,240,2750,235,2575,820,2555,825,2380,240,2500,240,1220,655,1345,655,1260,250,1140,250,625,785,620,780,560,255,555,"+
			"//"+
			"620,1485,670,1485,665,1705,810,1690,815,1490,865,1485,855,1760,620,1770,"+
			"//"+
			"355,1580,505,1580,505,1680,355,1680,"+
			"//"+
			"460,420"+
			"//"+
			"590,2650"+
			"//",
			"255,245,205,185,205,110,350,115,345,190,430,190,435,115,580,110,580,195,670,200,665,120,815,120,820,200,920,205,915,110,1065,120,1060,210,1145,210,1140,120,1280,120,1280,210,1365,195,1370,115,1500,120,1495,210,1570,215,1575,120,1690,120,1690,215,1640,305,1640,525,1245,525,1245,725,1660,730,1650,2740,255,2740,250,2550,1225,2560,1220,2470,245,2465,255,1825,945,1755,1075,1715,1080,1655,925,1660,915,1565,255,1565,"+
			"//"+
			"1340,2350,1300,2300,1295,2230,1365,2230,1365,2275,1425,2285,1420,2230,1480,2235,1485,2285,1530,2280,1535,2230,1590,2220,1590,2295,1525,2360,1530,2730,1340,2735,"+
			"//"+
			"360,2090,510,2090,510,2190,360,2190,"+
			"//"+
			"640,2085,790,2085,790,2185,640,2185,"+
			"//"+
			"425,1125,380,1060,380,965,450,970,455,1045,510,1050,505,970,565,970,570,1045,620,1045,620,970,695,965,690,1055,635,1125,630,1560,425,1560,"+
			"//"+
			"445,500,595,500,595,600,445,600,"+
			"//"+
			"370,2665"+
			"//"+
			"1510,355"+
			"//",
			"250,375,190,275,195,165,370,170,370,310,455,305,455,170,680,170,675,295,785,295,775,165,985,170,1000,265,935,400,920,680,685,765,510,710,500,780,675,830,930,750,945,2470,1120,2465,1125,1720,1660,1715,1650,1655,1135,1655,1115,965,1630,960,1625,890,1120,885,1125,385,1085,270,1085,180,1300,180,1295,305,1395,320,1405,180,1630,180,1630,320,1720,325,1710,175,1940,170,1945,275,1890,375,1890,525,1260,530,1255,605,1885,590,1890,1270,1270,1275,1280,1345,1890,1340,1905,2750,1645,2750,1640,2355,1730,2365,1725,2280,1645,2265,1645,1845,1560,1845,1545,2745,390,2740,390,2580,235,2575,250,1270,735,1270,725,1190,255,1195,"+
			"//"+
			"505,2270,655,2270,655,2370,505,2370,"+
			"//"+
			"510,1915,660,1915,660,2015,510,2015,"+
			"//"+
			"500,1555,650,1555,650,1655,500,1655,"+
			"//"+
			"1500,285"+
			"//"+
			"575,255"+
			"//"
	};

	/**
	 * Creates a new Towerball instance
	 */
	public Towerball() {
		super("Towerball");
	}

	/**
	 * Entrance to the program
	 *
	 * @param args Ignored arguments
	 */
	public static void main(String[] args) {
		try {
			// The container is kept in a static field because init reads it from there rather than
			// from its own parameter.
			container = new AppGameContainer(new Towerball());

			container.setTargetFrameRate(60);
			// Pinning both the minimum and maximum logic interval to 5 ms keeps update deltas
			// even, which matters because the physics constants below are applied per step.
			container.setMinimumLogicUpdateInterval(5);
			container.setMaximumLogicUpdateInterval(5);

			// Windowed 800x600; the background fill, HUD positions and dark overlays are all
			// hardcoded to this size.
			container.setDisplayMode(800, 600, false);

			container.start();
		}
		catch(SlickException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Initiates the game
	 */
	public void init(GameContainer container) {
		// Resources are read from res/ relative to the working directory, and a failure is only
		// printed, so init carries on.
		try {
			bg = new Image("res/texg3.png");
			bg2 = new Image("res/texh3.png");
			bg3 = new Image("res/texi3.png");

			sounds[SOUND_SCORE] = new Sound("res/bounceB1.ogg");
			sounds[SOUND_BOUNCE] = new Sound("res/bounceC1.ogg");
			sounds[SOUND_WIN] = new Sound("res/win2.ogg");

			sounds[SOUND_SHOOT] = new Sound("res/shoot2.ogg");
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		// Reads the static container set in main, not the container passed in.
		Towerball.container.setShowFPS(true);

		// The boolean asks TrueTypeFont for antialiasing, which is off for the smallest font and
		// on for the two larger ones.
		arial1 = new TrueTypeFont(new Font("Arial", Font.PLAIN, 10), false);
		arial2 = new TrueTypeFont(new Font("Arial", Font.PLAIN, 20), true);
		arial3 = new TrueTypeFont(new Font("Arial", Font.PLAIN, 36), true);

		// Builds the first level only after textures, sounds and fonts exist.
		initLevel(currentLevel);
	}

	/**
	 * Re-initiates the game and loads the specified level
	 *
	 * @param level The index of the level, or -1 for the custom level
	 */
	private void initLevel(int level) {
		String levelData;

		// Index -1 selects the text last entered through the L key instead of a built-in map.
		if(level != -1) {
			levelData = map[level];
		}
		else {
			levelData = customLevel;
		}
		// Set parameters
		inners = new ArrayList<Polygon>();
		minis = new ArrayList<Shape>();

		walls = new ArrayList<Line>();
		hitWalls = new ArrayList<Line>();

		// Every load resets power, score and timers, so skipping or restarting a level loses all
		// progress on it.
		usesRemaining = 60;
		score = 0;
		finalScore = 0;
		time = 0;
		// A restart ends any shot in flight and any win, and refills the dampening bar
		won = false;
		mayMove = false;
		dampeningPower = 100.0f;

		// This start position is temporary; the real one is parsed below, but the camera is seeded
		// from it first.
		b1 = new Ball(400, 540, 0, 0);
		b2 = new Ball(400, 300, 0, 0);

		// With the temporary ball at (400,540), the camera starts at (0,140) and then eases toward
		// the parsed start in update.
		cx = (int)b1.x-400;
		cy = (int)b1.y-400;

		// Sections are split on "//": the first is the outer rim, the last two are the start and
		// goal points, and any in between are obstacles, each as comma-separated x,y pairs.
		// String.split drops the trailing empty section left by a final "//".
		String parameters[] = levelData.split("//");

		String outers[] = parameters[0].split(",");

		// Only the rim's largest y and smallest x set the offset used for every part of the level.
		int maxY = 0;
		int minX = 9999;

		outer = new Polygon();

		// Stopping at length-1 pairs the values two at a time, so a trailing odd value is ignored.
		for(int i = 0;i < outers.length-1;i += 2) {
			int x = Integer.parseInt(outers[i]);
			int y = Integer.parseInt(outers[i+1]);

			if(y > maxY) maxY = y;
			if(x < minX) minX = x;

			outer.addPoint(x, y);
		}

		// The rim is shifted by (-maxY+550, -minX+50), the same offset the start and goal get
		// below; for level 0, maxY 2750 and minX 195 give (-145,-2200).
		outer.setY(-maxY+550);
		outer.setX(-minX+50);

		inners.clear();

		// Skips section 0 (the rim) and the last two (start and goal); level 0 has ten sections,
		// so j runs 1 to 7 and yields seven obstacles.
		for(int j = 1;j < parameters.length-2;j++) {
			String inner[] = parameters[j].split(",");

			Polygon npoly = new Polygon();

			for(int i = 0;i < inner.length-1;i += 2) {
				npoly.addPoint(Integer.parseInt(inner[i]), Integer.parseInt(inner[i+1]));
			}

			// Obstacles reuse the rim's offset rather than their own bounds so they stay in place
			// inside it.
			npoly.setY(-maxY+550);
			npoly.setX(-minX+50);

			inners.add(npoly);
		}

		// Start and goal get the same offset as the polygons, which keeps them in the same space
		// as the walls.
		String startp[] = parameters[parameters.length-2].split(",");
		b1.x = Integer.parseInt(startp[0])-minX+50;
		b1.y = Integer.parseInt(startp[1])-maxY+550;

		String goals[] = parameters[parameters.length-1].split(",");
		goalX = Integer.parseInt(goals[0])-minX+50;
		goalY = Integer.parseInt(goals[1])-maxY+550;

		// Create all the walls
		float[] points = outer.getPoints();

		// Each pair of consecutive vertices becomes a segment; for a four-point polygon (eight
		// floats) i takes 0, 2 and 4, giving three segments, and the line after it adds the
		// closing fourth edge.
		for(int i = 0;i < points.length-3;i += 2) {
			walls.add(new Line(points[i], points[i+1], points[i+2], points[i+3]));
		}
		walls.add(new Line(points[points.length-2], points[points.length-1], points[0], points[1]));

		// Obstacle edges join the same walls list as the rim edges, so they score and bounce
		// alike.
		for(Polygon poly : inners) {
			points = poly.getPoints();

			for(int i = 0;i < points.length-3;i += 2) {
				walls.add(new Line(points[i], points[i+1], points[i+2], points[i+3]));
			}
			walls.add(new Line(points[points.length-2], points[points.length-1], points[0], points[1]));
		}

		// Initialize the minimap
		Shape shape = outer.transform(Transform.createScaleTransform(0.1f, 0.1f));

		// The minimap origin comes from the scaled rim's bounds; render adds world coordinates
		// divided by 10 to the same origin for the ball and goal markers, matching the 0.1 scale.
		miniX = 780-shape.getMaxX();
		miniY = 180+shape.getMaxY();

		shape.setLocation(miniX, miniY);
		minis.add(shape);

		for(Polygon poly : inners) {
			Shape m = poly.transform(Transform.createScaleTransform(0.1f, 0.1f));
			// Each obstacle gets the same location as the rim so the scaled shapes keep their
			// relative places.
			m.setLocation(miniX, miniY);
			minis.add(m);
		}
	}

	/**
	 * Logic update
	 */
	public void update(GameContainer container, int delta) {
		// deltaSum falls by only one per step while it rises by the whole delta, so after the
		// first call exactly one step runs per update, whatever the delta.
		deltaSum += delta;
		time += delta;

		// Physics and collision handler
		if(deltaSum > DELTA_LIMIT) {
			// Adjust center
			cx -= (cx-(b1.x-400))*0.01;
			cy -= (cy-(b1.y-400))*0.01;

			if(mayMove) {

				// Add gravity
				b1.ys += 0.01f;
				// The shooting ball gets a weaker gravity step than the player ball.
				b2.ys += 0.005882353f;

				// Collision handling
				Line b1Path = new Line(b1.x, b1.y, b1.x+b1.xs, b1.y+b1.ys);
				Line b2Path = new Line(b2.x, b2.y, b2.x+b2.xs, b2.y+b2.ys);

				Iterator<Line> wallIterator = walls.iterator();

				// Walls already hit still bounce the balls, at a quieter volume for b2, but give
				// no score or power.
				for(Line l : hitWalls) {
					if(l.intersects(b1Path)) {
						b1.bounce(l);

						if(soundEnabled) sounds[SOUND_BOUNCE].play(1.8f, 0.6f);
					}
					if(l.intersects(b2Path)) {
						b2.bounce(l);

						if(soundEnabled) sounds[SOUND_BOUNCE].play(1.8f, 0.3f);
					}
				}
				// An explicit Iterator is used so a newly hit wall can be removed mid-loop;
				// hitWalls was already scanned this step, so the moved wall is not tested twice.
				while(wallIterator.hasNext()) {
					Line l = wallIterator.next();
					boolean hit = false;

					if(l.intersects(b1Path)) {
						b1.bounce(l);

						if(soundEnabled) sounds[SOUND_SCORE].play(1.3f, 1f);

						// Each ball's first contact with a wall scores 2, so both balls hitting
						// the same new wall in one step gives 4, though the wall is moved only
						// once.
						score += 2;

						// Power refunds depend on the level index: b1 refunds through level 3, b2
						// through level 4, and the custom level (-1) passes both checks.
						if(currentLevel <= 3) usesRemaining++;

						hit = true;
					}
					if(l.intersects(b2Path)) {
						b2.bounce(l);

						if(soundEnabled) sounds[SOUND_SCORE].play(1.3f, 1f);

						score += 2;

						if(currentLevel <= 4) usesRemaining++;

						hit = true;
					}
					// Move newly hit walls to the hit list
					if(hit) {
						wallIterator.remove();
						hitWalls.add(l);
					}
				}

				// Add new coordinates
				b1.x += b1.xs;
				b1.y += b1.ys;

				b2.x += b2.xs;
				b2.y += b2.ys;

				// Calculate physics
				double d = Math.sqrt((b1.x-b2.x)*(b1.x-b2.x)+(b1.y-b2.y)*(b1.y-b2.y));
				// a points from b2 to b1; the pull below uses it to draw each ball toward the
				// other.
				double a = Math.atan2(b1.y-b2.y, b1.x-b2.x);

				// Dampening power
				double dampening = 0.999;

				// Braking takes 0.5 from the 100-point bar per step, so a full bar lasts 200
				// steps.
				if((rightMouse || keys[Input.KEY_SPACE])&&(dampeningPower >= 0.5)) {
					dampening = 0.985;
					dampeningPower -= 0.5f;
				}
				b1.xs *= dampening;
				b1.ys *= dampening;

				b2.xs *= dampening;
				b2.ys *= dampening;

				b1.airtime++;
				b2.airtime++;

				// Adjust gravitational field
				if(d > 50) {
					float l = 1E5f;
					float l2 = 3E4f;

					b1.xs -= (float)((d/l)*Math.cos(a));
					b1.ys -= (float)((d/l)*Math.sin(a));

					b2.xs -= (float)((d/l2)*Math.cos(a+Math.PI));
					b2.ys -= (float)((d/l2)*Math.sin(a+Math.PI));
				}

				// Force stop
				double v = b1.xs*b1.xs+b1.ys*b1.ys;
				double vb2 = b2.xs*b2.xs+b2.ys*b2.ys;

				// The flight ends when b1's squared speed drops to 0.015 or less while its airtime
				// is under 80, and the bar is refilled for the next shot.
				if((v <= (0.015))&&(b1.airtime < 80)) {
					dampeningPower = 100.0f;
					mayMove = false;
				}

				// Check for goal
				double gd = Math.sqrt((b1.x-goalX)*(b1.x-goalX)+(b1.y-goalY)*(b1.y-goalY));

				// The 40-unit reach matches the outer glow drawn around the goal, and the !won
				// guard records the final score once.
				if(!won && gd <= 40) {
					won = true;
					// finalScore includes unspent power; the countdown below moves that power into
					// score, so with score 20 and 12 power left both end at 32.
					finalScore = score+usesRemaining;

					// Win
					mayMove = false;
					if(soundEnabled) sounds[SOUND_WIN].play(1.5f, 0.8f);
				}
			}
			else {
				if(!won) {
					// mouseX and mouseY are already in world coordinates, so they compare directly
					// with b1.
					shootDist = Math.sqrt((b1.x-mouseX)*(b1.x-mouseX)+(b1.y-mouseY)*(b1.y-mouseY));
					shootAngle = Math.atan2(mouseY-b1.y, mouseX-b1.x);

					// Distance snaps to the nearest multiple of 25, clamped to 25..175 (MAX_STR
					// steps); 88 units gives round(3.52) = 4, so 100.
					shootDist = Math.max(25, Math.min(MAX_STR*25, (int)(25*Math.round(shootDist/25))));

					b2.x = b1.x+(int)(shootDist*Math.cos(shootAngle));
					b2.y = b1.y+(int)(shootDist*Math.sin(shootAngle));
				}
			}
			// Count down the remaining power
			if(won && time > 50 && usesRemaining > 0) {
				usesRemaining--;
				score++;
				time = 0;
			}
			deltaSum--;
		}
		// The R flag is cleared before reloading so that holding the key restarts only once.
		if(keys[Input.KEY_R]) {
			keys[Input.KEY_R] = false;
			initLevel(currentLevel);
		}
	}

	/**
	 * Graphics update
	 */
	public void render(GameContainer container, Graphics g) {
		// Draw the background
		g.setAntiAlias(false);
		g.setColor(new Color(30, 30, 35));

		g.fill(new Rectangle(0, 0, 800, 600));

		g.setAntiAlias(true);
		// World drawing happens under the camera translation; it is undone before the minimap and
		// HUD.
		g.translate(-cx, -cy);

		// The texture cycles with the level index; in Java -1 % 3 is -1, so none of these branches
		// runs for the custom level.
		if(currentLevel%3 == 0) {
			g.setColor(new Color(150, 170, 200));
			g.texture(outer, bg, 1/64f, 1/64f);
		}
		else if(currentLevel%3 == 1) {
			g.setColor(new Color(200, 170, 150));
			g.texture(outer, bg2, 1/64f, 1/64f);
		}
		else if(currentLevel%3 == 2) {
			g.setColor(new Color(150, 170, 150));
			g.texture(outer, bg3, 1/64f, 1/64f);
		}

		// Obstacles are filled with the background colour so they read as solid blocks cut out of
		// the rim.
		for(Polygon poly : inners) {
			g.setColor(new Color(30, 30, 35));
			g.fill(poly);
		}

		// Draw all walls
		g.setLineWidth(4);

		for(Line l : walls) {
			g.setColor(Color.black);
			g.draw(l);
		}

		// Hit walls get a wide dark-gold stroke with a thin light line on top.
		for(Line l : hitWalls) {
			g.setColor(new Color(180, 120, 30));
			g.setLineWidth(4);

			g.draw(l);

			g.setColor(new Color(255, 220, 150));
			g.setLineWidth(1);

			g.draw(l);
		}

		// Display the shoot power indicator
		if(!mayMove && !won) {
			g.setLineWidth(1f);

			// Seven rings at radii 25..175 match the snapped power steps; at shootDist 100 the
			// first four are lit.
			for(int i = 25;i < 200;i += 25) {
				Circle c = new Circle(b1.x, b1.y, i);

				if(i <= shootDist) {
					g.setColor(new Color(100, 200, 255, 50));
				}
				else {
					g.setColor(new Color(255, 255, 255, 30));
				}
				g.fill(c);
			}
		}
		// Draw the goal
		g.setLineWidth(1);
		g.setColor(new Color(255, 200, 0));
		g.drawOval(goalX-30, goalY-30, 60, 60);
		g.drawOval(goalX-35, goalY-35, 70, 70);

		g.setColor(new Color(255, 200, 0, 20));
		g.fillOval(goalX-40, goalY-40, 80, 80);

		// Draw the link between the balls
		g.setLineWidth(2f);
		g.setColor(new Color(200, 200, 200));
		g.drawLine(b1.x, b1.y, b2.x, b2.y);

		g.setLineWidth(1);

		// Draw the shooting ball
		g.setColor(new Color(255, 0, 0));
		g.fillOval(b2.x-6, b2.y-6, 12, 12);
		g.setColor(new Color(0, 0, 0));
		g.drawOval(b2.x-6, b2.y-6, 12, 12);

		g.setColor(new Color(255, 150, 100));
		g.fillOval(b2.x-4, b2.y-4, 6, 6);
		g.drawOval(b2.x-4, b2.y-4, 6, 6);

		// Draw the visible ball
		g.setColor(new Color(0, 0, 255));
		g.fillOval(b1.x-10, b1.y-10, 20, 20);
		g.setColor(new Color(0, 0, 0));
		g.drawOval(b1.x-10, b1.y-10, 20, 20);
		g.setColor(new Color(100, 150, 255));
		g.fillOval(b1.x-8, b1.y-8, 13, 13);
		g.drawOval(b1.x-8, b1.y-8, 13, 13);

		g.setColor(new Color(150, 200, 255));
		g.fillOval(b1.x-8, b1.y-8, 9, 9);
		g.drawOval(b1.x-8, b1.y-8, 9, 9);

		// Display the shooting power indicator
		if(!mayMove && !won) {
			g.setFont(arial1);
			g.setColor(new Color(0, 0, 0));

			g.drawString("Power: "+(int)(shootDist/25)+" / "+usesRemaining, 1f+b1.x+(int)(shootDist*Math.cos(shootAngle))+15, 1f+b1.y+(int)(shootDist*Math.sin(shootAngle))-20);

			// Red marks a shot that needs more power than remains, the same test mousePressed uses
			// to refuse it.
			if(shootDist/25 > usesRemaining) {
				g.setColor(new Color(255, 100, 100));
			}
			else {
				g.setColor(new Color(255, 255, 255));
			}
			g.drawString("Power: "+(int)(shootDist/25)+" / "+usesRemaining, b1.x+(int)(shootDist*Math.cos(shootAngle))+15, b1.y+(int)(shootDist*Math.sin(shootAngle))-20);
		}
		// Draw minimap
		g.translate(cx, cy);

		g.setColor(new Color(255, 255, 255));
		for(Shape mini : minis) {
			g.draw(mini);
		}
		// World coordinates divided by 10 match the 0.1 minimap scale.
		g.fillOval((b1.x/10f)+miniX-3, (b1.y/10f)+miniY-3, 6, 6);
		g.drawOval((goalX/10)+miniX-3, (goalY/10)+miniY-3, 6, 6);

		// Draw dampening bar
		g.setColor(new Color(200, 200, 200));
		// The filled width is dampeningPower itself, so 0..100 fits the 100-wide outline drawn
		// next.
		g.fillRect(10, 30, dampeningPower, 10);

		g.setColor(new Color(255, 255, 255));
		g.drawRect(10, 30, 100, 10);
		g.setFont(arial1);

		g.drawString("Dampening", 117, 28);

		g.drawString("[LMB] shoots.", 10, 500);
		g.drawString("[RMB] or [Space] dampens.", 10, 515);
		g.drawString("[R] restarts.", 10, 530);
		g.drawString("[N] to skip map, [L] to load a custom map.", 10, 560);
		g.drawString("[M] toggles sounds.", 10, 545);
		g.drawString("Hit as many walls as possible before getting to the goal.", 10, 575);

		g.setFont(arial2);
		g.drawString("Power: ", 10, 60);
		g.drawString("Score: ", 10, 100);

		// Levels are shown 1-based, and no number is shown for the custom level.
		if(currentLevel != -1) g.drawString("Level "+(currentLevel+1), 710, 300);

		g.setFont(arial3);
		g.drawString(usesRemaining+"", 80, 50);
		g.drawString(score+"", 80, 90);

		// Draw loss information
		if((usesRemaining == 0)&&!mayMove&&!won) {
			g.setColor(new Color(40, 45, 50, 200));
			g.setAntiAlias(false);
			g.fillRoundRect(250, 200, 300, 180, 20, 20);
			g.setAntiAlias(true);
			g.setColor(new Color(0, 0, 0));
			g.drawRoundRect(250, 200, 300, 180, 20, 20);
			g.setColor(new Color(200, 200, 200));
			g.setFont(arial3);
			g.drawString("Out of power!", 290, 250);
			g.setFont(arial2);
			g.drawString("Press R to restart", 320, 300);
		}
		// Draw win information
		if(won) {
			g.setColor(new Color(40, 45, 50, 200));
			g.setAntiAlias(false);
			g.fillRoundRect(250, 200, 300, 180, 20, 20);
			g.setAntiAlias(true);
			g.setColor(new Color(0, 0, 0));
			g.drawRoundRect(250, 200, 300, 180, 20, 20);
			g.setColor(new Color(200, 200, 200));
			g.setFont(arial3);
			g.drawString("Final score: "+finalScore, 275, 250);
			g.setFont(arial2);
			g.drawString("Click to continue", 325, 300);
		}
		// Draws red effect when dampening
		if((rightMouse || keys[Input.KEY_SPACE])&&(!won)&&(mayMove)&&(dampeningPower >= 0.5)) {
			g.setColor(new Color(255, 0, 0, 40));
			g.fillRect(0, 0, 800, 600);
		}
	}

	public void keyPressed(int key, char c) {
		// Escape ends the JVM at once, without the game loop shutting down.
		if(key == Input.KEY_ESCAPE) System.exit(0);

		if(key == Input.KEY_M) soundEnabled = !soundEnabled;
		// Load a custom level
		if(key == Input.KEY_L) {
			// showInputDialog blocks until closed and returns null on cancel, which leaves
			// everything unchanged.
			String levelData = JOptionPane.showInputDialog("Load level:");
			if(levelData != null) {
				String lastLevel = customLevel;
				customLevel = levelData;
				// Malformed map text keeps the previous map, which is restarted
				try {
					initLevel(-1);
					currentLevel = -1;
				}
				catch(RuntimeException e) {
					customLevel = lastLevel;
					initLevel(currentLevel);
				}
			}
		}
		// Skip level
		if(key == Input.KEY_N) {
			// Wraps around the map array; from the custom level (-1) it goes to level 0.
			currentLevel = (currentLevel+1)%(map.length);
			initLevel(currentLevel);
		}
		// The key is recorded after the handlers above, and update and the dampening check read it
		// from here.
		keys[key] = true;
	}

	public void keyReleased(int key, char c) {
		keys[key] = false;
	}

	public void mouseMoved(int x1, int y1, int x2, int y2) {
		// Adding the camera offset turns screen coordinates into world coordinates at the time of
		// the move.
		mouseX = x2+cx;
		mouseY = y2+cy;
	}

	public void mousePressed(int button, int x, int y) {

		// Check for collision
		if(button == 0 && !mayMove && !won && usesRemaining >= shootDist/25) {
			// The shot is refused if the line from b1 to the aimed b2 crosses any wall, hit or
			// not.
			Line shootLine = new Line(b1.x, b1.y, b1.x+(float)(shootDist*Math.cos(shootAngle)), b1.y+(float)(shootDist*Math.sin(shootAngle)));
			boolean collision = false;

			for(Line l : walls) {
				if(collision) break;

				if(l.intersects(shootLine)) {
					collision = true;
				}
			}
			for(Line l : hitWalls) {
				if(collision) break;

				if(l.intersects(shootLine)) {
					collision = true;
				}
			}
			// Shoot the ball
			if(!collision) {
				if(soundEnabled) sounds[SOUND_SHOOT].play(2f, 0.5f);

				// Whole power steps are spent, so shootDist 100 costs 4.
				usesRemaining -= shootDist/25;
				mayMove = true;
				// Launch speed is shootDist/40 per step for b1 and half that for b2; at 100 that
				// is 2.5 and 1.25.
				b1.xs = (float)((shootDist/40)*Math.cos(shootAngle));
				b1.ys = (float)((shootDist/40)*Math.sin(shootAngle));
				b2.xs = (float)((shootDist/80)*Math.cos(shootAngle));
				b2.ys = (float)((shootDist/80)*Math.sin(shootAngle));
			}
		}
		// Keep track of right button
		if(button == 1) {
			// rightMouse stays set until mouseReleased clears it, so braking lasts as long as the
			// button is held.
			rightMouse = true;
		}
		// Go to next level
		if(button == 0 && won) {
			won = false;

			currentLevel = (currentLevel+1)%(map.length);
			initLevel(currentLevel);
		}
	}

	public void mouseReleased(int button, int x, int y) {
		if(button == 1) rightMouse = false;
	}
}
