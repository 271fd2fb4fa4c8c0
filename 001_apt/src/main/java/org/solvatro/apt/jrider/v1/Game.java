package org.solvatro.apt.jrider.v1;

/**	<p>A race: each player drives a car round the track, seen from behind in a
  window of their own, with the map, the engines' noise and the lap times.</p>
  <p>The race itself, one tick at a time, is apart from the windows, so that
  it can run without them.</p>
*/
public class Game
{
	public Game(Landscape land, int players)
	{
		this.land=land;
		configs=new PlayerConfig[players];
		laps=new LapCounter[players];
		cars=new Car[players];
		for (int i=0;i<players;i++)
		{
			configs[i]=new PlayerConfig(true,true,i,Controller.PLAYERS[i]);
			laps[i]=new LapCounter(land,i);
			cars[i]=laps[i].getInitialPosition(configs[i]);
		}
		// Room for ten spheres a car; getSpheres fills from the index given and returns the next
		// free one.
		spheres=new CollisionSphere[10*players];
	}
	
	/**	<p>Advances the race by one tick, with <code>keys</code> holding five
	  bits for each player (see <code>Car.tick</code>) and bit 30 to quit.
	  Returns false when the race ends.</p>
	*/
	public boolean tick(int keys)
	{
		// The quit bit is checked before anything moves, so a quitting tick changes nothing.
		if ((keys&(1<<30))!=0) return false;
		
		/* Every sphere against the land and against the other cars' spheres. */
		int used=0;
		for (int i=0;i<cars.length;i++)
		{
			int first=used;
			used=cars[i].getSpheres(spheres,used);
			// A car's spheres meet the land and only the spheres of cars before it: each pair of
			// cars is tested once, and a car's own spheres are never tested against each other.
			for (int j=first;j<used;j++)
			{
				spheres[j].hitLand(land);
				for (int k=0;k<first;k++) spheres[j].hitSphere(spheres[k]);
			}
		}
		
		// Cars move only after every hit is found, so all see the same positions. Player i's keys
		// are bits 5i to 5i+4.
		for (int i=0;i<cars.length;i++) cars[i].tick((keys>>(5*i))&0x1f,true);
		
		for (int i=0;i<cars.length;i++)
		{
			Trajectory t=cars[i].getTrajectory();
			// Nothing is printed while the lap count is still 0.
			if (laps[i].tick(t) && laps[i].getLapCount()>0)
				System.out.println(configs[i].name+": lap "+laps[i].getLapCount()
					+", last "+laps[i].getLast()+" ms, best "+laps[i].getBest()+" ms");
			/* A car far from the road is put back on it. */
			if (laps[i].getDistance(t)>PANIC_DISTANCE) cars[i]=laps[i].getPanicPosition(configs[i]);
		}
		return true;
	}
	
	/* About 60 metres from the last camber passed. */
	private static final int PANIC_DISTANCE=1<<28;
	
	/* The chase camera's distance behind its car. */
	private static final int CAMERA_DISTANCE=0x01800000;
	
	private final Landscape land;
	private final PlayerConfig[] configs;
	final LapCounter[] laps;
	final Car[] cars;
	private final CollisionSphere[] spheres;
	
	/**
	 * Expects exactly two arguments: the seed string and a player count of 1 to 5.
	 */
	public static void main(String[] args)
	{
		int players=(args.length==2 && args[1].matches("[1-5]"))?Integer.parseInt(args[1]):0;
		if (players==0) throw new IllegalArgumentException("Syntax: java org.solvatro.apt.jrider.v1.Game <seed> <players (1 to 5)>");
		
		Landscape land=Landscape.generate(args[0],11);
		Game game=new Game(land,players);
		
		Controller controller=new Controller(Controller.DEFAULT_KEYS);
		controller.printKeys(players);
		Lens lens=new Lens(256,256,128,256);
		SceneImage[] views=new SceneImage[players];
		for (int i=0;i<players;i++)
		{
			views[i]=new SceneImage(lens,512,256,Controller.PLAYERS[i]);
			views[i].getParent().setLocation(512,260*i);
		}
		Map map=new Map(land,9,"Map");
		/* The controller listens to every window. */
		java.awt.Frame[] windows=java.awt.Frame.getFrames();
		for (int i=0;i<windows.length;i++) windows[i].getComponent(0).addKeyListener(controller);
		EngineNoise noise=new EngineNoise(players);
		FPSCounter fpsc=new FPSCounter();
		
		long time=System.currentTimeMillis();
		while (true)
		{
			for (int i=0;i<players;i++)
			{
				Car car=game.cars[i];
				Frame f=views[i].reset(car.getCamera(CAMERA_DISTANCE,land),land);
				// Every car is added, the viewer's own included, so the chase camera sees the car
				// ahead of it.
				for (int j=0;j<players;j++) game.cars[j].addFacesTo(f,false);
				game.laps[i].addFacesTo(f);
				views[i].doFrame();
				Trajectory t=car.getTrajectory();
				map.setPos(i,t.x,t.y);
			}
			map.doFrame();
			
			/* One tick for each millisecond gone, each with its own keys. */
			int[] keys=controller.getKeyData();
			// The ticks come after the pictures; an empty key list means no tick this time round.
			for (int k=0;k<keys.length;k++)
				if (!game.tick(keys[k]))
				{
					noise.shutup();
					System.exit(0);
				}
			for (int i=0;i<players;i++) noise.setRevs(i,game.cars[i].getRevs());
			
			long nextTime=System.currentTimeMillis();
			// Milliseconds since the last pass, drawing and ticks included.
			fpsc.doFrame((int)(nextTime-time),players);
			time=nextTime;
		}
	}
}
