/*
 * Detects overlap of a sphere with the landscape or with another sphere and turns it into forces,
 * all in fixed-point integers. A sphere copies a body's position, velocity and spin when it is
 * built. hitLand or hitSphere derives a deformation and a normal in 1/256ths, and hit turns these
 * into a spring-damper normal force plus capped friction, applied equal and opposite through each
 * Body.
 */
package org.solvatro.apt.jrider.v1;

/**
 * Utility class to handle collisions between the objects in the game.
 */
public class CollisionSphere {

    /**
     * Radius is stored shifted left 12 bits. The state is a snapshot, so the sphere must be
     * rebuilt after the body moves.
     */
    public CollisionSphere(Trajectory t, Orientation o,
            int radius, int stiffness, int damping, int mu, int mass, Body body) {
        this.x = t.x;
        this.y = t.y;
        this.z = t.z;
        this.radius = radius << 12;
        this.vx = t.vx;
        this.vy = t.vy;
        this.vz = t.vz;
        this.wx = o.wx;
        this.wy = o.wy;
        this.wz = o.wz;
        this.stiffness = stiffness;
        this.damping = damping;
        this.mu = mu;
        this.mass = mass;
        this.body = body;
    }
    
    /** check for a collision with the landscape, applying any resulting forces.
     * @return true if the sphere skidded (a skid mark is then drawn).
     */
    public boolean hitLand(Landscape land) {
        // These are clearances at four points one radius out along x and y. There is no contact
        // unless at least one of them is below the radius.
        int h1 = z - land.getHeight(x - radius, y);
        int h2 = z - land.getHeight(x + radius, y);
        int h3 = z - land.getHeight(x, y - radius);
        int h4 = z - land.getHeight(x, y + radius);
        if (h1 >= radius && h2 >= radius && h3 >= radius && h4 >= radius) return false;
        
        
        // Height differences give the slope on each axis. nz is -65536 over the length of (nx, ny,
        // -256), which is the normal's vertical part in 1/256ths. The slopes are then rescaled by
        // -nz, with 128 added for rounding.
        int nx = (h1 - h2) / (radius >> 8);
        int ny = (h3 - h4) / (radius >> 8);
        int nz = -65536 / length(nx, ny, -256);
        nx = (128 - nx * nz) >> 8;
        ny = (128 - ny * nz) >> 8;
        // The mean clearance, scaled by -nz/256, is the distance to the surface along the normal.
        int n = -(h1 + h2 + h3 + h4 >> 10) * nz;
        if (n >= radius) return false;
        boolean skid = hit(null, radius - n, nx, ny, nz);
        if (skid) land.drawSkidMark(x, y);
        return skid;

    }

    /** check for a collision with another sphere, applying any resulting forces.
     * @return true if the spheres skidded against each other.
     */
    public boolean hitSphere(CollisionSphere that) {
        if (this.body == that.body) return false; // must be a different body
        int rr = radius + that.radius;
        int nx = that.x - this.x;
        if (nx >= rr || nx <= -rr) return false;
        int ny = that.y - this.y;
        if (ny >= rr || ny <= -rr) return false;
        int nz = that.z - this.z;
        if (nz >= rr || nz <= -rr) return false;
        int n = length(nx, ny, nz);
        if (n >= rr) return false;
        if (n == 0) n = 1; // spheres are at same pos
        // The overlap rr - n is the deformation, and the normal points from this centre to that
        // one. Example: offsets (300, 400, 0) give n = 500 and a normal of (153, 204, 0).
        return hit(that, rr - n, (nx << 8) / n, (ny << 8) / n, (nz << 8) / n);
    }

    public abstract static class Body {
        public abstract void applyForce(int forceX, int forceY, int forceZ, int posX, int posY, int posZ);
    }

    /**
     * Resolve a collision.
     * @param that the other sphere (null for landscape).
     * @param deformation the amount the sphere was deformed.
     * @param nx the x-coord of the normal (in 1/256ths).
     * @param ny the y-coord of the normal (in 1/256ths).
     * @param nz the z-coord of the normal (in 1/256ths).
     * @return true if there must have been sliding.
     */
    private boolean hit(CollisionSphere that, int deformation,
            int nx, int ny, int nz) {
        int d1,d2;
        if (that == null) {
            d1 = deformation;
            d2 = 0;
        } else {
            // Deformation is shared according to the other sphere's stiffness, so the softer
            // sphere deforms more. Stiffness 1 against 3 gives f = 192, which splits a deformation
            // of 4096 into d1 = 3072 and d2 = 1024.
            int f = (that.stiffness << 8) / (stiffness + that.stiffness);
            d1 = f * (deformation >> 8);
            d2 = (deformation - d1);
        }
        int n,nwx,nwy,nwz;
        // Spin adds surface velocity at the contact: the angular velocity, scaled by the deformed
        // radius, is crossed with the normal. For sphere pairs the other sphere's velocity is then
        // subtracted, giving the relative velocity.
        n = (radius - d1) >> 14;
        nwx = n * wx;
        nwy = n * wy;
        nwz = n * wz;
        if (that != null) {
            n = (that.radius - d2) >> 14;
            nwx += n * that.wx;
            nwy += n * that.wy;
            nwz += n * that.wz;
        }

        int px = vx + ((nwy * nz - nwz * ny) >> 12);
        int py = vy + ((nwz * nx - nwx * nz) >> 12);
        int pz = vz + ((nwx * ny - nwy * nx) >> 12);
        if (that != null) {
            px -= that.vx;
            py -= that.vy;
            pz -= that.vz;
        }

        // pn is the closing speed along the normal, and pt is the sliding speed across it.
        int pn = (px * nx + py * ny + pz * nz) >> 8;
        int ptx = px - (pn * nx >> 8);
        int pty = py - (pn * ny >> 8);  // The component perp to the normal.
        int ptz = pz - (pn * nz >> 8);
        int pt = length(ptx, pty, ptz);
        // The force is a spring on d1 plus damping on pn from both spheres. It is clamped at zero
        // so contacts never pull, and capped at 0x400000.
        int fn = (d1 + damping * pn) * stiffness;
        if (that != null) fn += that.damping * pn * that.stiffness;
        if (fn < 0) fn = 0;
        else if (fn > 0x400000) fn = 0x400000;
        int fnx = (fn * nx) >> 8;
        int fny = (fn * ny) >> 8;
        int fnz = (fn * nz) >> 8;

        int mu = this.mu;
        if (that != null && that.mu < mu) mu = that.mu;
        int mass = this.mass;
        if (that != null && that.mass < mass) mass = that.mass;
        int ratio;  // actually *256.
        // Holding the slide needs mass times pt, using the pair's smaller mass and mu. If that
        // exceeds the friction limit mu*fn/256, ratio becomes mu*fn/pt, so the tangential force
        // equals that limit.
        if ((mass * pt) > ((long) mu * fn >> 8)) ratio = (int) ((long) mu * fn / pt);
        else ratio = mass << 8;
        int ftx = (ptx * ratio) >> 8;
        int fty = (pty * ratio) >> 8;
        int ftz = (ptz * ratio) >> 8;
        n = (radius - d1) >> 8;
        int cx = x + n * nx;
        int cy = y + n * ny;
        int cz = z + n * nz;

        int fx = fnx + ftx;
        int fy = fny + fty;
        int fz = fnz + ftz;
        body.applyForce(-fx, -fy, -fz, cx, cy, cz);
        if (that != null) that.body.applyForce(fx, fy, fz, cx, cy, cz);

        // A skid is reported only when the demand exceeds twice the friction limit and some
        // tangential component is above 8192.
        return ((mass * pt > (long) mu * fn >> 7)
                && (ftx > 8192 || ftx < -8192 || fty > 8192 || fty < -8192));
    }

    /**
     * Approximates Euclidean length: components are shifted until each fits in 8 bits, the squared
     * sum is looked up in SQRT_TABLE, and the result is shifted back. Example: (300, 400, 0)
     * halves to (150, 200, 0), the squares sum to 62500, entry 244 holds 250, and 250 << 1 gives
     * 500.
     */
    private int length(int x, int y, int z) {
        int size = ((x < 0 ? ~x : x) | (y < 0 ? ~y : y) | (z < 0 ? ~z : z));
        int shift = 0;
        if (size >= 0x800000) {
            size >>= 16;
            shift += 16;
        }
        if (size >= 0x8000) {
            size >>= 8;
            shift += 8;
        }
        if (size >= 0x800) {
            size >>= 4;
            shift += 4;
        }
        if (size >= 0x200) {
            size >>= 2;
            shift += 2;
        }
        if (size >= 0x100) {
            size >>= 1;
            shift += 1;
        }
        x >>= shift;
        y >>= shift;
        z >>= shift;

        size = x * x + y * y + z * z;
        // Keeps the index within the table. Quartering the sum halves the root, hence one more
        // shift.
        if (size >= 0x00010000) {
            size >>= 2;
            shift += 1;
        }

        return (SQRT_TABLE[size >> 8] << shift);
    }
    
    /**
     * Entry n is the smallest i with (i*i + i) >> 8 of at least n, which is about 16 times
     * sqrt(n). Indexing with size >> 8 therefore gives about sqrt(size).
     */
    private static final short[] SQRT_TABLE = new short[256];
    static {
        int n = 0;
        for (short i = 0; i < 256; i++) {
            int i2 = (i * i + i) >> 8;
            while(n <= i2) SQRT_TABLE[n++] = i; 
        }
    }

    private int x,y,z;      // Centre.
    private int radius;
    private int vx,vy,vz;   // Velocity.
    private int wx,wy,wz;   // Angular velocity.
    private int stiffness;
    private int damping;
    private int mu;         // Actually mu*256.
    private int mass;
    private Body body;

    /** test harness for this class.
     * @param args program arguments.
     */
    public static void main(String[] args) {
        if (args.length != 1) throw new IllegalArgumentException(
            "Syntax: java org.solvatro.apt.jrider.v1.CollisionSphere <seed>");
        Landscape land = Landscape.generate(args[0], 11);
        RigidBody wheel = new RigidBody(50,2,2,2,0,0,16777216+land.getHeight(0,0));
        wheel.accelerate(0,0,-0x1000);
        Lens l = new Lens(256,256,128,256);
        SceneImage si = new SceneImage(l,512,256,"Testing CollisionSphere");
        int[] x = {100};
        int[] y = {0};
        int[] z = {0};
        int[] radii = {500};
        int stiffness = 1;
        int damping = 2;
        int mu = 512;
        int mass = 2;

        // Physics advances one tick per elapsed millisecond until it catches up with the clock,
        // independent of frame rate.
        long time = System.currentTimeMillis();
        while (true) {
            Trajectory ct = wheel.getTrajectory();
            int wx = -39321;
            int wy = 52428;
            int cx = ct.x - (wx<<9);
            int cy = ct.y - (wy<<9);
            int cz = Math.max(ct.z + 0x800000, land.getHeight(cx,cy)+0x400000);
            Camera c = new Camera(cx,cy,cz,wx,wy);
            Frame f = si.reset(c,land);
            Model.WHEEL.project(
                    wheel.getTrajectory(),wheel.getOrientation(),f);
            si.doFrame();
            
            long nextTime = System.currentTimeMillis();
            while (time < nextTime) {
                wheel.accelerate(0,0,-40);
                Orientation o = wheel.getOrientation();
                Trajectory t = o.translate(wheel.getTrajectory(),x[0],y[0],z[0]);
                CollisionSphere me =
                    new CollisionSphere(t,o,radii[0],stiffness,damping,mu,mass,wheel);
                me.hitLand(land);
                wheel.tick();
                time += 1;
            }
        }
    }
}
